/*
 * Runs the server under the service wrapper. main hands a new instance to WrapperManager.start,
 * which calls start with the arguments; start launches this thread, whose run calls
 * CelFrameWorkServer.main, so the callback returns at once. stop calls
 * CelFrameWorkServer.doShutdown and passes the exit code back. controlEvent logs console events,
 * and only the shutdown event stops the wrapper.
 */
package dk.valrevex.celframeworkserver;

import org.tanukisoftware.wrapper.WrapperListener;
import org.tanukisoftware.wrapper.WrapperManager;

/**
 *
 * Wrapper start and stop code
 *
 */
public class wstart extends java.lang.Thread implements WrapperListener {
    /**
     * Empty until start stores the wrapper's arguments for run.
     */
    String[] start_args = {};
    private wstart() { }
    
    public void run() {
        CelFrameWorkServer.main(start_args);
    }
    
    public Integer start(String[] args){
        start_args = args;
        // This is the no-argument Thread.start, which runs run on a new thread, not a call back
        // into start(String[]).
        start();
        System.out.println("Main Thread started");
return null; // null tells the wrapper the start succeeded
    }
    public int stop(int exitCode) {
        System.out.println("stop(" + exitCode + ")");
        CelFrameWorkServer.doShutdown();
        System.out.println("Stopped");
        return exitCode;
    }
    public void controlEvent(int event) {
        if (event == WrapperManager.WRAPPER_CTRL_C_EVENT) {
            System.out.println("WRAPPER_CTRL_C_EVENT");
        } else if (event == WrapperManager.WRAPPER_CTRL_CLOSE_EVENT) {
            System.out.println("WRAPPER_CTRL_CLOSE_EVENT");
        } else if (event == WrapperManager.WRAPPER_CTRL_LOGOFF_EVENT) {
            System.out.println("WRAPPER_CTRL_LOGOFF_EVENT");
        } else if (event == WrapperManager.WRAPPER_CTRL_SHUTDOWN_EVENT) {
            System.out.println("WRAPPER_CTRL_SHUTDOWN_EVENT");
            WrapperManager.stop(0);// no return
        } else {
            System.out.println("controlEvent(" + event + ")");
        }
    }

    public static void main(String args[]) {
        System.out.println("Initializing...");
        WrapperManager.start(new wstart(), args);
    }
}
