/*
 * Maps one row of the users table to an entity bean whose container manages the bean and whose own
 * code does all persistence. The container calls ejbCreate to insert a row, ejbLoad and ejbStore
 * to copy the row into the fields and back, and ejbRemove to delete it. The finders return user_id
 * keys as Long values. Each database method opens its own connection through Utils.getConnection
 * and gives it back in finally. SQLExceptions surface as EJBException.
 */
package bradeRo;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Vector;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.NoSuchEntityException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.RemoveException;

import main.Utils;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleTypes;

public class User implements EntityBean
{
    /**
     * Set by the container before any other call; ejbLoad reads the primary key from it.
     */
    private EntityContext context;
    private long roleId;
    private String name;
    private String passwordHash;
    private String email;
    private Date timestampDeleted;
    /**
     * Primary key of the row; only ejbCreate and ejbLoad assign it, and ejbRemove and ejbStore use
     * it in their WHERE clauses.
     */
    private long userId;


    public void setEntityContext(EntityContext aContext)
    {
        context = aContext;
    }
    
    public void ejbActivate()
    {
    }
    
    public void ejbPassivate()
    {
    }
   
    /**
     * Inserts a row and returns its generated user_id, which the container uses as this entity's
     * primary key. timestampDeleted is not inserted here and stays as the field holds it until
     * ejbLoad runs.
     */
    public Long ejbCreate(String nameArg, String emailArg, Long roleIdArg, String passwordHashArg) throws CreateException
    {
    
        OracleConnection conn = null;
        OracleCallableStatement statement = null;
        
        try
        {
            conn = (OracleConnection)Utils.getConnection();
            
            // The INSERT sits inside a PL/SQL block so that RETURNING ... INTO can pass the new id
            // back through a bind variable.
            String sql = "BEGIN INSERT INTO users (role_id, name, pwhash, email) VALUES (:roleid, :uname, :passwordhash, :email) RETURNING user_id INTO :result; END;";
            
            statement = (OracleCallableStatement) conn.prepareCall(sql);
            
            // The Long goes through its string form and back to a primitive long with the same
            // value; a null roleIdArg throws NullPointerException here, before anything is
            // inserted.
            roleId = Long.parseLong(roleIdArg.toString());      
            statement.setLongAtName("roleid", roleId);
            
            name = nameArg;
            statement.setStringAtName("uname", name);
            
            passwordHash = passwordHashArg;
            statement.setStringAtName("passwordhash", passwordHash);
            
            email = emailArg;
            statement.setStringAtName("email", email);
            // the fifth bind (:result) receives the generated user_id
            statement.registerOutParameter(5, OracleTypes.NUMBER);
            statement.executeQuery();
            // The id read from the out parameter becomes the value ejbCreate returns, so it must
            // be read before the statement is closed.
            userId = statement.getLong(5);
            statement.close();
        
            return new Long(userId);
            
        }
        catch(SQLException ex)
        {
            throw new EJBException(ex);
        }
        finally
        {
            Utils.closeConnection(conn);
        }
        
    }
    
    public void ejbPostCreate(String nameArg, String emailArg, Long roleIdArg, String passwordHashArg)
    {
    }
    
    /**
     * Deletes the row for userId; any SQL error or a delete that touches no row reaches the caller
     * as EJBException.
     */
    public void ejbRemove() throws RemoveException, EJBException
    {
    
        OracleConnection conn = null;
        OraclePreparedStatement   statement = null;
        
        try
        {
            conn = (OracleConnection)Utils.getConnection();
            
            String sql = "DELETE FROM users WHERE user_id=:userid";
            statement = (OraclePreparedStatement) conn.prepareStatement(sql);
            statement.setLongAtName("userid",userId);
            
            // Zero affected rows means the row was already gone; the RemoveException thrown here
            // is caught by the second catch below and wrapped.
            if (statement.executeUpdate()<1)
                throw new RemoveException("Ошибка удаления");
            else
                statement.close();   
            
        }
        catch(SQLException e)
        {
            throw new EJBException(e);
        }
        catch(RemoveException e)
        {
            throw new EJBException(e);
        }
        finally
        {
            Utils.closeConnection(conn);        
        }
            
    }
        
    public void unsetEntityContext()
    {
        context = null;
    }
    
    /**
     * Refreshes every field from the database for the key held in the context, so setters' values
     * are overwritten if they had not been stored.
     */
    public void ejbLoad()
    {
    
        OracleConnection conn = null;
        OraclePreparedStatement statement = null;
        
        try
        {
            conn = (OracleConnection) Utils.getConnection();
            Long key = (Long) context.getPrimaryKey();
            
            // The inner join means a user whose role_id has no matching roles row counts as
            // missing and raises NoSuchEntityException. The aliases rid and uname are needed
            // because both tables have role_id and name columns, and the reads below use those
            // aliases.
            String sql = "SELECT user_id, roles.role_id rid, roles.name rname, users.name uname, pwhash, email, timestamp_deleted " +
                "FROM roles, users WHERE (user_id = :userid) AND (users.role_id = roles.role_id)";
            statement = (OraclePreparedStatement) conn.prepareStatement (sql);
            statement.setLongAtName("userid", Long.parseLong(key.toString()));
            
            ResultSet rs = statement.executeQuery();
            if (rs.next())
            {
                userId = rs.getLong("user_id");
                roleId = rs.getLong("rid");
                name = rs.getString("uname");
                passwordHash = rs.getString("pwhash");
                email = rs.getString("email");
                timestampDeleted = rs.getDate("timestamp_deleted");
                
                statement.close();
            }
            else
                throw new NoSuchEntityException();
        }                
        catch(SQLException e)
        {
            throw new EJBException(e);
        }
        finally
        {
            Utils.closeConnection(conn);
        }
        
    }
    
    /**
     * Writes every mutable field back to the row, which is how changes made through the setters
     * reach the database.
     */
    public void ejbStore()
    {
        
        OracleConnection conn = null;
        OraclePreparedStatement statement = null;
        
        try
        {
            conn = (OracleConnection)Utils.getConnection();
            
            String sql = "UPDATE users SET role_id=:rid, email=:email, name=:name, pwhash=:pwhash, timestamp_deleted=:tdel  WHERE user_id=:userid";
            statement = (OraclePreparedStatement) conn.prepareStatement(sql);
            
            statement.setLongAtName("rid", roleId);            
            statement.setStringAtName("email", email);
            statement.setStringAtName("name", name);
            statement.setStringAtName("pwhash", passwordHash);
            statement.setDateAtName("tdel", timestampDeleted);
            statement.setLongAtName("userid", userId);

            // No updated row means the user was deleted after ejbLoad, so the entity no longer
            // exists.
            if (statement.executeUpdate() < 1)
                throw new NoSuchEntityException("...");
            else
                statement.close();
        
        }        
        catch(SQLException e)
        {
            // Only the text of the SQLException goes into the message; the exception itself is not
            // attached as a cause.
            throw new EJBException("Ошибка UPDATE: " + e.toString());
        }
        finally
        {
            Utils.closeConnection(conn);
        }        
    }
    
    /**
     * Checks that a row with this key exists and returns the same key object; a missing row gives
     * ObjectNotFoundException.
     */
    public Long ejbFindByPrimaryKey(Long aKey) throws FinderException, EJBException, ObjectNotFoundException
    {
        OracleConnection conn = null;
        OraclePreparedStatement statement = null; 
        
        try
        {
            conn = (OracleConnection) Utils.getConnection();
            statement = (OraclePreparedStatement) conn.prepareStatement("SELECT user_id FROM users WHERE user_id = :userid");
            statement.setLongAtName("userid",Long.parseLong(aKey.toString()));
            
            ResultSet rs = statement.executeQuery();
            if(!rs.next())
                throw new ObjectNotFoundException();
                
            statement.close();
            return aKey;            
        }
        catch(SQLException ex)
        {
            throw new EJBException(ex);
        }
        finally
        {
            Utils.closeConnection(conn);
        }        
       
    }
    
    /**
     * Looks up by exact name match; with no ORDER BY, if several rows share a name, the first row
     * the database returns decides the result.
     */
    public Long ejbFindByName(String aKey) throws FinderException, EJBException
    {        
        OracleConnection conn = null;
        OraclePreparedStatement statement = null;
        
        try
        {
            conn = (OracleConnection)Utils.getConnection();
            
            statement = (OraclePreparedStatement) conn.prepareStatement("SELECT user_id FROM users WHERE name = :uname");
            statement.setStringAtName("uname", aKey.toString());
            
            ResultSet rs = statement.executeQuery();
            if(!rs.next())
                throw new ObjectNotFoundException(); 
            
            Long uid = new Long(rs.getLong("user_id"));
            statement.close();        
            return uid;
            
        }        
        catch(SQLException ex)
        {
            throw new EJBException(ex);
        }
        finally
        {
            Utils.closeConnection(conn);
        }        
    }
   
    /**
     * Collects every user_id in the table; an empty table gives an empty Vector, not an exception.
     */
    public Collection ejbFindAll() throws FinderException, EJBException
    {
        OracleConnection conn = null;
        OraclePreparedStatement statement = null;
        
        try
        {
            conn = (OracleConnection)Utils.getConnection();
            statement = (OraclePreparedStatement) conn.prepareStatement("SELECT user_id FROM users");
            
            ResultSet rs = statement.executeQuery();
            Vector keys = new Vector();
            
            while (rs.next())
            {
                Long key = new Long(rs.getLong("user_id"));
                keys.addElement(key);            
            }
            statement.close();
            return keys;
        }
        catch(SQLException ex)
        {
            throw new EJBException(ex);
        }
        finally
        {
            Utils.closeConnection(conn);
        }
        
    }
    
    public long getRoleId()
    {
        return roleId;
    }
    
    
    /**
     * Like all setters here, this changes only the field; the database sees it when the container
     * next calls ejbStore.
     */
    public void setRoleId(long newRoleId)
    {
        roleId = newRoleId;
    }
    
    public String getName()
    {
        return name;
    }
    
    public String getPasswordHash()
    {
        return passwordHash;
    }
    
    public void setPasswordHash(String newPasswordHash)
    {
        passwordHash = newPasswordHash;
    }
    
    public String getEmail()
    {
        return email;
    }
    
    public void setEmail(String newEmail)
    {
        email = newEmail;
    }
    
    /**
     * There is no setter for the id; it changes only through ejbCreate or ejbLoad.
     */
    public long getId()
    {
        return userId;
    }
    
    public void setName(String newName)
    {
        this.name = newName;
    }
    
    public Date getTimestampDeleted()
    {
        return timestampDeleted;
    }
    
    public void setTimestampDeleted(Date td)
    {
        timestampDeleted = td;
    }
    
     
}
