/*
 * Stand-in for the Java plug-in's netscape.javascript.JSObject (LiveConnect), which no registry
 * serves and whose getWindow(Applet) the JDK's own copy no longer has. It holds only the members
 * that PhotoLibView calls. The stand-in browser, AppletHost, is the applets' AppletContext and the
 * page's window at once, so getWindow hands that context over.
 */
package netscape.javascript;

import java.applet.Applet;

public abstract class JSObject {

    /**
     * Calls the named function of the page's script with args.
     */
    public abstract Object call(String methodName, Object[] args);

    /**
     * Returns the window of the page that holds applet.
     */
    public static JSObject getWindow(Applet applet) {
        return (JSObject) applet.getAppletContext();
    }
}
