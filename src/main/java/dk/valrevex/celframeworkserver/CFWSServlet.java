/*
 * Checks login, copies the request parameters into a map and passes it to the module's
 * servletRequest through Dispatch.objectRequest, printing the answer when it is a String. The set
 * of exempt functions is static and is checked against the function name alone, so a function
 * exempted for one module path is exempt on every module path.
 */
package dk.valrevex.celframeworkserver;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Hands a web request to the servletRequest(Object) method of the module whose ID is the servlet
 * path (/cfws/cfws gives cfws). Every function but those given to ignoreLogin needs HTTP Basic
 * credentials with the system password.
 */
public class CFWSServlet extends HttpServlet {

    private static Logger logger = Logger.getLogger(CFWSServlet.class);

    private static HashSet noLogin = new HashSet();

    public static void ignoreLogin(String function) {
        noLogin.add(function.toLowerCase());
    }

    private boolean loggedIn(HttpServletRequest request) {
        String password = CelFrameWorkServer.getSystemPassword();
        // An empty system password, which is the default when the settings have none, turns the
        // login check off.
        if (password.length() == 0)
            return true;
        String auth = request.getHeader("Authorization");
        if (auth == null || !auth.startsWith("Basic "))
            return false;
        try {
            // After the six characters of "Basic ", the decoded "user:password" is split at the
            // first colon and only the password part is compared, so "admin:pw" passes for
            // password pw. Bad Base64 lands in the catch and fails the login.
            String s = new String(Base64.getDecoder().decode(auth.substring(6).trim()), "UTF-8");
            return s.substring(s.indexOf(':') + 1).equals(password);
        } catch (Exception e) {
            return false;
        }
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        doPost(request, response);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String modID = request.getServletPath().substring(1);
        String function = request.getParameter("function");
        // A missing function parameter is never exempt, so it needs login.
        if (!(function != null && noLogin.contains(function.toLowerCase())) && !loggedIn(request)) {
            logger.info("Login required for " + modID + " function:" + function);
            response.setHeader("WWW-Authenticate", "Basic realm=\"CFWS\"");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        HashMap hm = new HashMap();
        for (Enumeration e = request.getParameterNames(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            hm.put(name, request.getParameter(name));
        }
        response.setContentType("text/html");
        PrintWriter writer = response.getWriter();
        // These three keys are put after the parameters, so they replace any request parameters of
        // the same name. Each parameter holds only its first value.
        hm.put("writer", writer);
        hm.put("$request", request);
        hm.put("$response", response);
        Object answer = Dispatch.objectRequest(modID + ".servletRequest", hm);
        if (answer instanceof String)
            writer.print((String) answer);
    }
}
