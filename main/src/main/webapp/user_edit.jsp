<%@ include file="/WEB-INF/header.jspf" %>
<%
    UserLocal user = (UserLocal) session.getAttribute("user");
    String formAction = "/save/user/" + user.getId();
    String formName = user.getName();
    String formEmail = user.getEmail();
    long formRoleId = user.getRoleId();
%>
<h1>Изменение пользователя <%= h(user.getName()) %></h1>
<p>Пустой новый пароль оставляет прежний.</p>
<%@ include file="/WEB-INF/user_form.jspf" %>
</body>
</html>
