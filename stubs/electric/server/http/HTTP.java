// Stand-in for the GLUE library (electric.*), which no registry serves: the HTTP server that
// answers the services published in Registry, on Jetty.
package electric.server.http;

import electric.registry.SoapServlet;
import electric.util.log.Log;

import java.net.InetSocketAddress;
import java.net.URL;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.RequestLog;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class HTTP {

    private HTTP() { }

    /**
     * Listens on the URL's host and port and answers SOAP calls under its path.
     */
    public static void startup(String url) throws Exception {
        Server server = newServer(url);
        String path = new URL(url).getPath();
        ServletContextHandler context = new ServletContextHandler(server, path.length() == 0 ? "/" : path);
        context.addServlet(new ServletHolder(new SoapServlet()), "/*");
        server.start();
        Log.log("STARTUP", "SOAP server listening on " + url);
    }

    /**
     * A Jetty server for the URL's host and port that reports each request to the HTTP log.
     */
    public static Server newServer(String url) throws Exception {
        URL u = new URL(url);
        Server server = new Server(new InetSocketAddress(u.getHost(), u.getPort()));
        server.setRequestLog(new RequestLog() {
            public void log(Request request, Response response) {
                Log.log("HTTP", request.getMethod() + " " + request.getRequestURI() + " " + response.getStatus());
            }
        });
        return server;
    }
}
