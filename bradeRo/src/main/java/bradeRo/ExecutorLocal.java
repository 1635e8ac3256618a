/*
 * Exposes the Executor bean's getters to local clients; there is no setter.
 */
package bradeRo;

import java.sql.Date;

import javax.ejb.EJBLocalObject;

/**
 * Локальный интерфейс.
 *
 */
public interface ExecutorLocal extends EJBLocalObject {

	public long getId();
	
	public long getUserId();
	
	public long getTaskId();
	
	public Date getTimestampAssigned();	
}
