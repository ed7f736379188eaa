/*
 * Accepts TCP clients on one port and hands each socket to a new TelnetSession thread, up to a
 * connection limit. The constructor binds the server socket and starts the accept loop in run on
 * this thread. The static connections and sessions lists are shared with TelnetSession, which
 * calls CloseSession when it ends, and both sides lock connections while changing them. The static
 * modules map, filled by publish, maps names to the module IDs that sessions look up. stopTelnet
 * sets done and closes every client socket and then the server socket, so the blocked accept
 * throws and run stops.
 */
package dk.valrevex.celframeworkserver;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import org.apache.log4j.Logger;

public class TelnetServer extends Thread {

    /**
     * Static, so one flag serves every instance; set by stopTelnet, or by run once accept fails on
     * a closed server socket.
     */
    private static boolean done = false;

    private static Vector sessions = new Vector();

    private static Vector connections = new Vector();

    /**
     * Keys are published names and values are module IDs; publishing a name a second time replaces
     * its module ID.
     */
    public static HashMap modules = new HashMap();

    private ServerSocket serverSocket;

    /**
     * The default of 20 is always replaced by the constructor's maxCon.
     */
    private int MAX_CONNECTIONS = 20;

    private static Logger logger = Logger.getLogger(TelnetServer.class);

    private String password;

    /**
     * Each session thread increments this to number its own thread name.
     */
    public static int sessionNumber = 0;

    public void stopTelnet() {
        logger.info("Stopping Telnet Server");
        this.done = true;

        // Walks a copy so that sessions removing themselves through CloseSession while their
        // sockets close don't change the list being walked.
        Enumeration e = new Vector(this.connections).elements();
        while (e.hasMoreElements()) {
            try {
                ((Socket) e.nextElement()).close();
            } catch (Exception ex) {
            }
        }
        try {
            // Closing the server socket makes the blocked accept in run throw; run then sees
            // isClosed and leaves its loop.
            this.serverSocket.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Called by a session at the end of its run; the lock makes it wait until run has finished
     * registering that session.
     */
    static void CloseSession(Socket sock, TelnetSession teln) {
        synchronized (connections) {
            connections.remove(sock);
            logger.info("Closing session  - " + connections.size() + " active clients left");
            sessions.remove(teln);
        }
        try {
            sock.close();
        } catch (java.io.IOException e) {
            ;
        }
    }

    static void publish(String modid, String name) {
        modules.put(name, modid);
    }

    static String getModId(String name) {
        return (String) modules.get(name);
    }

    public void run() {
        Thread.currentThread().setName("TelnetCon");

        logger.info("Telnet server waiting for clients");

        while (!done) {
            try {
                Socket newClient = serverSocket.accept();
                // With maxCon 20 and 20 sockets open, a 21st client is accepted and then closed at
                // once.
                if (connections.size() < MAX_CONNECTIONS) {

                    // The session may end before it is added, so CloseSession waits for this lock.
                    synchronized (connections) {
                        TelnetSession ses = new TelnetSession(newClient, password);

                        connections.addElement(newClient);
                        sessions.addElement(ses);
                        logger.info("New telnet session (" + sessionNumber + ")" + ", IP:" + newClient.getRemoteSocketAddress() + "  " + connections.size() + " active clients");
                    }

                } else {
                    logger.warn("Max connections reached");
                    newClient.close();
                }

            } catch (Exception e) {
                // A closed server socket means a shutdown, so the loop ends; any other failure is
                // logged and the loop keeps accepting.
                if (serverSocket.isClosed())
                    done = true;
                else
                    logger.warn("Exception accepting telnet client", e);
            }
        }
        logger.info("Telnet Server Stopped");
    }

    /**
     * Throws IOException if the port can't be bound; start comes last so password and the limit
     * are set before run reads them.
     */
    public TelnetServer(int port, String password, int maxCon) throws IOException {

        logger.info("Starting Telnet Server on port:" + port + " Max Con:" + maxCon);
        serverSocket = new ServerSocket(port);

        this.password = password;
        this.MAX_CONNECTIONS = maxCon;

        start();
    }
}
