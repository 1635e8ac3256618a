/*
 * Read-only local view of a History record: four getters and no setters.
 */
package bradeRo;

import java.sql.Date;

import javax.ejb.EJBLocalObject;

/**
 * Локальный интерфейс.
 *
 */
public interface HistoryLocal extends EJBLocalObject {
	
	public String getMessage(); 
	public long getRecordId(); 
	public long getTaskId();
	public Date getTimestampSaved();
	
}
