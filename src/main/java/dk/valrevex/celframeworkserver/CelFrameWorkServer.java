/*
 * Runs startup in a fixed order: settings, telnet door, web and SOAP doors, name servers, then
 * each listed module, and it logs that it started only after waiting for module construction.
 * Settings live in static state: readProperties swaps in a whole new Properties object, and
 * getSetting, getInt and list read from it, so missing keys read as empty or zero. loadModule and
 * removeModule are also called after startup, and doShutdown stops the doors before calling
 * Dispatch.shutdownAll.
 */
package dk.valrevex.celframeworkserver;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The program: reads the settings file, starts the telnet, web, SOAP and CORBA doors and loads
 * the modules.
 */
public class CelFrameWorkServer {

    private static Logger logger = Logger.getLogger(CelFrameWorkServer.class);

    private static String propertyFile = "cfws.properties";

    private static Properties properties = new Properties();

    /**
     * Empty turns login checks off. It is set once in main, so a settings file read again later
     * does not change it.
     */
    private static String systemPassword = "";

    private static Date bootTime = new Date();

    private static TelnetServer telnetServer = null;

    private CelFrameWorkServer() { }

    public static void main(String[] args) {
        bootTime = new Date();
        if (args.length > 0)
            propertyFile = args[0];
        logger.info("CEL Framework Server " + Version.getVersion() + " starting with " + propertyFile);
        readProperties();
        systemPassword = properties.getProperty("password", "");

        // A missing port reads as 0 and leaves telnet off. A failure to start it is logged and
        // startup goes on without it.
        int telnetPort = getInt("telnet.port");
        if (telnetPort != 0) {
            try {
                telnetServer = new TelnetServer(telnetPort, systemPassword, getInt("telnet.maxcon"));
            } catch (Exception e) {
                logger.error("Exception starting telnet server:", e);
            }
        }
        XmlSoapServer.initiateWeb(getInt("web.port"), getInt("soap.port"), properties.getProperty("soap.style", "RPC").trim());

        // With nameservers=a,b, an OrbFacade is built from nameserver.a.host and
        // nameserver.a.port, then the same for b.
        String[] ids = list("nameservers");
        for (int i = 0; i < ids.length; i++)
            new OrbFacade(ids[i], getSetting("nameserver." + ids[i] + ".host"), getSetting("nameserver." + ids[i] + ".port"));

        ids = list("modules");
        for (int i = 0; i < ids.length; i++)
            loadModule(true, ids[i]);
        ModuleDescriptor.awaitModulesConstructed();
        logger.info("CEL Framework Server started");
    }

    private static void readProperties() {
        try {
            Properties p = new Properties();
            FileInputStream in = new FileInputStream(propertyFile);
            p.load(in);
            in.close();
            // The new settings replace the old only after a full load, so a failed read keeps the
            // previous ones.
            properties = p;
        } catch (Exception e) {
            logger.error("Can't read settings file:" + propertyFile, e);
        }
    }

    private static String getSetting(String key) {
        return properties.getProperty(key, "").trim();
    }

    private static int getInt(String key) {
        String s = getSetting(key);
        // A value that is not a number throws NumberFormatException to the caller.
        return s.length() == 0 ? 0 : Integer.parseInt(s);
    }

    private static String[] list(String key) {
        // A setting of "cfws, demo" gives "cfws" and "demo"; an empty or missing setting gives no
        // entries.
        String[] s = new PowerfulTokenizer(getSetting(key), ",").getStrings();
        for (int i = 0; i < s.length; i++)
            s[i] = s[i].trim();
        return s;
    }

    /**
     * Loads a module and publishes it on every door it has a name for. Except at startup the
     * settings file is read again first, so an edited entry takes effect.
     */
    public static void loadModule(boolean startup, String modID) {
        if (!startup)
            readProperties();
        String key = "module." + modID + ".";
        String className = getSetting(key + "class");
        String classPath = getSetting(key + "classpath");
        logger.info("Loading module:" + modID + " class:" + className);

        ModuleDescriptor MD = new ModuleDescriptor(modID);
        MD.setModuleClass(className);
        MD.setModuleClassPath(classPath);
        MD.setCelName(getSetting(key + "celname"));
        MD.setSoapName(getSetting(key + "soapname"));
        for (Iterator i = properties.keySet().iterator(); i.hasNext();) {
            String k = (String) i.next();
            // For module demo the key is "module.demo." (12 characters), so "module.demo.arg.port"
            // is stored as "port" after skipping 12 plus 4 characters.
            if (k.startsWith(key + "arg."))
                MD.getModuleArgs().put(k.substring(key.length() + 4), properties.getProperty(k));
        }
        try {
            Class cls;
            // Without a classpath the class comes from this class's loader. Otherwise each path
            // entry becomes a file URL in a new URLClassLoader, made on each call, whose parent is
            // this class's loader.
            if (classPath.length() == 0) {
                cls = Class.forName(className);
            } else {
                String[] path = new PowerfulTokenizer(classPath, File.pathSeparator).getStrings();
                URL[] urls = new URL[path.length];
                for (int i = 0; i < path.length; i++)
                    urls[i] = new File(path[i]).toURI().toURL();
                cls = new URLClassLoader(urls, CelFrameWorkServer.class.getClassLoader()).loadClass(className);
            }
            MD.constructModule(cls);
        } catch (Exception e) {
            // On failure the descriptor is removed and nothing is published.
            logger.error("Can't load module:" + modID, e);
            ModuleDescriptor.removeModule(modID);
            return;
        }

        String name = getSetting(key + "telnetname");
        if (name.length() != 0)
            TelnetServer.publish(modID, name);
        if (MD.getSoapName().length() != 0)
            XmlSoapServer.publish(modID, MD.getSoapName());
        if (MD.getCelName().length() != 0) {
            CELServerImpl servant = new CELServerImpl(modID);
            MD.setCelserver(servant);
            OrbFacade.bind(servant, MD.getCelName());
        }
        // Every loaded module gets a servlet at /modID, where CFWSServlet takes the module ID from
        // the servlet path.
        XmlSoapServer.addServlet("modules/" + modID, "servlet.htm", "/" + modID, "dk.valrevex.celframeworkserver.CFWSServlet");
    }

    /**
     * Shuts the module down and takes it off the telnet and SOAP doors and out of the module list.
     */
    public static void removeModule(String modID) {
        ModuleDescriptor MD = ModuleDescriptor.getModule(modID);
        if (MD == null)
            return;
        logger.info("Removing module:" + modID);
        try {
            // shutDown is looked up by reflection with no parameters. A missing or throwing method
            // is only logged at debug, and removal goes on.
            Method method = MD.getModuleObject().getClass().getMethod("shutDown", new Class[0]);
            method.invoke(MD.getModuleObject(), new Object[0]);
        } catch (Exception e) {
            logger.debug(modID + " shutDown not called: " + e);
        }
        XmlSoapServer.removeSoapServer(MD.getSoapName());
        // Drops every telnet entry whose value is this module ID.
        TelnetServer.modules.values().removeAll(Collections.singleton(modID));
        ModuleDescriptor.removeModule(modID);
    }

    public static void doShutdown() {
        logger.info("CEL Framework Server shutting down");
        if (telnetServer != null)
            telnetServer.stopTelnet();
        XmlSoapServer.stopSoap();
        XmlSoapServer.stopWeb();
        Dispatch.shutdownAll();
    }

    public static String getSystemPassword() {
        return systemPassword;
    }

    public static Date getBootTime() {
        return bootTime;
    }
}
