/*
 * Walks a CORBA naming service tree from a given context, collecting each object binding's path as
 * "dir/id.kind" in a sorted set, and renders that set as an HTML table. The constructor performs
 * the whole walk through the recursive show_nc, so getResult and getHtml only read what it
 * gathered. When getHtml polls, it starts one PollServer per name and waits for them all before
 * filling each row with that server's status.
 */
package dk.valrevex.celframeworkserver;

import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.omg.CORBA.ORB;
import org.omg.CosNaming.Binding;
import org.omg.CosNaming.BindingIteratorHolder;
import org.omg.CosNaming.BindingListHolder;
import org.omg.CosNaming.BindingType;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContextExt;

class NameServiceLookUp {

    private static Logger logger = Logger.getLogger(NameServiceLookUp.class);
    /**
     * TreeSet keeps names sorted and drops duplicates.
     */
    TreeSet result=new TreeSet();
    HashSet  ps=new HashSet();
    String nameServer = null;
    
    NameServiceLookUp(ORB orb, NamingContextExt nc, String nameServer) {
        this.nameServer = nameServer;
        show_nc(nc,orb, "");
    }

    public String getResult() {
        return result.toString();
    }
    
    /**
     * Without polling, each row gets two blank cells in place of version and name.
     */
    public String getHtml(boolean poll) {
        StringBuffer sb = new StringBuffer();
        Iterator i = null;
        PollServer  polls = null;
        if (poll) {
            i = result.iterator();
            while (i.hasNext()) {
                polls = new PollServer((String)i.next(), nameServer);
                ps.add(polls);
            }
            
            // polls stays null for an empty result, so no wait happens; otherwise it checks every
            // second until PollServer.getRunning() reports zero, ignoring interrupts.
            while (polls !=null && PollServer.getRunning()!=0) {
                logger.debug("Wait for poll threads:" + PollServer.getRunning());
                try {
                    Thread.sleep(1000);
                }
                catch (Exception e) {
                }
            }
            logger.debug("Finish polling");
        }
        i = result.iterator();
        sb.append("<table border=1>");
        sb.append("<tr><th>Corba Name</th><th>Server version</th><th>Server name</th></tr>");
        while (i.hasNext()) {
            String server = (String) i.next();
            sb.append("<tr><td>"+server+"</td>");
            if (poll)
                sb.append(PollServer.getServerStatus(server));
            else
                sb.append("<td>&nbsp;</td><td>&nbsp;</td>");
            sb.append("</tr>");
        }
        sb.append("</table>");
        return sb.toString();
    }
    
    /**
     * strPath carries the parent contexts, each ending in "/". Any exception ends the listing of
     * that context after a stack trace, keeping names already added.
     */
    private void show_nc( NamingContextExt nc,ORB orb, String strPath){
        try {
            BindingListHolder bl = new BindingListHolder();
            BindingIteratorHolder blIt = new BindingIteratorHolder();
             // Up to 1000 bindings per context come back in bl, and only those are walked.
             nc.list(1000, bl, blIt);
            Binding bindings[] = bl.value;
            if( bindings.length == 0 ) {
                return;
            }
            for( int i=0; i < bindings.length; i++ ) {
                int lastIx = bindings[i].binding_name.length - 1;
                if( bindings[i].binding_type == BindingType.ncontext ) {
                    NameComponent[] path = bindings[i].binding_name;
                    org.omg.CORBA.Object resolved = nc.resolve(path);
                    NamingContextExt subContext = (NamingContextExt) resolved;
                    show_nc( subContext, orb, strPath + bindings[i].binding_name[lastIx].id + "/");
                } else {
                   // The last name component gives the leaf, e.g. id "Cart" with empty kind under
                   // "shop/" yields "shop/Cart.".
                   result.add(strPath + bindings[i].binding_name[lastIx].id +"."+bindings[i].binding_name[lastIx].kind); 
                }
            }
        } catch(Exception e) {
            e.printStackTrace(System.err);
        }
    }
}
