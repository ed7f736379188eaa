/*
 * Routes a named function call to a registered module object by reflection, returning its String[]
 * reply or an error array whose first element is a code. request splits "module.function(args)",
 * finds the module through ModuleDescriptor, and calls either a lowercase public method taking
 * String[] or the module's fallback Request(String, String[]). objectRequest does the same for one
 * Object argument. startUp and shutdownAll call a module's no-argument startUp or shutDown method
 * when it has one.
 */
package dk.valrevex.celframeworkserver;

import java.lang.reflect.Method;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

/** Entry point for all tasks
 */

public class Dispatch {
    /**
     * Parameter lists matched by getMethod: String[] for plain functions, (String, String[]) for
     * Request, Object for objectRequest, and none for startUp and shutDown.
     */
    private static Class[] argClasses = { String[].class };
    private static Class[] argFClasses = { String.class, String[].class };
    private static Class[] argOClasses = { Object.class };
    private static Class[] argNullClasses = new Class[0];
    private static Logger logger = Logger.getLogger(Dispatch.class);
    
    /**
     * Every member is static, so instances are never needed.
     */
    private Dispatch() {
        super();
    }

    public static String[] request(String modID, String function, String[] in_argv) {
        String[] result=null;
        Object handler = null;
        Method method=null;
        Class handlerClass = null;
        StringBuffer sb = new StringBuffer(80);
        String f = function;
        String module = modID;


        // The argument dump is built only when info logging is on, and the same buffer is reused
        // for the reply line.
        if (logger.isInfoEnabled()) {
            MDC.put("user", "");
            for (int i = 0; i < in_argv.length; i++)
                sb.append("{" + in_argv[i] + "}");
            logger.info(modID + "-" + function + "  " + sb);
        }

        // A dotted name overrides modID: "mail.send" with modID "x" gives module "mail" and f
        // "send", so modID then only appears in log lines. The split is at the first dot, so
        // "a.b.c" gives module "a" and f "b.c".
        int x = function.indexOf(".");
        if (x != -1) {
            module = function.substring(0, x);
            if (x > function.length())
                f = "";
            else
                f = function.substring(x + 1);
        }
        // For "func(1,2)", f becomes "func" and the text between "(" and the last ")" is tokenized
        // on commas into the new argument array. A "(" with no later ")" leaves f as it is, so it
        // is looked up by its whole name.
        x = f.indexOf("(");
        if (x != -1 && f.lastIndexOf(")") > x) {
            String parms = f.substring(x + 1);
            f = f.substring(0, x);
            parms = parms.substring(0, parms.lastIndexOf(")"));
            PowerfulTokenizer pt = new PowerfulTokenizer(parms, ",");
            in_argv = pt.getStrings();
        }
        // getModule returns null for an unregistered name, leaving handler null; both lookups
        // below then throw, and the caller gets code 1001.
        ModuleDescriptor MD = ModuleDescriptor.getModule(module);
        if (MD != null)
            handler = MD.getModuleObject();
        
        boolean requestMethod = false;
        Object[] arguments = null;

        //if module or method not found look for "Request" method
        
        try {
        	handlerClass = handler.getClass();
            // The name is lowercased and must match a public method with exactly one String[]
            // parameter, so "Status" finds status(String[]).
            method = handlerClass.getMethod(f.toLowerCase(), argClasses);
        }
        catch (Exception ex) {
        	try {
            	// Fallback for modules that handle names themselves; any failure here leaves
            	// method null.
            	method = handlerClass.getMethod("Request", argFClasses);
            	requestMethod = true;
        	}
        	catch (Exception e) {
        		logger.warn("Method Request is not implemented", e);
        	}
        	
        }
        // Replies start with a code: 1001 for an unknown function, 1005 when the call or the cast
        // to String[] throws.
        if (method==null)
        	result = new String[]{"1001","Undefined function:" + f};
        else if (requestMethod) {
            arguments = new Object[2];
            arguments[0] = f;
            arguments[1] = in_argv;
            try {
                result = (String[]) method.invoke(handler, arguments);
                // A null from Request is taken to mean it does not know f.
                if (result == null)
                	result = new String[]{"1001","Undefined function:" + f};
            }
            catch (Exception ex) {
                // For an exception thrown inside the module, invoke wraps it, so ex.toString()
                // names the wrapper rather than the module's own exception.
                result = new String[]{"1005","Dynamic method exception", ex.toString()};
                logger.warn("Dynamic method exeption", ex);
            }
        }
        else {
            arguments = new Object[1];
            arguments[0] = in_argv;
            try {
                result = (String[]) method.invoke(handler, arguments);
            }
            catch (Exception ex) {
                result = new String[]{"1005","Invoke exception", ex.toString()};
                logger.warn("Invoke exeption", ex);
            }
        }
        if (logger.isInfoEnabled()) {
            sb.setLength(0);
            // result is null when the module method itself returned null.
            for (int i = 0; result != null && i < result.length; i++)
                sb.append("{" + result[i] + "}");
            // "~" marks the reply line, where "-" marked the request line.
            logger.info(modID + "~" + function + "  " + sb);
        }
        return result;
    }
    
    /**
     * Returns the module method's result, or null when the name has no dot, the module or a public
     * method f(Object) is missing, or the call throws. Unlike request, f is not lowercased, and
     * there is no fallback.
     */
    public static Object objectRequest(String function, Object obj) {

        Object handler = null;
        Method method=null;
        Class handlerClass;
        String f = null;
        int x = function.indexOf(".");
        if (x != -1) {
            String module = function.substring(0, x);
            if (x > function.length())
                f = "";
            else
    	        f = function.substring(x + 1);
            ModuleDescriptor MD = ModuleDescriptor.getModule(module);
            if (MD != null)
                handler = MD.getModuleObject();

            try {
                handlerClass = handler.getClass();
                method = handlerClass.getMethod(f, argOClasses);
            }
            catch (Exception ex) {
                logger.debug("Object not found:" + f);
                method = null;
            }
        }
        Object[] arguments = null;
        if (method != null) {
            arguments = new Object[1]; 
            arguments[0] = obj;
            try {
                return method.invoke(handler, arguments);
            }
            catch (Exception ex) {
                return null;
            }

        }
        return null;
    }  

    /**
     * Calls shutDown() on each registered module that declares it; a missing method is only
     * debug-logged and a failing one only warned, so one module does not stop the rest.
     */
    public static void shutdownAll() {
        Iterator iterator = ModuleDescriptor.keysetIterator();
        while (iterator.hasNext()) {
            Method method=null;
            ModuleDescriptor MD = ModuleDescriptor.getModule((String) iterator.next());
            // A module still being constructed has a null object; this throws inside the try, so it
            // is skipped.
            Object handler = MD.getModuleObject();
            Class handlerClass;
            Object[] arguments = null;
            try {
                handlerClass = handler.getClass();
                method = handlerClass.getMethod("shutDown", argNullClasses);
            }
            catch (Exception ex) {
                logger.debug("shutdown method not found:");
                method = null;
            }
            if (method != null) {
                arguments = new Object[0];
                try {
                    method.invoke(handler, arguments);
                }
                catch (Exception ex) {
                    logger.warn("Exception invoking shutdown method");
                }
            }
        }
        
    }
    
    /**
     * Runs a module's public no-argument startUp(); ModuleDescriptor's module thread calls this
     * once every module is ready.
     */
    public static void startUp(ModuleDescriptor MD) {
        Method method=null;
        Object handler = MD.getModuleObject();
        Class handlerClass;
        Object[] arguments = null;
        try {
            handlerClass = handler.getClass();
            method = handlerClass.getMethod("startUp", argNullClasses);
        }
        catch (Exception ex) {
            logger.debug(MD.getModID() + " startUp method not found");
            method = null;
        }
        if (method != null) {
            arguments = new Object[0];
            try {
                method.invoke(handler, arguments);
            }
            catch (Exception ex) {
                logger.warn("Exception invoking " + MD.getModID() + " startUp method");
            }
        }
   
    }
}
