<%@ include file="/WEB-INF/header.jspf" %>
<%
    bradeRo.TaskLocal task = (bradeRo.TaskLocal) session.getAttribute("task");
    String formAction = "/save/task/" + task.getId();
    String formName = task.getName();
    long formPrior = task.getPriorId();
    long formStatus = task.getStatusId();
    String formDescr = task.getDescription();
    String formSdate = task.getPlannedStart() == null ? "" : task.getPlannedStart().toString();
    String formFdate = task.getPlannedFinish() == null ? "" : task.getPlannedFinish().toString();
    java.util.Collection formExecutors = new java.util.ArrayList();
    bradeRo.ExecutorLocalHome executorHome = (bradeRo.ExecutorLocalHome) session.getAttribute("executorHome");
    for(java.util.Iterator i = executorHome.findByTaskId(new Long(task.getId())).iterator(); i.hasNext(); )
        formExecutors.add(new Long(((bradeRo.ExecutorLocal) i.next()).getUserId()));
%>
<h1>Изменение задачи <%= h(task.getName()) %></h1>
<%@ include file="/WEB-INF/task_form.jspf" %>
</body>
</html>
