/*
 * Checks the public pages, logging in and out, and the error page. Every test uses fresh Browser
 * instances, so each starts as a guest with no cookies. Menu items are matched as full links built
 * from home, so a bare word elsewhere on the page does not count.
 */
package main;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** News, about, log in and out, the menu and the error page. */
public class SiteIT extends WebTest {

    @Test
    public void guestSeesNewsAndAboutWithTheGuestMenu() throws Exception {
        Browser guest = new Browser();
        String news = guest.get("/");
        assertTrue(news.contains("<h1>Новости</h1>"));
        assertTrue(news.contains(home + "/tasks\">задачи</a>"));
        assertFalse(news.contains("/users\">люди</a>"));
        assertTrue(news.contains("name=\"login_uname\""));
        assertTrue(guest.get("/about").contains("<h1>О проекте</h1>"));
    }

    @Test
    public void adminLogsInWithTheMenuOfItsRoleAndLogsOut() throws Exception {
        Browser b = new Browser();
        // After the login post the redirect is expected to end on the news page.
        String page = b.login("admin", "admin");
        assertTrue(b.url.endsWith("/news"));
        assertTrue(page.contains("Вы вошли как <b>admin</b>"));
        String[] menu = {"news\">новости", "users\">люди", "tasks\">задачи", "import\">импорт",
                         "edit/permissions\">права", "about\">о проекте"};
        // The item string is passed as the failure message, so a missing menu entry is named in
        // the report.
        for (String item : menu) assertTrue(item, page.contains(home + "/" + item + "</a>"));
        page = b.get("/logout");
        assertFalse(page.contains("Вы вошли как"));
        assertFalse(page.contains("/users\">люди</a>"));
    }

    @Test
    public void wrongPasswordIsShownByTheForm() throws Exception {
        Browser b = new Browser();
        String page = b.login("admin", "nimda");
        assertTrue(page.contains("Неверное имя или пароль: admin"));
        assertFalse(page.contains("Вы вошли как"));
        // An unknown name gets the same message as a wrong password, and the message repeats the
        // name that was typed.
        assertTrue(b.login("nobody", "admin").contains("Неверное имя или пароль: nobody"));
    }

    @Test
    public void unknownAddressShowsTheErrorPage() throws Exception {
        String page = new Browser().get("/no/such/page");
        assertTrue(page.contains("<h1>Ошибка</h1>"));
        assertTrue(page.contains("Страница не существует"));
    }
}
