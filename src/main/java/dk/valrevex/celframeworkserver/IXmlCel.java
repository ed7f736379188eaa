/*
 * Declares a request call taking a module ID and string arguments.
 */
package dk.valrevex.celframeworkserver;

public interface IXmlCel {
    public String[] request(String modID, String[] args);

}
