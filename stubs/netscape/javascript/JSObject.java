/*
 * Stand-in for the browser's JavaScript window, which the Java Plug-in hands to an applet. Only
 * what centerBackAgent.jsExec calls: getWindow(applet), then eval(script), which prints the
 * script as the page's handler function would receive it, e.g. "JS onAgent(2)".
 */
package netscape.javascript;

import java.applet.Applet;

public class JSObject {
    public static JSObject getWindow(Applet applet) {
        return new JSObject();
    }

    /**
     * Prints the script instead of running it and returns null, while the browser's eval returns
     * the script's result.
     */
    public Object eval(String script) {
        System.out.println("JS " + script);
        return null;
    }
}
