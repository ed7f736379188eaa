// Stand-in for the GLUE library (electric.*), which no registry serves: how a published service
// writes its SOAP answers.
package electric.glue.context;

public class ServiceContext {

    private boolean rpcStyle = true;

    /** RPC/encoded: the values carry xsi:type and SOAP-encoding array attributes. */
    public void setRPCStyle() {
        rpcStyle = true;
    }

    /** Document/literal: plain elements. */
    public void setDocumentStyle() {
        rpcStyle = false;
    }

    public boolean isRPCStyle() {
        return rpcStyle;
    }
}
