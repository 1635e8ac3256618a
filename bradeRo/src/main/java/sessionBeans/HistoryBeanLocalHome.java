/*
 * Local home whose create returns the history bean's local view.
 */
package sessionBeans;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface HistoryBeanLocalHome extends javax.ejb.EJBLocalHome {

    public HistoryBeanLocal create() throws CreateException;

}
