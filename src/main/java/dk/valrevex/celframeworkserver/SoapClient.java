/*
 * Calls a remote CEL service over SOAP by URL, caching one bound IXmlCel proxy per URL in a static
 * map shared by all instances. Request binds the proxy on first use, using either plain
 * Registry.bind or a ProxyContext built from the optional properties table. A failed call removes
 * the URL from the cache so the next Request binds again, and any failure yields null rather than
 * an exception.
 */
package dk.valrevex.celframeworkserver;

import electric.glue.context.ProxyContext;
import electric.registry.Registry;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

import org.apache.log4j.Logger;

public class SoapClient {
 private static Logger logger = Logger.getLogger(
                                       SoapClient.class.getName() );
 /**
  * Keyed by URL; instances with the same URL share one proxy whatever their properties.
  */
 private static HashMap Servers=new HashMap();
 private String url;
 private IXmlCel client=null;
 private Hashtable properties=null;
 public SoapClient(String url){
  this.url=url;
 }
 public SoapClient(String url,Hashtable prop){
  this.url=url;
  this.properties=prop;
 }
 private void resetSoapServer(){
  client=null;
  synchronized (Servers){
   Servers.remove(url);
  }
 }
 private void resolveSoapServer(){
  try {
   // Two instances may both miss and bind, and the later put wins.
   synchronized (Servers){
    client=(IXmlCel)Servers.get(url);
   }
   if (client==null) {
    logger.debug("soap url not in cache");
    // Without properties the default binding is used; otherwise a ProxyContext is filled from the
    // table.
    if(properties==null){
     client=(IXmlCel)Registry.bind(url,IXmlCel.class);
    } else {
     ProxyContext context = new ProxyContext();
     Enumeration e=properties.keys();
     while(e.hasMoreElements()){
      String key=(String)e.nextElement();
      String val=(String)properties.get(key);
      // Only these keys are applied; other keys are ignored.
      if(key.compareTo("endPoint")==0){
       context.setEndpoint(val);
      } else if(key.compareTo("proxyHost")==0){
       context.setProxyHost(val);
      } else if(key.compareTo("proxyPort")==0){
       // A non-numeric proxyPort throws here; the outer catch leaves client null and nothing is
       // cached.
       context.setProxyPort(Integer.parseInt(val));
      } else if(key.compareTo("proxyUser")==0){
       context.setProxyUser(val);
      } else if(key.compareTo("proxyPassword")==0){
       context.setProxyPassword(val);
      }
     }
    client=(IXmlCel)Registry.bind(url,IXmlCel.class,context);
    }
    synchronized (Servers){
     Servers.put(url,client);
    }
   } 
  } catch (Exception x){
   logger.warn("Soap exception",x);
    client=null;
  }
 }
 public String [] Request(String function,String[] in){
  resolveSoapServer();
  if(client!=null){
 try{
    return(client.request(function,in));
   }catch(Exception ex){
    // Evicting the cached proxy makes the next Request bind afresh instead of reusing a failed
    // one.
    resetSoapServer();
    return(null);
   }
  } else {
   return(null);
  }
 }  
}
