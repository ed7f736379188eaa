/*
 * Starts a demo module and two SOAP servers on ports chosen at run time, one in RPC style and one
 * in document style, then checks calls against them. Setup publishes the module as "demo" and
 * "demodoc" and a local Greeter object as "greeter". The tests reach these through SoapClient,
 * Registry.bind and CFWModule.soap. The failure cases expect SoapClient to return null, and a fake
 * proxy socket records the headers that a proxied call sends.
 */
package dk.valrevex.celframeworkserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import electric.registry.Registry;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;
import java.util.HashMap;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

public class SoapTest {

    public interface Greeter {
        String[] greet(String name, String[] others);
    }

    public static class GreeterImpl implements Greeter {
        public String[] greet(String name, String[] others) {
            // With others {"b","c"} this returns "<2> & more", whose angle brackets and ampersand
            // must survive XML escaping in both directions; a null array returns a null element,
            // which tests nil values.
            return new String[] {"hello " + name, others == null ? null : "<" + others.length + "> & more"};
        }
    }

    static String url;
    static String docUrl;

    /**
     * Port 0 lets the system pick a free port, and the socket is closed so the server can then
     * bind that port.
     */
    static int freePort() throws Exception {
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    @BeforeClass
    public static void publish() throws Exception {
        new ModuleDescriptor("demo").constructModule(dk.valrevex.demo.DemoModule.class);
        // The module is constructed and awaited before any server starts or any publish call runs.
        ModuleDescriptor.awaitModulesConstructed();
        int port = freePort();
        XmlSoapServer.initiateWeb(0, port, "RPC");
        url = "http://localhost:" + port + "/cel/";
        XmlSoapServer.publish("demo", "demo");
        XmlSoapServer.publish(new GreeterImpl(), "greeter");
        port = freePort();
        XmlSoapServer.initiateWeb(0, port, "DOCUMENT");
        docUrl = "http://localhost:" + port + "/cel/";
        XmlSoapServer.publish("demo", "demodoc");
    }

    @Test
    public void moduleAnswersSoapCalls() {
        // The answer holds "0" first and the result as a decimal string second, so 1 + 2 gives
        // "3.0" and 2 * 3 gives "6.0".
        assertArrayEquals(new String[] {"0", "3.0"}, new SoapClient(url + "demo.wsdl").Request("add", new String[] {"1", "2"}));
        assertArrayEquals(new String[] {"0", "6.0"}, new SoapClient(docUrl + "demodoc").Request("mul", new String[] {"2", "3"}));
    }

    @Test
    public void ownObjectAnswersThroughBind() {
        Greeter g = (Greeter) Registry.bind(url + "greeter", Greeter.class);
        assertArrayEquals(new String[] {"hello a", "<2> & more"}, g.greet("a", new String[] {"b", "c"}));
        // A null name is concatenated as the text "null", and a null array comes back as a null
        // element.
        assertArrayEquals(new String[] {"hello null", null}, g.greet(null, null));
    }

    @Test
    public void failuresGiveNull() {
        // An unknown service, a non-numeric proxy port, and a service removed after it was
        // published each make Request return null rather than throw.
        assertNull(new SoapClient(url + "nosuch").Request("add", new String[0]));
        Hashtable p = new Hashtable();
        p.put("proxyPort", "eighty");
        assertNull(new SoapClient(url + "demo", p).Request("add", new String[0]));
        XmlSoapServer.publish("demo", "gone");
        XmlSoapServer.removeSoapServer("gone");
        assertNull(new SoapClient(url + "gone").Request("add", new String[0]));
    }

    @Test
    public void proxyPasswordIsSent() throws Exception {
        // A one-shot fake proxy reads the request headers up to the blank line and keeps them for
        // the checks, then answers 502 so the call fails.
        final ServerSocket proxy = new ServerSocket(0);
        final StringBuffer headers = new StringBuffer();
        Thread t = new Thread() {
            public void run() {
                try {
                    Socket s = proxy.accept();
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine())
                        headers.append(line).append('\n');
                    s.getOutputStream().write("HTTP/1.0 502 Bad Gateway\r\n\r\n".getBytes());
                    s.close();
                } catch (Exception e) {
                }
            }
        };
        t.start();
        Hashtable p = new Hashtable();
        p.put("proxyHost", "localhost");
        p.put("proxyPort", "" + proxy.getLocalPort());
        p.put("proxyUser", "user");
        p.put("proxyPassword", "pw");
        String target = url.replace("localhost", "127.0.0.1") + "demo";
        assertNull(new SoapClient(target, p).Request("add", new String[0]));
        // The timeout stops the test from hanging if the client never connects.
        t.join(5000);
        proxy.close();
        assertTrue(headers.toString(), headers.indexOf("POST " + target) == 0);
        assertTrue(headers.toString(), headers.indexOf("Basic " + Base64.getEncoder().encodeToString("user:pw".getBytes())) > 0);
    }

    @Test
    public void cfwsSoapFunctionReachesModule() throws Exception {
        CFWModule cfws = new CFWModule(new HashMap());
        // The array holds the service URL, the operation and its arguments, so sub with 5 and 3
        // gives "2.0"; an unknown service gives "3" as the first element.
        assertArrayEquals(new String[] {"0", "2.0"}, cfws.soap(new String[] {url + "demo", "sub", "5", "3"}));
        assertEquals("3", cfws.soap(new String[] {url + "nosuch", "sub"})[0]);
        assertArrayEquals(new String[] {"1.0", "Demo modul"}, XmlSoapServer.celSoapBind(docUrl + "demodoc").request("version", new String[0]));
    }
}
