/*
 * Front controller for a task tracker built on EJB local entity beans, with doGet and doPost both
 * handing the request to processRequest. On a first visit it looks up the entity homes through
 * JNDI, caches them in the HttpSession, and gives the visitor a default role. It then handles
 * login and logout and matches the servlet path against a chain of blocks that check a permission,
 * load or change entities, and either forward to a JSP or redirect. check reads a boolean
 * permission getter on the visitor's RoleLocal by reflection, and handleException stores the
 * exception in the session and forwards to /error.jsp, so callers test response.isCommitted()
 * afterwards to stop. Form values and validation flags travel to the JSPs and back through session
 * attributes such as nameValue and nameIsCorrect.
 */
package main;

import bradeRo.CommentLocal;
import bradeRo.CommentLocalHome;
import bradeRo.ExecutorLocal;
import bradeRo.ExecutorLocalHome;
import bradeRo.HistoryLocal;
import bradeRo.HistoryLocalHome;
import bradeRo.PriorLocalHome;
import bradeRo.RoleLocal;
import bradeRo.RoleLocalHome;
import bradeRo.StatusLocalHome;
import bradeRo.TaskLocal;
import bradeRo.TaskLocalHome;
import bradeRo.UserLocal;
import bradeRo.UserLocalHome;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import sessionBeans.TransportBeanLocal;
import sessionBeans.TransportBeanLocalHome;

/**
 * Declares no fields, so nothing is shared between requests through the servlet instance. Every
 * per-visitor value, including the cached EJB homes, the visitor's user and role, form echoes and
 * selected task lists, lives in the HttpSession.
 */
public class Dispatcher extends HttpServlet
{
    /**
     * Runs in order: session setup, default role, login/logout, the isCanBrowse check, then path
     * blocks. The path blocks are separate if statements rather than an else-if chain, so a later
     * match can overwrite forward_address. A block either returns after a redirect or error, or
     * leaves forward_address set for the final forward. A null forward_address at the end means no
     * block recognised the path.
     */
    protected void processRequest
    (HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
    {
        // Информация об URL запроса.
        String url = request.getRequestURL().toString();
        // Scheme, server name, port and context path are joined below into the homepage attribute,
        // which is the base of every redirect in this method.
        String scheme = request.getScheme();
        String serverName = request.getServerName();
        int portNumber = request.getServerPort();
        String contextPath = request.getContextPath();
        String servletPath = request.getServletPath();
        // pathInfo is null when the servlet mapping leaves no extra path, and the task list
        // parsing tests for that.
        String pathInfo = request.getPathInfo();
        // Адрес, на который будет переадресован запрос.
        String forward_address = null;

        // Получаем или создаём сессию и 
        // подсоединяемся к каждому Home-интерфейсу.
        HttpSession session = request.getSession(false);
        // getSession(false) above returns null on a first visit. That null is what tells the code
        // the homes must still be looked up rather than read from the session.
        UserLocalHome userHome = null;
        TaskLocalHome taskHome = null;
        RoleLocalHome roleHome = null;
        PriorLocalHome priorHome = null;
        StatusLocalHome statusHome = null;
        ExecutorLocalHome executorHome = null;
        CommentLocalHome commentHome = null;
        // Only a new session takes this branch, so JNDI lookups happen once per session and later
        // requests reuse the cached references.
        if(session==null)
        {
            InitialContext ic;
            try
            {
                // The session is created before the lookups so the homepage and home attributes
                // can be stored on it as each lookup succeeds.
                session = request.getSession(true);
                session.setAttribute("homepage",
                        "" + scheme + "://" + serverName + ":"
                        + portNumber + contextPath);
                // The java:comp/env names below are resolved through the component environment
                // declared for this servlet.
                ic = new InitialContext();

                // Подсоединяемся к UserHome
                userHome = (UserLocalHome)
                        ic.lookup("java:comp/env/ejb/User");
                // Each home is stored under its own attribute name, and the else branch reads
                // these same names back on later requests.
                session.setAttribute("userHome", userHome);
                // Подсоединяемся к TaskHome
                taskHome = (TaskLocalHome)
                        ic.lookup("java:comp/env/ejb/Task");
                session.setAttribute("taskHome", taskHome);
                // Подсоединяемся к RoleHome
                roleHome = (RoleLocalHome)
                        ic.lookup("java:comp/env/ejb/Role");
                session.setAttribute("roleHome", roleHome);
                // Подсоединяемся к PriorHome
                priorHome = (PriorLocalHome)
                        ic.lookup("java:comp/env/ejb/Prior");
                session.setAttribute("priorHome", priorHome);
                // Подсоединяемся к StatusHome
                statusHome = (StatusLocalHome)
                        ic.lookup("java:comp/env/ejb/Status");
                session.setAttribute("statusHome", statusHome);
                // Подсоединяемся к ExecutorHome
                executorHome = (ExecutorLocalHome)
                        ic.lookup("java:comp/env/ejb/Executor");
                session.setAttribute("executorHome", executorHome);
                // Подсоединяемся к CommentHome
                commentHome = (CommentLocalHome)
                        ic.lookup("java:comp/env/ejb/Comment");
                session.setAttribute("commentHome", commentHome);
            }

            // Если ошибка подсоединения к Home-интерфейсам.
            catch(NamingException ex)
            {
                // The error is stored as its toString text here, whereas handleException stores
                // the exception object itself.
                session.setAttribute("error", ex.toString());
                forward_address = "/error.jsp";
                // Сессия без Home-интерфейсов не сохраняется.
                request.getRequestDispatcher(forward_address).forward(request, response);
                // Invalidated after forwarding, so the next request again arrives without a
                // session and retries every lookup.
                session.invalidate();
                return;
            }
        }

        // Если сессия уже существует,
        // ко всем Home-интерфейсам подключаться не нужно.
        else
        {
            // The casts rely on the attributes having been set by the first-visit branch of this
            // same method.
            userHome = (UserLocalHome)
                    session.getAttribute("userHome");
            taskHome = (TaskLocalHome)
                    session.getAttribute("taskHome");
            roleHome = (RoleLocalHome)
                    session.getAttribute("roleHome");
            priorHome = (PriorLocalHome)
                    session.getAttribute("priorHome");
            statusHome = (StatusLocalHome)
                    session.getAttribute("statusHome");
            executorHome = (ExecutorLocalHome)
                    session.getAttribute("executorHome");
            commentHome = (CommentLocalHome)
                    session.getAttribute("commentHome");
            // Сброс результатов поиска пользователей.
            session.setAttribute("users", null);
        }
        // По умолчанию ошибок нет.
        session.setAttribute("isHandledError", false);

        // Роль посетителя (в т.ч. гостя) по умолчанию.
        if(session.getAttribute("visitorRole")==null)
        {
            // Runs when no role is in the session: on a first visit, and again after logout clears
            // visitorRole.
            try
            {
                // Loads the role with primary key 4, which the error message below names as the
                // role reserved for guest access.
                RoleLocal guest = roleHome.findByPrimaryKey(new Long(4));
                session.setAttribute("visitorRole", guest);
            }
            catch(FinderException ex)
            {
                // isHandledError is reset to false at the start of every request and set to true
                // just before forwarding a message the servlet composed itself, as opposed to a
                // raw exception.
                session.setAttribute("isHandledError", true);
                handleException(request, response, new EJBException(
                    "Отсутствует роль, зарезервированная для"
                    + " гостевого доступа. Проверьте таблицу ролей!"));
            }
            catch(EJBException ex)
            {
                // Unlike the FinderException case, isHandledError stays false here, so the error
                // page receives the container exception as is.
                handleException(request, response, ex);
            }
        }
        // Посетитель (после получения роли).
        UserLocal visitorUser = (UserLocal)session.getAttribute("visitorUser");
        RoleLocal visitorRole = (RoleLocal)session.getAttribute("visitorRole");


        // 0. Обработка логина и логаута.
        if(servletPath.equals("/login"))
        {
            // Both values go through getRequestParameter, so a missing field throws before the
            // lookup.
            String testUname = getRequestParameter(request, "login_uname");
            String testPassword = getRequestParameter(request, "login_password");
            try
            {
                // findByName throws FinderException when no user has that name, and that case
                // joins the wrong-password path below.
                UserLocal visitor = userHome.findByName(testUname);
                // The submitted password is hashed with the same service the user-save block uses,
                // so the comparison is between two hashes produced the same way.
                String encrypt = PasswordService.getInstance()
                                                .encrypt(testPassword);
                // A user whose timestampDeleted was set by /delete/user fails this test even with
                // the right password, so marking a user deleted blocks their login.
                if(encrypt.equals(visitor.getPasswordHash())
                        && visitor.getTimestampDeleted()==null)
                {
                    session.setAttribute("wrongUname", null);
                    session.setAttribute("visitorUser", visitor);
                    // The session role is swapped from the guest role to the user's own role, and
                    // from then on check tests that role's permissions.
                    session.setAttribute("visitorRole", roleHome.findByPrimaryKey(new Long(visitor.getRoleId())));
                }
                else
                {
                    // The rejected name is left in the session; a successful login clears it
                    // again.
                    session.setAttribute("wrongUname", testUname);
                }
            }
            catch(FinderException ex)
            {
                session.setAttribute("wrongUname", testUname);
            }
            catch(EJBException ex)
            {
                handleException(request, response, ex);
            }
            // Login and logout both send the browser back to the page the form was posted from, or
            // to the homepage when the Referer header is absent.
            String redirect_address =
                    request.getHeader("Referer");
            if(redirect_address==null)
                redirect_address = "" + session.getAttribute("homepage");
            // encodeRedirectURL adds the session id to the URL when the client does not accept
            // cookies, so the session survives the redirect.
            response.sendRedirect(response.encodeRedirectURL
                    (redirect_address));
            return;
        }
        else if(servletPath.equals("/logout"))
        {
            // Clearing visitorRole is enough to downgrade the visitor, because the next request
            // finds it null and loads the guest role again.
            session.setAttribute("visitorUser", null);
            session.setAttribute("visitorRole", null);
            String redirect_address =
                    request.getHeader("Referer");
            if(redirect_address==null)
                redirect_address = "" + session.getAttribute("homepage");
            response.sendRedirect(response.encodeRedirectURL
                    (redirect_address));
            return;
        }

        // Свойство "allow browsing" от визитёра требуется всегда.
        check(request, response, "isCanBrowse");
        // check forwards to the error page on denial, which commits the response, and this test is
        // how the method stops after that.
        if(response.isCommitted()) return;

        // 1. Сервлет управляет переадресацией пользователя
        // между документами системы.
        // Телом документов занимается JSP-страница.

        if(servletPath.equals("/index.html"))
        {
            // The root page and /news both show the news JSP.
            forward_address = "/news.jsp";
        }

        if(servletPath.equals("/about"))
        {
            forward_address = "/about.jsp";
        }

        // Все пользователи (требуется право isCanViewUserList).
        if(servletPath.equals("/users"))
        {
            // The user list is gated by its own permission on top of isCanBrowse.
            check(request, response, "isCanViewUserList");
            if(response.isCommitted()) return;
            try
            {
                // The users attribute cleared at the start of every later request is filled here.
                session.setAttribute("users", userHome.findAll());
                forward_address = "/users.jsp";
            }
            catch(FinderException ex)
            {
                handleException(request, response, ex);
            }
        }

        // Просмотр данного пользователя.
        if(servletPath.startsWith("/view/user"))
        {
            // The id is the last path segment; for /view/user/17 that gives 17.
            Long uid = getId(request, response, url);
            // Если просм. собственный профиль.
            if(visitorUser!=null && new Long(visitorUser.getId()).equals(uid))
                check(request, response, "isCanViewOwnProfile");
            else
                check(request, response, "isCanViewOthersProfile");
            // A malformed id has already forwarded to the error page inside getId, and this return
            // covers that case as well as a denied check.
            if(response.isCommitted()) return;
            // Проверка прошла.
            try
            {
                // The entity is put in the session for user.jsp to read.
                session.setAttribute("user", userHome.findByPrimaryKey(uid));
                forward_address = "/user.jsp";
            }
            catch(FinderException ex)
            {
                session.setAttribute("isHandledError", true);
                handleException(request, response, new EJBException(
                    "Пользователь не найден"));
            }
        }

        // Форма изменения данного пользователя.
        if(servletPath.startsWith("/edit/user"))
        {
            // Same own-versus-others decision as viewing, using the modify permissions instead.
            Long uid = getId(request, response, url);
            // Если изменяется собственный профиль.
            if(visitorUser!=null && new Long(visitorUser.getId()).equals(uid))
                check(request, response, "isCanModifyOwnProfile");
            else
                check(request, response, "isCanModifyOthersProfile");
            if(response.isCommitted()) return;
            // Проверка прошла.
            try
            {
                session.setAttribute("user", userHome.findByPrimaryKey(uid));
                forward_address = "/user_edit.jsp";
            }
            catch(FinderException ex)
            {
                handleException(request, response, ex);
            }
        }

        // Сохранить изменения пользователя/добавить нового пользователя.
        if(servletPath.startsWith("/save/user"))
        {
            // Проверка прав на изменение или создание профиля.
            if(!url.endsWith("/save/user/new"))
            {
                // Editing an existing user needs a modify permission chosen by whether the id is
                // the visitor's own.
                Long uid = getId(request, response, url);
                if(visitorUser!=null && new Long(visitorUser.getId()).equals(uid))
                    check(request, response, "isCanModifyOwnProfile");
                else
                    check(request, response, "isCanModifyOthersProfile");
            }
            else
            {
                // The literal /save/user/new address marks creation, which needs its own
                // permission.
                check(request, response, "isCanCreateUser");
            }
            if(response.isCommitted()) return;
            // Считывание параметров из предыдущего запроса.
            String uname = getRequestParameter(request, "uname");
            session.setAttribute("nameValue", uname);
            // A name of 4 to 200 characters passes; a three-letter name such as bob fails.
            boolean nameCondition = uname.length() >= 4
                                 && uname.length() <= 200;
            session.setAttribute("nameIsCorrect", nameCondition);
            String email = getRequestParameter(request, "email");
            session.setAttribute("emailValue", email);
            boolean emailCondition = email.contains("@")
                                  && email.contains(".")
                                  && !email.contains(" ");
            session.setAttribute("emailIsCorrect", emailCondition);
            Long roleId = new Long(getRequestParameter(request, "role"));
            // The hash is computed before validation. It is stored only on create, or on update
            // when it is non-empty.
            String passwordHash = PasswordService.getInstance().encrypt(
                                  getRequestParameter(request, "newpw"));
            // An empty new password means keep the current one on edit. Otherwise at least 4
            // characters are needed, so abc fails.
            boolean passwordCondition =
                   getRequestParameter(request, "newpw").length() >= 4
                || getRequestParameter(request, "newpw").length() == 0;
            session.setAttribute("passwordIsCorrect", passwordCondition);

            // Обработка нового пользователя.
            UserLocal user = null;
            // The name, email and password flags set above are what the create and edit forms read
            // after the redirect.
            if(url.endsWith("/save/user/new"))
            {
                // An invalid form sends the browser back to the create page, keeping nameValue and
                // emailValue in the session so the form can be refilled.
                if(!nameCondition || !emailCondition || !passwordCondition)
                {
                    String redirect_address =
                            "" + session.getAttribute("homepage") + "/add/user";
                    response.sendRedirect(response.encodeRedirectURL
                            (redirect_address));
                    return;
                }
                // The echoed values are cleared only once validation has passed.
                session.setAttribute("nameValue", null);
                session.setAttribute("emailValue", null);
                // A CreateException forwards to the error page, yet user stays null and the
                // redirect below still reads it.
                try{user = userHome.create(uname, email, roleId, passwordHash);}
                catch(CreateException ex){handleException(request, response, ex);}
            }

            // Обработка изменённого пользователя.
            else
            {
                // The user is loaded before validation so a failed form can redirect to that
                // user's edit page by id.
                try{user = userHome.findByPrimaryKey(getId(request, response, url));}
                catch(FinderException ex){handleException(request, response, ex); return;}
                // An invalid form sends the browser back to that user's edit page, with the typed
                // values still echoed in the session.
                if(!nameCondition || !emailCondition || !passwordCondition)
                {
                    String redirect_address =
                        "" + session.getAttribute("homepage") + "/edit/user/"
                           + user.getId();
                    response.sendRedirect(response.encodeRedirectURL
                            (redirect_address));
                    return;
                }
                session.setAttribute("nameValue", null);
                session.setAttribute("emailValue", null);
                // The role is applied only when the visitor may modify other profiles, so a user
                // editing their own profile cannot change their role.
                user.setName(uname);
                user.setEmail(email);
                // Роль меняет только тот, кому разрешено изменять чужие профили.
                if(visitorRole.isCanModifyOthersProfile())
                    user.setRoleId(Long.parseLong(roleId.toString()));
                // The stored hash is replaced only when the new hash is non-empty.
                if(passwordHash.length() > 0)
                    user.setPasswordHash(passwordHash);
            }
            // Creation and editing both end on the view page of the saved user, reached by
            // redirect rather than forward.
            String redirect_address =
                    "" + session.getAttribute("homepage")
                       + "/view/user/" + user.getId();
            response.sendRedirect(response.encodeRedirectURL
                    (redirect_address));
            return;
        }

        // Список задач или архива, выборка с параметрами.
        // /tasks
        // /tasks/sort/tname/ascending

        if(servletPath.startsWith("/tasks")
        || servletPath.startsWith("/archive"))
        {
            // The same block serves both lists; isArchiveList is passed to the finder and kept in
            // the session for the JSP.
            boolean isArchiveList =
                    servletPath.startsWith("/archive");
            session.setAttribute("isArchive", isArchiveList);
            check(request, response, "isCanViewTaskList");
            if(response.isCommitted()) return;
        
            // Only these keys and directions are accepted for sorting; any other combination
            // leaves forward_address null and ends in the unknown-page error.
            String[] params =
                    {"tname","author","date","prior","status"};
            String[] dirs =
                    {"ascending","descending"};
            // Разбираем pathInfo вида /sort/<ключ>/<направление>/page/<номер>.
            String[] args = pathInfo==null ? null : pathInfo.split("/");
            String key = null;
            String dir = null;
            int pageNumber = 1;
            // Анализ списка аргументов в массиве строк.
            if(args!=null)
            for(int i=0; i<args.length; i++)
            {
                // For pathInfo /sort/tname/descending/page/3 the split gives an empty string,
                // sort, tname, descending, page and 3, so key is tname, dir is descending and
                // pageNumber is 3. The bound tests skip a trailing sort or page that has no values
                // after it.
                if(args[i].equals("sort") && i + 2 < args.length)
                {key = args[i + 1]; dir = args[i + 2];}
                // A non-numeric page value makes parseInt throw NumberFormatException.
                if(args[i].equals("page") && i + 1 < args.length) pageNumber =
                        Integer.parseInt(args[i + 1]);
            }
            // Хвост адреса с параметрами сортировки.
            if(key!=null && dir!=null)
            {
                // The sort part of the address is saved separately from the page number so the
                // list page can rebuild links that keep the current sort.
                session.setAttribute("tail",
                                     "/sort/" + key + "/" + dir);
            }
            else
            {
                session.setAttribute("tail", "");
            }
            // Stored as Long, while the local copy stays an int for the index arithmetic.
            session.setAttribute("pageNumber",
                                 new Long(pageNumber));

            // Показать значение по умолчанию
            // или же значение пользователя.
            int tasksPerPage = 0;
            // The first list view in a session sets the page size to 10, and later views read the
            // stored value.
            if(session.getAttribute("tasksPerPage")==null)
            {
                session.setAttribute("tasksPerPage", new Long(10));
                tasksPerPage = 10;
            }
            else
            {
                // Read back through toString because the attribute holds a Long.
                tasksPerPage = Integer.parseInt
                    (session.getAttribute("tasksPerPage").toString());
            }

            // Показать список задач; сортировать - только по известным ключам.
            if(key==null
            || (in(key, params) && in(dir, dirs)))
            {
                // Maps the URL word to SQL order keywords: ascending becomes ASC and anything else
                // here (only descending, after the list test) becomes DESC.
                dir = dir==null ? null : (dir.equals("ascending") ? "ASC" : "DESC");
                Collection tasks = null;
                try
                {
                    // Indices are 1-based and inclusive: page 3 with 10 per page gives 21 to 30.
                    int indexFrom = (pageNumber - 1)*tasksPerPage + 1;
                    System.out.println(indexFrom);
                    int indexTo = pageNumber*tasksPerPage;
                    System.out.println(indexTo);
                    // The finder receives the key, direction, archive flag and row range, with
                    // null key and direction when unsorted.
                    tasks = taskHome.findAll(key, dir, isArchiveList, indexFrom, indexTo);
                    System.out.println(tasks.size());
                }
                catch(FinderException ex)
                {
                    handleException(request, response, ex);
                }
                catch(EJBException ex)
                {
                    handleException(request, response, ex);
                }
                // tasks is also the set /submit/tasks reads to find which displayed rows were
                // ticked.
                session.setAttribute("tasks", tasks);
                forward_address = "/tasks.jsp";
            }
        }

        // Просмотр данной задачи.
        if(servletPath.startsWith("/view/task"))
        {
            // The task is looked up first because its creator id is needed to choose the
            // permission.
            Long tid = getId(request, response, url);
            TaskLocal task = null;
            try
            {
                task = taskHome.findByPrimaryKey(tid);
            }
            catch(FinderException ex)
            {
                session.setAttribute("isHandledError", true);
                handleException(request, response, new EJBException(
                    "Задача не найдена"));
                return;
            }
            // Если визитор оказался исполнителем.
            boolean isExecutor = false;
            try
            {
                if(visitorUser!=null)
                {
                    // The finder is used as an existence test: it returns when the visitor is
                    // recorded as an executor of this task and throws FinderException otherwise,
                    // which leaves isExecutor false.
                    executorHome
                      .findByUserIdAndTaskId(new Long
                                              (visitorUser.getId()), tid);
                    isExecutor = true;
                }
            }
            catch(FinderException ex){isExecutor = false;}
            catch(EJBException ex){isExecutor = false;}
            // Если визитор оказался владельцем задачи.
            boolean isCreator = false;
            // The ids are primitive longs, so == compares values.
            if(visitorUser!=null)
                isCreator = task.getCreatorId()==visitorUser.getId();
            // Executors and creators are both treated as owners when viewing.
            if(isExecutor || isCreator) check(request, response, "isCanViewOwnTask");
            else         check(request, response, "isCanViewOthersTask");
            if(response.isCommitted()) return;
            session.setAttribute("task", task);
            forward_address = "/task.jsp";
        }

        // Изменение данной задачи.
        if(servletPath.equals("/edit/task")
        && !url.endsWith(".png") && !url.endsWith(".css"))
        {
            // This block matches the servlet path exactly, unlike most blocks above, which use
            // startsWith.
            Long tid = getId(request, response, url);
            TaskLocal task = null;
            try
            {
                task = taskHome.findByPrimaryKey(tid);
            }
            catch(FinderException ex)
            {
                session.setAttribute("isHandledError", true);
                handleException(request, response, new EJBException(
                    "Задача не найдена"));
                return;
            }
            // Если визитор оказался исполнителем.
            boolean isExecutor = true;
            try
            {
                if(visitorUser!=null)
                    executorHome
                      .findByUserIdAndTaskId(new Long
                                              (visitorUser.getId()), tid);
            }
            catch(FinderException ex){isExecutor = false;}
            catch(EJBException ex){isExecutor = false;}
            // Если визитор оказался владельцем задачи.
            boolean isCreator = false;
            if(visitorUser!=null) 
                isCreator = task.getCreatorId()==visitorUser.getId();
            // Only creatorship decides which modify permission is checked; the executor result
            // computed above does not enter the check.
            if(isCreator) check(request, response, "isCanModifyOwnTask");
            else   check(request, response, "isCanModifyOthersTask");
            if(response.isCommitted()) return;
            // Проверка прошла.
            session.setAttribute("task", task);
            // The task is handed to the edit JSP through the session.
            forward_address = "/task_edit.jsp";
        }

        // Сохранить изменения задачи.
        if(servletPath.startsWith("/save/task"))
        {
            // The same block saves a new task or an existing one. Validation comes first, and the
            // permission check depends on which case it is.
            TaskLocal task = null;
            // Считывание параметров из предыдущего запроса.
            String name = getRequestParameter(request, "tname");
            session.setAttribute("nameValue", name);
            // Same 4 to 200 character rule as user names.
            boolean nameCondition = name.length() >= 4
                                 && name.length() <= 200;
            session.setAttribute("nameIsCorrect", nameCondition);
            // Priority and status arrive as numeric ids and are echoed back for the form; a
            // non-numeric value makes parseLong throw.
            long prior = Long.parseLong(getRequestParameter(request, "prior"));
            session.setAttribute("priorValue", prior);
            long status = Long.parseLong(getRequestParameter(request, "status"));
            session.setAttribute("statusValue", status);
            String descr = getRequestParameter(request, "descr");
            session.setAttribute("descrValue", descr);
            // The description must be non-empty and at most 2000 characters.
            boolean descrCondition = descr!=null && !descr.equals("")
                                  && descr.length() <= 2000;
            session.setAttribute("descrIsCorrect", descrCondition);
            Date sdate = null;
            Date fdate = null;
            boolean sdateCondition = true;
            // Date echoes default to empty, and an empty field leaves its date null, which is a
            // valid value.
            session.setAttribute("sdateValue", "");
            boolean fdateCondition = true;
            session.setAttribute("fdateValue", "");
            if(!getRequestParameter(request, "sdate").equals(""))
            {
                session.setAttribute("sdateValue", getRequestParameter(request, "sdate"));
                // Date.valueOf accepts only the yyyy-[m]m-[d]d form; any other text throws
                // IllegalArgumentException, which marks the field invalid.
                try{sdate = Date.valueOf(getRequestParameter(request, "sdate"));}
                catch(IllegalArgumentException ex){sdateCondition = false;}
            }
            if(!getRequestParameter(request, "fdate").equals(""))
            {
                session.setAttribute("fdateValue", getRequestParameter(request, "fdate"));
                try{fdate = Date.valueOf(getRequestParameter(request, "fdate"));}
                catch(IllegalArgumentException ex){fdateCondition = false;}
            }
            session.setAttribute("sdateIsCorrect", sdateCondition);
            session.setAttribute("fdateIsCorrect", fdateCondition);

            // Если создаётся новая задача.
            if(url.endsWith("/save/task/new"))
            {
                // Creating needs isCanCreateTask, and it is checked only in this branch because an
                // existing task's permission depends on its creator.
                check(request, response, "isCanCreateTask");
                if(response.isCommitted()) return;
                // Any invalid field sends the browser back to the create form, with the entered
                // values still in the session.
                if(!nameCondition   || !descrCondition
                || !sdateCondition  || !fdateCondition)
                {
                    String redirect_address =
                            "" + session.getAttribute("homepage") + "/add/task";
                    response.sendRedirect(response.encodeRedirectURL
                            (redirect_address));
                    return;
                }
                // The echoed values are cleared only after validation passes, so a failed form
                // keeps them.
                session.setAttribute("nameValue", null);
                session.setAttribute("descrValue", null);
                session.setAttribute("statusValue", null);
                session.setAttribute("priorValue", null);
                session.setAttribute("sdateValue", null);
                session.setAttribute("fdateValue", null);
                try
                {
                    // Автор задачи.
                    long creator_id = visitorUser.getId();
                    // The creator is the logged-in visitor; the dates are not passed here and are
                    // set after the branch for both cases.
                    task = taskHome.create(creator_id, name, prior, status, descr);
                }
                catch(CreateException ex){handleException(request, response, ex);}
                catch(EJBException ex){handleException(request, response, ex);}
            }
            // Если обновляется существ. задача.
            else
            {
                // The task must be loaded before the check because ownership comes from its
                // creator id.
                try{task = taskHome.findByPrimaryKey(getId(request, response, url));}
                catch(FinderException ex){handleException(request, response, ex); return;}
                if(visitorUser!=null && task.getCreatorId()==visitorUser.getId())
                    check(request, response, "isCanModifyOwnTask");
                else
                    check(request, response, "isCanModifyOthersTask");
                if(response.isCommitted()) return;
                // An invalid form redirects to this task's edit page.
                if(!nameCondition   || !descrCondition
                || !sdateCondition  || !fdateCondition)
                {
                    String redirect_address =
                        "" + session.getAttribute("homepage") + "/edit/task/"
                           + task.getId();
                    response.sendRedirect(response.encodeRedirectURL
                            (redirect_address));
                    return;
                }
                session.setAttribute("nameValue", null);
                session.setAttribute("descrValue", null);
                session.setAttribute("statusValue", null);
                session.setAttribute("priorValue", null);
                session.setAttribute("sdateValue", null);
                session.setAttribute("fdateValue", null);
                // The description is read from the request a second time rather than from descr,
                // and both come through the same decoding.
                task.setName(name);
                task.setPriorId(prior);
                task.setStatusId(status);
                task.setDescription(getRequestParameter(request, "descr"));
            }
            // Dates are set after the branch so creation and update share them, and a blank field
            // clears the date to null.
            task.setPlannedStart(sdate);
            task.setPlannedFinish(fdate);
            // Обновление списка исполнителей по отметкам в форме.
            try
            {
                // Executor rows are synchronised with the form: every user is checked against its
                // executor_<id> checkbox.
                Iterator potentialExecutorsIterator
                        = userHome.findAll().iterator();
                while(potentialExecutorsIterator.hasNext())
                {
                    UserLocal potentialExecutor = (UserLocal)potentialExecutorsIterator.next();
                    Long uid = new Long(potentialExecutor.getId());
                    Long tid = new Long(task.getId());
                    boolean isExecutor = true;
                    try
                    {
                        // The finder decides whether the row already exists, by throwing
                        // FinderException when it does not.
                        executorHome.findByUserIdAndTaskId(uid, tid);
                    }
                    catch(FinderException ex){isExecutor = false;}
                    // Отмечен, но ещё не исполнитель.
                    if(request.getParameter
                      ("executor_" + potentialExecutor.getId())!=null
                    && !isExecutor)
                    {
                        // If executor_5 is present and user 5 has no executor row for this task,
                        // the row is created.
                        executorHome.create
                                    (new Long(potentialExecutor.getId()),
                                     new Long(task.getId()));
                    }
                    // Не отмечен, но является исполнителем.
                    if(request.getParameter
                      ("executor_" + potentialExecutor.getId())==null
                    && isExecutor)
                    {
                        // If executor_5 is absent but the row exists, it is found again and
                        // removed, so unticking a box drops the assignment.
                        ExecutorLocal e = executorHome
                                         .findByUserIdAndTaskId
                                           (new Long(potentialExecutor.getId()),
                                            new Long(task.getId()));
                        e.remove();
                    }
                }
                // Уходим на просмотр обновл. задачи!
                String redirect_address =
                        "" + session.getAttribute("homepage")
                           + "/view/task/" + task.getId();
                // Only reached when every executor change succeeded; an exception in the loop
                // leads to the error page instead.
                response.sendRedirect(response.encodeRedirectURL
                        (redirect_address));
                return;
            }
            catch(CreateException ex){handleException(request, response, ex);}
            catch(RemoveException ex){handleException(request, response, ex);}
            catch(EJBException ex){handleException(request, response, ex);}
            catch(FinderException ex){handleException(request, response, ex);}
        }

        if(servletPath.equals("/news"))
        {
            forward_address = "/news.jsp";
        }

        if(servletPath.equals("/import"))
        {
            // The import page and its result page need the same permission.
            check(request, response, "isCanImportAll");
            if(response.isCommitted()) return;
            forward_address = "/import.jsp";
        }

        if(servletPath.equals("/import_result"))
        {
            check(request, response, "isCanImportAll");
            if(response.isCommitted()) return;
            forward_address = "/import_result.jsp";
        }

        // Создание нового пользователя.
        if(servletPath.equals("/add/user"))
        {
            // Only the forms are shown here; the matching /save paths do the work.
            check(request, response, "isCanCreateUser");
            if(response.isCommitted()) return;
            forward_address = "/user_create.jsp";
        }

        // Создание новой задачи.
        if(servletPath.equals("/add/task"))
        {
            check(request, response, "isCanCreateTask");
            if(response.isCommitted()) return;
            forward_address = "/task_create.jsp";
        }

        // Удаление указанной задачи.
        if(servletPath.equals("/delete/task"))
        {
            // No permission is checked here. The task id is wrapped in a one-element list so
            // /delete/tasks, which checks per task, can handle single and group deletion the same
            // way.
            Long tid = getId(request, response, url);
            TaskLocal task = null;
            try
            {
                task = taskHome.findByPrimaryKey(tid);
            }
            catch(FinderException ex){handleException(request, response, ex); return;}
            catch(EJBException ex){handleException(request, response, ex); return;}
            // Initial capacity 0 only; the list grows on add.
            ArrayList list = new ArrayList(0);
            list.add(new Long(task.getId()));
            session.setAttribute("tasksToDelete", list);
            forward_address = "/confirm_delete.jsp";
        }

        // Экспорт указанной задачи.
        if(servletPath.startsWith("/export/task"))
        {
            // A single task is wrapped in a list in the same way as for deletion, so /export
            // handles one task or a selection alike.
            Long tid = getId(request, response, url);
            TaskLocal task = null;
            try
            {
                task = taskHome.findByPrimaryKey(tid);
            }
            catch(FinderException ex){handleException(request, response, ex); return;}
            catch(EJBException ex){handleException(request, response, ex); return;}
            ArrayList list = new ArrayList(0);
            list.add(new Long(task.getId()));
            session.setAttribute("tasksToExport", list);
            forward_address = "/confirm_export.jsp";
        }

        // Пометить как удалённого данного пользователя.
        if(servletPath.startsWith("/delete/user"))
        {
            // Users are not removed: the deletion timestamp is set, which makes the login check
            // refuse them.
            check(request, response, "isCanDeleteUser");
            if(response.isCommitted()) return;
            try
            {
                UserLocal user = userHome.findByPrimaryKey
                        (getId(request, response, url));
                // java.util.Date supplies the current time in milliseconds, and the imported
                // java.sql.Date is built from it for the entity setter.
                java.util.Date today = new java.util.Date();
                user.setTimestampDeleted(new Date(today.getTime()));
                String redirect_address =
                        "" + session.getAttribute("homepage") + "/users";
                response.sendRedirect(response.encodeRedirectURL
                        (redirect_address));
                return;
            }
            catch(FinderException ex){handleException(request, response, ex);}
            catch(EJBException ex){handleException(request, response, ex);}
        }

        // Удаление комментария.
        if(servletPath.startsWith("/delete/comment"))
        {
            // The comment is loaded first because its author decides which delete permission
            // applies.
            Long cid = getId(request, response, url);
            CommentLocal comment = null;
            try
            {
                comment = commentHome.findByPrimaryKey(cid);
            }
            catch(FinderException ex){handleException(request, response, ex); return;}
            catch(EJBException ex){handleException(request, response, ex); return;}
            if(visitorUser!=null && comment.getUserId()==visitorUser.getId())
                check(request, response, "isCanDeleteOwnComments");
            else
                check(request, response, "isCanDeleteOthersComments");
            if(response.isCommitted()) return;
            try
            {
                // The task id is read before remove so the redirect can still return to the task
                // page.
                long tid = comment.getTaskId();
                comment.remove();
                String redirect_address =
                        "" + session.getAttribute("homepage")
                           + "/view/task/" + tid;
                response.sendRedirect(response.encodeRedirectURL
                        (redirect_address));
                return;
            }
            catch(RemoveException ex){handleException(request, response, ex);}
            catch(EJBException ex){handleException(request, response, ex);}
        }

        // (Пере)создание комментария.
        if(servletPath.startsWith("/save/comment"))
        {
            // Комментарий сохраняется только от имени пользователя.
            if(visitorUser==null)
            {
                // Guests cannot save comments, whatever their role allows.
                session.setAttribute("isHandledError", true);
                handleException(request, response, new EJBException(
                    "Доступ запрещён"));
                return;
            }
            // Считывание параметров из предыдущего запроса.
            String content = getRequestParameter(request, "content");
            session.setAttribute("contentValue", content);
            // Up to 1999 characters, and not blank after trimming, so a comment of only spaces
            // fails.
            boolean contentCondition = content.length() < 2000 && content.trim().length() != 0;
            session.setAttribute("contentIsCorrect", contentCondition);

            CommentLocal comment = null;
            {
                // Если визитор оказался исполнителем.
                boolean isExecutor = true;
                // The task comes from the session attribute tid, not from the URL. isExecutor
                // starts true and is set false when the executor finder throws.
                try
                {
                    if(visitorUser!=null)
                        executorHome.findByUserIdAndTaskId
                            (new Long(visitorUser.getId()),
                             (Long)session.getAttribute("tid"));
                }
                catch(FinderException ex){isExecutor = false;}
                catch(EJBException ex){isExecutor = false;}
                // Если визитор оказался владельцем задачи.
                boolean isCreator = false;
                if(visitorUser!=null)
                    try
                    {
                        // A missing task is treated as not created by the visitor rather than as
                        // an error.
                        isCreator = taskHome
                            .findByPrimaryKey((Long)session.getAttribute("tid"))
                            .getCreatorId()==visitorUser.getId();
                    }
                    catch(FinderException ex){isCreator = false;}
                    catch(EJBException ex){isCreator = false;}
                // A comment on a task counts as on one's own task when the visitor created it or
                // executes it.
                boolean isOwnTask = isExecutor || isCreator;

                // Если создаётся комментарий.
                if(url.endsWith("/save/comment/new"))
                {
                    // New comments use the comment-on-task permissions, while edits below use the
                    // comment permissions keyed on the comment's author.
                    if(isOwnTask)
                        check(request, response, "isCanCommentOwnTask");
                    else
                        check(request, response, "isCanCommentOthersTask");
                    if(response.isCommitted()) return;
                    // Invalid content returns to the task page with contentValue still echoed in
                    // the session.
                    if(!contentCondition)
                    {
                        String redirect_address =
                            "" + session.getAttribute("homepage")
                               + "/view/task/" + session.getAttribute("tid");
                        response.sendRedirect(response.encodeRedirectURL
                                (redirect_address));
                        return;
                    }
                    session.setAttribute("contentValue", null);
                    try
                    {
                        // tid is read through toString and parseLong, so any attribute whose text
                        // is a number works here.
                        commentHome.create
                            (Long.parseLong(session.getAttribute("tid").toString()),
                             visitorUser.getId(),
                             content);
                    }
                    catch(CreateException ex){handleException(request, response, ex);}
                }
                // Если редактируется существ. комментарий.
                else
                {
                    // The id in the URL names the comment being edited.
                    try{comment = commentHome.findByPrimaryKey(getId(request, response, url));}
                    catch(FinderException ex){handleException(request, response, ex); return;}
                    // Ownership here is authorship of the comment, not of the task.
                    if(comment.getUserId()==visitorUser.getId())
                        check(request, response, "isCanModifyOwnComments");
                    else
                        check(request, response, "isCanModifyOthersComments");
                    if(response.isCommitted()) return;
                    if(!contentCondition)
                    {
                        // On invalid content the browser returns to the edit page for the same
                        // comment id, taken again from the URL.
                        String redirect_address =
                            "" + session.getAttribute("homepage")
                               + "/edit/comment/" + getId(request, response, url);
                        response.sendRedirect(response.encodeRedirectURL
                                (redirect_address));
                        return;
                    }
                    session.setAttribute("contentValue", null);
                    // Editing only replaces the content; author and task stay as they were.
                    comment.setContent(content);
                }
                // Уходим на просмотр задачи!
                String redirect_address =
                    "" + session.getAttribute("homepage")
                       + "/view/task/" + session.getAttribute("tid");
                // Both creation and editing end on the view page of the task named by tid.
                response.sendRedirect(response.encodeRedirectURL
                        (redirect_address));
                return;
            }
        }

        // Редактирование конкретного комментария.
        if(servletPath.startsWith("/edit/comment"))
        {
            Long cid = getId(request, response, url);
            CommentLocal comment = null;
            try
            {
                comment = commentHome.findByPrimaryKey(cid);
            }
            catch(FinderException ex){handleException(request, response, ex); return;}
            catch(EJBException ex){handleException(request, response, ex); return;}
            // Unlike the save path, a guest is handled here by falling to the others-comments
            // check.
            if(visitorUser!=null && visitorUser.getId()==comment.getUserId())
                check(request, response, "isCanModifyOwnComments");
            else
                check(request, response, "isCanModifyOthersComments");
            if(response.isCommitted()) return;
            // The comment entity is handed to the edit JSP through the session.
            session.setAttribute("comment", comment);
            forward_address = "/comment_edit.jsp";
        }

        // Редактирование прав ролей.
        if(servletPath.startsWith("/edit/permissions"))
        {
            // Remembers where the visitor came from so saving the permissions can return there.
            check(request, response, "isCanModifyPerms");
            if(response.isCommitted()) return;
            session.setAttribute("permEditRef", request.getHeader("Referer"));
            forward_address = "/permissions_edit.jsp";
        }

        // Сохранение прав ролей.
        if(servletPath.startsWith("/save/permissions"))
        {
            // Saving needs the same permission as showing the form.
            check(request, response, "isCanModifyPerms");
            if(response.isCommitted()) return;
            Iterator iter = null;
            try
            {
                // Every role in the table is rewritten, so the form must carry checkboxes for all
                // of them.
                iter = roleHome.findAll().iterator();
            }
            catch(FinderException ex){handleException(request, response, ex);}
            catch(EJBException ex){handleException(request, response, ex);}
            RoleLocal r;
            // For each role, checkboxes are named permRole followed by the role id and a suffix.
            // For role 2, permRole2Browse present sets canBrowse true, and an absent box sets the
            // permission false.
            while(iter.hasNext())
            {
                r=(RoleLocal)iter.next();
                r.setCanBrowse(request.getParameter
                        ("permRole" + r.getId()
                       + "Browse")!=null);
                r.setCanModifyPerms(request.getParameter
                        ("permRole" + r.getId()
                       + "ModifyPerms")!=null);
                r.setCanImportAll(request.getParameter
                        ("permRole" + r.getId()
                       + "Import")!=null);
                r.setCanExportAll(request.getParameter
                        ("permRole" + r.getId()
                       + "Export")!=null);
                r.setCanViewTaskList(request.getParameter
                        ("permRole" + r.getId()
                       + "ViewTaskList")!=null);
                r.setCanViewOwnTask(request.getParameter
                        ("permRole" + r.getId()
                       + "ViewOwnTask")!=null);
                r.setCanViewOthersTask(request.getParameter
                        ("permRole" + r.getId()
                       + "ViewOthersTask")!=null);
                r.setCanModifyOwnTask(request.getParameter
                        ("permRole" + r.getId()
                       + "ModOwnTask")!=null);
                r.setCanModifyOthersTask(request.getParameter
                        ("permRole" + r.getId()
                       + "ModOthersTask")!=null);
                r.setCanCreateTask(request.getParameter
                        ("permRole" + r.getId()
                       + "CreateTask")!=null);
                r.setCanDeleteOwnTask(request.getParameter
                        ("permRole" + r.getId()
                       + "DeleteOwnTask")!=null);
                r.setCanDeleteOthersTask(request.getParameter
                        ("permRole" + r.getId()
                       + "DeleteOthersTask")!=null);
                r.setCanCommentOwnTask(request.getParameter
                        ("permRole" + r.getId()
                       + "CommentOwnTask")!=null);
                r.setCanCommentOthersTask(request.getParameter
                        ("permRole" + r.getId()
                       + "CommentOthersTask")!=null);
                r.setCanModifyOwnComments(request.getParameter
                        ("permRole" + r.getId()
                       + "ModOwnComments")!=null);
                r.setCanModifyOthersComments(request.getParameter
                        ("permRole" + r.getId()
                       + "ModOthersComments")!=null);
                r.setCanDeleteOwnComments(request.getParameter
                        ("permRole" + r.getId()
                       + "DeleteOwnComments")!=null);
                r.setCanDeleteOthersComments(request.getParameter
                        ("permRole" + r.getId()
                       + "DeleteOthersComments")!=null);
                r.setCanViewUserList(request.getParameter
                        ("permRole" + r.getId()
                       + "ViewUserList")!=null);
                r.setCanViewOwnProfile(request.getParameter
                        ("permRole" + r.getId()
                       + "ViewOwnProfile")!=null);
                r.setCanViewOthersProfile(request.getParameter
                        ("permRole" + r.getId()
                       + "ViewOthersProfile")!=null);
                r.setCanModifyOwnProfile(request.getParameter
                        ("permRole" + r.getId()
                       + "ModOwnProfile")!=null);
                r.setCanModifyOthersProfile(request.getParameter
                        ("permRole" + r.getId()
                       + "ModOthersProfile")!=null);
                r.setCanCreateUser(request.getParameter
                        ("permRole" + r.getId()
                       + "CreateUser")!=null);
                r.setCanDeleteUser(request.getParameter
                        ("permRole" + r.getId()
                       + "DeleteUser")!=null);
            }
            // Returns to the page that opened the permission editor, or to the homepage when no
            // Referer was recorded.
            String redirect_address =
                (String)session.getAttribute("permEditRef");
            if(redirect_address==null)
                redirect_address = "" + session.getAttribute("homepage");
            response.sendRedirect(response.encodeRedirectURL
                                 (redirect_address));
            return;
        }

        // Групповое выполнение операций с выбранными строками таблицы.
        if(servletPath.equals("/submit/tasks"))
        {
            // The homepage is the fallback target; an Export or Delete button replaces it below.
            forward_address = (String)session.getAttribute("homepage");
            Collection displayedTasks
                    = (Collection)session.getAttribute("tasks");
            ArrayList selectedTasks
                    = new ArrayList(0);
            // Iterates the tasks last stored by the list block and keeps the ids whose
            // selectTask<id> checkbox was sent.
            Iterator iter = displayedTasks.iterator();
            TaskLocal t;
            while(iter.hasNext())
            {
                t = (TaskLocal)iter.next();
                if(request.getParameter
                  ("selectTask" + t.getId())!=null)
                {
                    selectedTasks.add(new Long(t.getId()));
                }
            }
            // When both buttons are present Delete wins, because its block runs later and
            // overwrites forward_address.
            if(request.getParameter("Export")!=null)
            {
                session.setAttribute("tasksToExport", selectedTasks);
                forward_address = "/confirm_export.jsp";
            }
            if(request.getParameter("Delete")!=null)
            {
                session.setAttribute("tasksToDelete", selectedTasks);
                forward_address = "/confirm_delete.jsp";
            }
        }

        // Отдача сервлетом выбранных задач в формате XML.
        if(servletPath.equals("/export"))
        {
            // Export needs isCanExportAll and reads the list stored by /export/task or
            // /submit/tasks.
            check(request, response, "isCanExportAll");
            if(response.isCommitted()) return;
            ArrayList tasksToExport
                    = (ArrayList)session.getAttribute("tasksToExport");
            InitialContext ic = null;
            TransportBeanLocalHome transportHome = null;
            try
            {
                ic = new InitialContext();
                // The transport session bean is looked up per export rather than cached in the
                // session.
                transportHome = (TransportBeanLocalHome)
                    ic.lookup("java:comp/env/ejb/Transport");
            }
            catch(NamingException ex)
            {
                handleException(request, response, ex);
            }
            // Fallback XML is kept when the bean cannot be created.
            String xml = "<error message=\"Unknown error\" />";
            try
            {
                TransportBeanLocal transport = transportHome.create();
                // The bean turns the list of task ids into the XML text.
                xml = transport.exportToXML(tasksToExport);
            }
            catch(CreateException ex)
            {
                handleException(request, response, ex);
            }
            // The XML is kept in the session and the browser is redirected to a URL ending in
            // .xml, whose block below serves it.
            session.setAttribute("ExportedXML", xml);
            String redirect_address =
                    session.getAttribute("homepage")
                    + "/exported_data.xml";
            response.sendRedirect(response.encodeRedirectURL
                    (redirect_address));
            // Завершение работы сервлета.
            return;
        }

        // Явно заданный адрес для формата XML.
        // Источник данных - сессия!
        if(servletPath.equals("/exported_data.xml"))
        {
            // Обработка формата XML.
            String xml = (String)session.getAttribute("ExportedXML");
            // The string is encoded as UTF-8 to match the declared character encoding.
            response.setContentType("text/xml");
            response.setCharacterEncoding("utf-8");
            ServletOutputStream out = response.getOutputStream();
            out.write(xml.getBytes("utf-8"));
            out.flush();
            // Closing the stream commits the response, so the later isCommitted test returns
            // before forward_address is used.
            out.close();
            forward_address = "/tasks.jsp";
        }

        // Удалить все задачи в списке с проверкой прав,
        // вместе с их исполнителями и историей.
        if(servletPath.equals("/delete/tasks"))
        {
            // Tasks are deleted one by one with a permission check each. A denial or missing task
            // ends the request, leaving tasks earlier in the list already deleted.
            ArrayList tasksToDelete
                    = (ArrayList)session.getAttribute("tasksToDelete");
            for(int i=0; i<tasksToDelete.size(); i++)
            {
                TaskLocal t = null;
                try
                {
                    t = taskHome.findByPrimaryKey((Long)tasksToDelete.get(i));
                }
                catch(FinderException ex){handleException(request, response, ex); return;}
                catch(EJBException ex){handleException(request, response, ex); return;}
                // Ownership for deletion is creatorship only.
                if(visitorUser!=null && t.getCreatorId()==visitorUser.getId())
                    check(request, response, "isCanDeleteOwnTask");
                else
                    check(request, response, "isCanDeleteOthersTask");
                if(response.isCommitted()) return;
                try
                {
                    // Executor rows, then history records, are removed before the task itself, so
                    // neither remains pointing at the deleted task.
                    Collection executors = executorHome
                                .findByTaskId(new Long(t.getId()));
                    Iterator ei = executors.iterator();
                    while(ei.hasNext())
                    {
                        ExecutorLocal e = (ExecutorLocal)ei.next();
                        e.remove();
                    }
                    Collection historyRecords = null;
                    try
                    {
                        // The history home is looked up here for each task, since it is not among
                        // the homes cached in the session.
                        InitialContext ic =
                                new InitialContext();
                        HistoryLocalHome historyHome
                                = (HistoryLocalHome)ic.
                                lookup("java:comp/env/ejb/History");
                        historyRecords = historyHome.findByTaskId(new Long(t.getId()));
                    }
                    catch(NamingException ex)
                    {
                        handleException(request, response, ex);
                    }
                    Iterator hi = historyRecords.iterator();
                    while(hi.hasNext())
                    {
                        HistoryLocal r = (HistoryLocal)hi.next();
                        r.remove();
                    }
                    // The task is removed last, after its dependents.
                    t.remove();
                }
                catch(RemoveException ex)
                {
                    handleException(request, response, ex);
                }
                catch(FinderException ex)
                {
                    handleException(request, response, ex);
                }
            }
            // After the loop the browser goes back to the task list.
            String redirect_address =
                    "" + session.getAttribute("homepage") + "/tasks";
            response.sendRedirect(response.encodeRedirectURL
                    (redirect_address));
            return;
        }

        // История изменений задачи.
        if(servletPath.startsWith("/view/history"))
        {
            // Stores the task id from the URL for the history JSP; this block checks no
            // permission.
            session.setAttribute("historyTask", getId(request, response, url));
            forward_address = "/task_history.jsp";
        }

        // forward_address равен null,
        // если адрес не распознан;
        // тогда пользователю отображается ошибка.
        // Если ошибка уже показана, ответ отдан.
        if(response.isCommitted()) return;
        // Reached when no path block set a target and none has already written a response.
        if(forward_address == null)
        {
            session.setAttribute("isHandledError", true);
            handleException(request, response, new EJBException(
                "Страница не существует"));
            return;
        }
        // Forwarding keeps the same request and response, so the JSP sees the same session
        // attributes.
        RequestDispatcher dispatcher =
                request.getRequestDispatcher(forward_address);
        // Переадресация на найденный адрес
        // через специализированный объект-диспетчер.
        dispatcher.forward(request, response);
    }

    // <editor-fold defaultstate="collapsed" desc="HttpServlet methods. Click on the + sign on the left to edit the code.">
    protected void doGet (HttpServletRequest request,
                          HttpServletResponse response)
    throws ServletException, IOException
    {
        // GET and POST are handled the same way.
        processRequest(request, response);
    }

    protected void doPost(HttpServletRequest request,
                          HttpServletResponse response)
    throws ServletException, IOException
    {
        // Form posts such as login and the save paths arrive here.
        processRequest(request, response);
    }

    public String getServletInfo()
    {
        return "Short description";
    }
    // </editor-fold>

    private Long getId(HttpServletRequest request,
                       HttpServletResponse response,
                       String url) throws ServletException, IOException
    {
        // Takes the last path segment as the id; /view/task/42 gives 42. split drops trailing
        // empty strings, so a trailing slash still yields 42.
        String[] splittedUrl = url.split("/");
        Long id = null;
        try
        {
            // A non-numeric segment such as new throws NumberFormatException, caught below.
            id = new Long(splittedUrl[splittedUrl.length - 1]);
        }
        catch(NumberFormatException ex)
        {
            request.getSession(true).
                    setAttribute("isHandledError", true);
            handleException(request, response, new EJBException(
                    "Некорректный адрес"));
        }
        // After an error this returns null with the response already forwarded, so callers must
        // test isCommitted before using the id.
        return id;
    }

    private void handleException(HttpServletRequest request,
                                 HttpServletResponse response,
                                 Exception ex)
    throws ServletException, IOException
    {
        // The exception object is stored under error, overwriting any earlier value, for
        // /error.jsp to display.
        request.getSession(true).setAttribute("error", ex);
        RequestDispatcher dispatcher =
                request.getRequestDispatcher("/error.jsp");
        // Forwarding commits the response, so every caller relies on that to stop further writes.
        dispatcher.forward(request, response);
    }

    /**
     * Re-decodes a parameter the container decoded as ISO-8859-1: getBytes with that charset
     * restores the raw request bytes, which are then read as UTF-8. A Cyrillic letter sent as two
     * UTF-8 bytes arrives as two Latin-1 characters and comes back as one letter.
     */
    private String getRequestParameter
        (HttpServletRequest request, String paramName)
    {
        String clientEnc = "utf8";
        String requestEnc = "ISO-8859-1";
        try
        {
            // When the parameter is absent, getParameter returns null and getBytes on it throws
            // NullPointerException, which neither catch below handles.
            return new String
                    (request.getParameter
                      (paramName).getBytes(requestEnc),
                                           clientEnc);
        }
        catch(UnsupportedEncodingException ex)
        {
            // A charset error is rethrown as the unchecked EJBException so callers need no throws
            // clause for it.
            throw new EJBException(ex);
        }
        catch(NumberFormatException ex)
        {
            throw new EJBException(ex);
        }
    }

    /**
     * Turns a permission name into a call on the session role. For isCanBrowse it looks up a
     * public no-argument method of that name, invokes it, and reads the result as a boolean. A
     * false result or any reflection failure forwards to the error page; this method returns
     * normally in every case, and callers detect the forward through isCommitted.
     */
    private void check
        (HttpServletRequest request, HttpServletResponse response,
         String methodName) throws ServletException, IOException
    {
        try
        {
            // The role is read from the session each time, so a login or logout during the session
            // is reflected at once.
            RoleLocal visitorRole = (RoleLocal)request.
                           getSession(true).
                           getAttribute("visitorRole");
            // The null argument means a method with no parameters.
            Method permMethod = visitorRole.getClass().getMethod(methodName, null);
            // The result is converted through toString and Boolean.parseBoolean, which yields true
            // only for the text true, ignoring case.
            boolean result =
                (Boolean.parseBoolean
                 (permMethod.invoke(visitorRole, null).toString()));
            if(!result)
            {
                // Marks the denial as a message composed by the servlet before forwarding it.
                request.getSession(true).
                    setAttribute("isHandledError", true);
                handleException(request, response, new EJBException(
                        "Доступ запрещён"));
            }
            return;
        }
        catch(IllegalAccessException ex)
        {
            // Reflection failures are forwarded as raw exceptions, without setting isHandledError.
            handleException(request, response, ex);
        }
        catch(IllegalArgumentException ex)
        {
            handleException(request, response, ex);
        }
        catch(InvocationTargetException ex)
        {
            handleException(request, response, ex);
        }
        catch(NoSuchMethodException ex)
        {
            handleException(request, response, ex);
        }
        catch(SecurityException ex)
        {
            handleException(request, response, ex);
        }
    }

    /**
     * Linear search of the allowed values. A null string matches nothing, because equals with null
     * is false, so it returns false.
     */
    private boolean in(String string, String[] params)
    {
        for(int i=0; i<params.length; i++)
            if(params[i].equals(string))
                return true;
        return false;
    }
}
