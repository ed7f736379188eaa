/*
 * Runs the CORBA path end to end. Modules are constructed directly and a servant is bound before
 * any name server exists; the name server is then started in a child JVM, and the tests call
 * through CELClient, CFWModule.corba and OrbFacade.lookupNameServers. The child process is shared
 * by all tests and destroyed after them.
 */
package dk.valrevex.celframeworkserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class CorbaTest {

    static Process nameServer;

    /** A child JVM on the test class path that runs the main class and arguments given. */
    static ProcessBuilder childJvm(String[] mainAndArgs) {
        ArrayList cmd = new ArrayList(Arrays.asList(new String[] {
            System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
            "-Dorg.glassfish.gmbal.no.multipleUpperBoundsException=true",
            "-cp", System.getProperty("java.class.path")}));
        cmd.addAll(Arrays.asList(mainAndArgs));
        // Standard error is merged into standard output so startNameServer reads both from one
        // stream.
        return new ProcessBuilder(cmd).redirectErrorStream(true);
    }

    /** Starts glassfish-corba's TransientNameServer in a child JVM and waits for it. */
    static Process startNameServer(int port) throws Exception {
        Process p = childJvm(new String[] {"com.sun.corba.ee.impl.naming.cosnaming.TransientNameServer", "-ORBInitialPort", "" + port}).start();
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
        // Reads output until a line beginning with "Ready" or the end of the stream; either way
        // the process is returned.
        for (String line = in.readLine(); line != null && !line.startsWith("Ready"); line = in.readLine())
            ;
        return p;
    }

    static int call(String name, String function, String[] in, ArrayList out) {
        return new CELClient(name).Request(function, in, out);
    }

    @BeforeClass
    public static void bindLate() throws Exception {
        new ModuleDescriptor("demo").constructModule(dk.valrevex.demo.DemoModule.class);
        new ModuleDescriptor("demo2").constructModule(dk.valrevex.demo.DemoModule.class);
        ModuleDescriptor.awaitModulesConstructed();
        int port = SoapTest.freePort();
        // CFWS comes up before its name server: the servant is bound once the server is there
        new OrbFacade("default", "localhost", "" + port);
        // Bound while no name server listens on the port yet.
        OrbFacade.bind(new CELServerImpl("demo"), "demo/Demo");
        nameServer = startNameServer(port);
        long end = System.currentTimeMillis() + 60000;
        // Polls every 500 ms for up to 60 seconds until version answers 0. Running out of time is
        // not itself a failure; the tests then fail.
        while (call("demo/Demo@default", "version", new String[0], new ArrayList()) != 0 && System.currentTimeMillis() < end)
            Thread.sleep(500);
    }

    @AfterClass
    public static void stopNameServer() {
        nameServer.destroy();
    }

    @Test
    public void lateBoundModuleAnswers() {
        ArrayList out = new ArrayList();
        assertEquals(0, call("demo/Demo@default", "mul", new String[] {"2", "3"}, out));
        assertArrayEquals(new Object[] {"0", "6.0"}, out.toArray());
    }

    @Test
    public void namesThatDoNotResolveGiveNonZero() {
        assertTrue(call("nosuch/Server@default", "mul", new String[0], new ArrayList()) != 0);
        assertTrue(call("demo/Demo@other", "mul", new String[0], new ArrayList()) != 0);
        ArrayList out = new ArrayList();
        // The first ';' alternative does not resolve, so the second answers. Index 1 holds "3.0"
        // because index 0 is the "0" status.
        assertEquals(0, call("nosuch/Server;demo/Demo@default", "add", new String[] {"1", "2"}, out));
        assertEquals("3.0", out.get(1));
    }

    @Test
    public void cfwsCorbaFunctionAndRemovedModule() {
        OrbFacade.bind(new CELServerImpl("demo2"), "a/b/Demo2@default");
        CFWModule cfws = new CFWModule(new HashMap());
        assertArrayEquals(new String[] {"0", "3.0"}, cfws.corba(new String[] {"a/b/Demo2", "add", "1", "2"}));
        // The expected codes are "8" for a name that does not resolve, and "1001" once demo2 is
        // removed while its servant stays bound.
        assertEquals("8", cfws.corba(new String[] {"a/b/Nothing", "add"})[0]);
        CelFrameWorkServer.removeModule("demo2");
        assertEquals("1001", cfws.corba(new String[] {"a/b/Demo2", "add"})[0]);
    }

    @Test
    public void nameServerListingPollsEveryName() {
        // With true, the listing is expected to include the version reply of the demo/Demo.CEL
        // entry.
        String html = OrbFacade.lookupNameServers(true);
        assertTrue(html, html.indexOf("<tr><td>demo/Demo.CEL</td><td>1.0</td><td>Demo modul</td></tr>") > 0);
    }
}
