/*
 * Declares the local home the container implements over Comment's ejbCreate and ejbFind methods;
 * the finders return a CommentLocal or a collection of them.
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
public interface CommentLocalHome extends EJBLocalHome {
	
	public CommentLocal findByPrimaryKey(Long commentId) throws FinderException, EJBException;
	public Collection findByUserId(Long userId) throws FinderException, EJBException;
	public Collection findByTaskId(Long taskId) throws FinderException, EJBException;
	/**
	 * authorId arrives as ejbCreate's userIdArg and is stored in the author_id column.
	 */
	public CommentLocal create(
			long taskId, 
			long authorId, 
			String content) throws CreateException, EJBException;
}
