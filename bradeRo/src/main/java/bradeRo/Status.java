/*
 * Maps one row of the statuses table to a read-only entity bean with bean-managed persistence,
 * used through StatusLocal and StatusLocalHome. The finders return primary keys, the container
 * then calls ejbLoad to fill the id and name from the row, and the getters return those cached
 * values. ejbStore and ejbRemove do nothing and there is no create method, so the bean never
 * writes to the table. Each database method takes its own connection from Utils and releases it in
 * a finally block.
 */
package bradeRo;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Vector;

import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.NoSuchEntityException;

import main.Utils;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;

/**
 *	Список возможных статусов.
 */
public class Status implements EntityBean {
    
    /**
     * Set and cleared by the container; ejbLoad needs it to learn which key to read.
     */
    private EntityContext context;
    
    private long statusId;
    private String statusName;
    
    public void setEntityContext(EntityContext aContext) {
	context = aContext;
    }
    
    public void ejbActivate() {}            
    public void ejbPassivate() {}
    public void ejbRemove() {}
    public void unsetEntityContext() {
	context = null;
    }                
    
    /**
     * Reads the row for the context's primary key. A deleted row raises NoSuchEntityException and
     * an SQL error becomes EJBException; the key is turned into a long through its text form
     * before binding.
     */
    public void ejbLoad() {
	OracleConnection conn = null;
	OraclePreparedStatement statement = null;
	
	try {
	    conn = (OracleConnection) Utils.getConnection();
	    Long key = (Long) context.getPrimaryKey();
	    
	    String sql = "SELECT status_id, name FROM statuses WHERE status_id=:statusid";
	    statement = (OraclePreparedStatement) conn.prepareStatement(sql);
	    statement.setLongAtName("statusid", Long.parseLong(key.toString()));
	    
	    ResultSet rs = statement.executeQuery();
	    if(!rs.next()) throw new NoSuchEntityException();
	    
	    statusId = rs.getLong("status_id");
	    statusName = rs.getString("name");
	    
	    statement.close();                    
	    
	} catch (SQLException e) {
	    throw new EJBException(e);
	} finally {
          // Closes the statement on every path, including when the row was missing; a failure
          // while closing is ignored so the connection is still released.
          try { if(statement != null) statement.close(); } catch(SQLException e) {}
          Utils.closeConnection(conn);
        }            
    }
    
    public void ejbStore() {}    
    
    /**
     * Returns the key unchanged once a matching row is found, otherwise throws
     * ObjectNotFoundException, a FinderException subtype the container reports as a failed lookup.
     */
    public Long ejbFindByPrimaryKey (Long aKey) throws FinderException {
        OracleConnection conn = null;
        OraclePreparedStatement statement = null;
        
        try {
          conn = (OracleConnection) Utils.getConnection();
          statement = (OraclePreparedStatement) conn.prepareStatement("SELECT status_id FROM statuses WHERE status_id = :statusid");
          statement.setLongAtName("statusid", Long.parseLong(aKey.toString()));
                    
          ResultSet rs = statement.executeQuery();
          
          if (!rs.next()) throw new javax.ejb.ObjectNotFoundException();
          
          statement.close();
          return aKey;
          
        } catch (SQLException ex) {
          throw new EJBException(ex);
        } finally {
          try { if(statement != null) statement.close(); } catch(SQLException e) {}
          Utils.closeConnection(conn);
        }
   }        
    
    /**
     * Returns every status_id as a Long, in no guaranteed order since there is no ORDER BY; an
     * empty table gives an empty collection.
     */
    public Collection ejbFindAll () throws FinderException {
        OracleConnection conn = null;
	OraclePreparedStatement statement = null;
	
	try {
	    conn = (OracleConnection) Utils.getConnection();
	    statement = (OraclePreparedStatement) conn.prepareStatement("SELECT status_id FROM statuses");
	    
            ResultSet rs = statement.executeQuery();
            
            Vector keys = new Vector();
            while(rs.next()) {
                Long key = new Long(rs.getLong("status_id"));
                keys.addElement(key);
            }
            
            statement.close();
            return keys;
	    
	} catch (SQLException ex) {
	    throw new EJBException(ex); 
	} finally {
            Utils.closeConnection(conn);
        }                
    }
    
    public long getId() {
        return statusId;
    }
    
    public String getName() {
        return statusName;
    }
}
