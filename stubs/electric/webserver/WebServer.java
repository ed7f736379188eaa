// Stand-in for the GLUE library (electric.*), which no registry serves: the web server of static
// files (the docbase at "/") and mounted HTTPContexts, on Jetty.
package electric.webserver;

import electric.server.http.HTTP;
import electric.servlet.HTTPContext;
import electric.util.log.Log;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;

public class WebServer {

    private String url;
    private Server server;
    private ContextHandlerCollection contexts = new ContextHandlerCollection();
    private HTTPContext docbase = null;

    public WebServer(String url) throws Exception {
        this.url = url;
        server = HTTP.newServer(url);
        server.setHandler(contexts);
    }

    public void startup() throws Exception {
        server.start();
        Log.log("STARTUP", "Web server listening on " + url);
    }

    public void setDocbase(String dir) throws Exception {
        docbase = new HTTPContext(dir);
        addContext("/", docbase);
    }

    /** The page that "/" is redirected to. */
    public void addWelcomeFile(String file) {
        docbase.addWelcomeFile(file);
    }

    /**
     * Mounts the context at path, in place of one already mounted there.
     */
    public synchronized void addContext(String path, HTTPContext context) throws Exception {
        Handler[] mounted = contexts.getHandlers();
        for (int i = 0; mounted != null && i < mounted.length; i++)
            if (((ContextHandler) mounted[i]).getContextPath().equals(path)) {
                contexts.removeHandler(mounted[i]);
                mounted[i].stop();
            }
        context.getHandler().setContextPath(path);
        contexts.addHandler(context.getHandler());
        if (contexts.isStarted() && !context.getHandler().isStarted())
            context.getHandler().start();
        Log.log("SERVLET", "context " + path + " mounted");
    }

    public void shutdown() throws Exception {
        server.stop();
    }
}
