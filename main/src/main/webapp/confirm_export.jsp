<%@ include file="/WEB-INF/header.jspf" %>
<% java.util.ArrayList selectedTasks = (java.util.ArrayList) session.getAttribute("tasksToExport"); %>
<h1>Экспортировать задачи в XML?</h1>
<%@ include file="/WEB-INF/task_names.jspf" %>
<form method="post" action="<%= homepage %>/export">
    <input type="submit" value="Экспорт">
    <a href="<%= homepage %>/tasks">Отмена</a>
</form>
</body>
</html>
