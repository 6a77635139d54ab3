/*
 * Stand-in for the web page that hosts the applet in a browser with the Java Plug-in. It hands
 * the name=value arguments to centerBackAgent as its <param>s, shows it in a window, calls
 * init() and start(), then, as the page's JavaScript would, reads one call of a public method of
 * the applet a line ("callDial 0 5551234 pw") and prints what it returns. At the end of input, or
 * when the window is closed, it calls destroy() and exits.
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import javax.swing.JFrame;

public class AgentPage implements AppletStub {
    private final Map<String, String> params = new HashMap<>();
    final centerBackAgent applet = new centerBackAgent();
    final JFrame frame = new JFrame("centerBackAgent");

    AgentPage(String[] args) {
        for (String arg : args) {
            int eq = arg.indexOf('=');
            params.put(arg.substring(0, eq), arg.substring(eq + 1));
        }
        applet.setStub(this);
        applet.setPreferredSize(new Dimension(215, 55));
        frame.add(applet);
        applet.init();
        applet.start();
        frame.pack();
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close();
            }
        });
        frame.setVisible(true);
    }

    /* One call of the page's JavaScript: the method's name, then its arguments; prints the result */
    void call(String line) throws Exception {
        String[] words = line.trim().split(" +");
        for (Method method : applet.getClass().getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (!method.getName().equals(words[0]) || types.length != words.length - 1)
                continue;
            Object[] args = new Object[types.length];
            try {
                for (int i = 0; i < types.length; i++)
                    args[i] = types[i] == int.class ? (Object) Integer.parseInt(words[i + 1]) : words[i + 1];
            } catch (NumberFormatException e) {
                continue;
            }
            Object result = method.invoke(applet, args);
            if (method.getReturnType() != void.class)
                System.out.println(result);
            return;
        }
        throw new NoSuchMethodException(line);
    }

    void close() {
        applet.destroy();
        System.exit(0);
    }

    public static void main(String[] args) throws Exception {
        AgentPage page = new AgentPage(args);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank())
                continue;
            try {
                page.call(line);
            } catch (InvocationTargetException e) {
                System.out.println(e.getCause());
            } catch (Exception e) {
                System.out.println(e);
            }
        }
        page.close();
    }

    /**
     * Always true here, while a browser's stub is active only between start() and stop().
     */
    public boolean isActive() {
        return true;
    }

    /**
     * Null here, where a browser gives the hosting page's URL.
     */
    public URL getDocumentBase() {
        return null;
    }

    public URL getCodeBase() {
        return null;
    }

    public String getParameter(String name) {
        return params.get(name);
    }

    public AppletContext getAppletContext() {
        return null;
    }

    /**
     * Ignores the request here, where a browser would resize the applet.
     */
    public void appletResize(int width, int height) {
    }
}
