/*
 * Local home for User entities: create inserts a row through User.ejbCreate, and each finder runs
 * the matching ejbFind method and turns the returned user_id keys into UserLocal objects.
 */
package bradeRo;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;

public interface UserLocalHome extends EJBLocalHome
{

    UserLocal create(String nameArg, String emailArg, Long roleIdArg, String passwordHashArg) throws CreateException;
    UserLocal findByPrimaryKey(Long aKey) throws FinderException, EJBException, ObjectNotFoundException;
    UserLocal findByName(String aKey) throws FinderException, EJBException;
    Collection findAll() throws FinderException, EJBException;
}
