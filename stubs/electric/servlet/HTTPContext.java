// Stand-in for the GLUE library (electric.*), which no registry serves: a web context of static
// files and servlets, on a Jetty ServletContextHandler; WebServer.addContext mounts it.
package electric.servlet;

import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class HTTPContext {

    private ServletContextHandler handler = new ServletContextHandler();

    /**
     * Static files from rootDir; the context's own root is redirected to its welcome file.
     */
    public HTTPContext(String rootDir) {
        handler.setResourceBase(rootDir);
        handler.setWelcomeFiles(new String[0]);
        ServletHolder files = new ServletHolder(DefaultServlet.class);
        files.setInitParameter("redirectWelcome", "true");
        files.setInitParameter("dirAllowed", "false");
        handler.addServlet(files, "/");
    }

    public void addWelcomeFile(String file) {
        String[] old = handler.getWelcomeFiles();
        String[] files = new String[old.length + 1];
        System.arraycopy(old, 0, files, 0, old.length);
        files[old.length] = file;
        handler.setWelcomeFiles(files);
    }

    /**
     * Mounts the Config's servlet at path inside this context.
     */
    public void addConfig(String path, Config config) {
        ServletHolder holder = new ServletHolder(config.name, (Class) null);
        holder.setClassName(config.className);
        holder.setInitOrder(config.loadOnStartup);
        handler.addServlet(holder, path);
    }

    public ServletContextHandler getHandler() {
        return handler;
    }
}
