/*
 * Local business view exposing the single history-recording operation.
 */
package sessionBeans;

import javax.ejb.EJBLocalObject;

import main.HistoryMessage;

public interface HistoryBeanLocal extends javax.ejb.EJBLocalObject {

    public void addRecord(HistoryMessage msgobj);

}
