/*
 * Maps one row of the comments table to an entity bean whose state lives in the fields below,
 * using an Oracle JDBC connection from Utils in each callback. The container calls ejbCreate to
 * insert a row and take its generated key, and the finders to turn a task or author id into
 * comment keys. It calls ejbLoad to refill the fields from the row named by the context's primary
 * key, and ejbStore to write back content, the one field clients can change. Each method opens and
 * closes its own connection and wraps SQL failures in EJBException.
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
 */
public class Comment implements EntityBean {
	
	/**
	 * Kept so ejbLoad can read the primary key the container gave this instance; it is null
	 * outside the setEntityContext and unsetEntityContext window.
	 */
	private EntityContext context;
	
	private long commentId;
	private long userId;
	private long taskId;
	private String content;
	/**
	 * Set only in ejbLoad from the timestamp_created column; ejbCreate does not assign it.
	 */
	private Date timestampCreated;
	
	public void setEntityContext(EntityContext aContext) { context = aContext; }
	
	public void ejbActivate() {}
	
	public void ejbPassivate() {}
	
	/**
	 * Inserts through an anonymous PL/SQL block so that RETURNING hands back the generated
	 * comment_id in the same call; the returned Long becomes the entity's primary key.
	 */
	public Long ejbCreate(long taskIdArg, long userIdArg, String contentArg) throws CreateException, EJBException {
		OracleConnection   conn = null;
		OracleCallableStatement statement = null;

		try {
			conn = (OracleConnection)Utils.getConnection();

			String sql = "BEGIN INSERT INTO comments (task_id, author_id, content)"
					+ " VALUES (:taskid, :userid, :content)"
					+ " RETURNING comment_id INTO :result; END;";

			statement = (OracleCallableStatement)conn.prepareCall(sql);
			taskId = taskIdArg;
			statement.setLongAtName("taskid", taskId);
			userId = userIdArg;
			statement.setLongAtName("userid", userId);
			content = contentArg;
			statement.setStringAtName("content", content);
			// The out parameter is bound by position: :result is the fourth placeholder in the
			// block, after :taskid, :userid and :content, so index 4 must change if placeholders
			// are added or reordered.
			statement.registerOutParameter(4, Types.NUMERIC);

			statement.executeQuery();

			commentId = statement.getLong(4);

			statement.close();

			return new Long(commentId);
		} catch (SQLException ex) {
			throw new EJBException(ex);
		} finally {
			Utils.closeConnection(conn);
		}
	}
	
	public void ejbPostCreate(long taskIdArg, long userIdArg, String contentArg) {}
	
	/**
	 * Deletes by the commentId field rather than the context key, so it relies on that field
	 * having been set by ejbCreate or ejbLoad. When zero rows are deleted it raises
	 * RemoveException, and the catch below turns it into EJBException, so the caller never sees
	 * the declared RemoveException.
	 */
	public void ejbRemove() throws RemoveException, EJBException {
		OracleConnection   conn = null;
		OraclePreparedStatement statement = null;
		
		try {
			conn = (OracleConnection)Utils.getConnection();
			
			String sql = 
				"DELETE FROM comments WHERE comment_id=:commentid";
				
			statement = (OraclePreparedStatement) conn.prepareStatement(sql); 
			statement.setLongAtName("commentid", commentId);
			
			if( statement.executeUpdate() < 1 ) throw new RemoveException("Ошибка удаления");
			statement.close();
		} catch(SQLException e) {
			throw new EJBException(e);
		} catch(RemoveException e) {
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
			
			// The key is a Long because ejbCreate and the finders return Long keys;
			// parseLong(toString()) below just turns it into a primitive long.
			Long key = (Long)context.getPrimaryKey();
			
			String sql = "SELECT comment_id, author_id, task_id, content, timestamp_created " + 
					"FROM comments " +
					"WHERE (comment_id = :commentid)";
			
			statement = (OraclePreparedStatement)conn.prepareStatement(sql); 
			 
			statement.setLongAtName("commentid", 
					Long.parseLong(key.toString()));

			ResultSet rs = statement.executeQuery(); 

			// A vanished row raises NoSuchEntityException, an EJBException subtype, so the
			// SQLException handler does not catch it.
			if( !rs.next()) throw new NoSuchEntityException();

			taskId = rs.getLong("task_id");
			content = rs.getString("content");
			userId = rs.getLong("author_id");
			commentId = rs.getLong("comment_id");
			timestampCreated = rs.getDate("timestamp_created");

			statement.close();
		} catch(SQLException e) {
			throw new EJBException(e);
		} finally { Utils.closeConnection(conn); }
	}
	
	public void ejbStore() {
		OracleConnection   conn = null;
		OraclePreparedStatement statement = null; 
		
		try {
			conn = (OracleConnection)Utils.getConnection();
			
			// Only content is written; the ids and the creation timestamp are not touched, and
			// setContent is the only setter.
			statement = (OraclePreparedStatement)conn.prepareStatement(
					"UPDATE comments SET content=:content WHERE comment_id=:commentid");
			
			statement.setLongAtName("commentid", commentId);
			statement.setStringAtName("content", content);
			
			int updated = statement.executeUpdate();

			// Zero updated rows means the comment row no longer exists for this key.
			if( updated < 1 ) throw new NoSuchEntityException("...");
			
			statement.close();
		} catch(SQLException e) {
			throw new EJBException("Ошибка UPDATE: " + e.toString());
		} finally { Utils.closeConnection(conn); }
	}

	
	/**
	 * Confirms the row exists and returns the same key; an absent id throws
	 * ObjectNotFoundException, a FinderException, which passes the SQLException catch untouched.
	 */
	public Long ejbFindByPrimaryKey(Long aKey) throws FinderException, EJBException {
		OracleConnection   conn = null;
		OraclePreparedStatement statement = null; 
		
		try {
			conn = (OracleConnection)Utils.getConnection();
			
	        statement = (OraclePreparedStatement)conn.prepareStatement(
	        		"SELECT comment_id FROM comments " +
	        		"WHERE comment_id = :commentid"); 
	        
			statement.setLongAtName("commentid", Long.parseLong(aKey.toString())); 
			
			ResultSet rs = statement.executeQuery();

			if(!rs.next()) throw new ObjectNotFoundException();

			statement.close();
			
			return aKey;
		} catch (SQLException ex) {
			throw new EJBException(ex);
		} finally {
			// Closes the statement again for paths that skip the close in the try block; under
			// JDBC a second close on a closed statement has no effect.
			try { if(statement != null) statement.close(); } catch(SQLException e) {}
			Utils.closeConnection(conn);
		}
	}

	/**
	 * Returns every comment_id written by the given author as Long keys, which the container maps
	 * to CommentLocal objects; an author with no comments gets an empty Vector, not an exception.
	 */
	public Collection ejbFindByUserId(Long aKey) throws FinderException, EJBException {
		OracleConnection   conn = null;
		OraclePreparedStatement statement = null;
		
		try {
			conn = (OracleConnection)Utils.getConnection();
			
			statement = (OraclePreparedStatement)conn.prepareStatement(
							"SELECT comment_id FROM comments WHERE author_id=:userid"); 
			 
			statement.setLongAtName("userid", Long.parseLong(aKey.toString())); 
			
			ResultSet rs = statement.executeQuery();

			Vector keys = new Vector();
			Long key;
			while( rs.next() ) {
				key = new Long(rs.getLong("comment_id"));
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
	 * Same as ejbFindByUserId but filtered on task_id; e.g. task 7 with comments 3 and 9 yields
	 * keys 3 and 9 in the order the query returns them.
	 */
	public Collection ejbFindByTaskId(Long aKey) throws FinderException, EJBException {
		OracleConnection   conn = null;
		OraclePreparedStatement statement = null;
		
		try {
			conn = (OracleConnection)Utils.getConnection();
			
			statement = (OraclePreparedStatement)conn.prepareStatement(
							"SELECT comment_id FROM comments WHERE task_id=:taskid"); 
			 
			statement.setLongAtName("taskid", Long.parseLong(aKey.toString())); 
			
			ResultSet rs = statement.executeQuery();

			Vector keys = new Vector();
			Long key;
			while( rs.next() ) {
				key = new Long(rs.getLong("comment_id"));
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
	
	public long getId() {return commentId;}
	public long getUserId() {return userId;}
	public long getTaskId() {return taskId;}
	public String getContent() {return content;}
	/**
	 * Only changes the field; the container persists it through ejbStore.
	 */
	public void setContent(String contentArg) {content = contentArg;}
	public Date getTimestampCreated() {return timestampCreated;}
	
}
