package dk.valrevex.celframeworkserver;

import electric.util.log.Logger;

import java.util.Date;

class GlueLog extends Logger {
    /**
     * Log4j logger behind the Glue log adapter.
     */
    static org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(GlueLog.class);
    /**
     * Provided method is used to log the given event message under
     * the designated category.
     *
     * @param category The category of the event.
     * @param event Log message/event.
     * @param timestamp Date/Time stamp where the event occured.
     */

    public void event(String category, Object event, Date timestamp) {
      // Every Glue event is logged at debug level only, and the timestamp is dropped.
      logger.debug("Glue:"+"<"+category+"> " + event);
    }

}
