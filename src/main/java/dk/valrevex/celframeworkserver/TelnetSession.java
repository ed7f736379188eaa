/*
 * Serves one telnet client on its own thread, which the constructor starts once both socket
 * streams are open. After an optional password check it reads CR-terminated lines: "exit" ends the
 * session, "show" lists the published module names, and any other line uses its first character as
 * the field separator. The rest of that line is split by PowerfulTokenizer into module name,
 * function and arguments; the name is resolved through TelnetServer.getModId and the call goes to
 * Dispatch.request. readLine, send and getLogin share the done flag: any read or write failure
 * sets it, and the main loop then ends in TelnetServer.CloseSession.
 */
package dk.valrevex.celframeworkserver;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

class TelnetSession extends Thread {

    private static Logger logger = Logger.getLogger(TelnetSession.class);

    /**
     * Shared by all sessions and used to tag each dispatched request as "T<n>" in the log context.
     */
    static int request_no = 0;

    private Socket sock;

    private InputStream in;

    private OutputStream out;

    /**
     * Once true, readLine returns "" and send writes nothing.
     */
    private boolean done = false;

    private String password;

    TelnetSession(Socket sock, String password) {
        this.sock = sock;
        this.password = password;
        try {
            out = sock.getOutputStream();
            in = sock.getInputStream();
            start();
        } catch (Exception e) {
            logger.warn("Exception opening in or out stream");
        }
    }

    /**
     * Collects bytes until CR, dropping any below a space such as LF or tab, so "\nabc\r" gives
     * "abc". After more than 4096 characters the line is returned and the byte just read is
     * dropped. End of stream or an exception sets done and returns "".
     */
    private String readLine() {
        StringBuffer bf = new StringBuffer();
        int b = 0;

        if (done) {
            return "";
        }

        try {
            while (true) {
                b = in.read();
                if (b == '\r' || bf.length() > 4096) {
                    break;
                }
                // The end-of-stream value -1 is below a space, so it is never appended before the
                // check that follows.
                if (b >= ' ') {
                    bf.append((char) b);
                }
                if (b == -1) {
                    done = true;
                    return "";
                }
            }
            return bf.toString();

        } catch (Exception e) {
        }
        done = true;
        return "";
    }

    private void send(String s) {
        if (done) {
            return;
        }

        try {
            out.write(s.getBytes());

        } catch (Exception e) {
            done = true;
        }
    }

    /**
     * An empty password skips the check. Otherwise the loop runs four times (i goes 4, 3, 2, 1),
     * each reading a line that must equal the password exactly; after four misses done is set.
     */
    private void getLogin() {
        if (password.length() == 0) {
            return;
        }

        String s = "";
        int i = 5;

        while (--i > 0) {
            s = readLine();
            if (s.compareTo(password) == 0) {
                return;
            }
        }
        done = true;
    }

    @Override
    public void run() {
        Thread.currentThread().setName("TelnetSes" + TelnetServer.sessionNumber++);
        logger.debug("Session thread started");

        getLogin();
        // A failed login closes the socket here; the command loop is then skipped, but
        // CloseSession still runs.
        if (done) {
            try {
                sock.close();
            } catch (Exception e) {
            }
        } else {

            send("Logged in\n\r");
        }
        while (!done) {
            String sep;
            String line = readLine();

            // Empty lines and lines starting with a space are ignored.
            if (line.length() > 0 && line.charAt(0) != ' ') {

                // The "exit" and "show" checks below see the whole line, before the separator is
                // cut off. For "|mod|fn|a" the separator is "|" and "mod|fn|a" is tokenized into
                // mod, fn and a.
                sep = line.substring(0, 1);

                if (line.toLowerCase().startsWith("exit")) {
                    done = true;
                } else if (line.toLowerCase().startsWith("show")) {
                    Iterator i = TelnetServer.modules.keySet().iterator();
                    while (i.hasNext()) {
                        send(i.next() + "\r\n");
                    }
                } else {
                    line = line.substring(1);

                    ArrayList list = null;
                    try {
                        PowerfulTokenizer pt = new PowerfulTokenizer(line, sep);
                        list = pt.getArray();

                    } catch (Exception e) {
                        logger.warn("Exception pasing line");
                        list = new ArrayList();
                    }

                    if (done) {
                        continue;
                    }

                    // At least a module name and a function are needed.
                    if (list.size() > 1) {

                        NDC.push("T" + (request_no++));
                        String moduleID = TelnetServer.getModId((String) list.get(0));

                        if (moduleID != null) {
                            String function = (String) list.get(1);
                            // Arguments start at index 2, so a list of mod, fn, a gives one
                            // argument, "a".
                            String[] in_argv = new String[list.size() - 2];

                            for (int z = 2; z < list.size(); z++) {
                                in_argv[z - 2] = (String) list.get(z);
                            }

                            String[] res = null;

                            try {
                                res = Dispatch.request(moduleID, function, in_argv);
                            } catch (Exception e) {
                                // Any exception from the call becomes the reply code "999" with a
                                // fixed message.
                                res = new String[]{"999", "Exception in CEL function"};
                                logger.warn("Execption in Dispatch invocation", e);
                            } finally {
                                // Each result field is prefixed by the separator, so {"0","ok"}
                                // with "|" sends "|0|ok" followed by "\n\r"; a null result sends
                                // only the line end.
                                for (int z = 0; res != null && z < res.length; z++) {
                                    send(sep + res[z]);
                                }
                                send("\n\r");
                                NDC.pop();
                            }
                        } else {
                            send("No such module\r\n");
                        }

                    } else {
                        send("Too few parameters\r\n");
                    }
                }
            }
        }
        // Removes this session and its socket from the server's lists and closes the socket.
        TelnetServer.CloseSession(sock, this);
    }
}
