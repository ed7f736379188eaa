// Stand-in for the GLUE library (electric.*), which no registry serves: where a bound client
// sends its calls (another endpoint, an HTTP proxy with or without a user).
package electric.glue.context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Base64;

public class ProxyContext {

    private String endpoint = null;
    private String proxyHost = null;
    private int proxyPort = 80;
    private String proxyUser = null;
    private String proxyPassword = "";

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public void setProxyUser(String proxyUser) {
        this.proxyUser = proxyUser;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    /**
     * Opens a connection to the endpoint, when one is set, else to url, through the proxy when
     * one is set.
     */
    public HttpURLConnection open(String url) throws IOException {
        URL u = new URL(endpoint != null ? endpoint : url);
        if (proxyHost == null)
            return (HttpURLConnection) u.openConnection();
        HttpURLConnection c = (HttpURLConnection) u.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort)));
        if (proxyUser != null)
            c.setRequestProperty("Proxy-Authorization", "Basic " + Base64.getEncoder().encodeToString((proxyUser + ":" + proxyPassword).getBytes("UTF-8")));
        return c;
    }
}
