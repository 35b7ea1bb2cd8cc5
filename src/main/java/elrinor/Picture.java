package elrinor;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

/**
 * Picture
 * 
 * The image that an ImageViewer creates, keeps and shows. x is the column and y the row, and a
 * Color[][] is indexed [row][column]. Every change of pixels repaints the parent viewer, because
 * student code runs on its own thread and may show its steps with ImageViewer.delay.
 */
class Picture implements Image, Displayable {
    private static final int DEFAULT_WIDTH = 400;
    private static final int DEFAULT_HEIGHT = 300;
    private BufferedImage image;
    private ImageViewer parent;

    /**
     * A blank white picture of the default size.
     */
    public Picture () {
        // Every picture starts as a white TYPE_INT_RGB image, so all later pixel calls work on the
        // same type.
        image = blank(DEFAULT_WIDTH, DEFAULT_HEIGHT);
    }

    /**
     * Reads a .ppm (P3 or P6), .png, .gif or .jpg file. A file that cannot be read is reported in
     * an error dialog, and the picture stays blank.
     * 
     * @param fileName String, file to read the image from
     */
    public Picture (String fileName) {
        // The blank default is set first, so a file that fails to read leaves a 400 by 300 white
        // picture.
        this();
        try {
            String ext = extension(fileName);
            if (ext.equals("ppm"))
                image = readPPM(fileName);
            else if (byImageIO(ext)) {
                BufferedImage b = ImageIO.read(new File(fileName));
                // ImageIO.read returns null when no installed reader accepts the file.
                if (b == null)
                    throw new BadImageFormatException("Not a valid " + ext + " image: " + fileName);
                // Drawing the decoded image onto a white RGB copy makes any transparent pixels
                // white and gives every picture the same image type.
                image = blank(b.getWidth(), b.getHeight());
                image.getGraphics().drawImage(b, 0, 0, null);
            }
            else
                throw new BadImageFormatException("Unknown image type: " + fileName);
        } catch (IOException e) {
            showError("Cannot read " + fileName + ": " + e.getMessage());
        } catch (BadImageFormatException e) {
            showError(e.getMessage());
        }
    }

    public Picture (Color[][] c) {
        setColors(c);
    }

    public Picture (Picture p) {
        // Copying through colours means the new picture never shares the BufferedImage of p.
        this(p.getPixelColors());
    }

    public void setParent (ImageViewer v) {
        parent = v;
    }

    /**
     * @return the id of the viewer showing this picture
     */
    public int getNumber () {
        // Needs setParent first; with no parent this throws a NullPointerException.
        return parent.getViewerId();
    }

    /**
     * saveImage
     * 
     * Writes the picture in the format given by the extension of the file name.
     * 
     * @param fileName String, filename to save image to
     */
    public void saveImage (String fileName) {
        String ext = extension(fileName);
        try {
            if (ext.equals("ppm"))
                writePPM(fileName);
            else if (!byImageIO(ext))
                showError("Unknown image type: " + fileName);
            else
                ImageIO.write(image, ext, new File(fileName));
        } catch (IOException e) {
            showError("Cannot save " + fileName + ": " + e.getMessage());
        }
    }

    public void display (Graphics g) {
        g.drawImage(image, 0, 0, null);
    }

    public int getHeight () {
        return image.getHeight();
    }

    public int getWidth () {
        return image.getWidth();
    }

    public Color[][] getPixelColors () {
        return getRectangle(0, 0, getWidth(), getHeight());
    }

    public void setPixelColors (Color[][] pixels) {
        // setColors repaints through setRectangle.
        setColors(pixels);
    }

    public Color getPixelColor (int x, int y) {
        // A new Color each call, so callers cannot change a stored pixel through it.
        return new Color(image.getRGB(x, y));
    }

    public void setPixelColor (int x, int y, Color c) {
        image.setRGB(x, y, c.getRGB());
        changed();
    }

    public Color[] getRow (int row) {
        return getRectangle(0, row, getWidth(), 1)[0];
    }

    public void setRow (int row, Color[] pixels) {
        setRectangle(0, row, new Color[][] {pixels});
    }

    public Color[] getColumn (int column) {
        Color[] c = new Color[getHeight()];
        for (int y=0; y<c.length; y++)
            c[y] = getPixelColor(column, y);
        return c;
    }

    public Color[][] getRectangle (int x, int y, int width, int height) {
        // Indexed [row][column]: getRectangle(2, 0, 2, 3) gives 3 rows of 2 colours, starting at
        // column 2.
        Color[][] c = new Color[height][width];
        for (int i=0; i<height; i++)
            for (int j=0; j<width; j++)
                c[i][j] = getPixelColor(x + j, y + i);
        return c;
    }

    public void setRectangle (int x, int y, Color[][] colors) {
        for (int i=0; i<colors.length; i++)
            for (int j=0; j<colors[i].length; j++)
                image.setRGB(x + j, y + i, colors[i][j].getRGB());
        // Repaints once after the whole block, not once per pixel.
        changed();
    }

    private void setColors (Color[][] c) {
        // Width is taken from the first row, so c needs at least one row, and longer rows run past
        // the image.
        image = blank(c[0].length, c.length);
        setRectangle(0, 0, c);
    }

    private void changed () {
        // A picture not yet attached to a viewer changes without repainting.
        if (parent != null) parent.repaint();
    }

    private static BufferedImage blank (int width, int height) {
        BufferedImage b = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics g = b.getGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        return b;
    }

    private static String extension (String fileName) {
        // With no dot the whole name is used, lowercased: "Photo.PNG" gives "png", "README" gives
        // "readme".
        return fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
    }

    /**
     * @return whether javax.imageio reads and writes this extension for the viewer
     */
    private static boolean byImageIO (String ext) {
        // Only these three spellings are accepted, so ".jpeg" counts as unknown.
        return ext.equals("png") || ext.equals("gif") || ext.equals("jpg");
    }

    private static void showError (String msg) {
        JOptionPane.showMessageDialog(null, msg, "Elrinor Error", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * readPPM
     * 
     * Reads a plain (P3) or raw (P6) PPM file with a maxval of at most 255. The header may hold
     * comment lines starting with '#'.
     */
    private static BufferedImage readPPM (String fileName) throws IOException, BadImageFormatException {
        try (InputStream in = new BufferedInputStream(new FileInputStream(fileName))) {
            String magic = nextToken(in);
            if (!magic.equals("P3") && !magic.equals("P6"))
                throw new BadImageFormatException("Not a P3 or P6 PPM file: " + fileName);
            int width = nextInt(in, fileName);
            int height = nextInt(in, fileName);
            int maxval = nextInt(in, fileName);
            // Samples over 255 are rejected, because P6 data is read one byte per sample.
            if (width < 1 || height < 1 || maxval < 1 || maxval > 255)
                throw new BadImageFormatException("Bad PPM header in " + fileName);
            BufferedImage b = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            for (int y=0; y<height; y++)
                for (int x=0; x<width; x++) {
                    int rgb = 0;
                    for (int k=0; k<3; k++) {
                        // nextToken consumed exactly one white space character after maxval, so
                        // raw P6 bytes start at the next read. End of file gives -1, which the
                        // range check rejects.
                        int v = magic.equals("P6") ? in.read() : nextInt(in, fileName);
                        if (v < 0 || v > maxval)
                            throw new BadImageFormatException("Bad or missing PPM pixel data in " + fileName);
                        // Scales each sample to 0..255 and packs red, green, blue into the low 24
                        // bits. With maxval 15, a sample of 5 becomes 5 * 255 / 15 = 85.
                        rgb = (rgb << 8) | (v * 255 / maxval);
                    }
                    b.setRGB(x, y, rgb);
                }
            return b;
        }
    }

    /**
     * Skips white space and comments, then reads one token and the white space character after
     * it. Returns an empty string at the end of the file.
     */
    private static String nextToken (InputStream in) throws IOException {
        int c = in.read();
        while (c == '#' || Character.isWhitespace(c)) {
            if (c == '#')
                while (c != '\n' && c != -1) c = in.read();
            // Also steps past the newline that ends a comment.
            c = in.read();
        }
        StringBuilder s = new StringBuilder();
        // The white space that ends the token is read and dropped here, not pushed back.
        while (c != -1 && !Character.isWhitespace(c)) {
            s.append((char) c);
            c = in.read();
        }
        return s.toString();
    }

    private static int nextInt (InputStream in, String fileName) throws IOException, BadImageFormatException {
        String s = nextToken(in);
        try {
            // An empty token at end of file also fails here and is reported as a bad number.
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new BadImageFormatException("Bad number \"" + s + "\" in " + fileName);
        }
    }

    /**
     * writePPM
     * 
     * Writes the picture as a raw (P6) PPM file with a maxval of 255.
     */
    private void writePPM (String fileName) throws IOException {
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(fileName))) {
            out.write(("P6\n" + getWidth() + " " + getHeight() + "\n255\n").getBytes());
            for (int y=0; y<getHeight(); y++)
                for (int x=0; x<getWidth(); x++) {
                    int rgb = image.getRGB(x, y);
                    // write(int) keeps only the low 8 bits, so these shifts emit red, green, then
                    // blue without masking.
                    out.write(rgb >> 16);
                    out.write(rgb >> 8);
                    out.write(rgb);
                }
        }
    }
}
