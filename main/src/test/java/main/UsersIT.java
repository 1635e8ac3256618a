/*
 * Checks the user pages as the administrator, as a freshly created user and as a guest. Users come
 * from createUser in role 3, with a mailbox derived from the name. Logins are tried in a separate
 * Browser, so the result reflects only the credentials given.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The user list, profiles, editing, creating and marking users deleted. */
public class UsersIT extends WebTest {

    @Test
    public void adminListsUsers() throws Exception {
        Browser admin = admin();
        String page = admin.get("/users");
        assertTrue(page.contains("<h1>Пользователи</h1>"));
        // User 1 is the admin account the tests log in with, shown with the администратор role.
        assertTrue(page.contains(home + "/view/user/1\">admin</a>"));
        assertTrue(page.contains("<td>администратор</td>"));
        assertTrue(page.contains(home + "/edit/user/1\">"));
        assertTrue(page.contains(home + "/delete/user/1\">"));
        assertTrue(page.contains(home + "/add/user\">"));
    }

    @Test
    public void adminViewsAProfile() throws Exception {
        String page = admin().get("/view/user/1");
        assertTrue(page.contains("<h1>Пользователь admin</h1>"));
        assertTrue(page.contains("<td>администратор</td>"));
    }

    @Test
    public void changedEmailShowsAndEmptyPasswordKeepsTheOldOne() throws Exception {
        Browser admin = admin();
        long id = createUser(admin, "Мария", "maria1");
        // The edit form is prefilled with the mailbox that createUser built from the name.
        assertTrue(admin.get("/edit/user/" + id).contains("value=\"Мария@example.org\""));
        // An empty newpw leaves the stored password in place, so the old one still logs in
        // afterwards.
        String page = admin.post("/save/user/" + id, "uname", "Мария", "email", "maria@example.com", "role", "3", "newpw", "");
        assertEquals(home + "/view/user/" + id, admin.url);
        assertTrue(page.contains("<td>maria@example.com</td>"));
        assertTrue(new Browser().login("Мария", "maria1").contains("Вы вошли как <b>Мария</b>"));
    }

    @Test
    public void createdUserCanLogIn() throws Exception {
        Browser admin = admin();
        long id = createUser(admin, "Сергей", "sergey1");
        assertTrue(admin.body.contains("<h1>Пользователь Сергей</h1>"));
        assertTrue(admin.get("/users").contains("/view/user/" + id + "\">Сергей</a>"));
        Browser sergey = new Browser();
        assertTrue(sergey.login("Сергей", "sergey1").contains("Вы вошли как <b>Сергей</b>"));
        // A role-3 user also gets the user list, unlike a guest.
        assertTrue(sergey.get("/users").contains("<h1>Пользователи</h1>"));
    }

    @Test
    public void shortNameSendsTheFormBack() throws Exception {
        Browser admin = admin();
        admin.get("/add/user");
        // "Лев" has three letters, one below the minimum of 4, while the mailbox is valid, so only
        // the name error shows.
        String page = admin.post("/save/user/new", "uname", "Лев", "email", "lev@example.org", "role", "3", "newpw", "lev12");
        assertEquals(home + "/add/user", admin.url);
        assertTrue(page.contains("value=\"Лев\""));
        assertTrue(page.contains("Имя должно содержать от 4 до 200 символов."));
        assertFalse(page.contains("Неверный адрес"));
        // A rejected user must not be stored at all.
        assertFalse(admin.get("/users").contains("\">Лев</a>"));
    }

    @Test
    public void deletedUserCanNoLongerLogIn() throws Exception {
        Browser admin = admin();
        long id = createUser(admin, "Олег", "oleg12");
        String page = admin.get("/delete/user/" + id);
        assertEquals(home + "/users", admin.url);
        // The deleted user stays in the list, marked "удалён" with a date in yyyy-mm-dd form; the
        // (?s) flag lets .* cross line breaks.
        assertTrue(page.matches("(?s).*\">Олег</a></td>.*?<td>удалён \\d{4}-\\d\\d-\\d\\d</td>.*"));
        assertTrue(new Browser().login("Олег", "oleg12").contains("Неверное имя или пароль: Олег"));
    }

    @Test
    public void userWithoutPasswordIsToldTheLoginIsWrong() throws Exception {
        // An empty password is stored as an empty hash, and logging in with an empty password is
        // refused.
        createUser(admin(), "Беспарольный", "");
        String page = new Browser().login("Беспарольный", "");
        assertTrue(page.contains("Неверное имя или пароль: Беспарольный"));
        assertFalse(page.contains("Вы вошли как"));
    }

    @Test
    public void ownProfileIsSavedWithItsRoleAndNoOtherProfileChanges() throws Exception {
        long id = createUser(admin(), "Пётр", "petr12");
        Browser petr = new Browser();
        petr.login("Пётр", "petr12");
        // Opening its own form and then the admin's profile checks that the save goes to the id in
        // the address.
        petr.get("/edit/user/" + id);
        petr.get("/view/user/1");
        // Role 1 is posted, yet the profile still shows исполнитель, so the user cannot raise its
        // own role.
        String page = petr.post("/save/user/" + id, "uname", "Пётр Первый", "email", "petr@example.org", "role", "1", "newpw", "");
        assertEquals(home + "/view/user/" + id, petr.url);
        assertTrue(page.contains("<h1>Пользователь Пётр Первый</h1>"));
        assertTrue(page.contains("<td>исполнитель</td>"));
        assertTrue(petr.get("/view/user/1").contains("<h1>Пользователь admin</h1>"));
    }

    @Test
    public void guestIsRefusedTheUserList() throws Exception {
        String page = new Browser().get("/users");
        assertTrue(page.contains("<h1>Ошибка</h1>"));
        assertTrue(page.contains("Доступ запрещён"));
    }
}
