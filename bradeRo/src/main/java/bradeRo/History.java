/*
 * Maps one row of tasks_history, a text record tied to a task, to an entity bean. ejbCreate
 * inserts the task id and message and takes the generated record_id as the key. ejbFindByTaskId
 * lists a task's record keys, and ejbLoad refills the fields from the row named by the context's
 * key. The bean offers no setter, so ejbStore is empty; each callback opens its own connection
 * from Utils.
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
 * Содержит методы для create, remove, findByPrimaryKey, findByTaskId 
 * и правильно инициализирует соответствующие поля сущности.
 *
 */
public class History implements EntityBean {
	
	/**
	 * Used only by ejbLoad, to find which record_id to read.
	 */
	private EntityContext context;
	
	private long recordId;
	private long taskId;
	/**
	 * Holds the content column; it is assigned from the row in ejbLoad.
	 */
	private String message;
	private Date timestampSaved;
	
	public String getMessage() {return message;}
	public long getRecordId() {return recordId;}
	public long getTaskId() {return taskId;}
	public Date getTimestampSaved() {return timestampSaved;}
	
	public void setEntityContext(EntityContext aContext) { context = aContext; }
	
	public void ejbActivate() {}
	
	public void ejbPassivate() {}
	
	/**
	 * Deletes by the recordId field; zero deleted rows throw the declared RemoveException to the
	 * caller, while SQL errors become EJBException.
	 */
	public void ejbRemove() throws RemoveException {
		OracleConnection   conn = null;
		OraclePreparedStatement statement = null;

		try {
			conn = (OracleConnection)Utils.getConnection();
			
			String sql = "DELETE FROM tasks_history WHERE record_id=:rid";
				
			statement = (OraclePreparedStatement) conn.prepareStatement(sql); 
			 statement.setLongAtName("rid", recordId);
			
			if( statement.executeUpdate() < 1 ) throw new RemoveException("Ошибка удаления");
			statement.close();
		} catch(SQLException e) {
			throw new EJBException(e);
		} finally {
			try { if(statement != null) statement.close(); } catch(SQLException e) {}
			Utils.closeConnection(conn);
		}
	}
	
	public void unsetEntityContext() { context = null; }
	
	/**
	 * Binds the message from the argument into the content column, and gets the generated
	 * record_id back through RETURNING inside the PL/SQL block.
	 */
	public Long ejbCreate(Long taskIdArg, String messageArg) throws CreateException, EJBException {
		OracleConnection   conn = null;
		OracleCallableStatement statement = null;

		try {
			conn = (OracleConnection)Utils.getConnection();
			
			String sql = "BEGIN INSERT INTO tasks_history (task_id, content)"
					+ " VALUES (:taskid, :msg)"
					+ " RETURNING record_id INTO :result; END;";

			statement = (OracleCallableStatement)conn.prepareCall(sql);
			
			taskId = Long.parseLong(taskIdArg.toString());
			statement.setLongAtName("taskid", taskId);
			statement.setStringAtName("msg", messageArg);
			// Index 3 is :result, the third placeholder after :taskid and :msg.
			statement.registerOutParameter(3, Types.NUMERIC);

			statement.executeQuery();

			recordId = statement.getLong(3);

			statement.close();

			return new Long(recordId);
		} catch (SQLException ex) {
			throw new EJBException(ex);
		} finally {
			Utils.closeConnection(conn);
		}
	}
	
	public void ejbPostCreate(Long taskIdArg, String messageArg) {}

	
	public void ejbLoad() {
		OracleConnection   conn = null;
		OraclePreparedStatement statement = null;

		try {
			conn = (OracleConnection)Utils.getConnection();
			
			// The key is the Long returned by ejbCreate or a finder.
			Long key = (Long)context.getPrimaryKey();
			
			String sql = "SELECT record_id, task_id, content, timestamp_saved "
					+ "FROM tasks_history WHERE record_id=:recordid";
			
			statement = (OraclePreparedStatement)conn.prepareStatement(sql); 
			 
			statement.setLongAtName("recordid", Long.parseLong(key.toString()));

			ResultSet rs = statement.executeQuery(); 

			// NoSuchEntityException extends EJBException, so a deleted record skips the
			// SQLException handler; the finally block still closes the statement and the
			// connection.
			if( !rs.next()) throw new NoSuchEntityException();

			recordId = rs.getLong("record_id");
			message = rs.getString("content");
			taskId = rs.getLong("task_id");
			timestampSaved = rs.getDate("timestamp_saved");
			statement.close();
		} catch(SQLException e) {
			throw new EJBException(e);
		} finally {
			try { if(statement != null) statement.close(); } catch(SQLException e) {}
			Utils.closeConnection(conn);
		}
	}
	
	public void ejbStore() {}
	
	/**
	 * Checks that the record exists and returns the given key; an absent record raises
	 * ObjectNotFoundException, which is a FinderException and passes through the catch.
	 */
	public Long ejbFindByPrimaryKey(Long aKey) throws FinderException, SQLException {
		OracleConnection   conn = null;
		OraclePreparedStatement statement = null; 
		
		try {
			conn = (OracleConnection)Utils.getConnection();

			statement = (OraclePreparedStatement)conn.prepareStatement(
					"SELECT record_id FROM tasks_history "+
					"WHERE record_id = :recordid"); 

			statement.setLongAtName("recordid", Long.parseLong(aKey.toString())); 

			ResultSet rs = statement.executeQuery();

			if(!rs.next()) throw new ObjectNotFoundException();

			statement.close();

			return aKey;
		} catch (SQLException ex) { throw new EJBException(ex);
		} finally {
			try { if(statement != null) statement.close(); } catch(SQLException e) {}
			Utils.closeConnection(conn);
		}
	}
	
	/**
	 * Returns the record_id keys for one task as a Vector of Long, empty when the task has no
	 * history; e.g. task 2 with records 10 and 11 yields two keys.
	 */
	public Collection ejbFindByTaskId(Long aKey) throws FinderException, EJBException {
		OracleConnection   conn = null;
		OraclePreparedStatement statement = null;
		
		try {
			conn = (OracleConnection)Utils.getConnection();
			
			statement = (OraclePreparedStatement)conn.prepareStatement(
						"SELECT record_id FROM tasks_history "
							+ "WHERE task_id=:taskid"); 
		
			statement.setLongAtName("taskid", Long.parseLong(aKey.toString())); 
			
			ResultSet rs = statement.executeQuery();

			Vector keys = new Vector();
			Long key;
			while( rs.next() ) {
				key = new Long(rs.getLong("record_id"));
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
	
}
