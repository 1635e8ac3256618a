/*
 * Local view of a status entity: read-only access to its id and name.
 */
package bradeRo;

import javax.ejb.EJBLocalObject;

public interface StatusLocal extends EJBLocalObject {
    public long getId();
    public String getName();
}
