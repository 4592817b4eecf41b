/*
 * Builds a photo folder once in a temporary directory, with dated library folders and a few
 * folders that only look dated, then copies libview.htm into it. Each test opens that page through
 * AppletHost and checks the HTML that the applet writes into the "calendar" and "data" frames,
 * using small regex helpers to pull years and library names out of it. One test serves the folder
 * through a loopback HTTP server, one paints ShowImage applets offscreen and samples pixels, and
 * one installs a SecurityManager to force the failure pages. The tests share the folder, so files
 * one test adds must not change what the others see.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the applets as the page, libview.htm, and the stand-in browser join them, on a photo
 * folder written here.
 */
class PhotoLibViewTest {

    /**
     * Static, so the directory is made once for the class and shared by every test and by the HTTP
     * server thread.
     */
    @TempDir
    static Path photos;

    @BeforeAll
    static void writePhotoFolder() throws IOException {
        // Fixes the default locale so that locale-dependent text the applet writes, such as the
        // month names asserted below, comes out in English.
        Locale.setDefault(Locale.US);
        // Six-digit names carry a two-digit year that the tests read as 2002 here, while 791231
        // and 800101 below are expected as 2079-12-31 and 1980-01-01.
        library("020305", "Spring walk", "C", "A");
        library("20020317", "Photo Loader", "F", "B", "A", "E", "C", "D");
        library("020901", "Autumn");
        library("20030110", "Snow");
        library("791231", "Far ahead");
        library("800101", "Long ago");
        // These folders are expected never to be listed: the year 1979 lies below 1980, month 13
        // is invalid, there are seven digits, or there are no digits.
        for (String name : new String[] {"19791231", "021301", "0203051", "holiday"})
            Files.createDirectories(photos.resolve(name));
        // A dated name that is a plain file, which is why April 2002 shows in the calendar without
        // a link.
        Files.writeString(photos.resolve("020401"), "a file, not a folder");
        // A library whose pages can't be read is still listed, with no title or no previews.
        Files.delete(photos.resolve("800101/INDEX.HTM"));
        // 020901 keeps its title but loses its preview list, yet it is still listed for 2002.
        Files.delete(photos.resolve("020901/HTML/INDEX.HTM"));
        // The source path is relative, so the tests must run from the project root.
        Files.copy(Paths.get("src/main/html/libview.htm"), photos.resolve("libview.htm"));
    }

    /**
     * Writes name/INDEX.HTM, which holds only the title, and name/HTML/INDEX.HTM, which holds one
     * link per preview in the given order, plus an 8x6 red JPEG for each preview under
     * name/PREVIEW.
     */
    static void library(String name, String title, String... previews) throws IOException {
        Path dir = Files.createDirectories(photos.resolve(name).resolve("HTML"));
        Files.writeString(dir.resolveSibling("INDEX.HTM"),
                "<html><head><title>" + title + "</title></head></html>\n");
        String index = "";
        for (String preview : previews) {
            // The image path is relative to the HTML folder; the applet is expected to rewrite it
            // relative to the page, as in 20020317/PREVIEW/A.JPG.
            index += "<a href=\"" + preview + ".HTM\"><img src=\"../PREVIEW/" + preview + ".JPG\"></a>\n";
            image(8, 6, dir.resolveSibling("PREVIEW").resolve(preview + ".JPG"));
        }
        Files.writeString(dir.resolve("INDEX.HTM"), index);
    }

    /**
     * A solid red image, so that red() can tell it apart from a blue or black background after
     * JPEG compression.
     */
    static void image(int width, int height, Path file) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, width, height);
        Files.createDirectories(file.getParent());
        ImageIO.write(image, "jpg", file.toFile());
    }

    static AppletHost open(URL page) throws Exception {
        AppletHost host = new AppletHost(page);
        host.open();
        return host;
    }

    static AppletHost openPhotos() throws Exception {
        return open(photos.resolve("libview.htm").toUri().toURL());
    }

    /**
     * Collects group 1 of each match in order of appearance, or an empty list when nothing
     * matches.
     */
    static List<String> all(String regex, String html) {
        List<String> found = new ArrayList<>();
        Matcher m = Pattern.compile(regex).matcher(html);
        while (m.find())
            found.add(m.group(1));
        return found;
    }

    /**
     * A month of -1 marks a link for a whole year.
     */
    static List<String> years(AppletHost host) {
        return all("viewLibrary\\((\\d+),-1\\)", host.frames.get("calendar"));
    }

    static List<String> libraries(AppletHost host) {
        return all("<a href=\"(\\w+)/INDEX.HTM\" target=\"data\">", host.frames.get("data"));
    }

    @Test
    void startFillsTheCalendarAndTheFirstPage() throws Exception {
        AppletHost host = openPhotos();
        // 2002 appears once although three libraries fall in it; 1980 and 2079 come from 800101
        // and 791231.
        assertEquals(List.of("1980", "2002", "2003", "2079"), years(host));
        String calendar = host.frames.get("calendar");
        // The two March 2002 libraries merge into one month link.
        assertEquals(List.of("1980,1", "2002,3", "2002,9", "2003,1", "2079,12"),
                all("viewLibrary\\((\\d+,\\d+)\\)", calendar));
        assertTrue(calendar.contains("<td><a href=\"javascript:viewLibrary(2002,9)\">September</a></td>"));
        assertTrue(calendar.contains("<td>April</td>"));
        assertTrue(calendar.contains("javascript:showAbout()"));
        assertTrue(host.frames.get("data").contains("Pick a month in the calendar"));
    }

    @Test
    void setDataListsTheMonthsLibrariesNewestFirst() throws Exception {
        AppletHost host = openPhotos();
        host.run("setData(2002,3)");
        // Both libraries fall in March 2002; the one from the 17th comes first.
        assertEquals(List.of("20020317", "020305"), libraries(host));
        String data = host.frames.get("data");
        assertTrue(data.contains("<tr bgcolor=\"#FF0000\">\n<td>2002-03-17</td>\n"
                + "<td><a href=\"20020317/INDEX.HTM\" target=\"data\">Photo Loader</a></td>"));
        assertTrue(data.contains("<tr bgcolor=\"#FFFFFF\">\n<td>2002-03-05</td>\n"
                + "<td><a href=\"020305/INDEX.HTM\" target=\"data\">Spring walk</a></td>"));
        // The previews F,B,A,E,C,D of 20020317 are expected sorted by name and cut to five, so F
        // is dropped; C,A of 020305 become A,C.
        assertEquals(List.of("20020317/PREVIEW/A.JPG", "20020317/PREVIEW/B.JPG",
                "20020317/PREVIEW/C.JPG", "20020317/PREVIEW/D.JPG", "20020317/PREVIEW/E.JPG",
                "020305/PREVIEW/A.JPG", "020305/PREVIEW/C.JPG"),
                all("name=\"ImageName\" value=\"([^\"]*)\"", data));
        // Seven ShowImage applets: five previews plus two.
        assertEquals(7, all("(<applet archive=\"libview.jar\" code=\"ShowImage.class\" "
                + "width=\"80\" height=\"80\">)", data).size());
        // A month of -1 lists the whole year, so September's 020901 leads.
        host.run("setData(2002,-1)");
        assertEquals(List.of("020901", "20020317", "020305"), libraries(host));
    }

    @Test
    void showAboutShowsTheAboutPage() throws Exception {
        AppletHost host = openPhotos();
        host.run("showAbout()");
        assertTrue(host.frames.get("data").contains("<title>About the photo library viewer</title>"));
    }

    @Test
    void librariesOverHttpComeFromDirlistOrTheListing() throws Exception {
        // Port 0 takes any free port; closing the socket at the end of the try also ends the
        // server thread.
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            new Thread(() -> serve(server)).start();
            URL page = new URL("http://127.0.0.1:" + server.getLocalPort() + "/libview.htm");
            AppletHost host = open(page);
            // With no dirlist.txt, the libraries come from the "/" listing, where only folder
            // names end in a slash.
            assertEquals(List.of("1980", "2002", "2003", "2079"), years(host));
            host.run("setData(2003,1)");
            assertEquals(List.of("20030110"), libraries(host));
            assertTrue(host.frames.get("data").contains(">Snow</a>"));
            Path dirlist = photos.resolve("dirlist.txt");
            // Only the names listed here are read: holiday is rejected, 791231 gives 2079 and
            // 020305 gives 2002.
            Files.writeString(dirlist, "791231\nholiday\n020305\n");
            try {
                assertEquals(List.of("2002", "2079"), years(open(page)));
            } finally {
                // Removed even when the assertion fails, so the shared folder stays as the other
                // tests expect.
                Files.delete(dirlist);
            }
        }
    }

    /**
     * Serves the photo folder over HTTP/1.0; "/" gives a listing with HREF="name/" for folders.
     */
    static void serve(ServerSocket server) {
        try {
            for (;;) {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // "GET /20020317/INDEX.HTM HTTP/1.0" gives "20020317/INDEX.HTM"; "/" gives "",
                    // which asks for the listing.
                    String path = in.readLine().split(" ")[1].substring(1);
                    // Skips the headers up to the blank line that ends them.
                    while (!in.readLine().isEmpty()) {
                    }
                    Path file = photos.resolve(path);
                    byte[] body = null;
                    if (path.isEmpty()) {
                        String listing = "<HTML><BODY>\n";
                        for (String name : photos.toFile().list())
                            listing += "<A HREF=\"" + name + (Files.isDirectory(photos.resolve(name)) ? "/" : "")
                                    + "\">" + name + "</A>\n";
                        body = listing.getBytes();
                    } else if (Files.isRegularFile(file))
                        body = Files.readAllBytes(file);
                    OutputStream out = socket.getOutputStream();
                    // Anything else, such as a folder path, gets a 404; each socket answers one
                    // request and is closed.
                    out.write((body == null ? "HTTP/1.0 404 Not Found\r\n\r\n"
                            : "HTTP/1.0 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes());
                    if (body != null)
                        out.write(body);
                }
            }
        } catch (IOException closed) {
        }
    }

    @Test
    void showImageKeepsTheAspectToScaleElseFills() throws Exception {
        // A 640x480 image has a 4:3 aspect ratio.
        image(640, 480, photos.resolve("big.jpg"));
        String tag = "<applet code=\"ShowImage.class\" width=\"80\" height=\"80\">"
                + "<param name=\"BackgroundColor\" value=\"#0000ff\" />"
                + "<param name=\"ImageName\" value=\"big.jpg\" />";
        Files.writeString(photos.resolve("show.htm"), tag
                + "<param name=\"Scaling\" value=\"ToScale\" /></applet>\n" + tag + "</applet>\n"
                + "<applet code=\"ShowImage.class\" width=\"160\" height=\"80\">"
                + "<param name=\"ImageName\" value=\"big.jpg\" />"
                + "<param name=\"Scaling\" value=\"ToScale\" /></applet>\n");
        AppletHost host = open(photos.resolve("show.htm").toUri().toURL());
        BufferedImage scaled = paint((Applet) host.windows.get("page").getComponent(0));
        // ToScale in 80x80 gives 80x60 at y=10, so rows 0 to 9 and 70 to 79 stay blue.
        assertFalse(red(scaled, 40, 8));
        assertTrue(red(scaled, 1, 11) && red(scaled, 78, 68));
        assertFalse(red(scaled, 40, 71));
        BufferedImage filled = paint((Applet) host.windows.get("page").getComponent(1));
        // Without Scaling, the image is stretched over the whole 80x80.
        assertTrue(red(filled, 0, 0) && red(filled, 79, 79));
        // A wide applet, with no BackgroundColor: the image fits its height, 106x80 at (27,0).
        BufferedImage wide = paint((Applet) host.windows.get("page").getComponent(2));
        // 80*640/480 gives 106 columns, (160-106)/2 gives x=27, so columns 27 to 132 are red.
        assertTrue(red(wide, 28, 0) && red(wide, 131, 79));
        assertFalse(red(wide, 20, 40) || red(wide, 140, 40));
    }

    /**
     * Relies on pack() in AppletHost having sized the applet from its tag, since a zero size would
     * fail here.
     */
    static BufferedImage paint(Applet applet) {
        BufferedImage canvas = new BufferedImage(applet.getWidth(), applet.getHeight(),
                BufferedImage.TYPE_INT_RGB);
        applet.paint(canvas.getGraphics());
        return canvas;
    }

    static boolean red(BufferedImage image, int x, int y) {
        Color c = new Color(image.getRGB(x, y));
        // Thresholds rather than exact equality allow for JPEG error and scaling blends.
        return c.getRed() > 200 && c.getBlue() < 60;
    }

    @Test
    void anUnreadableFolderGivesTheSecurityPageAndOtherFailuresTheExceptionPage() throws Exception {
        String folder = photos.toString();
        System.setSecurityManager(new SecurityManager() {
            // Allows every other check, so only the read below fails.
            public void checkPermission(Permission perm) {
            }

            public void checkRead(String file) {
                // Only reads of the photo folder itself are refused, which should happen as the
                // applet looks for libraries.
                if (file.equals(folder))
                    throw new SecurityException("may not read " + file);
            }
        });
        AppletHost host;
        try {
            host = openPhotos();
        } finally {
            // Removed before any assertion, so later tests run without it.
            System.setSecurityManager(null);
        }
        String data = host.frames.get("data");
        assertTrue(data.startsWith("<html>\n<head>\n<title>Security problem</title>"));
        assertTrue(data.contains("<h2>Stack Trace</h2><pre>\njava.lang.SecurityException: may not read " + folder));
        assertTrue(data.endsWith("</pre></body></html>"));

        // A host whose status bar throws, so that a call fails inside the applet rather than in
        // reading the folder.
        AppletHost failing = new AppletHost(photos.resolve("libview.htm").toUri().toURL()) {
            public void showStatus(String status) {
                throw new IllegalStateException("no status bar");
            }
        };
        failing.open();
        // A status call should fail inside setData, and the applet is expected to catch the
        // failure and write the exception page.
        failing.run("setData(-1,-1)");
        data = failing.frames.get("data");
        assertTrue(data.startsWith("<html><body><h1>Exception!</h1>\n<h2>Stack Trace</h2>"));
        assertTrue(data.contains("java.lang.IllegalStateException: no status bar"));
    }

    @Test
    void onlyFoldersNamedByADateAreLibraries() throws Exception {
        AppletHost host = openPhotos();
        // -1 for both the year and the month lists every library, newest first across years.
        host.run("setData(-1,-1)");
        assertEquals(List.of("791231", "20030110", "020901", "20020317", "020305", "800101"),
                libraries(host));
        String data = host.frames.get("data");
        // Two-digit years are expected written out in full, as 2079 and 1980.
        assertTrue(data.contains("<td>2079-12-31</td>") && data.contains("<td>1980-01-01</td>"));
        // 800101 has no INDEX.HTM, so its link has no text.
        assertTrue(data.contains("<a href=\"800101/INDEX.HTM\" target=\"data\"></a>"));
    }
}
