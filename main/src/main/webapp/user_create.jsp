<%@ include file="/WEB-INF/header.jspf" %>
<%
    String formAction = "/save/user/new";
    String formName = "";
    String formEmail = "";
    long formRoleId = 3;
%>
<h1>Новый пользователь</h1>
<%@ include file="/WEB-INF/user_form.jspf" %>
</body>
</html>
