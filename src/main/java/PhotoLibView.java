/*
 * Builds the pages of a dated photo library as HTML strings from template resources and passes
 * each one to the page's JavaScript setFrame function. start renders the calendar template and a
 * default data page, and setData stores a year and month filter and renders the index template.
 * Templates are read line by line, and each <!--#name--> tag is replaced by handleSpecialTags.
 * That can call buildCalendar or buildLibraryIndex, which load row templates after setting the
 * shared fields that those rows' tags read. Library names are dated directory names found on the
 * file system or over HTTP, and they are cached once found.
 */
import java.applet.Applet;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

import netscape.javascript.JSObject;

public class PhotoLibView extends Applet {

    public void start() {
        go(true);
    }

    /**
     * index_month is 1-based, and -1 in either argument matches everything, so setData(2003, -1)
     * lists every library dated 2003.
     */
    public void setData(int in_index_year, int in_index_month) {
        this.index_year = in_index_year;
        this.index_month = in_index_month;
        go(false);
    }

    public void showAbout() {
        setFrame("data", loadHtmlFile("about.htm"));
    }

    /**
     * Shared cache filled by the first getLibraries call; callers sort this same array in place.
     */
    private String[] libraries = null;
    private int maxPreviewDimension;
    /**
     * Number of preview slots per library row, taken from the highest libimgN tag in librow.htm,
     * or 5 when it has none.
     */
    private int maxPreviewImages;
    private int maxOpeners;
    private int tryWait;
    /**
     * The year and month filter used by buildLibraryIndex, where -1 means any.
     */
    private int index_year;
    private int index_month;
    private String calyear;
    /**
     * Indexed 0 to 11 like Calendar.MONTH; true where the year in calyear has at least one
     * library.
     */
    private boolean[] calmonthpresent = new boolean[12];
    /**
     * libhref through libimg hold the current library for the tags in librow.htm and are
     * overwritten by each buildLibrary call.
     */
    private String libhref;
    private String libtitle;
    private String libdate;
    private String libwarn;
    private String[] libimg;
    private DateFormat libDateFormat;
    private String[] monthNames;
    private String targetFrame;

    /**
     * Parameters are read again on every call, so a new frame reload picks up changed values.
     */
    private void go(boolean first) {
        parseParameters();
        String content;
        try {
            if (first) {
                // Loading caltplt.htm expands its calendar tag, so the whole calendar is built
                // here, inside the try.
                setFrame("calendar", loadHtmlFile("caltplt.htm"));
                content = loadHtmlFile("defdata.htm");
            } else {
                // This must be set before idxtplt.htm is loaded, because the previewcols tags and
                // the libimg array size depend on it. If librow.htm has libimg1 to libimg4 the
                // value is 4; with no such tags it is 0, and 5 is used.
                maxPreviewImages = getMaxPreviewImages();
                if (maxPreviewImages < 1)
                    maxPreviewImages = 5;
                showStatus("Indexing pictures...");
                content = loadHtmlFile("idxtplt.htm");
            }
        } catch (SecurityException secx) {
            // handleSpecialTags rethrows SecurityException, so a failure to list or read libraries
            // reaches this point and shows secprob.htm with the stack trace.
            content = getHtmlExceptionReport(secx, loadHtmlFile("secprob.htm"));
        } catch (Exception x) {
            content = getHtmlExceptionReport(x, "<html><body><h1>Exception!</h1>\n");
        }
        setFrame("data", content);
        System.gc();
    }

    /**
     * The names are sorted by date so each year's libraries are adjacent and each year gets
     * exactly one row. calyear and calmonthpresent are set before calrow.htm is loaded because its
     * tags read them. The month flags are cleared only after the previous year's row is emitted.
     */
    private String buildCalendar() {
        String html = "";
        int curyear = 0;
        boolean subsequent = false;
        String[] libs = getLibraries();
        // getLibraries returns a shared cached array and sortLibraries works in place, so every
        // caller sorts it again in the order it needs.
        sortLibraries(libs, true);
        for (int i = 0; i < libs.length; ++i) {
            try {
                Calendar date = getLibraryDate(libs[i]);
                int year = date.get(Calendar.YEAR);
                int month = date.get(Calendar.MONTH);
                // A change of year writes out the row for the previous year before the flags are
                // reset. For 030110, 030315 and 040201, the 040201 entry writes the 2003 row with
                // January and March set.
                if (year != curyear) {
                    if (subsequent) {
                        calyear = Integer.toString(curyear);
                        html += loadHtmlFile("calrow.htm");
                    }
                    for (int mo = 0; mo < 12; ++mo)
                        calmonthpresent[mo] = false;
                    subsequent = false;
                    curyear = year;
                }
                calmonthpresent[month] = true;
                subsequent = true;
            } catch (NumberFormatException x) {
            }
        }
        // Writes out the last year's row; with no libraries the calendar is empty.
        if (subsequent) {
            calyear = Integer.toString(curyear);
            html += loadHtmlFile("calrow.htm");
        }
        return html;
    }

    private String buildLibraryIndex() {
        String buffer = "";
        String[] libs = getLibraries();
        // The index lists the newest libraries first.
        sortLibraries(libs, false);
        for (int i = 0; i < libs.length; ++i) {
            try {
                Calendar date = getLibraryDate(libs[i]);
                boolean year_matches = (index_year == -1) || (date.get(Calendar.YEAR) == index_year);
                // Calendar.MONTH counts from 0, so 1 is added to compare with the 1-based filter.
                boolean month_matches = (index_month == -1) || (date.get(Calendar.MONTH) + 1 == index_month);
                if (year_matches && month_matches)
                    buffer += buildLibrary(libs[i]);
            } catch (NumberFormatException x) {
            }
        }
        return buffer;
    }

    /**
     * These fields must be set before librow.htm is loaded, because its tags read them through
     * handleSpecialTags. Every slot gets a value, "&nbsp;" when there are fewer images than slots,
     * so no libimgN tag resolves to null. Only the first maxPreviewImages names, in ascending
     * order, are shown.
     */
    private String buildLibrary(String shortname) {
        libhref = shortname + "/INDEX.HTM";
        // If INDEX.HTM cannot be opened, libraryStream yields an empty stream and the title is "".
        libtitle = getHtmlTitle(libraryReader(libhref));
        libdate = libDateFormat.format(getLibraryDate(shortname).getTime());
        // The red or white colour is chosen only by an exact title match of "Photo Loader".
        libwarn = libtitle.equals("Photo Loader") ? "#FF0000" : "#FFFFFF";
        libimg = new String[maxPreviewImages];
        String[] imgs = getLibraryImages(shortname);
        shellSort(imgs, true);
        for (int i = 0; i < maxPreviewImages; ++i) {
            libimg[i] = "&nbsp;";
            if (i < imgs.length) {
                // Preview files are read from the library's PREVIEW folder, using the image name
                // with ".JPG" added.
                String preview = shortname + "/PREVIEW/" + imgs[i] + ".JPG";
                // Each slot holds a nested ShowImage applet in a square of maxPreviewDimension,
                // with ToScale scaling.
                libimg[i] =
                        "<applet archive=\"libview.jar\" code=\"ShowImage.class\" width=\"" +
                        maxPreviewDimension + "\" height=\"" + maxPreviewDimension + "\">\n" +
                        "  <param name=\"BackgroundColor\"" +
                        " value=\"#ffffff\" />\n" +
                        "  <param name=\"ImageName\"" +
                        " value=\"" + preview + "\" />\n" +
                        "  <param name=\"Scaling\"" +
                        " value=\"ToScale\" />\n" + "</applet>";
            }
        }
        return loadHtmlFile("librow.htm");
    }

    /**
     * Each line is expanded on its own, so a tag must open and close on the same line. A read
     * error stops reading and returns the lines gathered so far.
     */
    private String loadHtmlFile(String filename) {
        String html = "";
        try {
            BufferedReader html_reader = supportReader(filename);
            String line;
            while ((line = html_reader.readLine()) != null)
                html += handleSpecialTags(line) + "\n";
            html_reader.close();
        } catch (FileNotFoundException x) {
        } catch (IOException x) {
        }
        return html;
    }

    private String handleSpecialTags(String html) {
        // Each pass replaces only the first complete tag and then scans again from the start of
        // the line. Text put in by a replacement is scanned too. An unclosed tag ends the loop and
        // stays as written.
        for (;; ) {
            int specialOffSet = html.indexOf("<!--#");
            if (specialOffSet == -1)
                break;
            // This offset is relative to specialOffSet, not to the start of the line.
            int commentOffSet = html.substring(specialOffSet).indexOf("-->");
            if (commentOffSet == -1)
                break;

            String specialStart = html.substring(0, specialOffSet);
            // The 5 skips "<!--#". For "a<!--#libhref-->b": specialOffSet is 1, commentOffSet is
            // 12, the contents are "libhref", and "b" starts at index 16.
            String specialContents = html.substring(specialOffSet + 5,
                    specialOffSet + commentOffSet);
            String specialEnd = html.substring(specialOffSet + commentOffSet + 3);
            // Lowercasing makes tag names case-insensitive.
            String specialResolved = specialContents.toLowerCase();

            try {
                if (specialResolved.compareTo("calendar") == 0)
                    specialResolved = buildCalendar();
                else if (specialResolved.compareTo("previewcols") == 0)
                    specialResolved = Integer.toString(maxPreviewImages + 2);
                else if (specialResolved.compareTo("previewimgs") == 0)
                    specialResolved = Integer.toString(maxPreviewImages);
                else if (specialResolved.compareTo("maxpreviewdim") == 0)
                    specialResolved = Integer.toString(maxPreviewDimension);
                else if (specialResolved.compareTo("maxpreviewcelldim") == 0)
                    specialResolved = Integer.toString(maxPreviewDimension + 4);
                else if (specialResolved.compareTo("libraryindex") == 0)
                    specialResolved = buildLibraryIndex();
                else if (specialResolved.compareTo("libhref") == 0)
                    specialResolved = libhref;
                else if (specialResolved.compareTo("libdate") == 0)
                    specialResolved = libdate;
                else if (specialResolved.compareTo("libtitle") == 0)
                    specialResolved = libtitle;
                else if (specialResolved.compareTo("libwarn") == 0)
                    specialResolved = libwarn;
                else if (specialResolved.compareTo("libframe") == 0)
                    specialResolved = targetFrame;
                else if (specialResolved.substring(0, 6).compareTo("libimg") == 0)
                    specialResolved = libimg[Integer.parseInt(specialResolved.substring(6)) - 1];
                else if (specialResolved.compareTo("calyear") == 0)
                    specialResolved = calyear;
                else if (specialResolved.substring(0, 8).compareTo("calmonth") == 0) {
                    // calmonth1 to calmonth12 are 1-based. A month with libraries becomes a link
                    // to javascript:viewLibrary(year, month); otherwise only the month name is
                    // written.
                    int month = Integer.parseInt(specialResolved.substring(8));
                    String monthlink = calmonthpresent[month - 1] ? (
                            "<a href=\"" +
                            "javascript:viewLibrary(" + calyear + "," + month + ")\">")
                            : "";
                    String monthfull = monthlink + monthNames[month - 1];
                    specialResolved = monthfull + (calmonthpresent[month - 1] ? "</a>" : "");
                }
            } catch (SecurityException secx) {
                // Passed up so that go can show the security page; any other failure blanks just
                // this tag.
                throw secx;
            } catch (Exception x) {
                specialResolved = "";
            }

            html = specialStart + specialResolved + specialEnd;
        }

        return html;
    }

    /**
     * Returns the highest N among the <!--#libimgN--> tags in librow.htm, found
     * case-insensitively. It returns 0 when there are none or the file cannot be read.
     */
    private int getMaxPreviewImages() {
        int maxpreviewimgs = 0;
        try {
            BufferedReader html_reader = supportReader("librow.htm");
            for (;; ) {
                String s = html_reader.readLine();
                if (s == null)
                    break;
                int i = s.toLowerCase().indexOf("<!--#libimg");
                while (i >= 0) {
                    // 11 is the length of "<!--#libimg", so "<!--#libimg3-->" gives n = "3".
                    s = s.substring(i + 11);
                    i = s.indexOf("-->");
                    String n = (i >= 0) ? s.substring(0, i) : s;
                    try {
                        i = Integer.parseInt(n);
                        if (i > maxpreviewimgs)
                            maxpreviewimgs = i;
                    } catch (NumberFormatException x) {
                    }
                    // s still starts after the tag just read, so this finds the next tag on the
                    // same line.
                    i = s.toLowerCase().indexOf("<!--#libimg");
                }
            }
            html_reader.close();
        } catch (Exception x) {
        }
        return maxpreviewimgs;
    }

    /**
     * A NumberFormatException here is how every caller tells a library name from any other name.
     * Six digits are yyMMdd with a pivot: "791231" becomes 2079-12-31 and "800101" becomes
     * 1980-01-01. Eight digits are yyyyMMdd, with years from 1980. Other lengths are rejected. The
     * time is set to noon.
     */
    private Calendar getLibraryDate(String shortname) {
        if (shortname.length() == 6) {
            int y = Integer.parseInt(shortname.substring(0, 2));
            int m = Integer.parseInt(shortname.substring(2, 4));
            int d = Integer.parseInt(shortname.substring(4, 6));
            if (y < 0 || y > 99 || m < 1 || m > 12 || d < 1 || d > 31)
                throw new NumberFormatException();
            y += (y < 80) ? 2000 : 1900;
            // Calendar months count from 0.
            m--;
            return new GregorianCalendar(y, m, d, 12, 0, 0);
        }
        if (shortname.length() == 8) {
            int y = Integer.parseInt(shortname.substring(0, 4));
            int m = Integer.parseInt(shortname.substring(4, 6));
            int d = Integer.parseInt(shortname.substring(6, 8));
            if (y < 1980 || y > 9999 || m < 1 || m > 12 || d < 1 || d > 31)
                throw new NumberFormatException();
            m--;
            return new GregorianCalendar(y, m, d, 12, 0, 0);
        }
        throw new NumberFormatException();
    }

    private String[] getLibraries() {
        if (libraries != null)
            return libraries;
        String codebase = getCodeBase().toString();
        System.out.println("codebase=" + codebase);
        // The library source is chosen by the codebase URL scheme.
        if (codebase.substring(0, 6).equals("file:/"))
            libraries = getLibrariesFromFilesystem(codebase);
        if (codebase.substring(0, 6).equals("http:/"))
            libraries = getLibrariesViaHTTP();
        return libraries;
    }

    private String[] getLibrariesFromFilesystem(String codebase) {
        String s = codebase;
        int prefix_length = (s.charAt(6) == '/') ? 6 : 5;
        s = s.substring(prefix_length);
        if (s.charAt(2) == ':' || s.charAt(2) == '|')
            /* Drive letter */
            s = s.substring(1);
        System.out.println("basedir=" + s);
        // A '|' in the drive part becomes ':', so "C|/photos/" is read like "C:/photos/".
        s = s.replace('|', ':');
        s = s.substring(0, s.lastIndexOf('/')).replace('/', File.separatorChar);
        if (s.startsWith(new String(new char[]
                {
                    File.separatorChar, File.separatorChar, File.separatorChar
                })))
            /* ///folder */
            s = s.substring(1);
        System.out.println("final basedir=" + s);
        Vector list = new Vector();
        String[] dirfiles = new File(s).list();
        // Only subdirectories whose names pass getLibraryDate are kept.
        for (int i = 0; i < dirfiles.length; ++i) {
            if (new File(s + File.separator + dirfiles[i]).isDirectory())
                try {
                    getLibraryDate(dirfiles[i]);
                    list.addElement(dirfiles[i]);
                } catch (NumberFormatException nfx) {
                }
        }
        return vectorToStringArray(list);
    }

    /**
     * Tries dirlist.txt first and then the server's listing of the codebase directory. If neither
     * opens, building the reader fails on the null stream, and the outer catch returns an empty
     * list.
     */
    private String[] getLibrariesViaHTTP() {
        InputStream in = null;
        Vector list = new Vector();
        if (in == null)
            try {
                in = (new URL(getCodeBase(), "dirlist.txt")).openStream();
            } catch (Exception x) {
            }
        if (in == null)
            try {
                in = (new URL(getCodeBase(), "")).openStream();
            } catch (Exception x) {
            }
        try {
            BufferedReader libdirlist = new BufferedReader(new InputStreamReader(in));
            for (;; ) {
                String s = libdirlist.readLine();
                if (s == null)
                    break;
                try {
                    // For a listing line such as <A HREF="030110/">, the name becomes "030110". A
                    // line with no HREF=" is used whole, which suits a plain dirlist.txt.
                    int i = s.indexOf("HREF=\"");
                    if (i != -1) {
                        s = s.substring(i + 6);
                        int j = s.indexOf("/\"");
                        if (j != -1)
                            s = s.substring(0, j);
                    }
                    getLibraryDate(s);
                    list.addElement(s);
                } catch (NumberFormatException nfx) {
                }
            }
            libdirlist.close();
        } catch (Exception x) {
        }
        return vectorToStringArray(list);
    }

    /**
     * Collects the text between "../PREVIEW/" and ".JPG" in the library's HTML/INDEX.HTM, with at
     * most one match per line. "../PREVIEW/IMG0001.JPG" gives "IMG0001".
     */
    private String[] getLibraryImages(String shortname) {
        BufferedReader html_reader = libraryReader(shortname + "/HTML/INDEX.HTM");
        Vector imgs = new Vector();
        try {
            for (;; ) {
                String s = html_reader.readLine();
                if (s == null)
                    break;
                int p = s.indexOf("../PREVIEW/");
                if (p != -1) {
                    s = s.substring(p + 11);
                    int q = s.indexOf(".JPG");
                    if (q != -1)
                        imgs.addElement(s.substring(0, q));
                }
            }
            html_reader.close();
        } catch (IOException x) {
        }
        return vectorToStringArray(imgs);
    }

    /**
     * Templates are class resources packaged with the applet, not files at the codebase.
     */
    private InputStream supportStream(String filename) {
        return getClass().getResourceAsStream(filename);
    }

    private BufferedReader supportReader(String filename) {
        return new BufferedReader(new InputStreamReader(
                                          supportStream(filename)));
    }

    /**
     * If the open fails, an empty stream is returned, so readers see end of input at once instead
     * of an exception.
     */
    private InputStream libraryStream(String filename) {
        System.out.println("libraryStream(\"" + filename + "\"):");
        try {
            return (new URL(getCodeBase(), filename)).openConnection().getInputStream();
        } catch (Exception x) {
            x.printStackTrace();
            System.out.println("open failed");
        }
        return new ByteArrayInputStream(new byte[0]);
    }

    private BufferedReader libraryReader(String filename) {
        return new BufferedReader(new InputStreamReader(
                                          libraryStream(filename)));
    }

    /**
     * Adds the stack trace and closes body and html, so content should already open them.
     */
    private String getHtmlExceptionReport(Exception x, String content) {
        StringWriter sw = new StringWriter();
        x.printStackTrace(new PrintWriter(sw));
        content += "<h2>Stack Trace</h2><pre>\n";
        content += sw.toString();
        content += "\n</pre></body></html>";
        return content;
    }

    /**
     * Returns the text after the first <title>, found case-insensitively. It cuts at </title> if
     * that is on the same line, and returns "" at end of input or on error. The reader is always
     * closed.
     */
    private String getHtmlTitle(BufferedReader page) {
        try {
            for (;; ) {
                String s = page.readLine();
                if (s == null)
                    return "";
                int i = s.toLowerCase().indexOf("<title>");
                if (i >= 0) {
                    s = s.substring(i + 7);
                    i = s.toLowerCase().indexOf("</title>");
                    if (i >= 0)
                        s = s.substring(0, i);
                    return s;
                }
            }
        } catch (Exception x) {
            x.printStackTrace();
            return "";
        } finally {
            try {
                page.close();
            } catch (IOException x) {
            }
        }
    }

    /**
     * Calls the JavaScript function setFrame(name, content) on the page's window; a failure is
     * only printed.
     */
    private void setFrame(String name, String content) {
        try {
            JSObject.getWindow(this).call("setFrame", new Object[] {name, content});
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    /**
     * Shell sort using the gaps 1, 4, 13, 40 and so on. outer and inner are 1-based, which is why
     * each index has 1 taken off. For 10 strings the gap grows to 13, and then passes run with 13,
     * 4 and 1. A descending sort only flips the comparison.
     */
    private void shellSort(String[] strings, boolean dir_ascending) {
        int inner;
        int outer;
        String temp;
        int h = 1;
        while (h <= strings.length)
            h = 3 * h + 1;
        while (h > 0) {
            for (outer = h + 1; outer <= strings.length; ++outer) {
                temp = strings[outer - 1];
                inner = outer;
                while (inner > h && (dir_ascending
                        ? strings[inner - h - 1].compareTo(temp) > 0
                        : strings[inner - h - 1].compareTo(temp) < 0)) {
                    strings[inner - 1] = strings[inner - h - 1];
                    inner -= h;
                }
                strings[inner - 1] = temp;
            }
            h = (h - 1) / 3;
        }
    }

    /**
     * Sorts library names by their dates, which the names alone do not order: "791231" is 2079,
     * "800101" is 1980, and "20020317" is older than "030110". Each name is prefixed with its date
     * as yyyyMMdd for shellSort, then the prefix is taken off again.
     */
    private void sortLibraries(String[] libs, boolean dir_ascending) {
        DateFormat key = new SimpleDateFormat("yyyyMMdd");
        for (int i = 0; i < libs.length; ++i)
            libs[i] = key.format(getLibraryDate(libs[i]).getTime()) + libs[i];
        shellSort(libs, dir_ascending);
        for (int i = 0; i < libs.length; ++i)
            libs[i] = libs[i].substring(8);
    }

    private String[] vectorToStringArray(Vector v) {
        String[] a = new String[v.size()];
        for (int i = 0; i < a.length; ++i)
            a[i] = v.elementAt(i).toString();
        return a;
    }

    /**
     * A DateFormat value other than a style name is used, as written, as a SimpleDateFormat
     * pattern. If CalendarFormat is missing, short month names are used. The defaults are 80 for
     * the preview size and "data" for the target frame.
     */
    private void parseParameters() {
        String option = getParameter("DateFormat");
        int option_style = DateFormat.DEFAULT;
        // Reset on each call so that an earlier custom pattern does not stay in use.
        this.libDateFormat = null;
        if (option != null)
            if (option.toUpperCase().equals("DEFAULT"))
                option_style = DateFormat.DEFAULT;
            else if (option.toUpperCase().equals("SHORT"))
                option_style = DateFormat.SHORT;
            else if (option.toUpperCase().equals("MEDIUM"))
                option_style = DateFormat.MEDIUM;
            else if (option.toUpperCase().equals("LONG"))
                option_style = DateFormat.LONG;
            else if (option.toUpperCase().equals("FULL"))
                option_style = DateFormat.FULL;
            else {
                libDateFormat = new SimpleDateFormat(option);
            }
        if (libDateFormat == null)
            libDateFormat = DateFormat.getDateInstance(option_style);
        monthNames = new DateFormatSymbols().getShortMonths();
        try {
            // A missing CalendarFormat makes getParameter return null; the resulting exception is
            // caught, and the short names are kept.
            if (getParameter("CalendarFormat").toUpperCase().equals("LONG"))
                monthNames = new DateFormatSymbols().getMonths();
        } catch (Exception x) {
        }
        try {
            maxPreviewDimension = Integer.parseInt(getParameter("MaxPreviewDimension"));
        } catch (Exception x) {
            maxPreviewDimension = 80;
        }
        try {
            maxOpeners = Integer.parseInt(getParameter("MaxOpeners"));
        } catch (Exception x) {
            maxOpeners = 50;
        }
        try {
            tryWait = Integer.parseInt(getParameter("TryWait"));
        } catch (Exception x) {
            tryWait = 1000;
        }
        try {
            targetFrame = getParameter("TargetFrame");
        } catch (Exception x) {
        }
        if (targetFrame == null)
            targetFrame = "data";
    }

}
// end of class PhotoLibView
