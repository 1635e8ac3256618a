/*
 * Maps one row of the tasks table to an entity bean with bean-managed persistence, used through
 * TaskLocal and TaskLocalHome. ejbCreate inserts a row and gets its generated key, the finders
 * return keys that the container loads through ejbLoad, and ejbStore writes the cached fields back
 * with a single UPDATE. The fields are the state shared between these calls: setters change them
 * in memory and post a history message through Utils.sendMessage when a value really changes, and
 * the row is only updated when ejbStore runs. Every database method gets its own connection from
 * Utils and releases it in a finally block.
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
import javax.ejb.NoSuchEntityException;
import javax.ejb.RemoveException;

import main.HistoryMessage;
import main.Utils;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;

/**
 *	Бин отдельной задачи.
 */
public class Task implements EntityBean {

  /**
   * Set by the container; ejbLoad reads the primary key from it, so loading only works between
   * setEntityContext and unsetEntityContext.
   */
  private EntityContext context;
  
  /**
   * Primary key, generated by the database in ejbCreate and never changed by a setter; it also
   * tags every history message.
   */
  private long taskId;
  private String name;
  private String description;
  private long priorId;
  private long statusId;
  private long creatorId;
  private Date plannedStart;
  private Date plannedFinish;
  private Date realStart;
  private Date realFinish;
  /**
   * Only ejbLoad assigns it; ejbStore leaves the column alone.
   */
  private Date timestampCreated;
  

  public void setEntityContext(EntityContext aContext) {
    context = aContext;
  }

    
  public void ejbActivate() {}
  public void ejbPassivate() {}
  /**
   * Nothing to do after the insert; its parameters mirror ejbCreate's because the container pairs
   * the two.
   */
  public void ejbPostCreate(long creatorIdArg, String nameArg, long priorArg, long statusArg, String descrArg) {}

  /**
   * Inserts a row with the given creator, name, priority, status and description, copying each
   * argument into its field as it is bound; the remaining columns are left to the database.
   * Returns the generated task_id as the primary key, and an SQL error becomes EJBException.
   */
  public Long ejbCreate(long creatorIdArg, String nameArg, long priorIdArg, long statusIdArg, String descrArg) throws CreateException, EJBException {
    OracleConnection conn = null;
    OracleCallableStatement statement = null;

    try {
      conn = (OracleConnection) Utils.getConnection();

      // An anonymous PL/SQL block lets RETURNING INTO hand the new task_id back through an out
      // parameter.
      String sql =  "BEGIN INSERT INTO tasks (creator_id, name, prior_id, status_id, description) "
                    + "VALUES (:creatorid, :tname, :priorid, :statusid, :descr) "
                    + "RETURNING task_id INTO :result; END;";
      
      statement = (OracleCallableStatement) conn.prepareCall(sql);
      

      creatorId = creatorIdArg;
      statement.setLongAtName("creatorid", creatorId);
      
      priorId = priorIdArg;
      statement.setLongAtName("priorid", priorId);
      
      name = nameArg;
      statement.setStringAtName("tname", name);
      
      description = descrArg;
      statement.setStringAtName("descr", description);
      
      statusId = statusIdArg;
      statement.setLongAtName("statusid", statusId);
      
      // :result is the sixth placeholder in the text, after the five input binds, so index 6 reads
      // the generated key.
      statement.registerOutParameter(6, Types.NUMERIC);
      statement.executeQuery();
      taskId = statement.getLong(6); 
      statement.close();
      
      // Отправить сообщение о событии
      Utils.sendMessage(new HistoryMessage(taskId, 
              "Задача \"" + name +"\" создана. Параметры: "));

      return new Long(taskId);
     
    } catch (SQLException ex) {
      throw new EJBException(ex);
    } finally {
      Utils.closeConnection(conn);
    }
  }
  
  /**
   * Deletes the row for the cached taskId set by ejbCreate or ejbLoad. A delete that matches no
   * row raises RemoveException, which is caught just below and rethrown wrapped in EJBException,
   * the same as SQL errors.
   */
  public void ejbRemove() throws RemoveException, EJBException {
    OracleConnection conn = null;
    OraclePreparedStatement statement = null;
    
    try {
        conn = (OracleConnection) Utils.getConnection();
        
        String sql = "DELETE FROM tasks WHERE task_id=:taskid";
        statement = (OraclePreparedStatement) conn.prepareStatement(sql);
        statement.setLongAtName("taskid", taskId);
        
        if(statement.executeUpdate() < 1)
            throw new RemoveException("Ошибка удаления");
        
        statement.close();
        
    } catch (SQLException e) {
        throw new EJBException(e);
    } catch (RemoveException e) {
        throw new EJBException(e);
    } finally {
        Utils.closeConnection(conn);
    }
  }
    
  public void unsetEntityContext() {
    context = null;
  }
  
  /**
   * Refreshes every field from the row whose task_id is the context's primary key; a missing row
   * raises NoSuchEntityException. NULL date columns come back as null, while a NULL number column
   * would read as 0.
   */
  public void ejbLoad() {
    OracleConnection conn = null;
    OraclePreparedStatement statement = null;

    try {
      conn = (OracleConnection) Utils.getConnection();
      Long key = (Long) context.getPrimaryKey();
      
      String sql = "SELECT task_id, name, prior_id, description, status_id, creator_id, " + 
                     "planned_start, planned_finish, real_start, real_finish, timestamp_created " +
                     "FROM tasks WHERE (task_id = :taskid)";
      
      statement = (OraclePreparedStatement) conn.prepareStatement(sql);
      statement.setLongAtName("taskid", Long.parseLong(key.toString()));
      
      ResultSet rs = statement.executeQuery();
      if(!rs.next()) throw new NoSuchEntityException();

      taskId = rs.getLong("task_id");
      name = rs.getString("name");
      priorId = rs.getLong("prior_id");
      description = rs.getString("description");
      statusId = rs.getLong("status_id");
      creatorId = rs.getLong("creator_id");
      plannedStart = rs.getDate("planned_start");
      plannedFinish = rs.getDate("planned_finish");
      realStart = rs.getDate("real_start");
      realFinish = rs.getDate("real_finish");
      timestampCreated = rs.getDate("timestamp_created");

      statement.close();
      
    } catch (SQLException e) {
      throw new EJBException(e);
    } finally {
        Utils.closeConnection(conn);
    }
  }
  

  /**
   * Writes every cached field except taskId and timestampCreated back to the row. If no row
   * matches, NoSuchEntityException is thrown; an SQL error becomes EJBException carrying only the
   * error text.
   */
  public void ejbStore() {
        
    OracleConnection conn = null;
    OraclePreparedStatement statement = null;
    
    try {
      conn = (OracleConnection) Utils.getConnection();
      
      String str_update_task =  "UPDATE tasks SET " +
                      "name=:name, " +
                      "description=:descr, " +
                      "prior_id=:priorid, " +
                      "status_id=:statusid, " +
                      "creator_id=:creatorid, " +
                      "planned_start=:pstart, " +
                      "planned_finish=:pfinish, " +
                      "real_start=:rstart, " +
                      "real_finish=:rfinish " +  
                    "WHERE task_id=:tid";
      
      statement = (OraclePreparedStatement) conn.prepareStatement(str_update_task);
        
      statement.setLongAtName("priorid", priorId);
      statement.setLongAtName("statusid", statusId);
      statement.setLongAtName("creatorid", creatorId);
      statement.setStringAtName("descr", description);
      statement.setStringAtName("name", name);
      statement.setDateAtName("pstart", plannedStart);
      statement.setDateAtName("pfinish", plannedFinish);
      statement.setDateAtName("rstart", realStart);
      statement.setDateAtName("rfinish", realFinish);
      statement.setLongAtName("tid", taskId);
      
        if(statement.executeUpdate() < 1)
            throw new NoSuchEntityException("...");
        
        statement.close();
        
    } catch (SQLException e) {
      throw new EJBException("Ошибка UPDATE: "+e.toString());
    } finally {
      Utils.closeConnection(conn);
    }
  }
  

/**
 * Confirms a row with this key exists and returns the same key for the container to wrap; a
 * missing row gives ObjectNotFoundException.
 */
public Long ejbFindByPrimaryKey(Long aKey) throws javax.ejb.FinderException, EJBException {
    OracleConnection conn = null;
    OraclePreparedStatement statement = null;
    
    try {
      conn = (OracleConnection) Utils.getConnection();
      statement = (OraclePreparedStatement) conn.prepareStatement("SELECT task_id FROM tasks WHERE task_id = :taskid");
      statement.setLongAtName("taskid", Long.parseLong(aKey.toString()));
      
      ResultSet rs = statement.executeQuery();

      if (!rs.next()) throw new javax.ejb.ObjectNotFoundException();

      statement.close();
      return aKey;
    } catch (SQLException ex) {
      throw new EJBException(ex);
    } finally {
      Utils.closeConnection(conn);
    }
  }    
  

  // Отфильтрованный список задач
  public Collection ejbFindAll(String sortKey, String sortDir, boolean showFinished, int indexFrom, int indexTo) throws javax.ejb.FinderException, EJBException {
    
    // Варианты сортировки
    // по умолчанию, если не попадаемся ни в одну индивидуальную ветку
    if(sortKey==null) sortKey = "task_id";
    if(sortDir==null) sortDir = "ASC";

    // Опция фильтрации: отображать только (не)завершенные задачи
    String filterCondition = (!showFinished) ? "AND statuses.status_id < 5 " : "AND statuses.status_id >= 5 ";

    // Ветки сортировки по внешним ключам из других таблиц
    sortKey = (sortKey.equals("tname")) ? "tasks.name" : sortKey;
    // Each step sees the result of the previous one, and unknown keys pass through unchanged.
    // "tname" becomes tasks.name because users, statuses and priors also have a name column.
    sortKey = (sortKey.equals("author")) ?  "users.name" : sortKey;
    sortKey = (sortKey.equals("status")) ? "statuses.name" : sortKey;
    sortKey = (sortKey.equals("prior")) ?  "priors.name" : sortKey;
    sortKey = (sortKey.equals("date")) ? "timestamp_created" : sortKey;              

    // В запрос попадают только имена столбцов и направления ASC/DESC
    if(!sortKey.matches("[A-Za-z0-9_.]+")) sortKey = "task_id";
    // Direction is accepted in any case. Example: sortKey "author" with sortDir "desc" gives ORDER
    // BY users.name desc, while sortDir "up" becomes ASC and sortKey "a b" becomes task_id because
    // of the space.
    if(!sortDir.equalsIgnoreCase("ASC") && !sortDir.equalsIgnoreCase("DESC")) sortDir = "ASC";
    
    OracleConnection conn = null;
    OraclePreparedStatement statement = null;

    try {
        conn = (OracleConnection) Utils.getConnection();
        
        // Inner joins to users, statuses and priors, so a task whose creator, status or priority
        // has no matching row is left out. Statuses with id 5 or more count as finished;
        // showFinished selects either that group or the rest, never both.
        String q =  "SELECT task_id, tasks.name, users.name, statuses.name, priors.name, timestamp_created " +
                        "FROM tasks, users, statuses, priors " +
                        "WHERE users.user_id = tasks.creator_id " +
                        "AND statuses.status_id = tasks.status_id " +
                        "AND priors.prior_id = tasks.prior_id " + filterCondition + "ORDER BY "+ sortKey +" "+ sortDir;
        
        statement = (OraclePreparedStatement) conn.prepareStatement(q);
        
        ResultSet rs = statement.executeQuery();
        
        // Collects every matching key in sort order, then returns a page as the 1-based inclusive
        // range indexFrom..indexTo, clipped to the list. Example: with 25 keys, indexFrom 21 and
        // indexTo 30 give subList(20, 25), the last five keys, while indexFrom 31 and indexTo 40
        // give an empty list. The page returned is a view of the Vector.
        Vector keys = new Vector();
        while(rs.next()) {
            Long key = new Long(rs.getLong("task_id"));
            keys.addElement(key);
        }
        
        statement.close();
        
        // if list is too small, return emptiness....
        if(indexFrom>keys.size() && indexTo>keys.size()) return new Vector();
        else return keys.subList(indexFrom-1, Math.min(indexTo, keys.size()));

    } catch (SQLException ex) {
        throw new EJBException(ex); 
    } finally {
        Utils.closeConnection(conn);
    }
    
  }
  
  
  
  /**
   * Backs the home method GetCount. Counts tasks with status below 5, or 5 and above when
   * countFinished is true, the same threshold ejbFindAll uses but without its joins.
   */
  public long ejbHomeGetCount(boolean countFinished)
  {

    String filterCondition = (!countFinished) ? "WHERE tasks.status_id < 5 " : "WHERE tasks.status_id >= 5 ";

    OracleConnection conn = null;
    OraclePreparedStatement statement = null;
    
    try {
      conn = (OracleConnection) Utils.getConnection();
      
      String q = "SELECT COUNT(task_id) as \"result\"" +
                 "FROM tasks " + filterCondition;
      
      statement = (OraclePreparedStatement) conn.prepareStatement(q);
      ResultSet rs = statement.executeQuery();
      
      rs.next(); // установиться на первой итерации
      // COUNT without GROUP BY yields one row even for an empty table, so the result is 0 rather
      // than a missing row.
      long result = rs.getLong("result");
      statement.close();
      
      return result;
      
    } catch (SQLException ex) {
      throw new EJBException(ex);
    } finally {
      Utils.closeConnection(conn);
    }
    
  }
  



    public long getId() {
        return taskId;
    }
    
    public String getName() {
        return name;
    }
    
    /**
     * Posts a history message before assigning, and only if the name changes; equals is called on
     * the current name, so it must be non-null as loaded.
     */
    public void setName(String newName) {
        if(!name.equals(newName))
            Utils.sendMessage(new HistoryMessage(taskId, "Название изменено на " + newName));
        name = newName;
    }
        
    public long getPriorId() {
        return priorId;
    }
    
    /**
     * Setting the same priority again posts nothing; the message carries the raw id, not a name.
     */
    public void setPriorId(long newPriorId) {
        if(priorId != newPriorId)
            Utils.sendMessage(new HistoryMessage(taskId, "Приоритет изменён на " +newPriorId));
        priorId = newPriorId;
    }
    
    public String getDescription() {
        return description;
    }
    
    /**
     * Unlike the name, the stored description may be null (an empty one is kept as NULL).
     */
    public void setDescription(String newDescription) {
        // Null-aware comparison: null to null posts nothing, while null to text or text to null
        // posts one message.
        if(description==null ? newDescription!=null : !description.equals(newDescription))
            Utils.sendMessage(new HistoryMessage(taskId, "Описание изменено"));
        description = newDescription;
    }
    
    public long getStatusId() {
        return statusId;
    }
    
    /**
     * Same rule as the priority: only a different id posts a message, which names the raw status
     * id.
     */
    public void setStatusId(long newStatusId) {
        if(statusId != newStatusId)
            Utils.sendMessage(new HistoryMessage(taskId, "Статус изменён на " +newStatusId));
        statusId = newStatusId;
    }
    
    public long getCreatorId() {
        return creatorId;
    }
    
    public java.sql.Date getPlannedStart() {
        return plannedStart;
    }
    
    public void setPlannedStart(Date newPlannedStart) {
        // Same null-aware comparison as the description; the message shows the new date through
        // Date.toString, or the text null when it is cleared.
        if(plannedStart == null ? newPlannedStart != null : !plannedStart.equals(newPlannedStart))
            Utils.sendMessage(new HistoryMessage(taskId, "Время начала изменено на " + newPlannedStart));
        plannedStart = newPlannedStart;
    }
    
    public Date getPlannedFinish() {
        return plannedFinish;
    }
    
    public void setPlannedFinish(Date newPlannedFinish) {
        if(plannedFinish == null ? newPlannedFinish != null : !plannedFinish.equals(newPlannedFinish))
            Utils.sendMessage(new HistoryMessage(taskId, "Время завершения изменено на " + newPlannedFinish));
        this.plannedFinish = newPlannedFinish;
    }
    
    public Date getRealStart() {
        return realStart;
    }

    /**
     * Unlike the planned dates, the real start and finish change without a history message;
     * ejbStore still writes them.
     */
    public void setRealStart(Date newRealStart) {
        this.realStart = newRealStart;
    }
    
    public Date getRealFinish() {
        return realFinish;
    }

    public void setRealFinish(Date newRealFinish) {
        this.realFinish = newRealFinish;
    }
    
    public Date getTimestampCreated() {
        return timestampCreated;
    }
}
