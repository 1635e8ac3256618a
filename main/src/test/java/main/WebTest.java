/*
 * Shared base for the integration tests: startServer deploys the application once per JVM and sets
 * home, and tests then drive it through Browser objects and the createUser, createTask and rows
 * helpers. Each Browser keeps its last address and body, which later steps read for ids, redirect
 * targets and the Referer, so the order of calls within a test matters. All test classes use one
 * database, so data from earlier tests stays visible.
 */
package main;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tomee.embedded.Configuration;
import org.apache.tomee.embedded.Container;
import org.junit.BeforeClass;

/**
 * Starts the built WAR (target/ispolnyator) once in TomEE embedded on a fresh H2 database and
 * drives it over HTTP like a browser: cookies, redirects and the Referer header.
 */
public abstract class WebTest {

    private static Container container;
    protected static String home;

    @BeforeClass
    public static void startServer() throws Exception {
        // Every subclass runs this before its tests; the static container makes later calls return
        // at once, so all classes share one server and one database.
        if (container != null) return;
        File base = Files.createTempDirectory("ispolnyator").toFile();
        // The database location is set before deploy, so it is in place when the application
        // starts.
        System.setProperty("ispolnyator.db", new File(base, "db").getAbsolutePath());
        container = new Container(new Configuration().randomHttpPort().dir(new File(base, "tomee").getAbsolutePath()));
        // The WAR path comes from the ispolnyator.war system property; if that property is unset,
        // new File receives null and startup fails.
        container.deploy("ispolnyator", new File(System.getProperty("ispolnyator.war")));
        // The port is chosen at random, so home is built from the port the container reports.
        home = "http://localhost:" + container.getConfiguration().getHttpPort() + "/ispolnyator";
    }

    /** A visitor with its own session. */
    protected static class Browser {
        /**
         * Each instance has its own cookie store and hence its own server session; redirects are
         * followed, so url ends on the final page.
         */
        private final HttpClient client = HttpClient.newBuilder()
                .cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NORMAL).build();
        /**
         * Built from home when the object is created, so a Browser must be made after startServer
         * has run.
         */
        String url = home + "/news";
        String body;

        String get(String path) throws Exception {
            return send(HttpRequest.newBuilder(URI.create(home + path)).GET());
        }

        /** Posts name/value pairs as a form. */
        String post(String path, String... form) throws Exception {
            StringBuilder data = new StringBuilder();
            // Arguments are read as name, value pairs; an odd count fails on the missing value,
            // and no arguments give an empty body.
            for (int i = 0; i < form.length; i += 2) {
                if (i > 0) data.append('&');
                data.append(URLEncoder.encode(form[i], StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
            }
            return send(HttpRequest.newBuilder(URI.create(home + path))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(data.toString())));
        }

        /** Posts one file as multipart/form-data. */
        String upload(String path, String fileName, String content) throws Exception {
            // The nanoTime suffix makes the boundary differ on each call; the file content is
            // inserted as is.
            String boundary = "----ispolnyator" + System.nanoTime();
            String data = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                    + fileName + "\"\r\nContent-Type: text/xml\r\n\r\n" + content + "\r\n--" + boundary + "--\r\n";
            return send(HttpRequest.newBuilder(URI.create(home + path))
                    .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                    .POST(HttpRequest.BodyPublishers.ofString(data, StandardCharsets.UTF_8)));
        }

        private String send(HttpRequest.Builder request) throws Exception {
            // Referer is the address this Browser last ended on, so the server sees the page a
            // form came from.
            HttpResponse<String> response = client.send(request.header("Referer", url).build(),
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            url = response.uri().toString();
            body = response.body();
            return body;
        }

        String login(String name, String password) throws Exception {
            get("/news");
            return post("/login", "login_uname", name, "login_password", password);
        }

        /** The id at the end of the address the last request ended on. */
        long lastId() {
            // Works only when the address ends in a number; an address such as /add/task throws
            // NumberFormatException.
            return Long.parseLong(url.substring(url.lastIndexOf('/') + 1));
        }
    }

    protected static Browser admin() throws Exception {
        Browser b = new Browser();
        b.login("admin", "admin");
        return b;
    }

    /** Creates a user with role 3 (исполнитель) as the administrator and returns its id. */
    protected static long createUser(Browser admin, String name, String password) throws Exception {
        admin.get("/add/user");
        admin.post("/save/user/new", "uname", name, "email", name + "@example.org", "role", "3", "newpw", password);
        // Checked before lastId so that a rejected user form fails with an assertion instead of a
        // parse error.
        assertTrue(admin.url.contains("/view/user/"));
        return admin.lastId();
    }

    /** Creates a task as the given visitor and returns its id. */
    protected static long createTask(Browser b, String name, String status, String... executorIds) throws Exception {
        List<String> form = new ArrayList<>(List.of("tname", name, "prior", "2", "status", status,
                "descr", "Описание " + name, "sdate", "", "fdate", ""));
        for (String id : executorIds) {
            form.add("executor_" + id);
            form.add("on");
        }
        // The add page is visited first, so the save carries it as Referer.
        b.get("/add/task");
        b.post("/save/task/new", form.toArray(new String[0]));
        return b.lastId();
    }

    /** The cells of each row of the given class, as text. */
    protected static List<List<String>> rows(String html, String rowClass) {
        List<List<String>> rows = new ArrayList<>();
        // Non-greedy DOTALL matching takes each row up to its own closing tag, even across line
        // breaks.
        Matcher row = Pattern.compile("<tr class=\"" + rowClass + "\">(.*?)</tr>", Pattern.DOTALL).matcher(html);
        while (row.find()) {
            List<String> cells = new ArrayList<>();
            // Only bare <td> cells are taken, so cells with attributes such as class="author" are
            // skipped; tags inside a cell are stripped, so a linked name gives just its text.
            Matcher cell = Pattern.compile("<td>(.*?)</td>", Pattern.DOTALL).matcher(row.group(1));
            while (cell.find()) cells.add(cell.group(1).replaceAll("<[^>]*>", "").trim());
            rows.add(cells);
        }
        return rows;
    }
}
