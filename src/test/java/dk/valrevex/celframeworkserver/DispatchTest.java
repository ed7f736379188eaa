/*
 * Registers three modules once, one of which has a constructor that throws. The tests check how
 * Dispatch.request picks module, function and arguments, which codes it answers with, and how
 * PowerfulTokenizer splits.
 */
package dk.valrevex.celframeworkserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

public class DispatchTest {

    /** A module with the Request fallback and a function that throws. */
    public static class RequestModule implements CFWServer {
        public RequestModule(HashMap args) { }
        public String[] version(String[] in_argv) { return new String[] {"2.0", "Request module"}; }
        public String[] modulename(String[] in_argv) { return new String[] {"Request module"}; }
        public String[] fail(String[] in_argv) { throw new IllegalStateException("broken"); }
        public String[] nothing(String[] in_argv) { return null; }
        /**
         * Fallback for names with no method of their own: "echo" hands back the input, and
         * anything else gives null.
         */
        public String[] Request(String function, String[] in_argv) {
            return function.equals("echo") ? in_argv : null;
        }
    }

    /** A module whose constructor throws. */
    public static class BrokenModule extends RequestModule {
        public BrokenModule(HashMap args) { super(args); throw new IllegalStateException("broken"); }
    }

    /**
     * Builds the descriptor without a settings file, setting only the class name before
     * construction.
     */
    private static void register(String modID, Class cls) {
        ModuleDescriptor md = new ModuleDescriptor(modID);
        md.setModuleClass(cls.getName());
        md.constructModule(cls);
    }

    @BeforeClass
    public static void registerModules() {
        register("demo", dk.valrevex.demo.DemoModule.class);
        register("req", RequestModule.class);
        register("broken", BrokenModule.class);
        ModuleDescriptor.awaitModulesConstructed();
    }

    @Test
    public void moduleAndArgumentsComeFromTheFunctionName() {
        // A prefix before the dot picks the module, so "demo.add" runs on demo though req is
        // given. Bracketed arguments replace the input, so the 9 is ignored and 5 - 3 gives 2.0,
        // and "add()" with input 5 gives 0.0. Upper-case MUL is still found.
        assertArrayEquals(new String[] {"0", "3.0"}, Dispatch.request("req", "demo.add", new String[] {"1", "2"}));
        assertArrayEquals(new String[] {"0", "6.0"}, Dispatch.request("demo", "MUL(2,3)", new String[0]));
        assertArrayEquals(new String[] {"0", "2.0"}, Dispatch.request("req", "demo.sub(5,3)", new String[] {"9"}));
        assertArrayEquals(new String[] {"0", "0.0"}, Dispatch.request("demo", "add()", new String[] {"5"}));
    }

    @Test
    public void requestMethodIsTheFallback() {
        assertArrayEquals(new String[] {"a", "b"}, Dispatch.request("req", "echo", new String[] {"a", "b"}));
        // The fallback's reply comes back as is, with no "0" status in front, and a null reply
        // becomes 1001.
        assertEquals("1001", Dispatch.request("req", "unknown", new String[0])[0]);
    }

    @Test
    public void unknownFunctionOrModuleGives1001() {
        assertEquals("1001", Dispatch.request("demo", "nosuch", new String[0])[0]);
        assertEquals("1001", Dispatch.request("nomodule", "add", new String[0])[0]);
    }

    @Test
    public void moduleWhoseConstructorThrowsIsDropped() {
        assertNull(ModuleDescriptor.getModule("broken"));
    }

    @Test
    public void failingFunctionGives1005() {
        // A thrown exception gives a three-element reply starting "1005", while a function that
        // returns null gives null itself.
        String[] res = Dispatch.request("req", "fail", new String[0]);
        assertEquals("1005", res[0]);
        assertEquals(3, res.length);
        assertNull(Dispatch.request("req", "nothing", new String[0]));
    }

    @Test
    public void tokenizerKeepsEmptyTokens() {
        // A trailing separator leaves an empty last token, and with returnDelims the separator "@"
        // is a token of its own.
        assertArrayEquals(new String[] {"a", "", "b", ""}, new PowerfulTokenizer("a//b/", "/").getStrings());
        assertEquals(0, new PowerfulTokenizer("", ",").getStrings().length);
        assertArrayEquals(new String[] {"demo/Demo", "@", "default"}, new PowerfulTokenizer("demo/Demo@default", "@", true).getStrings());
        assertEquals("x", new PowerfulTokenizer("x", ";", false).getArray().get(0));
    }
}
