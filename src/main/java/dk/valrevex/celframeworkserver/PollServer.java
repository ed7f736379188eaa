/*
 * Polls one CEL server on its own thread by sending a "Version" request and records the answer as
 * two HTML table cells in the shared serverStatus map. The static running counter, guarded by the
 * serverStatus lock, counts polls still outstanding, so a caller can wait for it to reach zero and
 * then read each status.
 */
package dk.valrevex.celframeworkserver;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

class PollServer extends Thread {
 /**
  * Maps server name to a pair of HTML cells; a later poll of the same server overwrites the entry.
  */
 static HashMap serverStatus=new HashMap();
 private static Logger logger = Logger.getLogger(
	PollServer.class.getName() );
 String server;
 String nameServer=null;
 static int running=0;
 PollServer (String serv,String nameServer){
  server=serv;
  this.nameServer=nameServer;
  synchronized (serverStatus){
   // Counted before start so getRunning never misses a poll that has not yet begun.
   running++;
  }
  logger.debug("Starting server:"+server);
  this.start();
 }
 public static int getRunning(){
  synchronized (serverStatus){
   return(running);
  }
 }
 public static String getServerStatus(String name){
  synchronized (serverStatus){
   return((String)serverStatus.get(name));
  }
 }
 public void run () {
  int rc=0;
  CELClient cel = new CELClient (server+"@"+nameServer);
  String[] i_arg=new String[0];
  ArrayList o_arg=new ArrayList();
  logger.debug("Calling:"+server);
  try{
   rc=cel.Request("Version",i_arg,o_arg);
  } catch(Exception e){
   // An exception is treated as a non-zero return code, so the server is recorded as "no answer".
   rc=999;
  }
  logger.debug("response Calling:"+server+" rc="+rc);
  synchronized (serverStatus){
   if(rc!=0){
    serverStatus.put(server,"<td>no answer</td><td>&nbsp;</td>");
   } else {
    // With two or more outputs the first two fill both cells; with fewer, the second cell is
    // blank.
    if (o_arg.size()>1){
     serverStatus.put(server,"<td>"+o_arg.get(0)+"</td><td>"+o_arg.get(1)+"</td>");
    } else {
     serverStatus.put(server,"<td>"+o_arg.get(0)+"</td><td>&nbsp;</td>");
    }
   }
   // Decremented after the status is stored, so a count of zero means every result is readable.
   running--;
   logger.debug("terminating "+server+"  running:"+running);
  }
 }
}
