/*
 * Keeps one CORBA ORB per name-server ID and binds or resolves CEL servers through the CosNaming
 * service each ORB reaches. Each constructor registers its instance in the static orbs map and
 * starts a thread whose run loop retries the NameService lookup with a growing delay until it gets
 * a naming context. Names bound before that context exists are parked in lateBindings and bound by
 * run once it arrives. Both bind and resolve take a ';'-separated list of name@id entries, default
 * to the ID "default", and pass each entry to the matching instance's doBind or doResolve.
 */
package dk.valrevex.celframeworkserver;

import dk.valrevex.CTI.Server;
import dk.valrevex.CTI.ServerHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.omg.CORBA.ORB;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.SystemException;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;
import org.omg.CosNaming.NamingContextPackage.AlreadyBound;
import org.omg.CosNaming.NamingContextPackage.CannotProceed;
import org.omg.CosNaming.NamingContextPackage.NotFound;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

public class OrbFacade extends Thread {
	/**
	 * Shared by all instances and keyed by the constructor's id; reusing an id replaces the
	 * earlier instance in the map.
	 */
	static HashMap orbs=new HashMap();
	/**
	 * Stays null until run resolves the NameService; bind parks names and doResolve returns null
	 * while it is null.
	 */
	private NamingContextExt ncRef = null;
	/**
	 * Retry delay in milliseconds between NameService attempts in run, raised after each failed
	 * attempt.
	 */
	private int sleep=5000;
	private static Logger logger = Logger.getLogger(
			OrbFacade.class.getName());
	private ORB orb=null;
	private HashMap lateBindings=new HashMap();
	private String host=null;
	private String port=null;

	public OrbFacade(String id,String nameServiceHost,String nameServicePort){
		logger.info("Adding nameserver:"+id+" host:"+nameServiceHost+" Port:"+nameServicePort);
		try{
			Properties p=new Properties();
			p.put("org.omg.CORBA.ORBInitialHost", nameServiceHost);
			p.put("org.omg.CORBA.ORBInitialPort", nameServicePort);
			orb = ORB.init((String[])null,p);
			host=nameServiceHost;
			port=nameServicePort;
		} catch (Exception e) {
			logger.error("exception creating ORB ID:"+id,e);
			// On failure the instance is neither registered nor started, so getFacade returns null
			// for this id and every bind or resolve entry naming it is skipped.
			return;
		}
		synchronized (orbs){
			orbs.put(id,this);
		}
		// Registering before starting lets bind find this instance and park names while the thread
		// is still looking for the name service.
		start();
	}
	public static OrbFacade getFacade(String id){
		return((OrbFacade)orbs.get(id));
	}
	public void run(){
		while(true){
			try {
				org.omg.CORBA.Object nsRef = orb.resolve_initial_references("NameService");
				ncRef = NamingContextExtHelper.narrow(nsRef);
				synchronized(orbs){
					// Draining under the orbs lock pairs with bind's check of ncRef under the same
					// lock, so a name parked by bind is bound here.
					if(lateBindings.size()!=0){
						Iterator i=lateBindings.keySet().iterator();
						while(i.hasNext()){
							String celName=(String)i.next();
							doBind((CELServerImpl)lateBindings.get(celName),celName);
							logger.info("Server:"+celName+" is late bound to nameserver");
						}
					}
				}

				// The loop ends after the first successful lookup; InvalidName also ends it,
				// leaving ncRef null so parked names are never bound.
				break;
			} catch(InvalidName inex)	{
				logger.error("InvalidName",inex);
				break;
			} catch( SystemException corba_exception ) {
				logger.warn("No nameService:"+host+":"+port+" found, retry..");
				try{
					Thread.sleep(sleep);
					// Delays run 5000, 6000, 7000 ms and so on; once sleep reaches 60000 it stops
					// growing, so retries settle at one minute.
					if ( sleep<60000 ) sleep+=1000;
				} catch(Exception e){
					;
				}
			}

		}

	}
	/**
	  Bind a server implementation under the CORBA name.
	  @param servant the servant implementing the CELServer interface.
	  @param nameList ';'-separated list of names, each optionally followed by
	  '@' and the ID of the name server to bind in.
	*/

	public static void bind(CELServerImpl servant,String nameList){
		PowerfulTokenizer t=new PowerfulTokenizer(nameList,";",false);
		String [] allNameServers=t.getStrings();
		String corbaName=null;
		String nameServer=null;
		boolean late=false;
		for (int i=0;i<allNameServers.length;i++){
			logger.debug("Bind to "+allNameServers[i]);
			PowerfulTokenizer t2=new PowerfulTokenizer(allNameServers[i],"@",false);
			String []ss=t2.getStrings();
			// For "Foo/Bar@backup" the ID is "backup" and the CORBA name "Foo/Bar"; a plain
			// "Foo/Bar" goes to the "default" name server.
			if (ss.length==2){
				nameServer=ss[1];
			} else {
				nameServer="default";
			}
			corbaName=ss[0];
			OrbFacade thisOrb=OrbFacade.getFacade(nameServer);
			if (thisOrb!=null){
				synchronized(orbs){
					late=false;
					// Without a naming context yet the servant is only parked; run binds it after
					// the NameService is found.
					if(thisOrb.ncRef==null){
						thisOrb.lateBindings.put(corbaName,servant);
						late=true;
					}
				}
				if (!late){
					logger.info("Server:"+corbaName+" is  bound to nameserver:"+nameServer);
					thisOrb.doBind(servant,corbaName);
				}
			}
		}
	}
	/**
	 * Returns the first len components of n, used as the path of one intermediate context.
	 */
	private static NameComponent [] cpyNameComponent(NameComponent[] n,int len){
		NameComponent [] res=new NameComponent[len];
		for (int i=0;i<len;i++){
			res[i]=n[i];
		}
		return(res);
	}
	private void doBind(CELServerImpl servant,String name){
		try{
			// The check covers the whole string, so "Foo/Bar" becomes "Foo/Bar.CEL" (kind CEL on
			// the last component) while "a.b/c" is left unchanged.
			if (name.lastIndexOf('.')==-1){
				name=name+".CEL";
			}
			POA rootPOA = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
			org.omg.CORBA.Object ref = rootPOA.servant_to_reference(servant);
			Server sref = ServerHelper.narrow(ref);
			NameComponent path[] = ncRef.to_name(name);
			try {
				// rebind replaces any existing binding, so rebinding a name after a restart does
				// not fail with AlreadyBound.
				ncRef.rebind(path, sref);
			} catch(NotFound e){
				try{
					/*
					Create the missing intermediate naming contexts, then rebind
					 */
					if (name.lastIndexOf('/')==-1){
						// Without '/' the name has no intermediate contexts to create, so the bind
						// is abandoned.
						logger.warn("Something wrong with name path:"+name);
						return;
					}
					// For "Foo/Bar/Baz.CEL" this creates Foo, then Foo/Bar; contexts that already
					// exist raise AlreadyBound, which is ignored.
					for (int i=0;i<path.length-1;i++){
						try{
							ncRef.bind_new_context(cpyNameComponent(path,i+1));
						} catch (AlreadyBound ea){
							;
						}
					}
					ncRef.rebind(path, sref);
				} catch(NotFound e2){
						logger.info("new rebind/Notfound",e2);
						return;
				} catch(Exception e3){
					logger.info("other exception rebind/Notfound",e3);
					return;
				}
			}
			// The POA manager is activated only after a successful bind, so the servant starts
			// taking requests once it is reachable by name.
			rootPOA.the_POAManager().activate();
			orb.connect(sref);
		} catch(Exception e){
				logger.warn("exception binding "+name,e);
		}
	}
	/**
	 * Tries each entry in list order and returns the first non-null reference; null when no entry
	 * resolves or no entry's ID is registered.
	 */
	public static org.omg.CORBA.Object resolve(String nameList){
		org.omg.CORBA.Object o=null;
		PowerfulTokenizer t=new PowerfulTokenizer(nameList,";",false);
		String [] allNameServers=t.getStrings();
		String corbaName=null;
		String nameServer=null;
		for (int i=0;i<allNameServers.length;i++){
			logger.debug("Resolve:"+allNameServers[i]);
			PowerfulTokenizer t2=new PowerfulTokenizer(allNameServers[i],"@",false);
			String []ss=t2.getStrings();
			if (ss.length==2){
				nameServer=ss[1];
			} else {
				nameServer="default";
			}
			corbaName=ss[0];
			OrbFacade thisOrb=OrbFacade.getFacade(nameServer);
			if (thisOrb!=null){
				o=thisOrb.doResolve(corbaName);
				if(o!=null) return(o);
			}
		}
		return(null);
	}
	private org.omg.CORBA.Object doResolve(String name){
		if (ncRef==null){
			logger.warn("Name server not found yet");
			return(null);
		}
		// Uses the same ".CEL" default as doBind, so a name resolves as it was bound.
		if (name.lastIndexOf('.')==-1){
			name=name+".CEL";
		}
		try{
			NameComponent path[] = ncRef.to_name(name);
			org.omg.CORBA.Object obj=ncRef.resolve(path);
			return(obj);
		} catch(org.omg.CosNaming.NamingContextPackage.InvalidName e){
			logger.warn("Invalid name");
		} catch (CannotProceed e){
			logger.warn("NameLookUp can not proceed",e);
		} catch(NotFound e){
			logger.warn("Naming context not found:"+name);
		} catch(Exception e3){
			logger.warn("OrbFace resolve; other error",e3);
		}
 		return(null);
	}
	private static boolean lookupInProgress=false;
	/**
	 * Builds an HTML table with one row per registered name server, with the server list from
	 * NameServiceLookUp; a call made while another is running gets a message string instead.
	 */
	public static String lookupNameServers(boolean poll){
		StringBuffer sb=new StringBuffer();
		if(lookupInProgress) return("Operation allready en progress");
		lookupInProgress=true;
		Set ks=orbs.keySet();
		Iterator i=ks.iterator();
		sb.append("<table border=1>");
		sb.append("<tr><th>Name server ID</th><th>Host</th><th>Port</th><th>Servers</th></tr>");
		while(i.hasNext()){
			String id=(String)i.next();
			OrbFacade of=(OrbFacade)orbs.get(id);
			sb.append("<tr><td>"+id+"</td><td>"+of.host+"</td><td>"+of.port+"</td>");
			NameServiceLookUp nl=new NameServiceLookUp(of.orb,of.ncRef,id);
			sb.append("<td>"+nl.getHtml(poll)+"</td></tr>");
		}
		sb.append("</table>");
		lookupInProgress=false;
		return(sb.toString());
	}
}
