/*
 * Tests drive ImageViewer windows through their menus with doClick, while a Swing timer, started
 * once for the class, answers the modal dialogs that those menu actions open. A test puts the file
 * a chooser should take in nextFile before choosing the menu item, then reads the result through
 * ImageViewer.getImage or the last pane text kept in message. Pictures are checked against
 * Picture's 400 by 300 white default. The user-code tests compile a small Ops class at run time
 * and load it through the Code menu, then join the student-code threads before checking what an op
 * did.
 */
package elrinor;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.MenuSelectionManager;
import javax.swing.Timer;
import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * Drives ImageViewer through its menus, as a user does. Needs a display (xvfb-run on a machine
 * without one).
 */
public class ViewerTest {
    @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
    @Rule public Timeout timeout = Timeout.seconds(60);
    private static final Color R = Color.RED, G = Color.GREEN, B = Color.BLUE, W = Color.WHITE;
    /**
     * Volatile because the test thread writes it and the timer reads and clears it on the event
     * thread; while it is null a chooser stays open.
     */
    private static volatile File nextFile;
    /**
     * Holds the message of the last pane the timer closed; tests reset it to null when an earlier
     * message must not count.
     */
    private static volatile Object message;
    /**
     * Matched by identity (==), so its path is never opened.
     */
    private static final File CANCEL = new File("cancel");
    /**
     * Kept so a test can delete the loaded class file and look for its path in the error.
     */
    private static File ops;

    @After
    public void closeViewers() {
        // Disposes every viewer so that frames from one test are not found by the timer or by
        // getFrames in the next.
        for (Frame f : Frame.getFrames())
            if (f instanceof ImageViewer) f.dispose();
    }

    /** Chooses an item of a menu, as a click on it does. */
    private static void choose(ImageViewer v, String menu, String label) {
        // doClick(0) fires the item's action without the pressed delay, so the menu never has to
        // be open; an unknown menu or label gives a NullPointerException.
        item(menu(v, menu), label).doClick(0);
    }

    private static JPopupMenu menu(ImageViewer v, String name) {
        // Menus are matched by their shown text, and the first match wins.
        for (int i=0; i<v.menuBar.getMenuCount(); i++)
            if (v.menuBar.getMenu(i).getText().equals(name)) return v.menuBar.getMenu(i).getPopupMenu();
        return null;
    }

    private static JMenuItem item(JPopupMenu menu, String label) {
        for (Component c : menu.getComponents())
            if (((JMenuItem) c).getText().equals(label)) return (JMenuItem) c;
        return null;
    }

    /**
     * Answers every modal dialog, as a user would: a file chooser with nextFile (CANCEL cancels it),
     * a message pane by closing it once its message is kept.
     */
    @BeforeClass
    public static void answerDialogs() {
        // Runs every 50 ms on the event thread for the whole class and is never stopped.
        new Timer(50, e -> {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing()) {
                    // A showing dialog without a chooser is taken to hold a JOptionPane.
                    JFileChooser fc = find(w, JFileChooser.class);
                    if (fc == null) {
                        message = find(w, JOptionPane.class).getMessage();
                        w.dispose();
                    } else if (nextFile == CANCEL) {
                        // Cleared before answering, so a later chooser waits for a new file.
                        nextFile = null;
                        fc.cancelSelection();
                    } else if (nextFile != null) {
                        fc.setSelectedFile(nextFile);
                        nextFile = null;
                        fc.approveSelection();
                    }
                }
        }).start();
    }

    /**
     * Depth-first search that returns the component itself when it matches, else the first
     * matching descendant, else null.
     */
    private static <T> T find(Component c, Class<T> type) {
        if (type.isInstance(c)) return type.cast(c);
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents()) {
                T found = find(child, type);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Returns whatever picture the viewer holds after Open, including the blank one left when
     * reading fails.
     */
    private static Image open(ImageViewer v, File f) {
        message = null;
        nextFile = f;
        choose(v, "File", "Open");
        return ImageViewer.getImage(v.getViewerId());
    }

    private static File file(String name, String text) throws IOException {
        File f = new File(tmp.getRoot(), name);
        // ISO-8859-1 maps each char from \0 to \377 to one byte of the same value, so "\377" in
        // raw PPM data becomes the byte 255.
        Files.write(f.toPath(), text.getBytes("ISO-8859-1"));
        return f;
    }

    /**
     * Matches Picture's default size and white fill, checked at two opposite corners.
     */
    private static void assertBlank(Image img) {
        assertEquals(400, img.getWidth());
        assertEquals(300, img.getHeight());
        assertEquals(W, img.getPixelColor(0, 0));
        assertEquals(W, img.getPixelColor(399, 299));
    }

    @Test
    public void newGivesTheViewerABlankPicture() {
        ImageViewer v = new ImageViewer();
        choose(v, "File", "New");
        assertBlank(ImageViewer.getImage(v.getViewerId()));
    }

    @Test
    public void openReadsPlainAndRawPpmAndPng() throws IOException {
        ImageViewer v = new ImageViewer();
        // With maxval 15, each value becomes v*255/15, so 5 gives 85 and 15 gives 255; the '#'
        // line is skipped, and values split across lines still parse because tokens end at any
        // white space.
        Image p3 = open(v, file("a.ppm", "P3\n# comment\n2 2\n15\n15 0 0  0 5 0\n0 0 15\n15 15 15\n"));
        assertArrayEquals(new Color[][] {{R, new Color(0, 85, 0)}, {B, W}}, p3.getPixelColors());
        // A raw file one pixel wide and two high, with bytes 255,0,0 then 0,0,255, gives red above
        // blue.
        Image p6 = open(v, file("b.ppm", "P6\n# comment\n1 2\n255\n\377\0\0\0\0\377"));
        assertArrayEquals(new Color[][] {{R}, {B}}, p6.getPixelColors());
        // A new TYPE_INT_RGB image is all zeros, that is black, except pixel (2,0).
        BufferedImage b = new BufferedImage(3, 1, BufferedImage.TYPE_INT_RGB);
        b.setRGB(2, 0, G.getRGB());
        File png = new File(tmp.getRoot(), "c.png");
        ImageIO.write(b, "png", png);
        assertArrayEquals(new Color[][] {{Color.BLACK, Color.BLACK, G}}, open(v, png).getPixelColors());
    }

    @Test
    public void unreadableFilesShowAnErrorAndLeaveABlankPicture() throws IOException {
        ImageViewer v = new ImageViewer();
        // The cases fail differently: P5 is not P3 or P6, 300 is above 255, two raw pixels need
        // six bytes but get three so read returns -1, "x" is not a number, ImageIO returns null
        // for the text, bmp is no known extension, and the missing file raises an IOException.
        String[][] bad = {{"magic.ppm", "P5\n1 1\n255\n\0"}, {"maxval.ppm", "P3\n1 1\n300\n1 2 3\n"},
            {"short.ppm", "P6\n2 1\n255\n\1\2\3"}, {"word.ppm", "P3\n1 1\n255\n1 x 3\n"},
            {"text.png", "not a png"}, {"a.bmp", "BM"}, {"missing.png", null}};
        for (String[] f : bad) {
            File file = f[1] == null ? new File(tmp.getRoot(), f[0]) : file(f[0], f[1]);
            assertBlank(open(v, file));
            // Every error that Picture shows names the file path.
            assertTrue(f[0] + ": " + message, String.valueOf(message).contains(file.getPath()));
        }
    }

    @Test
    public void saveThenOpenGivesTheSamePixels() throws IOException {
        ImageViewer v = new ImageViewer();
        // Color(1,2,3) checks exact values: PPM is written with maxval 255, so each value v is
        // read back as v*255/255 = v.
        Color[][] c = {{R, G, B}, {W, new Color(1, 2, 3), Color.BLACK}};
        for (String name : new String[] {"s.ppm", "s.png"}) {
            ImageViewer.createImage(v.getViewerId(), c);
            File f = new File(tmp.getRoot(), name);
            nextFile = f;
            // Save writes f, and New then replaces the picture, so the later Open must really read
            // the file.
            choose(v, "File", "Save");
            choose(v, "File", "New");
            assertArrayEquals(name, c, open(v, f).getPixelColors());
        }
        // "txt" is neither ppm nor an ImageIO extension, so saveImage only shows an error.
        File f = new File(tmp.getRoot(), "s.txt");
        nextFile = f;
        choose(v, "File", "Save");
        assertTrue(String.valueOf(message).contains("s.txt"));
        assertFalse(f.exists());
    }

    @Test
    public void imageMethodsTakeXAsColumnAndYAsRow() {
        ImageViewer v = new ImageViewer();
        // Three rows of four columns, so width 4 and height 3.
        Color[][] c = new Color[3][4];
        for (Color[] row : c) Arrays.fill(row, Color.BLACK);
        ImageViewer.createImage(v.getViewerId(), c);
        Image img = ImageViewer.getImage(v.getViewerId());
        assertEquals(4, img.getWidth());
        assertEquals(3, img.getHeight());
        // Column 3 of row 1, which is element [1][3].
        img.setPixelColor(3, 1, R);
        assertEquals(R, img.getPixelColors()[1][3]);
        assertEquals(R, img.getRow(1)[3]);
        assertEquals(R, img.getColumn(3)[1]);
        img.setRow(2, new Color[] {G, G, G, B});
        assertArrayEquals(new Color[] {Color.BLACK, R, B}, img.getColumn(3));
        // Writes columns 1 and 2 of rows 0 and 1; reading columns 2 and 3 of rows 0 to 2 then
        // gives W/black, B/R and G/B.
        img.setRectangle(1, 0, new Color[][] {{W, W}, {B, B}});
        assertArrayEquals(new Color[][] {{W, Color.BLACK}, {B, R}, {G, B}}, img.getRectangle(2, 0, 2, 3));
        // getPixelColors builds a new array, so writing into it leaves the picture unchanged.
        img.getPixelColors()[0][0] = R;
        assertEquals(Color.BLACK, img.getPixelColor(0, 0));
        // A 1 by 1 array replaces the image with one of that size.
        img.setPixelColors(new Color[][] {{G}});
        assertEquals(1, img.getWidth());
        assertEquals(G, img.getPixelColor(0, 0));
    }

    @Test
    public void staticCallsReachTheRightViewer() {
        ImageViewer a = new ImageViewer(), b = new ImageViewer();
        choose(a, "File", "New");
        ImageViewer.createImage(b.getViewerId(), new Color[][] {{R, G}});
        assertBlank(ImageViewer.getImage(a.getViewerId()));
        assertEquals(b.myGraphic, ImageViewer.getImage(b.getViewerId()));
        // setImage stores a copy: painting the copy later leaves b's pixel red.
        ImageViewer.setImage(a.getViewerId(), ImageViewer.getImage(b.getViewerId()));
        Image copy = ImageViewer.getImage(a.getViewerId());
        assertArrayEquals(new Color[][] {{R, G}}, copy.getPixelColors());
        assertEquals(a.myGraphic, copy);
        copy.setPixelColor(0, 0, B);
        assertEquals(R, ImageViewer.getImage(b.getViewerId()).getPixelColor(0, 0));
    }

    /**
     * Compiles against target/classes so Ops can see the elrinor classes; getSystemJavaCompiler
     * needs a JDK. Ops has one method named like the File menu's Duplicate, one that throws, and
     * one that takes a parameter.
     */
    private static File compileOps() throws IOException {
        File dir = tmp.newFolder();
        File src = new File(dir, "Ops.java");
        Files.write(src.toPath(), ("import java.awt.Color; import elrinor.*;\n"
            + "public class Ops {\n"
            + "  public void paint() { ImageViewer.getImage().setPixelColor(1, 0, Color.RED); }\n"
            + "  public void Duplicate() { paint(); }\n"
            + "  public void broken() { throw new IllegalStateException(\"oops\"); }\n"
            + "  public void skipped(int n) { }\n"
            + "}\n").getBytes());
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
            "-cp", new File("target/classes").getAbsolutePath(), src.getPath()));
        return new File(dir, "Ops.class");
    }

    private static void waitForUserCode() throws InterruptedException {
        // Joins every live student-code thread so the effects of an op are in place before the
        // check.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t instanceof BasicViewer.StudentCodeThread) t.join();
    }

    private static ImageViewer viewerWithOps() throws IOException {
        ImageViewer v = new ImageViewer();
        choose(v, "File", "New");
        // Add Op stays disabled until code is loaded.
        assertFalse(item(menu(v, "Code"), "Add Op").isEnabled());
        nextFile = ops = compileOps();
        choose(v, "Code", "Load");
        return v;
    }

    private static Color paintedPixel(ImageViewer v) throws InterruptedException {
        waitForUserCode();
        return ImageViewer.getImage(v.getViewerId()).getPixelColor(1, 0);
    }

    @Test
    public void loadedOpsRunFromMyOps() throws Exception {
        ImageViewer v = viewerWithOps();
        JPopupMenu myOps = menu(v, "My Ops");
        assertNull(item(myOps, "skipped"));
        // After a cancelled Load, Reload must still find the earlier class file to rebuild the
        // emptied My Ops menu, because paint is chosen from it next.
        nextFile = CANCEL;
        choose(v, "Code", "Load");
        myOps.removeAll();
        choose(v, "Code", "Reload");
        choose(v, "My Ops", "paint");
        assertEquals(R, paintedPixel(v));
        choose(v, "My Ops", "broken");
        waitForUserCode();
        assertTrue(String.valueOf(message).startsWith("java.lang.IllegalStateException: oops\nOps.broken(Ops.java:5)"));
        // With the class file gone, Reload, Add Op and a listed op each report a
        // ClassNotFoundException naming its path.
        assertTrue(ops.delete());
        for (String[] c : new String[][] {{"Code", "Reload"}, {"Code", "Add Op"}, {"My Ops", "paint"}}) {
            message = null;
            choose(v, c[0], c[1]);
            assertEquals("java.lang.ClassNotFoundException: Cannot read " + ops.getPath(), message);
        }
    }

    @Test
    public void addOpAddsTheMethodChosenInItsPopup() throws Exception {
        ImageViewer v = viewerWithOps();
        JPopupMenu myOps = menu(v, "My Ops");
        int n = myOps.getComponentCount();
        choose(v, "Code", "Add Op");
        // Add Op shows a popup of method names, which is the first element of the selected menu
        // path.
        JPopupMenu popup = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
        item(popup, "paint").doClick(0);
        // The chosen method is appended to My Ops at index n.
        assertEquals(n + 1, myOps.getComponentCount());
        ((JMenuItem) myOps.getComponent(n)).doClick(0);
        assertEquals(R, paintedPixel(v));
    }

    @Test
    public void duplicateOpensAViewerWithItsOwnPictureAndRunsNoOp() throws Exception {
        ImageViewer v = viewerWithOps();
        choose(v, "File", "Duplicate");
        // The pixel stays white, so choosing File/Duplicate did not run the Ops method of the same
        // name.
        assertEquals(W, paintedPixel(v));
        ImageViewer d = null;
        for (Frame f : Frame.getFrames())
            if (f instanceof ImageViewer && ((ImageViewer) f).getViewerId() == v.getViewerId() + 1) d = (ImageViewer) f;
        assertEquals("Image Viewer " + d.getViewerId(), d.getTitle());
        assertTrue(d.isShowing());
        choose(d, "File", "New");
        assertNotSame(ImageViewer.getImage(v.getViewerId()), ImageViewer.getImage(d.getViewerId()));
    }

    @Test
    public void exitClosesOnlyItsViewer() {
        ImageViewer a = new ImageViewer(), b = new ImageViewer();
        choose(a, "File", "Exit");
        assertFalse(a.isDisplayable());
        assertTrue(b.isShowing());
    }

    @Test
    public void aboutShowsItsText() {
        ImageViewer v = new ImageViewer();
        choose(v, "Help", "About");
        assertEquals(v.getAboutMessage(), message);
    }

    @Test
    public void mousePressShowsItsPosition() {
        ImageViewer v = new ImageViewer();
        // A press at (12,34) shows its coordinates as "x,y" in the status label.
        v.drawingPanel.dispatchEvent(new MouseEvent(v.drawingPanel, MouseEvent.MOUSE_PRESSED, 0, 0, 12, 34, 1, false));
        assertEquals("12,34", v.statusLabel.getText());
    }
}
