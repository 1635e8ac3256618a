<%@ include file="/WEB-INF/header.jspf" %>
<%
    String formAction = "/save/task/new";
    String formName = "";
    long formPrior = 2;
    long formStatus = 1;
    String formDescr = "";
    String formSdate = "";
    String formFdate = "";
    java.util.Collection formExecutors = new java.util.ArrayList();
%>
<h1>Новая задача</h1>
<%@ include file="/WEB-INF/task_form.jspf" %>
</body>
</html>
