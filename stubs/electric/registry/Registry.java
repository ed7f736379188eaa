// Stand-in for the GLUE library (electric.*), which no registry serves: publishes objects as SOAP
// 1.1 services (answered by SoapServlet under the HTTP.startup URL) and binds interfaces to remote
// SOAP services. Values on the wire: String, String[] and null.
package electric.registry;

import electric.glue.context.ProxyContext;
import electric.glue.context.ServiceContext;
import electric.util.log.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Registry {

    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
    static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    static final String NS = "urn:cfws";

    /** name -> {object, ServiceContext} */
    static Hashtable services = new Hashtable();

    private Registry() { }

    public static void publish(String name, Object obj, ServiceContext context) {
        services.put(name, new Object[] {obj, context});
        Log.log("SOAP", "published " + name + ": " + obj.getClass().getName());
    }

    public static void unpublish(String name) {
        services.remove(name);
        Log.log("SOAP", "unpublished " + name);
    }

    public static Object bind(String url, Class iface) {
        return bind(url, iface, new ProxyContext());
    }

    /**
     * Each call of the returned proxy is POSTed as a SOAP request to url (a trailing ".wsdl"
     * dropped); a SOAP fault or an HTTP error is thrown to the caller.
     */
    public static Object bind(String url, Class iface, final ProxyContext context) {
        final String target = url.endsWith(".wsdl") ? url.substring(0, url.length() - 5) : url;
        return Proxy.newProxyInstance(iface.getClassLoader(), new Class[] {iface}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (method.getDeclaringClass() == Object.class)
                    return method.invoke(this, args);
                try {
                    return call(context.open(target), method, args);
                } catch (IOException e) {
                    throw new RuntimeException(e.toString(), e);
                }
            }
        });
    }

    private static Object call(HttpURLConnection c, Method method, Object[] args) throws Exception {
        StringBuffer body = new StringBuffer();
        body.append("<n:" + method.getName() + " xmlns:n=\"" + NS + "\" soap:encodingStyle=\"" + ENC + "\">");
        for (int i = 0; args != null && i < args.length; i++)
            write(body, "arg" + i, args[i], true);
        body.append("</n:" + method.getName() + ">");
        Log.log("SOAP", "calling " + method.getName() + " at " + c.getURL());
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        c.setRequestProperty("SOAPAction", "\"" + NS + "#" + method.getName() + "\"");
        OutputStream out = c.getOutputStream();
        out.write(envelope(body).getBytes("UTF-8"));
        out.close();
        int code = c.getResponseCode();
        Element answer = null;
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        try {
            answer = body(in);
        } catch (Exception e) {
            throw new IOException("HTTP " + code + " " + c.getResponseMessage() + " from " + c.getURL());
        }
        if ("Fault".equals(answer.getLocalName()))
            throw new IOException("SOAP fault: " + text(child(answer, "faultstring")));
        return read(child(answer, null), method.getReturnType());
    }

    static String envelope(StringBuffer body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<soap:Envelope xmlns:soap=\"" + ENV + "\" xmlns:soapenc=\"" + ENC + "\" xmlns:xsi=\"" + XSI
            + "\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>" + body + "</soap:Body></soap:Envelope>";
    }

    /**
     * Parses a SOAP envelope and returns the first element of its Body.
     */
    static Element body(InputStream in) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Element body = child(f.newDocumentBuilder().parse(in).getDocumentElement(), "Body");
        Element first = child(body, null);
        if (first == null)
            throw new IOException("empty SOAP body");
        return first;
    }

    /** The first child element with that local name, or the first child element for null. */
    static Element child(Element e, String localName) {
        for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName())))
                return (Element) n;
        return null;
    }

    static String text(Element e) {
        return e == null ? null : e.getTextContent();
    }

    /** Writes a value as element tag, with xsi:type and array attributes in RPC style. */
    static void write(StringBuffer sb, String tag, Object value, boolean rpc) {
        sb.append('<').append(tag);
        if (value == null) {
            sb.append(" xsi:nil=\"true\"/>");
            return;
        }
        if (value instanceof String[]) {
            String[] a = (String[]) value;
            if (rpc)
                sb.append(" xsi:type=\"soapenc:Array\" soapenc:arrayType=\"xsd:string[" + a.length + "]\"");
            sb.append('>');
            for (int i = 0; i < a.length; i++)
                write(sb, "item", a[i], rpc);
        } else {
            if (rpc)
                sb.append(" xsi:type=\"xsd:string\"");
            sb.append('>');
            String s = value.toString();
            for (int i = 0; i < s.length(); i++) {
                char ch = s.charAt(i);
                if (ch == '&')
                    sb.append("&amp;");
                else if (ch == '<')
                    sb.append("&lt;");
                else if (ch == '>')
                    sb.append("&gt;");
                else if (ch == '\r')
                    sb.append("&#13;");
                else
                    sb.append(ch);
            }
        }
        sb.append("</").append(tag).append('>');
    }

    /** Reads a value of the given type (String[] or String) in either style. */
    static Object read(Element e, Class type) {
        if (e == null || "true".equals(e.getAttributeNS(XSI, "nil")))
            return null;
        if (type != String[].class)
            return e.getTextContent();
        ArrayList items = new ArrayList();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
                items.add(read((Element) n, String.class));
        return (String[]) items.toArray(new String[items.size()]);
    }
}
