<%@ include file="/WEB-INF/header.jspf" %>
<%@ page import="java.util.Iterator, javax.naming.InitialContext, bradeRo.HistoryLocal, bradeRo.HistoryLocalHome" %>
<%
    Long historyTask = (Long) session.getAttribute("historyTask");
    HistoryLocalHome historyHome = (HistoryLocalHome) new InitialContext().lookup("java:comp/env/ejb/History");
%>
<h1>История задачи №<%= historyTask %></h1>
<table border="1">
<tr><th>Дата</th><th>Событие</th></tr>
<%
    for(Iterator i = historyHome.findByTaskId(historyTask).iterator(); i.hasNext(); )
    {
        HistoryLocal r = (HistoryLocal) i.next();
%>
<tr class="record"><td><%= r.getTimestampSaved() %></td><td><%= h(r.getMessage()) %></td></tr>
<%
    }
%>
</table>
<p><a href="<%= homepage %>/view/task/<%= historyTask %>">К задаче</a></p>
</body>
</html>
