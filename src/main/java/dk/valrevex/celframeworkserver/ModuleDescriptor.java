package dk.valrevex.celframeworkserver;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.log4j.Logger;

/** This class is instantiated for every module. It contains basic properties of the
 * module and pointer to the module object
 * @see Dispatch
 */
public class ModuleDescriptor {
    private static Logger logger = Logger.getLogger(ModuleDescriptor.class);
    /**
     * Registry keyed by module ID. The constructor adds each new descriptor here, and a failed
     * construction removes it.
     */
    private static HashMap allModules = new HashMap();
    /**
     * Stays true until awaitModulesConstructed sees every module ready; module threads wait for
     * this before calling startUp.
     */
    private static volatile boolean initializing = true;
    private boolean isReady = false;
    private HashMap moduleArgs = new HashMap();
    private String moduleClass = "";
    private String modID;
    private CELServerImpl celserver = null;
    private String celName = "";
    private String soapName = "";
    private CFWServer moduleObject;
    private String version = "?";
    private String moduleName = "?";
    private Date loadingTime = new Date();
    private String moduleClassPath = "";
    private ThreadGroup moduleThreadGroup = null;
    private moduleThread thisThread = null;
    private Hashtable moduleStatus = new Hashtable();
    

    /**
     * Registers the descriptor at once, replacing any earlier one with the same ID.
     */
    public ModuleDescriptor(String modID) {
        super();
        this.modID = modID;
        synchronized (allModules) {
            allModules.put(modID, this);
        }
    }

    public static void setStatus(String mId, String key, String value) {
        ModuleDescriptor md = (ModuleDescriptor) allModules.get(mId);
        if (md != null)
            md.moduleStatus.put(key, value);
    }
    public Hashtable getModuleStatus() {
        return moduleStatus;
    }

    public ArrayList listCurrentThreads() {
        // The array is sized from activeCount, which is an estimate, so threads started in between
        // can be left out; only the enumerate count is copied.
        Thread listOfThreads[] = new Thread[moduleThreadGroup.activeCount()];
        int numThreads = moduleThreadGroup.enumerate(listOfThreads, true);
        ArrayList arl = new ArrayList();
        for (int i = 0; i < numThreads; i++) 
            arl.add(listOfThreads[i]);
        return arl;
    }

    public static ModuleDescriptor getModule(String modID) {
        return (ModuleDescriptor) allModules.get(modID);
    }

    public static Iterator keysetIterator() {
        return allModules.keySet().iterator();
    }

    /**
     * Starts a thread that builds the module object, so the module is not ready when this returns.
     */
    public void constructModule(Class newClass) {
        logger.debug("construct module");
        thisThread = new moduleThread(this, newClass);
        logger.debug("construct module exit");
    }

    /**
     * Busy-waits, yielding, until every registered module is ready. A module that fails in its
     * constructor is removed by its thread, under the allModules lock held while iterating here.
     */
    public static void awaitModulesConstructed() {
        while (initializing) {
            boolean all = true;
            synchronized (allModules) {
                Iterator iterator = ModuleDescriptor.keysetIterator();
                while (iterator.hasNext()) {
                    ModuleDescriptor md = ModuleDescriptor.getModule((String) iterator.next());
                    if (! md.isReady())
                        all = false;
                }
            }
            if (all)
                initializing = false;
            // Modules removed or added between passes are picked up on the next pass.
            Thread.yield();
        }
        logger.debug("All modules are constructed");
    }
    
    public static void removeModule(String modID) {
        synchronized (allModules) {
            allModules.remove(modID);
        }
    }
    
    public static HashMap getAllModules() {
        return allModules;
    }
    
    /**
     * Gets the logger
     * @return Returns a Logger
     */
    public static Logger getLogger() {
        return logger;
    }

    /**
     * Gets the celName
     * @return Returns a String
     */
    public String getCelName() {
        return celName;
    }

    /**
     * Gets the celserver
     * @return Returns a CELServerImpl
     */
    public CELServerImpl getCelserver() {
        return celserver;
    }

    /**
     * Gets the loadingTime
     * @return Returns a Date
     */
    public Date getLoadingTime() {
        return loadingTime;
    }

    /**
     * Gets the modID
     * @return Returns a String
     */
    public String getModID() {
        return modID;
    }

    /**
     * Gets the moduleArgs
     * @return Returns a HashMap
     */
    public HashMap getModuleArgs() {
        return moduleArgs;
    }

    /**
     * Gets the moduleClass
     * @return Returns a String
     */
    public String getModuleClass() {
        return moduleClass;
    }

    /**
     * Gets the moduleClassPath
     * @return Returns a String
     */
    public String getModuleClassPath() {
        return moduleClassPath;
    }

    /**
     * Gets the moduleName
     * @return Returns a String
     */
    public String getModuleName() {
        return moduleName;
    }

    /**
     * Gets the moduleObject
     * @return Returns a CFWServer
     */
    public CFWServer getModuleObject() {
        return moduleObject;
    }
    /**
     * Gets the moduleThreadGroup
     * @return Returns a ThreadGroup
     */
    public ThreadGroup getModuleThreadGroup() {
        return moduleThreadGroup;
    }

    /**
     * Gets the soapName
     * @return Returns a String
     */
    public String getSoapName() {
        return soapName;
    }

    /**
     * Gets the moduleThread
     * @return Returns a moduleThread
     */
    public moduleThread getThisThread() {
        return thisThread;
    }

    

    /**
     * Gets the version
     * @return Returns a String
     */
    public String getVersion() {
        return version;
    }

    /**
     * Sets the moduleClassPath
     * @param moduleClassPath The moduleClassPath to set
     */
    public void setModuleClassPath(String moduleClassPath) {
        this.moduleClassPath = moduleClassPath;
    }

    /**
     * Sets the moduleClass
     * @param moduleClass The moduleClass to set
     */
    public void setModuleClass(String moduleClass) {
        this.moduleClass = moduleClass;
    }

    /**
     * Sets the celName
     * @param celName The celName to set
     */
    public void setCelName(String celName) {
        this.celName = celName;
    }

    /**
     * Sets the celserver
     * @param celserver The celserver to set
     */
    public void setCelserver(CELServerImpl celserver) {
        this.celserver = celserver;
    }

    /**
     * Sets the soapName
     * @param soapName The soapName to set
     */
    public void setSoapName(String soapName) {
        this.soapName = soapName;
    }


    /**
     * Returns the isReady.
     * @return boolean
     */
    public boolean isReady() {
        return isReady;
    }

    /**
     * 
     * This thread constructs the module in its own thread group and then
     * calls the module's startUp method
     */
    class moduleThread implements Runnable {
        private Thread thisThread = null;
        private ModuleDescriptor thisMD;
        private Class  thisClass;
    
        moduleThread(ModuleDescriptor md, Class  cls) {
            logger.debug("moduleThread conscructor");
            thisMD = md;
            thisClass = cls;
            md.moduleThreadGroup = new ThreadGroup (md.modID+"TG");
            thisThread = new Thread(md.moduleThreadGroup, this, md.modID+"TH");
            thisThread.start();
        }
        public Thread getThread() {
            return thisThread;
        }
        public void run() {
            logger.debug("Calling "+modID+" constructor");
            Class[] argClasses; 
           try {
                argClasses = new Class[1];
                argClasses[0] = thisMD.moduleArgs.getClass();
                Constructor con = thisClass.getConstructor(argClasses);
                Object [] obj = new Object[1];
                // The module receives a copy of the args, so its changes do not reach the
                // descriptor's map.
                obj[0] = new HashMap(thisMD.moduleArgs);
                 moduleObject = (CFWServer) con.newInstance(obj);
                // Only the first element of the version and modulename replies is kept; an empty
                // reply throws and the module is dropped below.
                String [] verRes = moduleObject.version(new String[] {} );
                String [] nameRes = moduleObject.modulename(new String[] {} );
                version = verRes[0]; // Take only the first element
                moduleName = nameRes[0]; 
           }
           catch (InvocationTargetException evx) {
               logger.error("Exception in "+modID+" constructor, Cause:", evx.getCause());
               removeModule(modID);
               return;
           } 
           catch (Exception ex) {
                logger.error("Can't instantiate module:" + modID, ex);
                removeModule(modID);
                return;
            }
            logger.debug(modID+" constructor exit");
            isReady = true;
            // Waits until all modules are constructed, so no startUp runs before every module
            // object exists.
            while (initializing)
                Thread.yield();
            logger.debug("Calling "+modID+" startUp method");
            Dispatch.startUp(thisMD);
            logger.debug(modID+" main thread stopped");

        }
    }
}
