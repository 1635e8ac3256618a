/*
 * Local home for tasks: create inserts a row and returns it, findByPrimaryKey looks one up,
 * findAll returns one sorted and filtered page of tasks, and GetCount counts finished or
 * unfinished tasks.
 */
package bradeRo;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EJBLocalHome;

/**
 * Интерфейс домашнего (контейнерного) локального интерфейса для управления задачами 
 */
public interface TaskLocalHome extends EJBLocalHome {
    
    TaskLocal findByPrimaryKey(Long aKey) throws javax.ejb.FinderException, javax.ejb.EJBException;
    
    /**
     * indexFrom and indexTo form a 1-based inclusive range over the sorted, filtered result.
     */
    Collection findAll(String sortMode, String sortDirection, boolean showFinished, int indexFrom, int indexTo)
        throws javax.ejb.FinderException, javax.ejb.EJBException;

    public TaskLocal create(long creatorId, String name, long priorId, long statusId, String descr) 
        throws CreateException, EJBException;
    
    long GetCount(boolean countFinished);
    
}
