/*
 * Shows one image named by the ImageName parameter, drawn over a background colour. With ToScale
 * it is scaled to fit and centred; otherwise it is stretched over the whole applet.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;

public class ShowImage extends Applet {

    /**
     * init waits until the image has loaded, so paint usually knows its size.
     */
    public void init() {
        String bgc = getParameter("BackgroundColor");
        if (bgc != null && bgc.startsWith("#"))
            /* BackgroundColor="#000000" or whatever, hexadecimal */
            bg_color = new Color(Integer.parseInt(bgc.substring(1), 16));
        MediaTracker mt = new MediaTracker(this);
        img = getImage(getCodeBase(), getParameter("ImageName"));
        mt.addImage(img, 0);
        try {
            mt.waitForAll();
        } catch (InterruptedException x) {
            x.printStackTrace();
        }
    }

    public void paint(Graphics g) {
        super.paint(g);
        Rectangle rectangle = getImageRectangle();
        if (rectangle != null)
            g.drawImage(img, rectangle.x, rectangle.y, rectangle.width, rectangle.height, bg_color, this);
    }

    private Color bg_color = Color.white;
    private Image img = null;
    /**
     * The image is scaled to fit inside the applet, and the result is centred. For an 80x80
     * applet and a 640x480 image: scale 0.125, giving 80x60 at (0,10). Returns null while the
     * size is unknown (-1).
     */
    private Rectangle getImageRectangle() {
        String scaling = getParameter("Scaling");
        if (scaling == null)
            scaling = "ToFit";
        if (scaling.equalsIgnoreCase("ToScale")) {
            Rectangle r = new Rectangle(img.getWidth(this), img.getHeight(this));
            if ((r.width == -1) || (r.height == -1))
                return null;
            Dimension size = getSize();
            double img_width = r.width, img_height = r.height;
            // The smaller ratio makes both sides fit, keeping the aspect ratio.
            double scale = Math.min(size.width / img_width, size.height / img_height);
            r.width = (int) (img_width * scale);
            r.height = (int) (img_height * scale);
            r.x = (size.width - r.width) / 2;
            r.y = (size.height - r.height) / 2;
            return r;
        } else
            return new Rectangle(new Point(0, 0), getSize());
    }
}
