/*
 * Reads priority rows from the priors table through a bean-managed entity bean that the container
 * drives. The finders only check or collect Long keys. For a found key, ejbLoad fills priorId and
 * priorName, and the getters then serve PriorLocal. Each database method takes a connection from
 * Utils, binds Oracle named parameters, turns SQLException into EJBException and returns the
 * connection in finally.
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
import javax.ejb.ObjectNotFoundException;

import main.Utils;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;

/**
 * Энтити-бин приоритета.
 */
public class Prior implements EntityBean {

    /**
     * Holds the primary key that ejbLoad reads, so it is valid only between setEntityContext and
     * unsetEntityContext.
     */
    private EntityContext context;

    /**
     * Filled only by ejbLoad and stays 0 or null until the first load.
     */
    private long priorId;
    private String priorName;

    public Prior() {
    }

    @Override
    public void setEntityContext(EntityContext aContext) {
        context = aContext;
    }

    @Override
    public void ejbActivate() {
    }

    @Override
    public void ejbPassivate() {
    }

    @Override
    public void ejbRemove() {
    }

    @Override
    public void unsetEntityContext() {
        context = null;
    }

/**
 * Загружает приоритет из таблицы priors по первичному ключу.
 */
    @Override
    public void ejbLoad() {
        OracleConnection conn = null;
        OraclePreparedStatement statement = null;

        try {
            conn = (OracleConnection) Utils.getConnection();
            // Long.parseLong(key.toString()) below yields the same value as this Long, for example
            // 7 becomes "7" and then 7 again.
            Long key = (Long)context.getPrimaryKey();
            String sql = "SELECT prior_id, name FROM priors WHERE prior_id=:priorid";
            statement = (OraclePreparedStatement) conn.prepareStatement(sql);
            statement.setLongAtName("priorid", Long.parseLong(key.toString()));

            ResultSet rs = statement.executeQuery();

            // A missing row throws NoSuchEntityException, which is not an SQLException, so it
            // passes the catch and still gets the finally cleanup.
            if (rs.next()) {
		priorId = rs.getLong("prior_id");
		priorName = rs.getString("name");
            } else throw new NoSuchEntityException();
        statement.close();
        } catch (SQLException e) {
            throw new EJBException(e);
        } finally {
            // Closes the statement when an exception skipped the close above; a close error is
            // ignored so the connection is still returned.
            try { if(statement != null) statement.close(); } catch(SQLException e) {}
            Utils.closeConnection(conn);
        }

    }

    /**
     * Writes nothing, so changes to the fields are never saved to priors.
     */
    @Override
    public void ejbStore() {
    }

/**
 * @param aKey первичный ключ
 * @return первичный ключ, если приоритет существует
 * @throws javax.ejb.FinderException
 * @throws javax.ejb.EJBException
 */
    public Long ejbFindByPrimaryKey(Long aKey) throws FinderException, EJBException {
        OracleConnection conn = null;
        OraclePreparedStatement statement = null;

        try {
            conn = (OracleConnection) Utils.getConnection();
            // Selects only the key column, because this finder only checks that the row exists.
            statement = (OraclePreparedStatement) conn.prepareStatement("SELECT prior_id FROM priors WHERE prior_id = :priorid");
            statement.setLongAtName("priorid", Long.parseLong(aKey.toString()));
            ResultSet rs = statement.executeQuery();

            // ObjectNotFoundException is a FinderException and reaches the caller of
            // findByPrimaryKey unwrapped.
            if (!rs.next()) {
                throw new ObjectNotFoundException();
            }

            statement.close();
        } catch (SQLException ex) {
            throw new EJBException(ex);
        } finally {
            try { if(statement != null) statement.close(); } catch(SQLException e) {}
            Utils.closeConnection(conn);
        }

        // Returns the caller's key unchanged; the container turns it into a PriorLocal.
        return aKey;
    }

/**
 * Finder для получения всех приоритетов.
 * @return коллекция первичных ключей
 * @throws javax.ejb.FinderException
 * @throws javax.ejb.EJBException
 */
    public Collection ejbFindAll() throws FinderException, EJBException {
        OracleConnection conn = null;
        OraclePreparedStatement statement = null;

        try {
            conn = (OracleConnection) Utils.getConnection();

            statement = (OraclePreparedStatement) conn.prepareStatement("SELECT prior_id FROM priors");
            ResultSet rs = statement.executeQuery();

            // An empty table gives an empty Vector, not an exception.
            Vector keys = new Vector();

            while (rs.next()) {
                Long key = new Long(rs.getLong("prior_id"));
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
     * Возвращает id приоритета.
     */
    public long getId() {
        return priorId;
    }

    /**
     * Возвращает название приоритета.
     */
    public String getName() {
        return priorName;
    }
}
