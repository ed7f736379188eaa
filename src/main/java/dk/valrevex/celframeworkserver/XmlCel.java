package dk.valrevex.celframeworkserver;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

//
// The Soapstub class
// One instance is created for each published SOAP service
//

public class XmlCel implements IXmlCel {

    static Logger logger = Logger.getLogger(XmlCel.class);

    static int request_no = 0;

    // module ID
    String modID;

    // Constructor
    public XmlCel(String module) {
        modID = module;
    }

    //
    // Request from the Web Client
    //
    public String[] request(String function, String[] in_argv) {

        String[] result = null;

        // Every log line written during the call carries the tag "S<n>"; the finally block pops it
        // even when Dispatch throws.
        NDC.push("S" + (request_no++));
        try {
            result = Dispatch.request(modID, function, in_argv);
        } catch (Exception e) {
            result = new String[]{"999", "Exception in CEL function"};
            logger.warn("Execption in Dispatch invocation", e);
        } finally {
            NDC.pop();
        }

        return result;
    }
}
