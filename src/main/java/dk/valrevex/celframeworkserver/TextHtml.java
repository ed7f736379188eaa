/*
 * Escapes &, <, > and the double quote as entities, drops each carriage return and turns each
 * newline into <br>, so "a<b\r\n" becomes "a&lt;b<br>". Null gives an empty string.
 */
package dk.valrevex.celframeworkserver;

/**
 * Makes plain text fit to stand inside an HTML page.
 */
public class TextHtml {

    private TextHtml() { }

    public static String text2html(String text) {
        if (text == null)
            return "";
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\r': break;
            case '\n': sb.append("<br>"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
