/*
 * Administration module for the framework server, offering remote calls on string arrays and a set
 * of HTML pages. The constructor registers the servlet for /cfws and lets two pages skip its
 * login. reloadmodule, removemodule, loadmodule and setloglevel need the system password, and the
 * error replies put a numeric code in element 0, with "0" for success. servletRequest picks a page
 * by its "function" key and writes HTML to the supplied writer; the Perform form sends its input
 * back through those password-checked calls. soap keeps a static URL-to-client cache shared by all
 * instances, and the static version and logLevel fields are shared too.
 */
package dk.valrevex.celframeworkserver;

import electric.registry.Registry;

import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class CFWModule implements CFWServer {
    /**
     * Starts as a placeholder and is overwritten by each constructor; being static, every instance
     * and version() see the last value set.
     */
    static  String  version = "?.?";
    static  String  ModuleID = "CFWS";
    static Logger logger = Logger.getLogger(CFWModule.class);
    /**
     * Maps a SOAP URL to the client bound for it in soap(). Entries are added on first use and
     * dropped when a request through them throws, so the next call binds again.
     */
    private static Hashtable  xmlrpcCache = new Hashtable();
    /**
     * Only the label shown on the log pages; the logprio page changes it just when the buffer
     * appender accepts the new level.
     */
    static String  logLevel = "default";
    /**
     * The quoted '&nbsp;' keeps date and time on one line in an HTML cell. SimpleDateFormat holds
     * mutable state, which is why every use clones it before formatting.
     */
    private static final SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yy'&nbsp;'HH:mm:ss");
    private static final SimpleDateFormat formatter2 = new SimpleDateFormat("dd-MM-yyyy'&nbsp;'HH:mm");
    /**
     * Loads backlink.js, which doBackReference needs, and jsTableSort.js, which provides the
     * sortTable function called from the getModules headers.
     */
    static final String StartHtml = "<html>"+
	"<head>"+
	"<title>CEL Framework Server</title>"+
	"<link rel='STYLESHEET' type='text/css' href='cfws.css'>" +
	"<script TYPE=\"text/javascript\" SRC=\"/cfws/backlink.js\"></script>" +
	"<script type=\"text/javascript\" src=\"/cfws/jsTableSort.js\"></script>" +
	"</head><body>";
    static final String EndHtml = "<br><p><a href=\"index.htm\">CFWS Home</a></p></body></html>";
    /**
     * Static help table written by the "help" function between StartHtml and EndHtml.
     */
    static final String hlp = "<h1>Help for CFWS module</h1><p><table border=\"1\">" +
	"<tr><td><b>Function</b></td><td><b>Input parameters</b></td><td><b>Output parameters</b></td></tr>" +
	"<tr><td>version</td><td>None</td><td>version, ModuleID</td></tr>" +
	"<tr><td>requestSoap</td><td>URL, function parms...</td><td>returnparams...</td></tr>" +
	"<tr><td>requestCel</td><td>Server, function, params...</td><td>returnparams...</td></tr>" +
	"</table>";

    /**
     *
     * Creates a new <code>CFWModule</code> instance.
     *
     */
    public CFWModule(HashMap args) {
        version = Version.getVersion();

        logger.debug("CFWModule args:" + args.toString());
        // Registers the servlet class that serves this module's pages under /cfws; the other
        // arguments are passed as they stand.
        XmlSoapServer.addServlet("modules/cfws","servlet.htm","/cfws","dk.valrevex.celframeworkserver.CFWSServlet");
	logger.info(ModuleID + " Version: " + version + " Loaded");
	//do not verify password for cfws servlet
	CFWSServlet.ignoreLogin("listmod");
	CFWSServlet.ignoreLogin("boottime");
    }
    /**
     * Error reply with code "3"; the message may be null when the exception carries none.
     */
    private  String[]  setException(String s) {
	String[] res = new String[3];
	res[0] = "3";
	res[1] = "Exception";
	res[2] = s;
	return res;
    }
    /**
     * Codes 4, 5 and 9 here; handleModuleLoadReload only tests element 0 against "0", so any of
     * them shows as a failed operation.
     */
    private  String[] setInvalidParameter() {
	return new String[] {"4","Invalid parameters"};
    }
    private  String[] unknownModule() {
	return new String[] {"5","Unknown Module"};
    }
    private  String[] wrongPassword() {
	return new String[] {"9","Wrong password"};
    }
    /**
     * Input is ignored; returns the shared static version and ModuleID.
     */
    public String[] version(String[] in_argv) {
	return new String[] {version,ModuleID};
    }
    public String[] reloadmodule(String[] in_argv) {
	// Reload a named module
	// in_argv[0] modulestring
	// in_argv[1] password
	if (in_argv.length <2)
	    return setInvalidParameter();

	// The password must match exactly, case included, and the module named "cfws" is refused, so
	// this call cannot unload the module serving it. A refused "cfws" request falls through to
	// wrongPassword: {"cfws", correct password} gives code "9".
	if ((CelFrameWorkServer.getSystemPassword().compareTo(in_argv[1])==0) && (in_argv[0].compareTo("cfws") !=0)) {
	    ModuleDescriptor MD = ModuleDescriptor.getModule(in_argv[0]);
	    if (MD==null) {
	       return unknownModule();
	    }
	    // Remove
	    CelFrameWorkServer.removeModule(in_argv[0]);
	    // Reload;
	    try {
		// One-second pause between removal and loading; an interrupted sleep is only logged and
		// loading goes ahead.
		Thread.sleep(1000);
	    }
	    catch (Exception e) {logger.error("Exception in sleep");};
	    // The reply is "0" as soon as loadModule returns.
	    CelFrameWorkServer.loadModule(false, in_argv[0]);
	    return new String[] {"0","Module reloaded"} ;
	}
	return wrongPassword();
    }
    public String[] removemodule(String[] in_argv) {
	// Remove a named module
	// in_argv[0] modulestring
	// in_argv[1] password
	if (in_argv.length <2)
	    return setInvalidParameter();

	// Same guard as reloadmodule: exact password and any name but "cfws".
	if ((CelFrameWorkServer.getSystemPassword().compareTo(in_argv[1])==0) && (in_argv[0].compareTo("cfws") !=0)) {
	    ModuleDescriptor MD = ModuleDescriptor.getModule(in_argv[0]);
	    if (MD==null) {
	       return unknownModule();
	    }
	    // Remove
	    CelFrameWorkServer.removeModule(in_argv[0]);
	    return new String[] {"0","Module removed"} ;
	}
	return wrongPassword();
    }
    public String[] loadmodule(String[] in_argv) {
	// in_argv[0] modulestring
	// in_argv[1] password
	if (in_argv.length <2)
	    return setInvalidParameter();

	// Unlike reload and remove, no descriptor lookup is done first, so any name except "cfws" is
	// handed straight to loadModule.
	if ((CelFrameWorkServer.getSystemPassword().compareTo(in_argv[1])==0) && (in_argv[0].compareTo("cfws") !=0)) {
	    CelFrameWorkServer.loadModule(false, in_argv[0]);
	    return new String[] {"0","Module restarted"} ;
	}
	return wrongPassword();
    }
    /**
     * Arguments are module id, password and level name. in_argv[0] is read before the length
     * check, so the array must hold at least one element.
     */
    String[] setloglevel(String[] in_argv) {
	//Modulid, password, priority
	ModuleDescriptor MD = ModuleDescriptor.getModule(in_argv[0]);
	if (MD==null)
	    return unknownModule();
	if (in_argv.length <3)
	    return setInvalidParameter();
	if (CelFrameWorkServer.getSystemPassword().compareTo(in_argv[1])!=0)
	    return wrongPassword();

	if (MD != null)
	    try {
		// Takes the package of the module class: "a.b.Mod" gives logger "a.b". log4j loggers below
		// that name without their own level inherit it. A class name without a dot makes
		// lastIndexOf return -1, substring throws, and the reply is code "3".
		String s = MD.getModuleClass().substring(0,MD.getModuleClass().lastIndexOf("."));
		Logger log = Logger.getLogger(s);
		logger.debug("Set logger for module: " + s + " to level:" + in_argv[2]);
		// An unrecognised name falls back to ERROR: "verbose" sets ERROR and the reply is still
		// "0".
		log.setLevel(Level.toLevel(in_argv[2],Level.ERROR));
	    }
	    catch (Exception ex) {
	       return setException(ex.getMessage());
	    }
	return new String[] {"0"};
    }
    public String[] modulename(String[] in_argv) {
	return new String[] {"CEL FrameWork Server"};
    }
    /**
     * in_argv[0] is the wait in milliseconds and in_argv[1] an id echoed back: {"250","job7"}
     * waits 250 ms and returns {"0","job7"}. A bad number, or a missing id after the wait, ends in
     * the catch with code "3".
     */
    public String[] sleep(String[] in_argv) {
	// returntime, id
	try {
	    long time = Long.parseLong(in_argv[0]);
	    Thread.sleep(time);
	    return new String[] {"0",in_argv[1]};
	}
	catch (Exception e) {
	    return setException(e.getMessage());
	}
    }
    /**
     * Relies on the backlink object from backlink.js, which StartHtml loads.
     */
    private void doBackReference(PrintWriter writer) {
	writer.println("<SCRIPT TYPE=\"text/javascript\"><!--");
        writer.println("var bl = new backlink(); bl.text = \"Back\"; bl.write(); //--></SCRIPT>");
    }
    /**
     * in holds "writer", "function" and the request parameters, plus "$request" and "$response"
     * for the servlet objects. Names are matched ignoring case, so the link's "shownameservers"
     * reaches "showNameservers". Known functions write to the writer and return null; an unknown
     * one returns a page string instead.
     */
    public Object servletRequest(Object in) {
	HashMap hm = (HashMap)in;
	PrintWriter writer = (PrintWriter)hm.get("writer");
	String function = (String)hm.get("function");

	if (function.compareToIgnoreCase("help") == 0) {
	    writer.print(StartHtml);
	    writer.print(hlp);
	    writer.print(EndHtml);
	}
	else {
	    if (function.compareToIgnoreCase("listmod") == 0) {
		writer.println(StartHtml);
		getModules(writer);
		writer.println(EndHtml);
	    } else if (function.compareToIgnoreCase("getlog") == 0) {
		writer.println(StartHtml);
		writer.println("<h1>LOG</h1> Now:" + new Date().toString());
		writer.println("Level:"+logLevel);
		writer.println("<p>");
		BufferAppender ba = BufferAppender.getAppender("Buffer");
		// With no reverse parameter writeLog gets false; only the value "true", in any case,
		// passes true.
		if (hm.get("reverse") == null)
		    ba.writeLog(writer,false);
		else
		    ba.writeLog(writer,((String)hm.get("reverse")).compareToIgnoreCase("true")==0);
		writer.println("</p>");
		doBackReference(writer);
		writer.println(EndHtml);
	    } else if (function.compareToIgnoreCase("showNameservers") ==0) {
		writer.println(StartHtml);
		writer.println("<h1>Name Server lookup</h1>");
		// Polling happens only for poll=yes, in any case, as the link below sends.
		if (hm.get("poll") == null) {
		    writer.println(OrbFacade.lookupNameServers(false));
		} else {
		    writer.println(OrbFacade.lookupNameServers(((String)hm.get("poll")).compareToIgnoreCase("yes")==0));
		}
		writer.println("<br> <a title='poll' href='cfws?function=shownameservers&poll=yes'>Poll all servers</a>");
		writer.println("Notice that this could take some time, aprox. 5 sec. each non-answering server!!!<br>");
		doBackReference(writer);
		writer.println(EndHtml);
	    } else if (function.compareToIgnoreCase("modmanagement") == 0) {
		String modul = (String)hm.get("mod");
		writer.println(StartHtml);
		sendModuleReloadPage(writer,modul);
		writer.println("<p>");
		writer.println("</p>" + EndHtml);
	    } else if (function.compareToIgnoreCase("logprio") == 0) {
		writer.println(StartHtml);
		BufferAppender ba = BufferAppender.getAppender("Buffer");
		// When setPriority refuses the level, logLevel keeps its old value and both the log line
		// and the heading show that old value.
		if (ba.setPriority((String)hm.get("level")))
		    logLevel = (String)hm.get("level");
		logger.info("log Level changed to: " + logLevel);
		writer.println("<h2>Log set to " + logLevel + "</h2><br>");
		writer.println("</p>");
		doBackReference(writer);
		writer.println(EndHtml);
	    } else if (function.compareToIgnoreCase("showLogFiles") == 0) {
		writer.println(StartHtml);
		showLogFiles(writer);
		writer.println("</p>");
		doBackReference(writer);
		writer.println(EndHtml);
	    } else if (function.compareToIgnoreCase("getLogFile") == 0) {
		// Writes the file straight to the response with no HTML wrapper; the name comes from the
		// links built in showLogFiles.
		getLogFile((HttpServletResponse)hm.get("$response"),(String)hm.get("file"));
	    } else if (function.compareToIgnoreCase("logsize") == 0) {
		writer.println(StartHtml);
		int i =0;
		// A missing or non-numeric value becomes 0, which leaves the size alone. The form then
		// shows the size read back, e.g. lines=200 sets 200 and shows 200.
		try {
		    i = Integer.parseInt((String)hm.get("lines"), 10);
		} catch (Exception ex) {
		    i = 0;
		}
		BufferAppender ba = BufferAppender.getAppender("Buffer");
		if (i != 0)
		    ba.setSize(i);
		i = ba.getSize();
		writer.println("<form action=\"./cfws\" method=\"get\">");
		writer.println("Log size <input type=\"text\" size=\"3\" name=\"lines\" value=\""+i+"\"> Lines");
		writer.println("<br><br>Press ");
		writer.println("<input type=\"submit\" name=\"function\" value=\"logsize\">");
		writer.println(" to update ");
		writer.println("</form><br><br>");
		writer.println("</p>");
		doBackReference(writer);
		writer.println(EndHtml);
	    } else if (function.compareToIgnoreCase("boottime") == 0) {
		writer.println(StartHtml);
		writer.println("<h1>Framework Server Information:</h1>");
		writer.println("<table border=\"1\">");
		writer.println("<tr><td>CFWS version</td><td>"+Version.getVersion()+"</td></tr>");
		writer.println("<tr><td>Boot Time</td><td>"+CelFrameWorkServer.getBootTime().toString()+"</td></tr>");
		writer.println("<tr><td>Now</td><td>"+new Date().toString()+"</td></tr>");
		writer.println("<tr><td>Java VM Runtime</td><td>"+System.getProperty("java.vm.version")+"</td></tr>");
		writer.println("<tr><td>OS</td><td>"+System.getProperty("os.name")+"</td></tr>");
		writer.println("<tr><td>Java Home</td><td>"+System.getProperty("java.home")+"</td></tr>");
		Runtime rt = Runtime.getRuntime();
		writer.println("<tr><td>Free  Memory</td><td align=\"right\">"+rt.freeMemory()+"</td></tr>");
		writer.println("<tr><td>Total Memory</td><td align=\"right\">"+rt.totalMemory()+"");
		writer.println("<tr><td>Max Memory</td><td align=\"right\">"+rt.maxMemory()+"");
		writer.println("</table>" + EndHtml);
	    } else if (function.compareToIgnoreCase("corbaTest") == 0) {
		writer.println(StartHtml);
		corbaTest(writer,hm);
		writer.println("</body></html>");
	    } else if (function.compareToIgnoreCase("soapTest") == 0) {
		writer.println(StartHtml);
		soapTest(writer,hm);
		writer.println("</body></html>");
	    } else if (function.compareToIgnoreCase("Perform") == 0) {
		// Headers go out before any writer output. The Refresh header sends the browser to listmod
		// after two seconds, and the form values are read from the request itself, not from hm.
		HttpServletResponse response = (HttpServletResponse)hm.get("$response");
		HttpServletRequest request = (HttpServletRequest)hm.get("$request");
		response.setHeader("Cache-Control","no-cache");
		response.setHeader("Refresh","2; URL=cfws?function=listmod");
		writer.println(StartHtml);
		handleModuleLoadReload(writer,request);
		writer.println("</body></html>");
		writer.println(EndHtml);
	    } else {
		// The function name is echoed, so it is escaped first.
		return StartHtml + "no such function:" + escapeHtml(function) + EndHtml;
	    }
	}
	return null;
    }
    /**
     * Parameters are read as param1, param2, … up to the first missing or empty one. param1=a,
     * param2=b with no param3 gives {"a","b"}; if param2 is empty, a param3 is ignored.
     */
    private void corbaTest(PrintWriter writer, HashMap hm) {
	CELClient cel = new CELClient((String)hm.get("celserver"));
	int i_param=0,i=0;
	if (cel == null) {
	    writer.println("Unknown CEL server");
	    return;
	}
	while (true) {
	    String val = (String)hm.get("param" + (i_param+1));
	    if (val == null || val.length()  ==0)
		break;
	    i_param++;
	}
	String[] i_arg = new String[i_param];
	for (i=0;i<i_param;i++)
	    i_arg[i] = (String)hm.get("param" + (i+1));
	ArrayList o_arg = new ArrayList();
	Date start = new Date();
	// Duration covers only the Request call; a nonzero rc is printed and no outputs are listed.
	int rc = cel.Request((String)hm.get("fnc"),i_arg,o_arg);
	Date end = new Date();
	long duration = end.getTime()-start.getTime();
	writer.println("<b>"+new Date().toString()+"<br>Duration:"+duration+" ms.</b><hr><br>");
	if (rc != 0) {
	    writer.println("Error calling CEL server:"+rc);
	    return;
	}
	for (i=0;i<o_arg.size();i++)
	    writer.println("Out[" + i +"]="+TextHtml.text2html((String)o_arg.get(i))+"<br>");
    }
    private void soapTest(PrintWriter writer, HashMap hm) {
	IXmlCel ps = null;
	try {
	    // Binds on every call with no cache; a bind exception and a null result both end the page
	    // with a message.
	    ps = (IXmlCel)Registry.bind((String)hm.get("soapserver"),IXmlCel.class);
	    if (ps == null) {
		writer.println("Unknown Soap server");
		return;
	    }
	}
	catch (Exception e) {
	    writer.println("Exception binding Soap server");
	    return;
	}
	int i_param=0,i;
	while (true) {
	    String val = (String)hm.get("param" + (i_param+1));
	    if (val == null || val.length()  ==0)
		break;
	    i_param++;
	}
	String[] i_arg = new String[i_param];
	for (i=0;i< i_param;i++)
	    i_arg[i] = (String)hm.get("param" + (i+1));
	try {
	    Date start = new Date();
	    String[] o_arg = ps.request((String)hm.get("fnc"),i_arg);
	    Date end = new Date(); 
	    long duration =  end.getTime()-start.getTime();
	    writer.println("<b>"+new Date().toString()+"<br>Duration:"+duration+" ms.</b><hr><br>");
	    for (i=0;i<o_arg.length;i++)
		writer.println("Out[" + i +"]="+TextHtml.text2html(o_arg[i])+"<br>");

	} catch (Exception e) {
	    writer.println("Exception calling soap server");
	    logger.warn("Exception calling soap server",e);
	    return;
	}
    }
    /**
     * One row per loaded module; the header indexes 0 to 9 match the column order that sortTable
     * uses on tbody "main".
     */
    private void getModules(PrintWriter writer) {
	writer.println("<h1>Modules loaded</h1>");
	writer.println("<table border=\"1\"><thead><tr>");
	writer.println("<th><a href=\"#\" onclick=\"this.blur(); return sortTable('main',  0, false);\">Module ID</a></th>"+
		       "<th><a href=\"#\" onclick=\"this.blur(); return sortTable('main',  1, false);\">Web</a></th>"+
		       "<th><a href=\"#\" onclick=\"this.blur(); return sortTable('main',  2, false);\">Module name</a></th>"+
		       "<th><a href=\"#\" onclick=\"this.blur(); return sortTable('main',  3, false);\">Version</a></th>"+
		       "<th><a href=\"#\" onclick=\"this.blur(); return sortTable('main',  4, false);\">Info</a></th>"+
		       "<th><a href=\"#\" onclick=\"this.blur(); return sortTable('main',  5, false);\">Corba name</a></th>"+
		       "<th><a href=\"#\" onclick=\"this.blur(); return sortTable('main',  6, false);\">Soap name</a></th>"+
		       "<th><a href=\"#\" onclick=\"this.blur(); return sortTable('main',  7, false);\">Class</a></th>"+
		       "<th><a href=\"#\" onclick=\"this.blur(); return sortTable('main',  8, false);\">Loadtime</a></th>"+
		       "<th><a href=\"#\" onclick=\"this.blur(); return sortTable('main',  9, false);\">Manage</a></th>"+
		       "</tr></thead>");
	writer.println("<tbody id=\"main\">");
	// Module threads remove failed modules under this lock
	synchronized (ModuleDescriptor.getAllModules()) {
	// Each descriptor is fetched inside the lock, so rows match the key set being walked.
	for (Iterator iterator = ModuleDescriptor.keysetIterator();iterator.hasNext();) {
	    String modID = (String)iterator.next();
	    ModuleDescriptor MD = ModuleDescriptor.getModule(modID);
	    writer.print("<tr>");
	    writer.print("<td>"+modID+"</td>");
	    writer.print("<td><a href='/"+modID+"'><B><FONT FACE='Webdings' COLOR='BLUE'>4</FONT></B></a>"+"</td>");
	    writer.print("<td>"+NBSP(MD.getModuleName())+"</td>");
	    writer.print("<td>"+NBSP(MD.getVersion())+"</td>");
	    // Headers and values come from two passes over the same key set, so the columns pair up as
	    // long as the status table does not change between the passes.
	    Hashtable hm = MD.getModuleStatus();
	    if (hm.size() !=0) {
		writer.print("<td><table border=1><tr>");
		Iterator it = hm.keySet().iterator();
		while (it.hasNext())
		    writer.print("<th>"+it.next()+"</th>");
		writer.print("</tr><tr>");
		it = hm.keySet().iterator();
		while (it.hasNext())
		    writer.print("<td>"+hm.get(it.next())+"</td>");
		writer.println("</tr></table></td>");
	    } else {
		writer.println("<td align=center>--</td>");
	    }
	    writer.print("<td>"+NBSP(MD.getCelName())+"</td>");
	    writer.print("<td>"+NBSP(MD.getSoapName())+"</td>");
	    writer.print("<td>"+NBSP(MD.getModuleClass())+"</td>");
	    writer.print("<td>{"+((SimpleDateFormat) formatter.clone()).format(MD.getLoadingTime())+"}</td>");
	    writer.print("<td><a href=\"./cfws?function=modManagement&mod="+modID+"\">" + modID + "</a></td>");
	    writer.println("</tr>");
	}
	}
	writer.println("</tbody></table>");
    }
    /**
     * An empty string becomes &nbsp; so the table cell still renders.
     */
    private  String NBSP(String s) {
	if (s.length()==0) return "&nbsp;";
	return s;
    }
    /**
     * Replaces the five HTML-special characters and passes null through: "<a&b>" becomes
     * "&lt;a&amp;b&gt;".
     */
    private static String escapeHtml(String s) {
	if (s == null) return null;
	StringBuffer sb = new StringBuffer(s.length());
	for (int i=0;i<s.length();i++) {
	    char c = s.charAt(i);
	    switch (c) {
	    case '&': sb.append("&amp;"); break;
	    case '<': sb.append("&lt;"); break;
	    case '>': sb.append("&gt;"); break;
	    case '"': sb.append("&quot;"); break;
	    case '\'': sb.append("&#39;"); break;
	    default: sb.append(c);
	    }
	}
	return sb.toString();
    }
    private void sendModuleReloadPage(PrintWriter writer,String module) {
	writer.println("<h1>Module Management</h1><br>");
	writer.println("<p><FORM METHOD=\"post\" action=\"./cfws\">");
	// With no mod parameter, escapeHtml returns null and string concatenation puts the text "null"
	// in the field.
	writer.println("Module <input name=\"mod\" value=\""+escapeHtml(module)+"\" type=\"text\"><br><br>");
	writer.println("<input name=\"action\" type=\"radio\" value=\"logDebug\">Log (debug)<br>");
	writer.println("<input name=\"action\" type=\"radio\" value=\"logInfo\" CHECKED>Log (info)<br>");
	writer.println("<input name=\"action\" type=\"radio\" value=\"logWarn\">Log (Warn)<br>");
	writer.println("<input name=\"action\" type=\"radio\" value=\"reload\">Reload<br>");
	writer.println("<input name=\"action\" type=\"radio\" value=\"remove\">Remove<br>");
	writer.println("<input name=\"action\" type=\"radio\" value=\"load\">Load<br>");
	writer.println("<p>Password <input name=\"password\" type=\"password\"><br><br>");
	writer.println("<input type=\"submit\" name=\"function\" value=\"Perform\"><br></form><br>");
	ModuleDescriptor MD = ModuleDescriptor.getModule(module);
	// An unknown or missing module gives an empty thread table instead of failing.
	ArrayList threads = MD == null ? new ArrayList() : MD.listCurrentThreads();
	writer.println("<h3>Threads:</h3><div><table border=1><tr><th>Thread Name</th><th>Priority</th><th>TGroup</th></tr>");
	for (int i=0;i<threads.size();i++) {
	    Thread t = (Thread)threads.get(i);
	    writer.println("<tr><td>"+t.getName()+"</td><td>"+t.getPriority()+"</td><td>"+t.getThreadGroup().getName()+"</td></tr>");
	}
	writer.println("</table></div><br>");
	doBackReference(writer);
    }
    private void handleModuleLoadReload(PrintWriter writer,HttpServletRequest request) {
	String module = request.getParameter("mod");
	String action = request.getParameter("action");
	String password = request.getParameter("password");
	// The order matches the module calls (name, password) and setloglevel (name, password, level).
	// The third slot holds the action until a log branch overwrites it with a level name.
	String[] in_arg = {module,password,action};
	String h[];
	// Actions are compared case-sensitively against the radio values written by
	// sendModuleReloadPage; any other value is reported as an error.
	if (action.compareTo("reload")==0) {
	    h = reloadmodule(in_arg);
	    if ((h[0]).compareTo("0") == 0)
		writer.println("<h2>Reload:"+escapeHtml(module)+"</h2>");
	    else
		writer.println("<h2>Error performing operation</h2>");
	}
	else if (action.compareTo("remove")==0) {
	    h = removemodule(in_arg);
	    if ((h[0]).compareTo("0") == 0)
		writer.println("<h2>Remove:"+escapeHtml(module)+"</h2>");
	    else
		writer.println("<h2>Error performing operation</h2>");
	}
	else if (action.compareTo("load")==0) {
	    h = loadmodule(in_arg);
	    if ((h[0]).compareTo("0") == 0)
		writer.println("<h2>Load:"+escapeHtml(module)+"</h2>");
	    else
		writer.println("<h2>Error performing operation</h2>");
	} else if (action.compareTo("logDebug")==0) {
	    in_arg[2]="debug";
	    h = setloglevel(in_arg);
	    if ((h[0]).compareTo("0") == 0)
		writer.println("<h2>Loglevel changed for:"+escapeHtml(module)+" to debug</h2>");
	    else
		writer.println("<h2>Error performing operation</h2>");
	} else if (action.compareTo("logInfo")==0) {
	    in_arg[2]="info";
	    h = setloglevel(in_arg);
	    if ((h[0]).compareTo("0") == 0)
		writer.println("<h2>Loglevel changed for:"+escapeHtml(module)+" to info</h2>");
	    else
		writer.println("<h2>Error performing operation</h2>");
	} else if (action.compareTo("logWarn")==0) {
	    in_arg[2]="warn";
	    h = setloglevel(in_arg);
	    if ((h[0]).compareTo("0") == 0)
		writer.println("<h2>Loglevel changed for:"+escapeHtml(module)+" to warning</h2>");
	    else
		writer.println("<h2>Error performing operation</h2>");
	} else
	    writer.println("<h2>Error performing operation</h2>");
    }
    private void showLogFiles(PrintWriter writer) {
	// Path relative to the working directory. Only regular files get a row, each linking to
	// getLogFile by name.
	File f = new File("./log");
	String[] ss = f.list();
	writer.println("<h2>Files in log area:</h2><br>");
	writer.println("<table>");
	writer.println("<tr><td><b>Name</b></td><td align=\"right\"><b>Size</b></td><td><b>&nbsp;Date Modified</b></td></tr>");
	for (int i=0;i<ss.length;i++) {
	    File f2 = new File("./log/"+ss[i]);
	    if (f2.isFile()) {
		Date d = new Date(f2.lastModified());
	    
		writer.print("<tr><td><a href=\"./cfws?function=getLogFile&file="+ss[i]+"\">"+ss[i]+"</a>&nbsp;</td>");
		writer.println("<td align=\"right\">"+f2.length()+" bytes</td>");
		writer.println("<td>&nbsp;&nbsp;"+((SimpleDateFormat) formatter2.clone()).format(d)+"</td></tr>");
	    }
	}
	writer.println("</table>");
    }
    /**
     * Names containing a slash or backslash are rejected with no output, so only files directly in
     * ./log are served. The copy goes character by character through a FileReader using the
     * platform charset. On failure a 404 is tried, and an error from sendError itself is
     * swallowed.
     */
    private  static void getLogFile(HttpServletResponse response, String f) {
	// only plain file names inside the log area may be fetched
	if (f != null && (f.indexOf('/') >= 0 || f.indexOf('\\') >= 0))
	    return;
	File fi = new File("./log/"+f);
	
	if (fi !=null) {
	    try {
		int   c;
		PrintWriter pw = response.getWriter();
		// Set before any content is printed, so the browser saves the file under its own name.
		response.setHeader("Content-Disposition","attachment; filename="+f);
		FileReader in = new FileReader(fi);
		while ((c = in.read())!=-1)
		    pw.print((char)c);
		in.close();
	    }
	    catch (Exception e) {
		logger.info("Exception open file!",e);
		try {response.sendError(HttpServletResponse.SC_NOT_FOUND);} catch (Exception e2) {};
	    };
	}
    }

    /**
     * Only logs; the static SOAP cache and log settings stay as they are.
     */
    public void shutDown() {
	logger.debug("CFWS module shutdown called");

    }
    /**
     * in_argv[0] is the URL, [1] the function and the rest the parameters: {"U","f","a","b"} sends
     * f with {"a","b"}. Bind failures go to the outer catch, request failures to the inner one.
     */
    public String[] soap(String[] in_argv) {
	IXmlCel client;
	if (in_argv.length < 2) return setInvalidParameter();
	try {
	    String url = in_argv[0];
	    String function = in_argv[1];
	    String[] v = new String[in_argv.length-2];
	    for (int i=2;i<in_argv.length;i++)
		v[i-2] = in_argv[i];

	    client = (IXmlCel)xmlrpcCache.get(url);
	    if (client ==null) {
		logger.info("url not in cache");
		client = (IXmlCel)Registry.bind(url,IXmlCel.class);
		xmlrpcCache.put(url,client);
	    }
	    try {
		return client.request(function,v);
	    } catch (Exception ex) {
		// Evicting the client makes the next call to this URL bind a fresh one.
		xmlrpcCache.remove(url);
		logger.error("soap exception: ",ex);
		return setException("soap exception"+ex.getMessage());
	    }
	} catch (Exception x) {
	    return setException("Generel"+x.getMessage());
	}
    }
    /**
     * Needs server and function; fewer gives code "9" with a usage text. On success the array
     * holds only the server's outputs, with no status element.
     */
    public String[] corba(String[] in_argv) {
	String[] i_arg,result;
	if (in_argv.length>=2) {
    	    CELClient cel = new CELClient(in_argv[0]);
	    if (cel == null) {
		String[] error = new String[2];
		error[0]="7";
		error[1]="Error finding celserver";
		logger.info(error[1]);
		return error;
	    }
	    i_arg = new String[in_argv.length-2];
	    for (int i=2;i<in_argv.length;i++)
		i_arg[i-2] = in_argv[i];
	    ArrayList o_arg = new ArrayList();
	    // A nonzero rc gives code "8" with the rc in the message.
	    int rc = cel.Request(in_argv[1],i_arg,o_arg);
	    if (rc != 0) {
		return new String[] {"8","Error calling CEL, rc="+rc};
	    }
	    String[] res = new String[o_arg.size()];
	    for (int i=0;i<o_arg.size();i++)
		res[i] = (String)o_arg.get(i);
	    return res;
	} else {
	    result = new String[2];
	    result[0] ="9";
	    result[1] = "Usage: cel <server> <function> <p1> <p2> ... <pn>";
	}
	return result;
    }
}
