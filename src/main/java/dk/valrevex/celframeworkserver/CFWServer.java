package dk.valrevex.celframeworkserver;

/**
 * The interface every module implements. ModuleDescriptor calls version and modulename when the
 * module is constructed; all other functions, and shutDown, startUp and servletRequest, are found
 * by Dispatch through reflection.
 */
public interface CFWServer {
    /**
     * Also answered as a plain function, e.g. /demo/version on the telnet door.
     */
    public String[] version(String[] in_argv);

    public String[] modulename(String[] in_argv);
}
