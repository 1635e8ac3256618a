/*
 * Local home the container builds over History's ejbCreate and ejbFind methods; create adds a
 * record to a task's history, and the finders return HistoryLocal objects.
 */
package bradeRo;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

/**
 * Домашний локальный интерфейс.
 * Содержит методы finder-ы и create
 *
 */
public interface HistoryLocalHome extends EJBLocalHome {

	public HistoryLocal findByPrimaryKey(Long recordId) throws FinderException;
	
	public Collection findByTaskId(Long taskId) throws FinderException, EJBException;

	public HistoryLocal create(Long taskId, String message) throws CreateException, EJBException;
	
}
