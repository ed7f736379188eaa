// Stand-in for the GLUE library (electric.*), which no registry serves: the log that its parts
// report to (STARTUP, HTTP, SOAP, EXCEPTION).
package electric.util.log;

import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

public class Log {

    private static Hashtable loggers = new Hashtable();

    private Log() { }

    public static void addLogger(String name, Logger logger) {
        loggers.put(name, logger);
    }

    /**
     * Hands the event to every added logger that started logging the category.
     */
    public static void log(String category, Object event) {
        Date now = new Date();
        for (Iterator i = loggers.values().iterator(); i.hasNext();) {
            Logger logger = (Logger) i.next();
            if (logger.isLogging(category))
                logger.event(category, event, now);
        }
    }
}
