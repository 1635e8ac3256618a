/*
 * Local business view of a task: the container forwards each call to the Task bean's method of the
 * same name. Setters for name, priority, description, status and both planned dates post history
 * messages on change, while the real dates change silently; id, creator and creation time can only
 * be read.
 */
package bradeRo;

import java.sql.Date;

import javax.ejb.EJBLocalObject;

public interface TaskLocal extends EJBLocalObject {

    public long getId();
    
    public String getName();
    public void setName(String newName);
    

    public long getPriorId();
    public void setPriorId(long newPriorId);
    

    public String getDescription();
    public void setDescription(String newDescription);

    public long getStatusId();
    public void setStatusId(long newStatusId);

    public long getCreatorId();
    
    public java.sql.Date getPlannedStart();
    public void setPlannedStart(java.sql.Date newPlannedStart);
    

    public Date getPlannedFinish();
    public void setPlannedFinish(Date newPlannedFinish);

    public Date getRealStart();
    public void setRealStart(Date newRealStart);
    
    public Date getRealFinish();
    public void setRealFinish(Date newRealFinish);
    
    public Date getTimestampCreated();
}
