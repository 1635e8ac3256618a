/*
 * Local home of Role, served by ejbFindByPrimaryKey and ejbFindAll, which return Long keys from
 * roles.
 */
package bradeRo;

import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

public interface RoleLocalHome extends EJBLocalHome {

    RoleLocal findByPrimaryKey(Long aKey) throws FinderException, EJBException;

    Collection findAll() throws FinderException, EJBException;

}
