/*
 * Local home of Prior, served by ejbFindByPrimaryKey and ejbFindAll, which return Long keys from
 * priors.
 */
package bradeRo;

import java.util.Collection;

import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

/**
 * Домашний интерфейс для Энтити-бина приоритета.
 */
public interface PriorLocalHome extends EJBLocalHome {

    PriorLocal findByPrimaryKey(Long aKey) throws FinderException;

    Collection findAll() throws FinderException;

}
