/*
 * Stateless session bean that writes history entries. At creation it looks up the local home bound
 * under the environment name ejb/History. Each addRecord call then asks that home to create one
 * entry from a message's task id and text. The home is kept in a field, so addRecord relies on
 * ejbCreate having run with a successful lookup.
 */
package sessionBeans;

import bradeRo.HistoryLocalHome;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import main.HistoryMessage;

/**
 *
 * @ejb:bean name="History"
 * type="Stateless"
 * jndi-name="ejbs/History" view-type="local"
 * @ejb.ejb-ref ejb-name="bradeRo.History" view-type="local" ref-name="ejb/History"
 */
public class HistoryBean implements SessionBean {

    private SessionContext context;

    /**
     * Home used by addRecord; it stays null if the lookup in ejbCreate fails.
     */
    HistoryLocalHome historyHome = null;

    public void setSessionContext(SessionContext aContext) {
        context = aContext;
    }

    /**
     * @ejb:transaction type="Required"
     */
    public void ejbActivate() {}

    /**
     * @ejb:transaction type="Required"
     */
    public void ejbPassivate() {}

    /**
     * @ejb:transaction type="Required"
     */
    public void ejbRemove() {}

    /**
     * @ejb:create-method
     */
    public void ejbCreate() {
        try {
            InitialContext ic = new InitialContext();
            historyHome = (HistoryLocalHome) ic.lookup("java:comp/env/ejb/History");
        }
        catch (NamingException ex) {
            // A failed lookup is only printed, not rethrown, so the bean is still created.
            ex.printStackTrace();
        }
    }

    /**
     * @ejb:interface-method view-type="local"
     * @ejb:transaction type="Required"
     */
    public void addRecord(HistoryMessage msgobj) {
        try {
            // The task id is passed as a Long together with the message text.
            historyHome.create(new Long(msgobj.getTaskId()), msgobj.getMessage());
        }
        catch (CreateException ex) {
            // The checked creation failure is rethrown as an EJBException.
            throw new EJBException(ex);
        }
    }
}
