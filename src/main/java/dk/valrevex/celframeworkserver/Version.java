/*
 * Holds a fixed version string returned by getVersion.
 */
package dk.valrevex.celframeworkserver;

public class Version {
    
    private Version() { }
    
    private static final String ver = "1.12.842";
    
    public static String getVersion() {
        return ver;
    }
    
}
