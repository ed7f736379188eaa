/*
 * Starts the whole server inside the test JVM from a temporary settings file on three free ports
 * and drives it over telnet and HTTP. The last test runs the wstart wrapper in a child JVM
 * instead. All tests share one server, and two of them remove and load the demo module again, so
 * awaitDemo waits for demo to be ready before it is called.
 */
package dk.valrevex.celframeworkserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Base64;

import org.apache.log4j.Logger;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ServerTest {

    static int telnetPort, webPort, soapPort;

    /**
     * Password pw and modules cfws and demo, both with telnet names and demo also with a SOAP
     * name. There is no nameservers or celname entry, so nothing is bound for CORBA.
     */
    static String settings(int telnet, int web, int soap) throws Exception {
        File f = File.createTempFile("cfws", ".properties");
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        w.write("password=pw\ntelnet.port=" + telnet + "\ntelnet.maxcon=5\nweb.port=" + web + "\nsoap.port=" + soap
            + "\nmodules=cfws,demo\nmodule.cfws.class=dk.valrevex.celframeworkserver.CFWModule\nmodule.cfws.telnetname=cfws\n"
            + "module.demo.class=dk.valrevex.demo.DemoModule\nmodule.demo.telnetname=demo\nmodule.demo.soapname=demo\n");
        w.close();
        return f.getPath();
    }

    @BeforeClass
    public static void start() throws Exception {
        telnetPort = SoapTest.freePort();
        webPort = SoapTest.freePort();
        soapPort = SoapTest.freePort();
        // main runs in this JVM and returns after it has awaited module construction.
        CelFrameWorkServer.main(new String[] {settings(telnetPort, webPort, soapPort)});
    }

    @AfterClass
    public static void stop() {
        CelFrameWorkServer.doShutdown();
    }

    /** A telnet client: send a line, read what comes back until the server pauses. */
    static class Telnet {
        Socket s;
        Telnet(int port) throws Exception {
            s = new Socket("localhost", port);
        }
        void type(String line) throws Exception {
            s.getOutputStream().write((line + "\r\n").getBytes());
        }
        String send(String line) throws Exception {
            type(line);
            return read();
        }
        /**
         * The first byte may take up to 10 seconds, after which a 300 ms pause ends the reply. End
         * of stream adds "<closed>", and the timeout is caught so whatever came so far is
         * returned.
         */
        String read() throws Exception {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = s.getInputStream();
            s.setSoTimeout(10000);
            try {
                for (int b = in.read(); b != -1; b = in.read()) {
                    out.write(b);
                    s.setSoTimeout(300);
                }
                out.write("<closed>".getBytes());
            } catch (SocketTimeoutException e) {
            }
            return out.toString();
        }
    }

    static String get(String path, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + webPort + path).openConnection();
        // The user name admin is arbitrary, since the servlet compares only the part after the
        // colon.
        if (password != null)
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(("admin:" + password).getBytes()));
        // An error status is returned as the code plus the challenge, e.g. 401 Basic realm="CFWS".
        if (c.getResponseCode() != 200)
            return c.getResponseCode() + " " + c.getHeaderField("WWW-Authenticate");
        InputStream in = c.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1; b = in.read())
            out.write(b);
        return out.toString();
    }

    static void awaitDemo() throws Exception {
        // Waits at most 100 times 50 ms, 5 seconds, and returns quietly if demo is still not
        // ready.
        for (int i = 0; i < 100 && !(ModuleDescriptor.getModule("demo") != null && ModuleDescriptor.getModule("demo").isReady()); i++)
            Thread.sleep(50);
    }

    @Test
    public void telnetSessionCallsModules() throws Exception {
        Telnet t = new Telnet(telnetPort);
        // The first line is the password. Module calls end in "\n\r", while show and error
        // messages end in "\r\n".
        assertEquals("Logged in\n\r", t.send("pw"));
        assertEquals("cfws\r\ndemo\r\n", t.send("show"));
        // The first character is the separator and comes back in the reply; div(4,2) below carries
        // its arguments in brackets.
        assertEquals("/0/3.0\n\r", t.send("/demo/add/1/2"));
        assertEquals("|0|2.0\n\r", t.send("|demo|div(4,2)"));
        assertEquals("No such module\r\n", t.send("/nosuch/add/1"));
        assertEquals("Too few parameters\r\n", t.send("/demo"));
        assertEquals("<closed>", t.send("exit"));
    }

    @Test
    public void clientsLeavingAtOnceFreeTheirPlace() throws Exception {
        // Opens and drops 2000 connections against telnet.maxcon=5, then retries a real login up
        // to 50 times, 100 ms apart, expecting the places to be freed.
        for (int i = 0; i < 2000; i++) {
            new Socket("localhost", telnetPort).close();
            Thread.sleep(1);
        }
        String answer = "";
        for (int i = 0; i < 50 && !answer.equals("Logged in\n\r"); i++) {
            Thread.sleep(100);
            Telnet t = new Telnet(telnetPort);
            answer = t.send("pw");
            t.s.close();
        }
        assertEquals("Logged in\n\r", answer);
    }

    @Test
    public void fourWrongPasswordsCloseTheSession() throws Exception {
        Telnet t = new Telnet(telnetPort);
        t.type("a");
        t.type("b");
        t.type("c");
        // Three wrong passwords still leave room for the right one, while a fourth wrong one
        // closes the connection.
        assertEquals("Logged in\n\r", t.send("pw"));
        t = new Telnet(telnetPort);
        t.type("a");
        t.type("b");
        t.type("c");
        assertEquals("<closed>", t.send("d"));
    }

    @Test
    public void telnetModuleManagement() throws Exception {
        Telnet t = new Telnet(telnetPort);
        t.send("pw");
        // The last path part is the password. Removing cfws itself is answered as a wrong password
        // too.
        assertEquals("/0/Module removed\n\r", t.send("/cfws/removemodule/demo/pw"));
        assertEquals("No such module\r\n", t.send("/demo/version"));
        assertEquals("/9/Wrong password\n\r", t.send("/cfws/loadmodule/demo/wrong"));
        assertEquals("/9/Wrong password\n\r", t.send("/cfws/removemodule/cfws/pw"));
        assertEquals("/0/Module restarted\n\r", t.send("/cfws/loadmodule/demo/pw"));
        awaitDemo();
        assertEquals("/1.0/Demo modul\n\r", t.send("/demo/version"));
        assertEquals("/0/Module reloaded\n\r", t.send("/cfws/reloadmodule/demo/pw"));
        awaitDemo();
        assertEquals("/0/2.0\n\r", t.send("/demo/sub/3/1"));
    }

    @Test
    public void consoleLoginAndPages() throws Exception {
        // The status set here must appear on listmod, which needs no login, while getlog is
        // refused without credentials or with wrong ones.
        ModuleDescriptor.setStatus("cfws", "state", "running-ok");
        String page = get("/cfws/cfws?function=listmod", null);
        assertTrue(page, page.indexOf("<td>cfws</td>") > 0 && page.indexOf("<td>demo</td>") > 0 && page.indexOf("running-ok") > 0);
        assertEquals("401 Basic realm=\"CFWS\"", get("/cfws/cfws?function=getlog", null));
        assertEquals("401 Basic realm=\"CFWS\"", get("/cfws/cfws?function=getlog", "wrong"));
        Logger.getLogger(ServerTest.class).info("a line <logged> by the test");
        page = get("/cfws/cfws?function=getlog&reverse=true", "pw");
        // The log page escapes the line, so <logged> comes back as entities.
        assertTrue(page, page.indexOf("a line &lt;logged&gt; by the test") > 0);
        assertTrue(get("/", null).indexOf("cfws?function=listmod") > 0);
        page = get("/demo/demo?function=help", "pw");
        assertTrue(page, page.indexOf("<h1>Help for Demo module</h1>") > 0);
        // Calls the demo module's SOAP door through its WSDL on the SOAP port and expects
        // Out[1]=3.0 for 1 + 2.
        page = get("/cfws/cfws?function=soapTest&soapserver=http://localhost:" + soapPort + "/cel/demo.wsdl&fnc=add&param1=1&param2=2", "pw");
        assertTrue(page, page.indexOf("Out[1]=3.0") > 0);
    }

    @Test
    public void logLevelAndSize() throws Exception {
        get("/cfws/cfws?function=logprio&level=debug", "pw");
        Logger.getLogger(ServerTest.class).debug("a debug line");
        get("/cfws/cfws?function=logsize&lines=3", "pw");
        // The page is read before the level is set back to info. With the size at 3, the debug
        // line is still among the kept lines.
        String page = get("/cfws/cfws?function=getlog", "pw");
        get("/cfws/cfws?function=logprio&level=info", "pw");
        assertTrue(page, page.indexOf("a debug line") > 0);
        // Each kept line ends in <br> followed by the println line end, so splitting three lines
        // gives four pieces.
        assertEquals(page, 3, page.split("<br>\n").length - 1);
    }

    @Test
    public void performRemovesAndLoads() throws Exception {
        assertTrue(get("/cfws/cfws?function=modManagement&mod=demo", "pw").indexOf("<FORM METHOD=\"post\"") > 0);
        String page = get("/cfws/cfws?function=Perform&mod=demo&action=remove&password=pw", "pw");
        assertTrue(page, page.indexOf("<h2>Remove:demo</h2>") > 0);
        assertTrue(get("/cfws/cfws?function=listmod", null).indexOf("<td>demo</td>") < 0);
        page = get("/cfws/cfws?function=Perform&mod=demo&action=load&password=pw", "pw");
        assertTrue(page, page.indexOf("<h2>Load:demo</h2>") > 0);
        awaitDemo();
        assertTrue(get("/cfws/cfws?function=listmod", null).indexOf("<td>demo</td>") > 0);
        // A wrong password in the form gives the error page rather than a 401.
        page = get("/cfws/cfws?function=Perform&mod=demo&action=remove&password=wrong", "pw");
        assertTrue(page, page.indexOf("Error performing operation") > 0);
    }

    @Test
    public void wrapperStartsAndStopsOnSigterm() throws Exception {
        int port = SoapTest.freePort();
        // The child runs wstart with telnet on a free port and web and SOAP ports 0, and its
        // output goes to a temporary log.
        ProcessBuilder pb = CorbaTest.childJvm(new String[] {"dk.valrevex.celframeworkserver.wstart", settings(port, 0, 0)});
        File log = File.createTempFile("wstart", ".log");
        log.deleteOnExit();
        pb.redirectOutput(log);
        Process p = pb.start();
        String answer = "";
        // Tries every 200 ms, up to 100 times, ignoring connection errors while the child starts.
        for (int i = 0; i < 100 && answer.length() == 0; i++) {
            Thread.sleep(200);
            try {
                Telnet t = new Telnet(port);
                t.send("pw");
                answer = t.send("/demo/mul/2/3");
            } catch (Exception e) {
            }
        }
        p.destroy();
        p.waitFor();
        String out = new String(java.nio.file.Files.readAllBytes(log.toPath()));
        assertEquals("/0/6.0\n\r", answer);
        // After destroy, the log is expected to show stop(0), the demo module's shutdown message
        // and Stopped.
        assertTrue(out, out.indexOf("stop(0)") >= 0 && out.indexOf("Demo modul has shutdown") > 0 && out.indexOf("Stopped") > 0);
    }
}
