/*
 * Generates Java constants for the JSP views of a Spring MVC web project. It reads
 * src/main/webapp/WEB-INF/web.xml and picks out the DispatcherServlet's config file. From that
 * file it takes the InternalResourceViewResolver prefix folder. It walks that folder into a
 * ViewsTree and writes the source files under src/main/java/org/example/T4Spring. The XML is
 * matched with regular expressions rather than parsed, and each step in generate needs the result
 * of the step before it.
 */
package org.dortatro.t4spring;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Main
{

    /**
     * Lazy match, so each comment block is removed on its own; [\s\S] also spans newlines.
     */
    private final static Pattern commentsPattern = Pattern.compile("<!--[\\s\\S]*?-->");
    private final static Pattern customDispatcherLocationPattern = Pattern.compile("contextConfigLocation[\\s\\S]*?</init-param>");
    private final static Pattern dispatcherLocationPattern = Pattern.compile("<servlet>[\\s\\S]*?org[.]springframework[.]web[.]servlet[.]DispatcherServlet[\\s\\S]*?</servlet>");
    /**
     * The greedy [\s\S]* runs to the last "bean>" in the file, so the prefix search below sees the
     * resolver bean and everything after it.
     */
    private final static Pattern viewResolverPattern = Pattern.compile("<bean[^<]*InternalResourceViewResolver[\\s\\S]*bean>");
    /**
     * Stops before the closing '>', so the value attribute is kept as long as it holds no '>'.
     */
    private final static Pattern viewsPathPattern = Pattern.compile("<property[^<]*prefix[^>]*");


    public static void main(String[] args)
    {
        // The project root directory must be the first argument.
        generate(args[0]);
    }

    public static void generate(String directory)
    {

        // Paths are built with forward slash separators throughout, which Windows accepts too.
        String webAppDirectory = directory + "/src/main/webapp";

        String dispatcherPath = getDispatcherPath(webAppDirectory);
        // Needs the dispatcher path, so it must run after getDispatcherPath.
        String viewsPath = getViewsFolderPath(webAppDirectory, dispatcherPath);
        if (viewsPath == null)
        {
            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, "No DispatcherServlet config with an InternalResourceViewResolver prefix found under {0}", webAppDirectory);
            return;
        }

        // The root node is named after the views folder, but only its children are used when
        // writing code.
        ViewsTree viewsTreeRoot = getViewsTree(viewsPath);

        try
        {
            // Writes into the same project's source tree.
            createRootClass(directory + "/src/main/java", viewsTreeRoot);
        } catch (IOException ex)
        {
            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    static String getDispatcherPath(String directory)
    {
        String webConfigContents = getFileContents(directory + "/WEB-INF/web.xml");
        // Comments are stripped first, so a commented-out servlet declaration cannot match; each
        // one becomes a single space.
        webConfigContents = removeComments(webConfigContents);
        String dispatcherPath = "";

        Matcher matcher = dispatcherLocationPattern.matcher(webConfigContents);
        // Only the first DispatcherServlet element is used. If none is found, the empty path is
        // returned.
        if (matcher.find())
        {
            String servletElement = matcher.group();
            matcher = customDispatcherLocationPattern.matcher(servletElement);

            if (matcher.find())
            {
                // Takes the param-value of the contextConfigLocation init-param. For example,
                // "/WEB-INF/spring/app.xml" becomes webapp/WEB-INF/spring/app.xml.
                dispatcherPath = directory + getValueBetween(matcher.group(), "<param-value>", "</param-value");
            } else
            {
                // Default location: servlet-name "app" gives webapp/WEB-INF/app-servlet.xml.
                dispatcherPath = getValueBetween(servletElement, "<servlet-name>", "</servlet-name>");
                dispatcherPath = directory + "/WEB-INF/" + dispatcherPath + "-servlet.xml";
            }
        }
        return dispatcherPath;
    }

    /**
     * Returns null unless both a resolver bean and its prefix property are found. For example,
     * prefix "/WEB-INF/views/" gives webapp/WEB-INF/views/.
     */
    static String getViewsFolderPath(String webAppDirectory, String dispatcherPath)
    {
        String viewsPath = null;
        String dispatcherContents = getFileContents(dispatcherPath);
        Matcher matcher = viewResolverPattern.matcher(dispatcherContents);
        if (matcher.find())
        {
            String viewResolverElement = matcher.group();
            matcher = viewsPathPattern.matcher(viewResolverElement);
            if (matcher.find())
            {
                // For example, value="/WEB-INF/views/" gives "/WEB-INF/views/".
                viewsPath = getValueBetween(matcher.group(), "value=\"", "\"");
                return webAppDirectory + viewsPath;
            }
        }
        return viewsPath;
    }

    static ViewsTree getViewsTree(String directory)
    {
        ViewsTree root = new ViewsTree();
        File file = new File(directory);
        if (file.isDirectory())
        {
            root.Name = file.getName();
            // Files that are not views are left out.
            root.Children = new ArrayList<>(file.listFiles().length);
            for (File entry : file.listFiles())
            {
                ViewsTree child = getViewsTree(entry.getAbsolutePath());
                // Directories always get a name, so empty folders are kept as well.
                if (child.Name != null)
                    root.Children.add(child);
            }
        } else
        {
            boolean isView = file.getName().endsWith(".jsp") || file.getName().endsWith(".jspf");
            if (isView)
            {
                // Cut at the first dot, so "home.page.jsp" becomes "home".
                int dotIdx = file.getName().indexOf('.');
                root.Name = file.getName().substring(0, dotIdx);
                root.IsLeaf = true;
            }
        }
        return root;
    }

    static void createRootClass(String directory, ViewsTree viewsRoot) throws IOException
    {
        String packagePath = directory
          + "/org/example/T4Spring";
        
        String path = packagePath + "/Views.java";
        File tmp = new File(path);
        if(tmp.exists())
            tmp.delete();
        // Creates the package folders before the first write.
        tmp.getParentFile().mkdirs();
        
        try (FileWriter fw = new FileWriter(path))
        {
            StringWriter sw = new StringWriter();
            sw.write("package org.example.T4Spring;");
            sw.write("\n");
            sw.write("public class Views");
            sw.write("\n");
            sw.write("{");
            sw.write("\n");
            // Each top-level view becomes a static String constant in Views. Each top-level folder
            // becomes a static field in Views and also gets its own class file.
            for (ViewsTree child : viewsRoot.Children)
            {
                if (child.IsLeaf)
                {
                    // A top-level view's value is its bare name, for example "index".
                    sw.write(String.format("    public static String %s = \"%s\";", child.Name, child.Name));
                    sw.write("\n");
                    continue;
                }
                // A folder field's type and name are both the folder name, matching the class file
                // that createChild writes.
                sw.write(String.format("    public static %s %s = new %s();", child.Name, child.Name, child.Name));
                sw.write("\n");
                // Each top-level folder gets its own file, written while Views.java is still open.
                createChild(child, packagePath);
            }
            sw.write("}");
            fw.write(sw.toString());
        }
        
    }

    private static void createChild(ViewsTree root, String packagePath) throws IOException
    {
        String path = packagePath + "/%s.java";
        // For example, folder "admin" gives .../T4Spring/admin.java.
        path = String.format(path, root.Name);
        
        File tmp = new File(path);
        if(tmp.exists())
            tmp.delete();
        
        
        try (FileWriter fw = new FileWriter(path))
        {
            StringWriter sw = new StringWriter();
            sw.write("package org.example.T4Spring;");
            sw.write("\n");
            sw.write("public class " + root.Name);
            sw.write("\n");
            sw.write("{");
            sw.write("\n");
            String indentation = "";
            String name = root.Name;
            // Starting from the folder's own name makes every nested value a path that begins with
            // that folder.
            createChildrenRecursive(root, sw, indentation, name);
            sw.write("}");
            fw.write(sw.toString());
        }
    }

    private static void createChildrenRecursive(ViewsTree root, StringWriter sw, String indentation, String name) throws IOException
    {
        // Adds one tab per level of depth. The braces written below always use four spaces.
        indentation += "\t";
        for (ViewsTree child : root.Children)
        {
            // For admin/users/list.jsp: inside class admin, the users field gets "admin/users",
            // and its recursion gives list the value "admin/users/list".
            String newName = name + "/" + child.Name;
            if (child.IsLeaf)
            {
                sw.write(String.format(indentation + "public String %s = \"%s\";", child.Name, newName));
                sw.write("\n");
            } else
            {
                // Each subfolder becomes a field holding an instance of a nested class with the
                // same name, declared right after the field.
                sw.write(String.format(indentation + "public %s %s = new %s();", child.Name, child.Name, child.Name));
                sw.write("\n");
                sw.write(indentation + "public class " + child.Name);
                sw.write("\n");
                sw.write("    {");
                sw.write("\n");
                createChildrenRecursive(child, sw, indentation, newName);
                sw.write("    }");
                sw.write("\n");
            }
        }
    }

    static String getFileContents(String filePath)
    {
        String contents = "";
        try
        {
            File file = new File(filePath);

            FileInputStream fis = new FileInputStream(file);
            // The buffer is sized from the file length and filled with a single read call.
            byte[] data = new byte[(int) file.length()];
            fis.read(data);
            fis.close();

            // Any exception is logged and leaves the contents empty, which callers then treat as
            // no matches.
            contents = new String(data, "UTF-8");

        } catch (Exception ex)
        {
            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
        }

        return contents;
    }

    static String removeComments(String fileContents)
    {
        // Each removed comment becomes a single space.
        return commentsPattern.matcher(fileContents).replaceAll(" ");
    }

    static String getValueBetween(String text, String startPattern, String endPattern)
    {
        int startIdx = text.indexOf(startPattern);
        startIdx += startPattern.length();
        // For "<param-value>/a.xml</param-value>", the start index is 13, the end is found at 19,
        // and the result is "/a.xml". An end marker that is missing gives "".
        int lastIdx = text.indexOf(endPattern, startIdx + 1);
        if (lastIdx != -1)
        {
            return text.substring(startIdx, lastIdx);
        }
        return "";
    }
}
