/*
 * Stand-in for a Java-enabled web browser and its Java plug-in, so that the applets can be tried
 * and tested here. It is not a browser: it runs no script and renders no HTML. It reads a page,
 * starts the page's applets, prints what the applet writes into a frame and starts the applets
 * that frame holds, and takes each line of standard input as a call that the page's script makes
 * on the page's applet, such as setData(2002,3) or showAbout().
 *
 *     xvfb-run -a java --limit-modules java.se -cp target/classes AppletHost PAGE
 *
 * PAGE is a file path or an http: URL. This object is the applets' AppletContext and the page's
 * window, which netscape.javascript.JSObject.getWindow hands to the applet.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import netscape.javascript.JSObject;

public class AppletHost extends JSObject implements AppletContext {

    private static final Pattern APPLET = Pattern.compile("<applet\\b([^>]*)>(.*?)</applet>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern PARAM = Pattern.compile("<param\\b([^>]*)>",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*\"([^\"]*)\"");
    private static final Pattern CALL = Pattern.compile(
            "\\s*(\\w+)\\s*\\(((\\s*-?\\d+\\s*,)*\\s*-?\\d+\\s*)?\\)\\s*");

    private final URL documentBase;
    private final URL codeBase;
    /** The content that the applet last wrote into each frame. */
    final Map<String, String> frames = new HashMap<>();
    /** The window of each frame that holds applets; the page's own is "page". */
    final Map<String, Frame> windows = new HashMap<>();
    /** The page's first applet, the one its script calls. */
    Applet applet;

    public AppletHost(URL documentBase) throws Exception {
        this.documentBase = documentBase;
        this.codeBase = new URL(documentBase, ".");
    }

    public static void main(String[] args) throws Exception {
        URL page = args[0].startsWith("http:") ? new URL(args[0])
                : new File(args[0]).getAbsoluteFile().toURI().toURL();
        AppletHost host = new AppletHost(page);
        host.open();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; )
            host.run(line);
        System.exit(0);
    }

    /**
     * Reads the page and starts its applets.
     */
    public void open() throws Exception {
        try (InputStream in = documentBase.openStream()) {
            applet = startApplets("page", new String(in.readAllBytes())).get(0);
        }
    }

    /**
     * Makes one call of the page's script on its applet, such as "setData(2002,3)".
     */
    public void run(String line) throws Exception {
        Matcher m = CALL.matcher(line);
        if (m.matches()) {
            String[] words = m.group(2) == null ? new String[0] : m.group(2).split(",");
            Object[] args = new Object[words.length];
            Class<?>[] types = new Class<?>[words.length];
            for (int i = 0; i < words.length; ++i) {
                args[i] = Integer.valueOf(words[i].trim());
                types[i] = int.class;
            }
            try {
                applet.getClass().getMethod(m.group(1), types).invoke(applet, args);
                return;
            } catch (NoSuchMethodException x) {
            }
        }
        System.out.println("The applet has no such method: " + line);
    }

    /**
     * The page's setFrame(name, content): the frame shows content, and its applets replace the
     * ones that the frame showed before.
     */
    public Object call(String methodName, Object[] args) {
        if (!methodName.equals("setFrame"))
            throw new IllegalArgumentException("The page has no function " + methodName);
        String name = (String) args[0];
        String content = (String) args[1];
        System.out.println("---- frame " + name + " ----");
        System.out.println(content);
        frames.put(name, content);
        try {
            startApplets(name, content);
        } catch (Exception x) {
            throw new RuntimeException(x);
        }
        return null;
    }

    /**
     * Creates the applets of html in a window for frame and calls init() on each, then shows the
     * window and calls start(), as the plug-in does.
     */
    private List<Applet> startApplets(String frame, String html) throws Exception {
        Frame old = windows.remove(frame);
        if (old != null) {
            for (Component c : old.getComponents()) {
                ((Applet) c).stop();
                ((Applet) c).destroy();
            }
            old.dispose();
        }
        List<Applet> applets = new ArrayList<>();
        Frame window = new Frame(frame);
        window.setLayout(new FlowLayout());
        Matcher m = APPLET.matcher(html);
        while (m.find()) {
            Map<String, String> attributes = attributes(m.group(1));
            Map<String, String> params = new HashMap<>();
            Matcher p = PARAM.matcher(m.group(2));
            while (p.find()) {
                Map<String, String> param = attributes(p.group(1));
                params.put(param.get("name").toLowerCase(), param.get("value"));
            }
            String code = attributes.get("code").replaceFirst("\\.class$", "");
            Applet a = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
            a.setStub(new Stub(params));
            a.setPreferredSize(new Dimension(Integer.parseInt(attributes.get("width")),
                    Integer.parseInt(attributes.get("height"))));
            window.add(a);
            applets.add(a);
        }
        if (applets.isEmpty()) {
            window.dispose();
            return applets;
        }
        windows.put(frame, window);
        for (Applet a : applets)
            a.init();
        window.pack();
        window.setVisible(true);
        for (Applet a : applets)
            a.start();
        return applets;
    }

    private static Map<String, String> attributes(String tag) {
        Map<String, String> attributes = new HashMap<>();
        Matcher m = ATTRIBUTE.matcher(tag);
        while (m.find())
            attributes.put(m.group(1).toLowerCase(), m.group(2));
        return attributes;
    }

    public void showStatus(String status) {
        System.out.println("status: " + status);
    }

    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    public AudioClip getAudioClip(URL url) {
        return null;
    }

    public Applet getApplet(String name) {
        return null;
    }

    public Enumeration<Applet> getApplets() {
        return Collections.emptyEnumeration();
    }

    public void showDocument(URL url) {
    }

    public void showDocument(URL url, String target) {
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator<String> getStreamKeys() {
        return Collections.emptyIterator();
    }

    /**
     * What the plug-in tells one applet: its page and the params of its tag.
     */
    private class Stub implements AppletStub {

        private final Map<String, String> params;

        Stub(Map<String, String> params) {
            this.params = params;
        }

        public boolean isActive() {
            return true;
        }

        public URL getDocumentBase() {
            return documentBase;
        }

        public URL getCodeBase() {
            return codeBase;
        }

        public String getParameter(String name) {
            return params.get(name.toLowerCase());
        }

        public AppletContext getAppletContext() {
            return AppletHost.this;
        }

        public void appletResize(int width, int height) {
        }
    }
}
