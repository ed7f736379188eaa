/*
 * Static helper over the GLUE registry and web server. initiateWeb optionally starts a web server
 * serving ./modules and the SOAP HTTP endpoint, and decides whether services use RPC or document
 * style, which setStyle applies at each publish. publish registers either an XmlCel bound to a
 * module ID or any object under a name and records the name in soapServers; removeSoapServer and
 * stopSoap unpublish from that list. celSoapBind returns a client proxy for a remote IXmlCel.
 * addServlet and stopWeb work on webServer, which exists only after initiateWeb ran with a nonzero
 * web port.
 */
package dk.valrevex.celframeworkserver;

import electric.glue.context.ServiceContext;
import electric.registry.Registry;
import electric.server.http.HTTP;
import electric.servlet.HTTPContext;
import electric.util.log.Log;
import electric.webserver.WebServer;

import java.util.ArrayList;

import org.apache.log4j.Logger;

//
// Wraps some of the glueFramework functions
//
public class XmlSoapServer {

    static Logger logger = Logger.getLogger(XmlSoapServer.class);

    static WebServer webServer;

    /**
     * Names published so far, in publish order.
     */
    static ArrayList soapServers = new ArrayList();

    /**
     * Stays "noURL" until initiateWeb starts SOAP; used only in log messages.
     */
    static String url = "noURL";

    static GlueLog GLog = new GlueLog();

    static int webPort = 0;
    static int soapPort = 0;
    /**
     * False selects document style.
     */
    static boolean RPCStyle = false;

    private XmlSoapServer() { }

    private static void setStyle(ServiceContext context) {
        if (RPCStyle) {
            context.setRPCStyle();
        } else {
            context.setDocumentStyle();
        }
    }

    /**
     * Failures are logged, not thrown, and the name is then not recorded, so removeSoapServer
     * ignores it.
     */
    public static void publish(String modID, String name) {
        try {
            Object obj = new XmlCel(modID);
            ServiceContext context = new ServiceContext();
            setStyle(context);
            Registry.publish(name, obj, context);
            logger.info(modID + " published as WebService URL:" + url + "/" + name + ".wsdl");
            soapServers.add(name);
        } catch (Exception e) {
            logger.error("Exception publishing " + name, e);
        }
    }

    public static void publish(Object obj, String name) {
        try {
            ServiceContext context = new ServiceContext();
            setStyle(context);
            Registry.publish(name, obj, context);
            logger.info("Object " + obj.getClass().getName() + " published as WebService URL:" + url + "/" + name + ".wsdl");
            soapServers.add(name);
        } catch (Exception e) {
            logger.error("Exception publishing " + name, e);
        }
    }

    /**
     * Only recorded names are unpublished; the name leaves the list even when unpublish fails.
     */
    public static void removeSoapServer(String name) {
        logger.info("removeSoapServer");
        int i = soapServers.indexOf(name);
        if (i != -1) {
            logger.info("Unpublishing soap server:" + name);
            try {
                Registry.unpublish(name);
            } catch (Exception ex) {
                logger.warn("Can not unpublish Soapserver:" + name, ex);
            }
            soapServers.remove(i);
        }
    }

    /**
     * The parameter hides the static url field.
     */
    public static IXmlCel celSoapBind(String url) throws Exception {
        return (IXmlCel) Registry.bind(url, IXmlCel.class);
    }

    /**
     * A failure on one name is logged and the loop goes on to the next.
     */
    public static void stopSoap() {
        for (int i = 0; i < soapServers.size(); i++) {
            try {
                logger.info("Unpublishing: " + soapServers.get(i));
                Registry.unpublish((String) soapServers.get(i));
            } catch (Exception ex) {
                logger.warn("Exception unpublishing:", ex);
            }
        }
    }

    public static int getWebPort() {
        return webPort;
    }

    /**
     * A port of 0 skips that server; a web server failure is logged and SOAP setup still runs.
     */
    public static void initiateWeb(int webPort, int soapPort, String documentStyle) {

        try {

            if (webPort != 0) {
                webServer = new WebServer("http://localhost:" + webPort);
                webServer.startup();
                // Set only after startup succeeds, so getWebPort stays 0 if it fails.
                XmlSoapServer.webPort = webPort;
                webServer.setDocbase("./modules");
                webServer.addWelcomeFile("cfws/index.htm");
            }

        } catch (Exception e) {
            logger.error("Exception creating http server:", e);
        }

        if (soapPort != 0) {
            // Only the exact, case-sensitive "RPC" selects RPC style; "rpc" or anything else gives
            // document style.
            RPCStyle = documentStyle.compareTo("RPC") == 0;

            XmlSoapServer.soapPort = soapPort;

            try {

                // GLUE's own log categories are routed to GLog only when log4j debug is on.
                if (logger.isDebugEnabled()) {
                    Log.addLogger("glog", GLog);
                    GLog.startLogging("SOAP");
                    GLog.startLogging("HTTP");
                    GLog.startLogging("ERROR");
                    GLog.startLogging("EXCEPTION");
                    GLog.startLogging("COMMENT");
                    GLog.startLogging("MAPPING");
                    GLog.startLogging("SCHEMA");
                    GLog.startLogging("SOURCE");
                    GLog.startLogging("STARTUP");
                    GLog.startLogging("WARNING");
                    GLog.startLogging("SERVLET");
                    GLog.startLogging("COMMAND");
                    GLog.startLogging("SECURITY");
                }

                url = "http://localhost:" + soapPort + "/cel";
                logger.info("XML soap url:" + url);
                HTTP.startup(url);
            } catch (Exception e) {
                logger.error("Exception creating soap server:", e);
            }
        }
    }

    public static void stopWeb() {

        try {
            logger.info("Stopping WEB server");
            webServer.shutdown();
        } catch (Exception e) {
            logger.error("Exception shuting down Webserver:" + e);
        }

    }

    /**
     * Creates a context rooted at root whose servlet class is named by clas, loads it on startup
     * and maps it under action on the web server.
     */
    public static void addServlet(String root, String welcome, String action,
        String clas) {

        try {
            logger.info("Adding servlet Class:" + clas);
            HTTPContext context = new HTTPContext(root);

            context.addWelcomeFile(welcome);
            electric.servlet.Config srvl = new electric.servlet.Config(root,
                clas);
            srvl.setLoadOnStartup(1);
            context.addConfig(action, srvl);
            webServer.addContext(action, context);
        } catch (Exception e) {
            logger.error("Exception adding servlet:" + e);
        }
    }

}
