/*
 * Implements a CFWServer module that serves a help page and does float arithmetic on string
 * arguments. Each arithmetic method parses its arguments as floats and combines them left to
 * right. It returns a two-element array holding a status ("0" for success, "1" for failure) and
 * the result text. servletRequest reads "function" and "writer" from a HashMap request. It either
 * prints the help page to that writer or returns an HTML page naming the unknown function.
 */
package dk.valrevex.demo;

import dk.valrevex.celframeworkserver.CFWServer;

import java.io.PrintWriter;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class DemoModule implements CFWServer {
	private String version="1.0";
	private String moduleName = "Demo modul";
	private Logger logger = Logger.getLogger(DemoModule.class);

	public DemoModule(HashMap args) {
		logger.info(moduleName+" Version: "+version+" Loaded args:"+args.toString());
	}

	public void shutDown() {
		logger.info(moduleName+" has shutdown");
	}

	public String[] version(String[] in_argv){
		return new String[] {version,moduleName};
	}

	public String[] modulename(String[] in_argv) {
		return new String[] {moduleName};
	}
	
	/**
	 * HTML table that servletRequest prints for the help function.
	 */
	final String hlp = "<h1>Help for Demo module</h1><p>"+
		"<table border=\"1\">"+
		"<tr><td><b>Function</b></td><td><b>Input parameters</b></td><td><b>Output parameters</b></td></tr>"+
		"<tr><td>version</td><td>None</td><td>version, ModuleName</td></tr>"+
		"<tr><td>modulename</td><td>None</td><td>ModuleName</td></tr>"+
		"<tr><td>add</td><td>val1..valn</td><td>status,result</td></tr>"+
		"<tr><td>sub</td><td>val1..valn</td><td>status,result</td></tr>"+
		"<tr><td>mul</td><td>val1..valn</td><td>status,result</td></tr>"+
		"</table>";
	
	public Object servletRequest(Object request) {
		HashMap params = (HashMap)request;
		String function = (String)params.get("function");
		PrintWriter pw = (PrintWriter)params.get("writer");
		String StartHtml = "<html><head><title>CFWS Demo module</title></head><body>";
		String EndHtml = "</body></html>";
		// Match ignores case, so "HELP" also works; help is written to the writer and null
		// returned, whereas any other name yields a returned page string instead.
		if (function.compareToIgnoreCase("help")==0) {
			pw.println(StartHtml);
			pw.println(hlp);
			pw.println(EndHtml);
			return null;
		}
		return StartHtml+"no such function:"+escapeHtml(function)+EndHtml;
	}

	// Escapes characters with special meaning in HTML so request text is shown literally
	private static String escapeHtml(String text) {
		StringBuffer sb = new StringBuffer();
		for (int i=0;i<text.length();i++) {
			char c = text.charAt(i);
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public String[] add(String[] in_argv){
		float result;
		String[] res = new String[2];
		try {
			// An empty array gives status "0" with "0.0"; a single unparsable value throws
			// NumberFormatException and turns the whole answer into "1","Error".
			result=0;
			for (int i=0;i<in_argv.length;i++)
			result=result+Float.parseFloat(in_argv[i]);
			res[0]="0";
			res[1]=Float.toString(result);
		}
		catch (Exception e) {
			res[0]="1";
			res[1]="Error";
		}
		return res;
	}


	public String[] sub(String[] in_argv){
		float result;
		String[] res = new String[2];
		try {
			// The first value is the starting operand, e.g. {"10","3","2"} gives "5.0"; an empty
			// array throws on this index and is reported as "Error".
			result=Float.parseFloat(in_argv[0]);
			for (int i=1;i<in_argv.length;i++)
			result=result-Float.parseFloat(in_argv[i]);
			res[0]="0";
			res[1]=Float.toString(result);
		}
		catch (Exception e) {
			res[0]="1";
			res[1]="Error";
		}
		return res;
	}

	public String[] mul(String[] in_argv){
		float result;
		String[] res = new String[2];
		try {
			// Starts at the multiplicative identity, so an empty array returns "1.0".
			result=(float)1.0;
			for (int i=0;i<in_argv.length;i++)
			result=result*Float.parseFloat(in_argv[i]);
			res[0]="0";
			res[1]=Float.toString(result);
		}
		catch (Exception e) {
			res[0]="1";
			res[1]="Error";
		}
		return res;
	}

	public String[] div(String[] in_argv){
		float result;
		String[] res = new String[2];
		try {
			result=Float.parseFloat(in_argv[0]);
			for (int i=1;i<in_argv.length;i++)
			result=result/Float.parseFloat(in_argv[i]);
			res[0]="0";
			res[1]=Float.toString(result);
		}
		catch (Exception e) {
			res[0]="1";
			res[1]="Error";
		}
		return res;
	}
}
