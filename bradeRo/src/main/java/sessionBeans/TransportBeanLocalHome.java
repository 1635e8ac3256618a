/*
 * Local home whose create returns the transport bean's local view.
 */
package sessionBeans;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface TransportBeanLocalHome extends javax.ejb.EJBLocalHome {

    public TransportBeanLocal create() throws CreateException;

}
