/*
 * Local client view of a User entity: the container forwards each getter and setter to the same
 * method on a User bean, with getId returning the user_id key.
 */
package bradeRo;

import java.sql.Date;

import javax.ejb.EJBLocalObject;

public interface UserLocal extends EJBLocalObject
{
    public long getId();
    public long getRoleId();
    public void setRoleId(long newRoleId);
    public String getName();
    public void setName(String newName);
    public String getPasswordHash();
    public void setPasswordHash(String newPasswordHash);
    public String getEmail();
    public void setEmail(String newEmail);    
    public Date getTimestampDeleted();
    public void setTimestampDeleted(Date newTimestampDeleted);
}
