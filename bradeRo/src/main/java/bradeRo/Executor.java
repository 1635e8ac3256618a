/*
 * Maps one row of the executors table, which links a user to a task, to an entity bean. ejbCreate
 * inserts the pair and takes the generated executor_id as the primary key. The finders return
 * executor keys by task, by user or by the pair, and ejbLoad refills the fields from the row named
 * by the context's key. No field can change after creation, so ejbStore writes nothing. Each
 * callback opens its own connection from Utils and turns SQLException into EJBException.
 */
package bradeRo;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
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

/**
 * Содержит методы доступа для БД и реализацию интерфейса EntityBean.
 * Содержит методы для create, remove, findByPrimaryKey, findByTaskId, findByUserId 
 * и правильно инициализирует соответствующие поля сущности.
 * 
 *
 */
public class Executor implements EntityBean {
	
	/**
	 * Read only in ejbLoad, to get the primary key of the row to load.
	 */
	private EntityContext context;
	
	private long executorId;
	private long userId;
	private long taskId;
	private Date timestampAssigned;
	
	public void setEntityContext(EntityContext aContext) { context = aContext; }
	
	public void ejbActivate() {}
	
	public void ejbPassivate() {}
	
	/**
	 * Arguments come user first and task second, while the insert binds task first. The Long
	 * values are unboxed through parseLong(toString()), so a null argument fails before any SQL
	 * runs.
	 */
	public Long ejbCreate(Long userIdArg, Long taskIdArg) throws CreateException, EJBException {
		OracleConnection   conn = null;
		OracleCallableStatement statement = null;

		try {
			conn = (OracleConnection)Utils.getConnection();
			
			String sql = "BEGIN INSERT INTO executors (task_id, user_id)"
					+ " VALUES (:taskid, :userid)"
					+ " RETURNING executor_id INTO :result; END;";

			statement = (OracleCallableStatement)conn.prepareCall(sql);
			taskId = Long.parseLong(taskIdArg.toString());
			statement.setLongAtName("taskid", taskId);
			userId = Long.parseLong(userIdArg.toString());
			statement.setLongAtName("userid", userId);
			// The :result out parameter is the third placeholder, after :taskid and :userid, so it
			// is registered at index 3.
			statement.registerOutParameter(3, Types.NUMERIC);

			statement.executeQuery();

			executorId = statement.getLong(3);

			statement.close();

			return new Long(executorId);
		} catch (SQLException ex) {
			throw new EJBException(ex);
		} finally {
			Utils.closeConnection(conn);
		}
	}
	
	public void ejbPostCreate(Long userIdArg, Long taskIdArg) {}
	
	/**
	 * Deletes by the executorId field; if no row matches, the RemoveException leaves the method as
	 * declared, while SQL errors become EJBException.
	 */
	public void ejbRemove() throws RemoveException, EJBException {
		OracleConnection   conn = null;
		OraclePreparedStatement statement = null;
		
		try {
			conn = (OracleConnection)Utils.getConnection();
			
			String sql = 
				"DELETE FROM executors WHERE executor_id=:executorid";

			statement = (OraclePreparedStatement) conn.prepareStatement(sql); 
			statement.setLongAtName("executorid", executorId);
			
			if( statement.executeUpdate() < 1 ) throw new RemoveException("Ошибка удаления");
			
			statement.close();
		} catch(SQLException e) {
			throw new EJBException(e);
		} finally {
			Utils.closeConnection(conn);
		}	
	}
	
	public void unsetEntityContext() { context = null; }
	
	public void ejbLoad() {
		OracleConnection   conn = null;
		OraclePreparedStatement statement = null;

		try {
			conn = (OracleConnection)Utils.getConnection();
			
			// Cast to Long because ejbCreate and every finder here return Long keys.
			Long key = (Long)context.getPrimaryKey();
			
			String sql = "SELECT executor_id, user_id, task_id, timestamp_assigned " + 
					"FROM executors " +
					"WHERE executor_id=:executorid";
			
			statement = (OraclePreparedStatement)conn.prepareStatement(sql); 
			 
			statement.setLongAtName("executorid", 
					Long.parseLong(key.toString()));

			ResultSet rs = statement.executeQuery(); 

			// NoSuchEntityException is an EJBException, so it bypasses the SQLException handler
			// and reaches the container directly.
			if( !rs.next()) throw new NoSuchEntityException();

			executorId = rs.getLong("executor_id");
			userId = rs.getLong("user_id");
			taskId = rs.getLong("task_id");
			timestampAssigned = rs.getDate("timestamp_assigned");
			statement.close();
		} catch(SQLException e) {
			throw new EJBException(e);
		} finally {
			Utils.closeConnection(conn);
		}
	}
	
	/**
	 * Nothing to write: the bean has no setters, and fields are assigned only in ejbCreate and
	 * ejbLoad.
	 */
	public void ejbStore() {}

	
	/**
	 * Checks that the executor_id exists and returns the same key; an absent id raises
	 * ObjectNotFoundException, which is a FinderException and is not caught below.
	 */
	public Long ejbFindByPrimaryKey(Long key) throws FinderException, EJBException {
		OracleConnection   conn = null;
		OraclePreparedStatement statement = null;
		
		try {
			conn = (OracleConnection)Utils.getConnection();	
			
	        statement = (OraclePreparedStatement)conn.prepareStatement(
	        		"SELECT executor_id FROM executors " +
	        		"WHERE executor_id = :executorid"); 
	        
			statement.setLongAtName("executorid", Long.parseLong(key.toString())); 
			
			ResultSet rs = statement.executeQuery();

			if( !rs.next() ) throw new ObjectNotFoundException();

			statement.close();
			
			return key;
		} catch (SQLException ex) {
			throw new EJBException(ex);
		} finally {
			// Repeats the close for paths that leave the try early; JDBC defines closing an
			// already closed statement as having no effect.
			try { if(statement != null) statement.close(); } catch(SQLException e) {}
			Utils.closeConnection(conn);
		}
	}
	
	/**
	 * Collects every executor_id assigned to the task into a Vector of Long keys; a task with no
	 * executors yields an empty collection.
	 */
	public Collection ejbFindByTaskId(Long aKey) throws FinderException, EJBException {
		OracleConnection   conn = null;
		OraclePreparedStatement statement = null;
		
		try {
			conn = (OracleConnection)Utils.getConnection();
			
			statement = (OraclePreparedStatement)conn.prepareStatement(
					"SELECT executor_id FROM executors WHERE task_id=:taskid"); 
			 
			statement.setLongAtName("taskid", Long.parseLong(aKey.toString())); 

			ResultSet rs = statement.executeQuery();

			Vector keys = new Vector();
			Long key;
			while( rs.next() ) {
				key = new Long(rs.getLong("executor_id"));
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
	
	/**
	 * Same shape as ejbFindByTaskId but filtered on user_id; e.g. a user assigned to tasks 4 and 5
	 * yields their two executor keys.
	 */
	public Collection ejbFindByUserId(Long aKey) throws FinderException, EJBException {
		OracleConnection   conn = null;
		OraclePreparedStatement statement = null;
		
		try {
			conn = (OracleConnection)Utils.getConnection();
			
			statement = (OraclePreparedStatement)conn.prepareStatement(
					"SELECT executor_id FROM executors WHERE user_id=:userid"); 
			 
			statement.setLongAtName("userid", Long.parseLong(aKey.toString())); 

			ResultSet rs = statement.executeQuery();

			Vector keys = new Vector();
			Long key;
			while( rs.next() ) {
				key = new Long(rs.getLong("executor_id"));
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
	
	/**
	 * Throws ObjectNotFoundException when the user and task pair has no row. If several rows
	 * match, only the first id is returned.
	 */
	public Long ejbFindByUserIdAndTaskId(Long uid, Long tid) throws FinderException, EJBException {
		OracleConnection   conn = null;
		OraclePreparedStatement statement = null;
		
		try {
			conn = (OracleConnection)Utils.getConnection();
			
			statement = (OraclePreparedStatement)conn.prepareStatement(
					"SELECT executor_id FROM executors WHERE user_id=:userid AND task_id=:taskid"); 
			 
			statement.setLongAtName("userid", Long.parseLong(uid.toString())); 
			statement.setLongAtName("taskid", Long.parseLong(tid.toString())); 
			
			ResultSet rs = statement.executeQuery();

			if( !rs.next() ) throw new ObjectNotFoundException();
			
			// Only the finally block closes the statement here, since this return leaves the try
			// before any close.
			return new Long(rs.getLong("executor_id"));
		} catch (SQLException ex) {
			throw new EJBException(ex);
		} finally {
			try { if(statement != null) statement.close(); } catch(SQLException e) {}
			Utils.closeConnection(conn);
		}
		
	}
	
	public long getId() {return executorId;}
	public long getUserId() {return userId;}
	public long getTaskId() {return taskId;}
	public Date getTimestampAssigned() {return timestampAssigned;}
	
}
