// Stand-in for the GLUE library (electric.*), which no registry serves: a servlet to mount in an
// HTTPContext.
package electric.servlet;

public class Config {

    String name;
    String className;
    int loadOnStartup = -1;

    public Config(String name, String className) {
        this.name = name;
        this.className = className;
    }

    public void setLoadOnStartup(int loadOnStartup) {
        this.loadOnStartup = loadOnStartup;
    }
}
