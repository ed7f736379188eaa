// Stand-in for the GLUE library (electric.*), which no registry serves: a log listener.
package electric.util.log;

import java.util.Date;
import java.util.HashSet;

/**
 * Receives, through event, what the stand-in reports in each category it started logging.
 */
public abstract class Logger {

    private HashSet categories = new HashSet();

    public abstract void event(String category, Object event, Date timestamp);

    public synchronized void startLogging(String category) {
        categories.add(category);
    }

    synchronized boolean isLogging(String category) {
        return categories.contains(category);
    }
}
