package dk.valrevex.celframeworkserver;

import dk.valrevex.CTI.ServerPOA;
import dk.valrevex.CTI.StringSeqHolder;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

//
// The CORBA servant: one instance is bound for each module with a CEL name
//
public class CELServerImpl extends ServerPOA {

    static Logger logger = Logger.getLogger(CELServerImpl.class);

    static int request_no = 0;

    // module ID
    String modID;

    public CELServerImpl(String modID) {
        this.modID = modID;
    }

    //
    // Request from a CORBA client; the return value 0 tells that the call got through
    //
    public int Request(String function, String[] in_args, StringSeqHolder out_args) {

        // Every log line of this call carries C<n> as its context; the finally pops it even when
        // dispatch throws.
        NDC.push("C" + (request_no++));
        try {
            out_args.value = Dispatch.request(modID, function, in_args);
            // A CORBA sequence can't be null, so a module's null result goes back empty
            if (out_args.value == null)
                out_args.value = new String[0];
        } catch (Exception e) {
            // The failure goes back as data, "999" then a text, while the return code stays 0.
            out_args.value = new String[]{"999", "Exception in CEL function"};
            logger.warn("Execption in Dispatch invocation", e);
        } finally {
            NDC.pop();
        }
        return 0;
    }
}
