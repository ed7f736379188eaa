package dk.valrevex.celframeworkserver;

import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.ListIterator;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * A log4j appender that keeps the last lines logged in memory, for the web console's log page.
 */
public class BufferAppender extends AppenderSkeleton {

    private LinkedList lines = new LinkedList();

    private int size = 500;

    /**
     * Finds the appender of that name on the root logger.
     */
    public static BufferAppender getAppender(String name) {
        return (BufferAppender) Logger.getRootLogger().getAppender(name);
    }

    protected synchronized void append(LoggingEvent event) {
        StringBuffer sb = new StringBuffer(layout.format(event));
        String[] s = event.getThrowableStrRep();
        // When the layout leaves the throwable out, its stack trace lines are added here, so they
        // still reach the log page.
        if (s != null && layout.ignoresThrowable())
            for (int i = 0; i < s.length; i++)
                sb.append(s[i]).append('\n');
        lines.addLast(sb.toString());
        // One event, stack trace included, is one entry; past size entries the oldest go first.
        while (lines.size() > size)
            lines.removeFirst();
    }

    /**
     * Writes the kept lines as HTML, the newest first when reverse is set.
     */
    public synchronized void writeLog(PrintWriter writer, boolean reverse) {
        // Starting at the end and walking back with previous gives newest first; starting at 0
        // with next gives oldest first.
        ListIterator i = lines.listIterator(reverse ? lines.size() : 0);
        while (reverse ? i.hasPrevious() : i.hasNext())
            writer.println(TextHtml.text2html((String) (reverse ? i.previous() : i.next())));
    }

    /**
     * Sets the threshold; false for a name that is no log4j level.
     */
    public boolean setPriority(String level) {
        Level l = Level.toLevel(level, null);
        if (l == null)
            return false;
        setThreshold(l);
        return true;
    }

    public synchronized void setSize(int size) {
        this.size = size;
        // Shrinking drops the oldest entries at once; growing keeps what is there.
        while (lines.size() > size)
            lines.removeFirst();
    }

    public int getSize() {
        return size;
    }

    public boolean requiresLayout() {
        return true;
    }

    public void close() {
        closed = true;
    }
}
