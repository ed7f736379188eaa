package dk.valrevex.celframeworkserver;

import dk.valrevex.CTI.Server;
import dk.valrevex.CTI.ServerHelper;
import dk.valrevex.CTI.StringSeqHolder;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Calls a CEL server found through the name servers, e.g. "demo/Demo@default", with ';' between
 * alternatives (see OrbFacade.resolve).
 */
public class CELClient {
    private static Logger logger = Logger.getLogger(CELClient.class);

    /** Returned when the name does not resolve or the call fails. */
    public static final int NO_ANSWER = -1;

    private String nameList;

    public CELClient(String nameList) {
        this.nameList = nameList;
    }

    /**
     * Adds each reply string to out and returns the server's return code, or NO_ANSWER.
     */
    public int Request(String function, String[] in, ArrayList out) {
        try {
            // Resolved again on every call, so a server bound after this client was made is still
            // found.
            org.omg.CORBA.Object o = OrbFacade.resolve(nameList);
            if (o == null) {
                logger.warn("CEL server not found:" + nameList);
                return NO_ANSWER;
            }
            Server server = ServerHelper.narrow(o);
            StringSeqHolder reply = new StringSeqHolder();
            int rc = server.Request(function, in, reply);
            // Reply strings are appended, so out keeps whatever the caller put in it before.
            for (int i = 0; i < reply.value.length; i++)
                out.add(reply.value[i]);
            return rc;
        } catch (Exception e) {
            logger.warn("Exception calling CEL server:" + nameList, e);
            return NO_ANSWER;
        }
    }
}
