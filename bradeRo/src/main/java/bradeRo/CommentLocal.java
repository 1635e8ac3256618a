/*
 * Exposes the Comment bean's getters and its one setter, for content, to local clients.
 */
package bradeRo;

import java.sql.Date;

import javax.ejb.EJBLocalObject;

/**
 * Локальный интерфейс.
 *
 */
public interface CommentLocal extends EJBLocalObject {
	
	public long getId();
	
	public long getUserId();
	
	public long getTaskId();
	
	public String getContent();
	
	public void setContent(String content);
	
	public Date getTimestampCreated();

}
