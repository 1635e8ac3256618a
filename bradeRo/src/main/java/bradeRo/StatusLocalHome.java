/*
 * Local home for statuses: look up one status by its key, or obtain every status.
 */
package bradeRo;

import java.util.Collection;

import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

public interface StatusLocalHome extends EJBLocalHome {
    public StatusLocal findByPrimaryKey(Long aKey) throws FinderException;
    public Collection findAll() throws FinderException;
}
