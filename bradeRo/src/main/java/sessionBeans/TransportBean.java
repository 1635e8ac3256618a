/*
 * Moves tasks, and the users, priorities and statuses they reference, between the entity beans and
 * one XML form. exportToXML loads each requested task and collects the ids it points at. It then
 * writes tasks, users, priors and statuses as children of a single exported root. importFromXML
 * reads such a file twice. The first pass compares every user, prior and status element with the
 * stored entities, and only if all of them match does the second pass create new tasks and
 * executor links. Both public methods call retrieveHomes first to cache the entity homes in
 * fields.
 */
package sessionBeans;

import bradeRo.ExecutorLocal;
import bradeRo.ExecutorLocalHome;
import bradeRo.PriorLocal;
import bradeRo.PriorLocalHome;
import bradeRo.RoleLocalHome;
import bradeRo.StatusLocal;
import bradeRo.StatusLocalHome;
import bradeRo.TaskLocal;
import bradeRo.TaskLocalHome;
import bradeRo.UserLocal;
import bradeRo.UserLocalHome;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 *
 * @ejb:bean name="Transport"
 * type="Stateless"
 * jndi-name="ejbs/Transport" view-type="local"
 *
 * @ejb.ejb-ref ejb-name="bradeRo.Task" view-type="local" ref-name="ejb/Task"
 * @ejb.ejb-ref ejb-name="bradeRo.Status" view-type="local" ref-name="ejb/Status"
 * @ejb.ejb-ref ejb-name="bradeRo.Prior" view-type="local" ref-name="ejb/Prior"
 * @ejb.ejb-ref ejb-name="bradeRo.User" view-type="local" ref-name="ejb/User"
 * @ejb.ejb-ref ejb-name="bradeRo.Role" view-type="local" ref-name="ejb/Role"
 * @ejb.ejb-ref ejb-name="bradeRo.Executor" view-type="local" ref-name="ejb/Executor"
 */

public class TransportBean implements SessionBean {

    private SessionContext context;

    /**
     * Home references are filled lazily by retrieveHomes and reused by later calls on this
     * instance.
     */
    private UserLocalHome userHome;
    private TaskLocalHome taskHome;
    private RoleLocalHome roleHome;
    private PriorLocalHome priorHome;
    private StatusLocalHome statusHome;
    private ExecutorLocalHome executorHome;

    public void setSessionContext(SessionContext aContext) {
        context = aContext;
    }

    /**
     * @ejb:transaction type="Required"
     */
    public void ejbActivate() {}

    /**
     * @ejb:transaction type="Required"
     */
    public void ejbPassivate() {}

    /**
     * @ejb:transaction type="Required"
     */
    public void ejbRemove() {}

    /**
     * @ejb:create-method
     */
    public void ejbCreate() {
    }

    /**
               * @ejb:interface-method view-type="local"
          * @ejb:transaction type="Required"
          */
    public String exportToXML(ArrayList tasks) throws EJBException {
        String result = "<error message=\"Sorry\" />";

        try {
            // The homes must be present before any finder below runs; a lookup failure is rethrown
            // as an EJBException.
            this.retrieveHomes();
        }
        catch (NamingException ex) {
            throw new EJBException(ex);
        }
        // TreeSets drop duplicate ids and iterate in ascending order, so each referenced user,
        // prior and status is written once, sorted by id. For example, tasks created by users 7, 3
        // and 7 yield user elements for 3 and then 7.
        Set uids = new TreeSet();
        Set pids = new TreeSet();
        Set sids = new TreeSet();
        Set rids = new TreeSet();
        Iterator iter = null;
        // Create JDOM document object
        Document doc = new org.jdom.Document();
        // Create root element
        Element root = new org.jdom.Element("exported");
        // Set root element for doc
        doc.setRootElement(root);

        // Each list entry must be a Long primary key, or the cast fails. A key with no stored task
        // raises FinderException, which aborts the whole export, so no partial document is
        // returned.
        for (int i = 0; i < tasks.size(); i++) {
            // Create task element
            TaskLocal taskObject = null;
            try {
                taskObject = this.taskHome.findByPrimaryKey(
                        (Long) tasks.get(i));

                Element taskNode = new org.jdom.Element("task");
                root.addContent(taskNode);
                taskNode.setAttribute("id", new Long(taskObject.getId()).toString());
                taskNode.setAttribute("name", taskObject.getName());
                // A null description is written as an empty attribute rather than left out.
                taskNode.setAttribute("description", taskObject.getDescription()==null
                                      ? "" : taskObject.getDescription());
                taskNode.setAttribute("creatorId",
                                      new Long(taskObject.getCreatorId()).toString());
                // Creator ids are gathered so their user elements can be written after all tasks.
                uids.add(new Long(taskObject.getCreatorId()));
                // Planned start and finish are optional and their attributes are omitted when
                // null. The creation timestamp is written unconditionally.
                if (taskObject.getPlannedFinish() != null) {
                    taskNode.setAttribute("finish",
                                          taskObject.getPlannedFinish().toString());
                }
                if (taskObject.getPlannedStart() != null) {
                    taskNode.setAttribute("start",
                                          taskObject.getPlannedStart().toString());
                }
                taskNode.setAttribute("priorId",
                                      new Long(taskObject.getPriorId()).toString());
                // Priority and status ids are gathered the same way, for their own elements after
                // the users.
                pids.add(new Long(taskObject.getPriorId()));
                taskNode.setAttribute("statusId",
                                      new Long(taskObject.getStatusId()).toString());
                sids.add(new Long(taskObject.getStatusId()));
                taskNode.setAttribute("created",
                                      taskObject.getTimestampCreated().toString());
                // Each executor of the task becomes an executorId child whose text is the user id.
                // That id also joins the user set, so executors are exported even if they created
                // no task.
                Collection executors =
                        this.executorHome.findByTaskId(new Long(taskObject.getId()));
                iter = executors.iterator();
                while (iter.hasNext()) {
                    ExecutorLocal e = (ExecutorLocal) iter.next();
                    taskNode.addContent(new Element("executorId").setText(new Long(e.
                            getUserId()).
                            toString()));
                    uids.add(new Long(e.getUserId()));
                }
            }
            catch (FinderException ex) {
                throw new EJBException(ex);
            }
        } // for
        iter = uids.iterator();
        while (iter.hasNext()) {
            // Create user element
            UserLocal userObject = null;
            try {
                // Ids come from the tasks above; an id with no stored user raises FinderException
                // and aborts the export.
                userObject =
                        this.userHome.findByPrimaryKey((Long) iter.next());
                Element userNode = new org.jdom.Element("user");
                root.addContent(userNode);
                userNode.setAttribute("id",
                                      new Long(userObject.getId()).toString());
                userNode.setAttribute("roleId",
                                      new Long(userObject.getRoleId()).toString());
                rids.add(new Long(userObject.getRoleId()));
                userNode.setAttribute("email", userObject.getEmail());
                userNode.setAttribute("name", userObject.getName());
                // A null password hash is written as an empty string. importFromXML applies the
                // same null-to-empty rule when comparing, so such users still match on re-import.
                userNode.setAttribute("pwhash", userObject.getPasswordHash()==null
                                      ? "" : userObject.getPasswordHash());
                // The deletion time is written only for deleted users, and import never compares
                // it.
                if (userObject.getTimestampDeleted() != null) {
                    userNode.setAttribute("deleted",
                                          userObject.getTimestampDeleted().toString());
                }
            }
            catch (FinderException ex) {
                throw new EJBException(ex);
            }
        } // while()
        // Each referenced priority is written with just its id and name, the two fields the import
        // check compares.
        iter = pids.iterator();
        while (iter.hasNext()) {
            // Create prior element
            PriorLocal priorObject = null;
            try {
                priorObject =
                        this.priorHome.findByPrimaryKey((Long) iter.next());
                Element priorNode = new org.jdom.Element("prior");
                root.addContent(priorNode);
                priorNode.setAttribute("id",
                                       new Long(priorObject.getId()).toString());
                priorNode.setAttribute("name", priorObject.getName());
            }
            catch (FinderException ex) {
                throw new EJBException(ex);
            }
        }
        // Statuses follow the same pattern as priorities: id and name only, one element per
        // distinct id.
        iter = sids.iterator();
        while (iter.hasNext()) {
            // Create status element
            StatusLocal statusObject = null;
            try {
                statusObject =
                        this.statusHome.findByPrimaryKey((Long) iter.next());
                Element statusNode = new org.jdom.Element("status");
                root.addContent(statusNode);
                statusNode.setAttribute("id",
                                        new Long(statusObject.getId()).toString());
                statusNode.setAttribute("name", statusObject.getName());
            }
            catch (FinderException ex) {
                throw new EJBException(ex);
            }
        }
        // Output the document with pretty formatting
        XMLOutputter outputter = new XMLOutputter();
        // Pretty format indents the output. The returned string is the whole document, including
        // its XML declaration.
        outputter.setFormat(Format.getPrettyFormat());
        result = outputter.outputString(doc);

        return result;
    }

    /**
         * @ejb:interface-method view-type="local"
         * @ejb:transaction type="Required"
         */
    public ArrayList importFromXML(String filename) throws EJBException,
            MalformedURLException, IOException, XMLStreamException,
            NamingException, CreateException, FinderException {
        System.out.println("Starting to import " + filename);

        try {
            // retrieveHomes fills the fields. The lookups below, however, use local variables with
            // the same names, which shadow those fields for the rest of this method.
            this.retrieveHomes();
        }
        catch (NamingException ex) {
            throw new EJBException(ex);
        }

        XMLInputFactory factory = XMLInputFactory.newInstance();
        // External entities and DTD processing are switched off, so the reader sees only the
        // file's own content.
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        // The file is opened once per pass, because a stream reader cannot be rewound.
        InputStream in = new FileInputStream(filename);
        XMLStreamReader parser = factory.createXMLStreamReader(in);

        // Creating connection to necessary beans to verify the consistency of imported information
        InitialContext ic;
        UserLocalHome userHome = null;
        PriorLocalHome priorHome = null;
        StatusLocalHome statusHome = null;
        ic = new InitialContext();
        userHome = (UserLocalHome) ic.lookup("java:comp/env/ejb/User");
        priorHome = (PriorLocalHome) ic.lookup("java:comp/env/ejb/Prior");
        statusHome = (StatusLocalHome) ic.lookup("java:comp/env/ejb/Status");

        // The flag starts true and is only ever cleared, so one unmatched user, prior or status
        // element blocks the whole import.
        boolean Verification = true;
        // Firstly it is necessary to consider if one of "foreign keys" (like creatorId,
        // priorId, statusId, executorId...) is inconsistent with present information.
        // One loop checks the user, prior and status objects against the DB.
        while (parser.hasNext()) {
            int event = parser.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                if (parser.getLocalName().equals("user")) {
                    String id = parser.getAttributeValue(null, "id");
                    String roleId = parser.getAttributeValue(null, "roleId");
                    String email = parser.getAttributeValue(null, "email");
                    String name = parser.getAttributeValue(null, "name");
                    String pwhash = parser.getAttributeValue(null, "pwhash");
                    // findAll is called again for every user element, so the pass scans all stored
                    // users once per user element in the file.
                    Iterator usersIterator = userHome.findAll().iterator();
                    boolean UserVerification = false;
                    // while the parser meets a user element, it looks for it in DB
                    while (usersIterator.hasNext()) {
                        UserLocal obj = (UserLocal) usersIterator.next();
                        // A user matches only when id, email, role id, name and password hash all
                        // equal the file's values. A stored null hash counts as an empty string,
                        // as in the export. A missing or non-numeric id or roleId makes parseLong
                        // throw NumberFormatException once a stored user is compared.
                        if (obj.getId() == Long.parseLong(id) &&
                            obj.getEmail().equals(email) &&
                            obj.getRoleId() == Long.parseLong(roleId) &&
                            obj.getName().equals(name) &&
                            (obj.getPasswordHash()==null ? "" : obj.getPasswordHash())
                                    .equals(pwhash)) {
                            UserVerification = true;
                            break;
                        }
                    }
                    if (!UserVerification) {
                        Verification = false;
                    }
                }
                else if (parser.getLocalName().equals("prior")) {
                    String id = parser.getAttributeValue(null, "id");
                    String name = parser.getAttributeValue(null, "name");
                    // Every stored priority is scanned for each prior element, matching on id and
                    // name only.
                    Iterator priorIterator = priorHome.findAll().iterator();
                    boolean PriorVerification = false;
                    while (priorIterator.hasNext()) {
                        PriorLocal obj = (PriorLocal) priorIterator.next();
                        if (obj.getId() == Long.parseLong(id) &&
                            obj.getName().equals(name)) {
                            PriorVerification = true;
                            break;
                        }
                    }
                    if (!PriorVerification) {
                        Verification = false;
                    }
                }
                else if (parser.getLocalName().equals("status")) {
                    String id = parser.getAttributeValue(null, "id");
                    String name = parser.getAttributeValue(null, "name");

                    // Statuses are checked exactly like priorities: a full scan per element,
                    // matching on id and name.
                    Iterator statusIterator = statusHome.findAll().iterator();
                    boolean StatusVerification = false;
                    while (statusIterator.hasNext()) {
                        StatusLocal obj = (StatusLocal) statusIterator.next();
                        if (obj.getId() == Long.parseLong(id) &&
                            obj.getName().equals(name)) {
                            StatusVerification = true;
                            break;
                        }
                    }
                    if (!StatusVerification) {
                        Verification = false;
                    }
                }
            }
        }
        // The first reader and its stream are closed before the file is reopened for the creation
        // pass.
        parser.close();
        in.close();

        // Nothing is created unless every checked element matched.
        if (Verification) {
            XMLInputFactory factory2 = XMLInputFactory.newInstance();
            factory2.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            factory2.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            InputStream in2 = new FileInputStream(filename);
            XMLStreamReader parser2 = factory2.createXMLStreamReader(in2);

            // The task and executor homes are looked up only when creation will actually happen.
            TaskLocalHome TaskHome = (TaskLocalHome) ic.lookup(
                    "java:comp/env/ejb/Task");
            ExecutorLocalHome executorHome = (ExecutorLocalHome) ic.lookup(
                    "java:comp/env/ejb/Executor");

            TaskLocal task = null;
            ArrayList ArrayTasks = new ArrayList();
            while (parser2.hasNext()) {
                int event = parser2.next();
                if (event == XMLStreamConstants.START_ELEMENT) {
                    // Each task element creates a new task. Its id, start, finish and created
                    // attributes are not read, so they are not carried over.
                    if (parser2.getLocalName().equals("task")) {
                        String name = parser2.getAttributeValue(null, "name");
                        String description = parser2.getAttributeValue(null,
                                "description");
                        String creatorId = parser2.getAttributeValue(null,
                                "creatorId");
                        String priorId = parser2.getAttributeValue(null,
                                "priorId");
                        String statusId = parser2.getAttributeValue(null,
                                "statusId");
                        String executor = "";
                        // Creator, priority and status ids are parsed from attributes. A missing
                        // or non-numeric value throws NumberFormatException after earlier tasks in
                        // the file have already been created.
                        task = TaskHome.create(Long.parseLong(creatorId), name,
                                               Long.parseLong(priorId),
                                               Long.parseLong(statusId),
                                               description);
                        // Now we have created a new task.
                        // We need to add the executors of this task.
                        ArrayTasks.add(new Long(task.getId()));
                        // This inner loop reads the task's children up to its closing tag. After
                        // the break, the outer loop resumes with the element that follows.
                        while (parser2.hasNext()) {
                            int event2 = parser2.next();
                            if (event2 == XMLStreamConstants.START_ELEMENT) {
                                if (parser2.getLocalName().equals("executorId")) {
                                    // getElementText consumes through the executorId end tag, so
                                    // the END_ELEMENT branch below never sees it. Only the task's
                                    // own end tag stops the loop.
                                    executor = parser2.getElementText();
                                    // The executor links the user id from the element text to the
                                    // new task's id, mirroring the executorId children that
                                    // exportToXML writes.
                                    executorHome
                                            .create(new Long(executor),
                                            new Long(task.
                                            getId()));
                                }
                            }
                            else if (event2 == XMLStreamConstants.END_ELEMENT) {
                                if (parser2.getLocalName().equals("task")) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            parser2.close();
            in2.close();
            // The import file is removed once creation finishes. The returned list holds the new
            // task ids in file order.
            new File(filename).delete();
            return ArrayTasks;
        }
        // When the check fails, the file is still deleted, and null rather than an empty list
        // signals the failure.
        new File(filename).delete();
        return null;
    }

    /**
     * Looks up each home only while its field is null, so repeated calls reuse earlier lookups.
     * Any NamingException goes to the caller, and homes already found before it stay set.
     */
    private void retrieveHomes() throws NamingException {
        InitialContext ic;
        try {
            ic = new InitialContext();
        }
        catch (NamingException ex) {
            throw ex;
        }
        try {
            if (this.userHome == null) {
                this.userHome = (UserLocalHome) ic.lookup(
                        "java:comp/env/ejb/User");
            }
            if (this.taskHome == null) {
                this.taskHome = (TaskLocalHome) ic.lookup(
                        "java:comp/env/ejb/Task");
                System.out.println(taskHome.toString());
            }
            if (this.roleHome == null) {
                this.roleHome = (RoleLocalHome) ic.lookup(
                        "java:comp/env/ejb/Role");
            }
            if (this.priorHome == null) {
                this.priorHome = (PriorLocalHome) ic.lookup(
                        "java:comp/env/ejb/Prior");
            }
            if (this.statusHome == null) {
                this.statusHome = (StatusLocalHome) ic.lookup(
                        "java:comp/env/ejb/Status");
            }
            if (this.executorHome == null) {
                this.executorHome = (ExecutorLocalHome) ic.lookup(
                        "java:comp/env/ejb/Executor");
            }
        }
        catch (NamingException ex) {
            throw ex;
        }
    }
}
