/*
 * Local business view offering XML export of tasks by id and import from a file path.
 */
package sessionBeans;

import java.util.ArrayList;

import javax.ejb.EJBLocalObject;

public interface TransportBeanLocal extends javax.ejb.EJBLocalObject {

    public String exportToXML(ArrayList tasks);

    public ArrayList importFromXML(String filename);

}
