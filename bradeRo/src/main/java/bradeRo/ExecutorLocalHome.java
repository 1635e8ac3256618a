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
public interface ExecutorLocalHome extends EJBLocalHome{

	public ExecutorLocal findByPrimaryKey(Long executorId) throws FinderException, EJBException;
	
	public Collection findByTaskId(Long taskId) throws FinderException, EJBException;
	
	public Collection findByUserId(Long userId) throws FinderException, EJBException;
	
	/**
	 * Throws ObjectNotFoundException when the pair has no executor row.
	 */
	public ExecutorLocal findByUserIdAndTaskId(Long uid, Long tid) throws FinderException, EJBException;
	
	/**
	 * User comes before task here, the reverse of the insert's column order.
	 */
	public ExecutorLocal create(Long userId, Long taskId) throws CreateException, EJBException;
}
