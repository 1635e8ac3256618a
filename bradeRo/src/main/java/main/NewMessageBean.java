/*
 * Message-driven bean that takes each incoming JMS object message, reads its payload as a
 * HistoryMessage and passes it to addRecord on a HistoryBeanLocal session bean. The home is looked
 * up once in ejbCreate and reused for every message, while each message gets a newly created
 * session bean. JMS and creation failures are rethrown as EJBException.
 */
package main;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import sessionBeans.HistoryBeanLocal;
import sessionBeans.HistoryBeanLocalHome;

public class NewMessageBean implements MessageDrivenBean, MessageListener
{

    private MessageDrivenContext context;
    HistoryBeanLocalHome historyBeanHome = null;

    public void setMessageDrivenContext(MessageDrivenContext aContext)
    {
        this.context = aContext;
    }
 
    public void ejbCreate()
    {
        try
        {
            InitialContext ic = new InitialContext();
            historyBeanHome = (HistoryBeanLocalHome) ic.lookup("java:comp/env/HistorySessionBean");
            
        } 
        catch (NamingException ex)
        {            
            // If the lookup fails, historyBeanHome stays null, and onMessage then fails when it
            // calls create.
            ex.printStackTrace();
        }
    }
    
    public void ejbRemove()
    {
    }
 
    @Override
    public void onMessage(Message aMessage) throws EJBException
    {
        HistoryMessage msgobj = null;
        HistoryBeanLocal historyBean;
        
        try
        {
            // A message that is not an ObjectMessage, or whose payload is not a HistoryMessage,
            // throws ClassCastException here, which is not caught by this method.
            ObjectMessage m = (ObjectMessage) aMessage;
            msgobj = (HistoryMessage) m.getObject();
        }
        catch(JMSException ex)
        {
            throw new EJBException(ex);
        }
        
        try
        {
            // A fresh session bean is created for every message, and it is not removed afterward.
            historyBean = historyBeanHome.create();
            
        }
        catch(CreateException ex)
        {            
            throw new EJBException(ex);
        }
        
        historyBean.addRecord(msgobj);        
    }
}
