/*
 * These JUnit tests drive Main against files built in a per-test temporary directory. One test
 * copies the example webapp, runs main end to end and checks the generated view classes. The
 * others write small web.xml and Spring XML files and call generate, getDispatcherPath or
 * getViewsFolderPath directly.
 */
package org.dortatro.t4spring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MainTest
{

    /**
     * The %s slot takes the servlet's optional init-param, so a test can build a servlet with or
     * without a contextConfigLocation.
     */
    private static final String SERVLET = "<servlet><servlet-name>app</servlet-name>"
      + "<servlet-class>org.springframework.web.servlet.DispatcherServlet</servlet-class>%s</servlet>";
    private static final String INIT_PARAM = "<init-param><param-name>contextConfigLocation</param-name>"
      + "<param-value>/WEB-INF/spring/app.xml</param-value></init-param>";

    @TempDir
    Path dir;

    @Test
    public void mainWritesViewNamesOfTheExample() throws IOException
    {
        try (Stream<Path> paths = Files.walk(Paths.get("example/src/main/webapp")))
        {
            for (Path source : (Iterable<Path>) paths::iterator)
            {
                // Relativizing against "example" keeps the src/main/webapp/... part, so each copy
                // lands at the same relative path under the temp directory. The walk visits a
                // directory before its contents, so copying a directory creates it before its
                // files arrive.
                Path target = dir.resolve(Paths.get("example").relativize(source).toString());
                Files.createDirectories(target.getParent());
                Files.copy(source, target);
            }
        }
        // These add a top-level view beside the copied ones and a non-JSP file inside the admin
        // views.
        write("src/main/webapp/WEB-INF/views/home.jsp", "");
        write("src/main/webapp/WEB-INF/views/admin/style.css", "");

        Main.main(new String[] { dir.toString() });

        Path generated = dir.resolve("src/main/java/org/example/T4Spring");
        String views = Files.readString(generated.resolve("Views.java"));
        // A view subfolder becomes a static field of its own class, while a top-level JSP becomes
        // a String holding its name without the extension.
        assertTrue(views.contains("public static admin admin = new admin();"));
        assertTrue(views.contains("public static String home = \"home\";"));
        String admin = Files.readString(generated.resolve("admin.java"));
        // A nested view's value is its path relative to the views folder, without the extension.
        assertTrue(admin.contains("public String list = \"admin/users/list\";"));
        assertFalse(admin.contains("null"));
        assertFalse(Files.exists(generated.resolve("home.java")));
    }

    @Test
    public void missingViewResolverPrefixWritesNothing() throws IOException
    {
        // web.xml points at app.xml, but that file has no view resolver bean, so no views prefix
        // is found and no Views.java is written.
        write("src/main/webapp/WEB-INF/web.xml", "<web-app>" + String.format(SERVLET, INIT_PARAM) + "</web-app>");
        write("src/main/webapp/WEB-INF/spring/app.xml", "<beans><bean class=\"Other\" /></beans>");

        Main.generate(dir.toString());

        assertFalse(Files.exists(dir.resolve("src/main/java/org/example/T4Spring/Views.java")));
    }

    @Test
    public void doctypeDoesNotHideTheDispatcherServlet() throws IOException
    {
        // The DOCTYPE and the trailing XML comment must not stop the servlet from being found.
        write("WEB-INF/web.xml", "<!DOCTYPE web-app PUBLIC \"-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN\" "
          + "\"http://java.sun.com/dtd/web-app_2_3.dtd\"><web-app>" + String.format(SERVLET, INIT_PARAM)
          + "<!-- mapping --></web-app>");

        assertEquals(dir + "/WEB-INF/spring/app.xml", Main.getDispatcherPath(dir.toString()));
    }

    @Test
    public void longCommentsAndBeansDoNotOverflowTheStack() throws IOException
    {
        // The 20000-character filler goes into both a web.xml comment and an unrelated bean
        // property.
        String filler = "x".repeat(20000);
        write("WEB-INF/web.xml", "<web-app><!-- " + filler + " -->" + String.format(SERVLET, INIT_PARAM) + "</web-app>");
        write("WEB-INF/spring/app.xml", "<beans><bean class=\"org.springframework.web.servlet.view.InternalResourceViewResolver\">"
          + "<property name=\"prefix\" value=\"/WEB-INF/views/\" /></bean>"
          + "<bean class=\"Other\"><property name=\"text\" value=\"" + filler + "\" /></bean></beans>");

        String dispatcherPath = Main.getDispatcherPath(dir.toString());

        // Only the InternalResourceViewResolver prefix counts, resolved under the root directory.
        assertEquals(dir + "/WEB-INF/views/", Main.getViewsFolderPath(dir.toString(), dispatcherPath));
    }

    @Test
    public void servletWithoutConfigLocationUsesServletNameFile() throws IOException
    {
        // With no init-param, the servlet named app maps to WEB-INF/app-servlet.xml.
        write("WEB-INF/web.xml", "<web-app>" + String.format(SERVLET, "") + "</web-app>");

        assertEquals(dir + "/WEB-INF/app-servlet.xml", Main.getDispatcherPath(dir.toString()));
    }

    private void write(String path, String contents) throws IOException
    {
        Path file = dir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, contents);
    }
}
