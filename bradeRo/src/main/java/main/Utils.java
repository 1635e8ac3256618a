/*
 * Static helpers shared by the beans. getConnection and closeConnection bracket every database
 * call the entity beans make. sendMessage posts a serializable object to the history queue that
 * NewMessageBean consumes. Lookup, SQL and JMS failures are all turned into EJBException.
 */
package main;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;

import javax.ejb.EJBException;
import javax.jms.JMSException;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import oracle.jdbc.OracleConnection;

public abstract class Utils {
        
    private static QueueSender queue_sender = null;
    private static QueueSession queue_session = null;

    public static Connection getConnection()  throws EJBException
    {
        try {
            // The data source is looked up through JNDI on every call; nothing is cached.
            DataSource ds = (DataSource) new InitialContext().lookup("jdbc/IspolnyatorDataSource");
            // Unwrapping yields the Oracle-specific connection, so callers can cast to
            // OracleConnection and use named binds such as setLongAtName.
            return ds.getConnection().unwrap(OracleConnection.class);
        }
        catch (SQLException ex) 
        {
            throw new EJBException(ex); 
        } 
        catch (NamingException ex) 
        {
            throw new EJBException(ex); 
        }   
        
    }

    public static void closeConnection(Connection conn) throws EJBException
    {       
        try
        {            
            // A null connection is skipped so callers may call this in finally even when
            // getConnection threw before the variable was assigned.
            if (conn != null )            
                conn.close();                
        }
        catch(SQLException e)
        {
            // The SQLException is not attached, so only this fixed text reaches the caller.
            throw new EJBException("Error closing connection");    
        }
        
    }

    
    public static synchronized void sendMessage(Object msgContent) throws EJBException
    {
 
        // The session and sender are built on the first call and kept in static fields for every
        // later call; they are not thread-safe, so one call at a time uses them.
        if (queue_sender == null){
            try
            {                
                InitialContext ctx = new InitialContext();
                QueueConnectionFactory qcf = (QueueConnectionFactory)  ctx.lookup("jms/historyQueueFactory");
                Queue queue = (Queue) ctx.lookup("jms/historyQueue");
                QueueConnection queue_conn = qcf.createQueueConnection();
                
                // Non-transacted with auto-acknowledge, so each send goes out on its own with no
                // commit step.
                queue_session = queue_conn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
                queue_sender = queue_session.createSender(queue);      
                         
            }
            catch (JMSException ex)
            {
                throw new EJBException(ex);
            }
            catch (NamingException ex)
            {
                throw new EJBException(ex);
            }
        }

        try
        {
            ObjectMessage message = queue_session.createObjectMessage();
            // msgContent must implement Serializable; otherwise this cast throws
            // ClassCastException, which is not converted to EJBException.
            message.setObject((Serializable) msgContent);
            queue_sender.send(message);
        }
        catch (JMSException ex)
        {
           throw new EJBException(ex);
        }
        
    }

}
