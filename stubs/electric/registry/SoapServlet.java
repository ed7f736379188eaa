// Stand-in for the GLUE library (electric.*), which no registry serves: answers the SOAP calls
// of the objects published in Registry, mounted by HTTP.startup; POST <url>/<name>.
package electric.registry;

import electric.glue.context.ServiceContext;
import electric.util.log.Log;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapServlet extends HttpServlet {

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String name = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
        if (name.endsWith(".wsdl"))
            name = name.substring(0, name.length() - 5);
        StringBuffer body = new StringBuffer();
        try {
            Object[] service = (Object[]) Registry.services.get(name);
            if (service == null) {
                fault(response, HttpServletResponse.SC_NOT_FOUND, "soap:Client", "No service published as " + name);
                return;
            }
            boolean rpc = ((ServiceContext) service[1]).isRPCStyle();
            Element op = Registry.body(request.getInputStream());
            Element[] params = new Element[op.getChildNodes().getLength()];
            int count = 0;
            for (Node n = op.getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element)
                    params[count++] = (Element) n;
            Method method = find(service[0].getClass(), op.getLocalName(), count);
            if (method == null) {
                fault(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "soap:Client", "No operation " + op.getLocalName() + " with " + count + " arguments in " + name);
                return;
            }
            Class[] types = method.getParameterTypes();
            Object[] args = new Object[count];
            for (int i = 0; i < count; i++)
                args[i] = Registry.read(params[i], types[i]);
            Log.log("SOAP", name + "." + method.getName());
            Object result = method.invoke(service[0], args);
            body.append("<n:" + method.getName() + "Response xmlns:n=\"" + Registry.NS + "\"");
            if (rpc)
                body.append(" soap:encodingStyle=\"" + Registry.ENC + "\"");
            body.append('>');
            if (method.getReturnType() != void.class)
                Registry.write(body, "return", result, rpc);
            body.append("</n:" + method.getName() + "Response>");
        } catch (Exception e) {
            Throwable t = e instanceof InvocationTargetException ? e.getCause() : e;
            Log.log("EXCEPTION", t);
            fault(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "soap:Server", t.toString());
            return;
        }
        send(response, HttpServletResponse.SC_OK, body);
    }

    private static Method find(Class cls, String name, int count) {
        Method[] methods = cls.getMethods();
        for (int i = 0; i < methods.length; i++)
            if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == count) {
                methods[i].setAccessible(true);
                return methods[i];
            }
        return null;
    }

    private static void fault(HttpServletResponse response, int status, String code, String reason) throws IOException {
        StringBuffer body = new StringBuffer("<soap:Fault><faultcode>" + code + "</faultcode>");
        Registry.write(body, "faultstring", reason, false);
        send(response, status, body.append("</soap:Fault>"));
    }

    private static void send(HttpServletResponse response, int status, StringBuffer body) throws IOException {
        response.setStatus(status);
        response.setContentType("text/xml; charset=utf-8");
        response.getOutputStream().write(Registry.envelope(body).getBytes("UTF-8"));
    }
}
