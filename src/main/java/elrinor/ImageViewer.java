package elrinor;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.reflect.Method;
import java.util.ArrayList;

import javax.swing.JPanel;

/**
 * ImageViewer
 * This class defines the image viewer graphic user interface (GUI).
 *
 * 
 */

public class ImageViewer extends BasicViewer {

    private static final long serialVersionUID = 1L;
    
    /**
     * Shared by every viewer in the program. locateImage pairs an image with a viewer by comparing
     * getNumber with the viewer id.
     */
    private static ArrayList<Picture> myImages;
    private static ArrayList<ImageViewer> viewerList;
    private int viewerId;
    /**
     * Ids start at 1 and rise by one for each viewer constructed. They are never reused.
     */
    private static int viewerCount = 1; 
    /**
     * This field and currentViewerId are set when a student method starts, so static calls from
     * that code reach the viewer that ran it.
     */
    private static Image currentImage;
    private static int currentViewerId; 

    /************************************************************
     * Constructor 
     * 
     * Initializes the program variables.
     ************************************************************/
    public ImageViewer() {
        super();
        System.out.println ("Launching image viewer...");
        viewerId = viewerCount;
        setTitle("Image Viewer " + viewerId);
        setVisible(true);
        // Only the first viewer creates the shared lists. Viewers made later through Duplicate add
        // themselves to the same lists.
        if (viewerCount == 1) {
            myImages = new ArrayList<Picture> ();
            viewerList = new ArrayList<ImageViewer> ();
        }
        viewerList.add(this);
        viewerCount++;
        // Each call adds a separate filter to the image chooser.
        setFileExtension("ppm");
        setFileExtension("png");
        setFileExtension("gif");
        setFileExtension("jpg");
        drawingPanel.addMouseListener(new MouseHandler ());
        System.out.println("Done");
    }
    
    /****************************************************************************
     * createGraphic
     * 
     * Reads an image from a file and makes it the graphic of this viewer
     * 
     * @param p JPanel The drawing surface
     * @param fileName String, file to read the image from
     * @return a Displayable version of the graphic
     ****************************************************************************/
    protected Displayable createGraphic(JPanel p, String fileName) {
        removeCurrentImage();
        Picture img = new Picture (fileName);
        updateImage(img);
        return img;
    }
    
    public static void delay (final long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }
    
    private void updateImage(Picture img) {
        currentImage = img;
        myImages.add(img);
        img.setParent(this);
        // The window fits the image plus a margin but never shrinks below 500x400. An 800x600
        // image gives 810x670.
        setSize (Math.max(500, img.getWidth()+10), Math.max(400, img.getHeight()+70));
        // Fills myGraphic only when it is unset. The callers assign the returned picture
        // themselves.
        if (myGraphic == null) myGraphic = img;
        repaint();
    }
    
    private void removeCurrentImage() {
        // Drops this viewer's previous image from the shared list before a new one is added for
        // the same id.
        Image img = getImage(viewerId);
        if (img != null) myImages.remove(img);
    }
    
    /**
     * createGraphic
     * 
     * @param p JPanel The drawing surface
     * @return a Displayable version of the graphic
     */
    protected Displayable createGraphic(JPanel p) {
        removeCurrentImage();
        Picture img = new Picture();
        img.setParent(this);
        updateImage(img);
        return img;
    }
    
    /**
     * saveGraphic
     * 
     * @param fileName String, filename to save image to
     */

    protected void saveGraphic(String fileName) {
        ((Picture)getImage(viewerId)).saveImage(fileName);
    }

    /**
     * Returns the image captured when the last student method started, which may not be the one
     * shown now.
     */
    public static synchronized Image getImage() {
        return currentImage;
    }
    
    public static void createImage (int viewerNumber, Color[][] c) {
        // Replaces the given viewer's image with a picture built from the color array.
        Image img = new Picture (c);
        if (img != null)
            System.out.println ("Create image: img not null");
        else
            System.out.println ("Create image: img is null");
        setImage (viewerNumber, img);
    }
    
    public static synchronized void createImage(Color[][] c) {
        Image img = new Picture(c);
        // Targets the viewer that most recently started a student method.
        setImage(currentViewerId, img);
    }
    
    /**
     * setImage
     * 
     * @param viewerNumber
     * @param image
     */
    public static void setImage(int viewerNumber, Image image) {
        ImageViewer targetViewer = locateViewer(viewerNumber);
        // Any other Image type, or a number with no viewer, is only reported on standard output.
        if (image instanceof Picture && targetViewer != null) {
            // copy the image object
            Picture targetImage = locateImage(viewerNumber);
            myImages.remove(targetImage);
            targetViewer.createGraphic(new Picture ((Picture) image));
        }
        else 
            System.out.println ("Set image failed");
    }

    /**
     * createGraphic
     * @param img Picture to be displayed
     */
    private void createGraphic(Picture img) { // mimic createImage
        if (img != null){
            updateImage(img);
            myGraphic = img;
        }
        else System.out.println ("Create graphic failed: this/img is null");
    }
    
    /**
     * locateViewer
     * 
     * @param number integer viewer number
     * @return ImageViewer with matching id or null
     */
    private static ImageViewer locateViewer (int number) {
        ImageViewer viewer = null;
        // loop through the image list to find the viewer
        for (int i=0; i<viewerList.size(); i++) {
            if (viewerList.get(i).getViewerId() == number) {
                viewer = viewerList.get(i);
            }
        }
        return viewer;
    }
    
    /**
     * getImage 
     * 
     * static (productivity) method to get an image object
     * given the number
     * 
     * 
     * @param number, integer image number
     * @return Image with matching id, or null if no image matches
     */
    public static Image getImage (int number) {
        return locateImage(number);
    }
    
    private static Picture locateImage (int number) {
        Picture img = null;
        // loop through the image list to search for a match on the viewer
        for (int i=0; i<myImages.size(); i++) {
        	// If several pictures match, the last one in the list wins.
        	if (myImages.get(i).getNumber() == number) {
                img = myImages.get(i);
            }
        }
        return img;
    }


    /**
     * getViewerId
     * 
     * @return integer ID of the image viewer
     */
    public int getViewerId () {
        return viewerId;
    }
    
    protected void setCurrentImage() {
            currentImage = getImage(viewerId);
    }
    
    /**
     * executeInstanceMethod
     * Runs the instance method on a separate thread.
     * 
     * @param m Method to be executed
     * @param studentClass Class object that is currently loaded
     * @throws ElrinorException 
     */
    protected void executeInstanceMethod (Method m, Class <?> studentClass) throws ElrinorException {
        // Captured before the thread starts, so static calls made by the student code go to the
        // viewer whose menu was used.
        setCurrentImage();
        currentViewerId = viewerId;
        statusLabel.setText("Executing method " + m.getName() + " in class " + studentClass.getName());
        // Student code runs off the event thread, so the window can still repaint while that code
        // runs.
        StudentCodeThread t = new StudentCodeThread (m, studentClass);
        t.start();
    }
    
    /**
     * MouseHandler
     *
     * Determines if user has clicked a mouse button in the drawing panel
     * When the user presses the mouse button, the coordinates of that
     * point are displayed in the status bar.
     * 
     * 
     */
    private class MouseHandler implements MouseListener {
        public void mouseClicked(MouseEvent event) {
        }
        public void mouseEntered (MouseEvent event) {
            return;
        }
        public void mouseExited (MouseEvent event) {
            return;
        }
        public void mousePressed (MouseEvent event) {
            // Pixel coordinates relative to the drawing panel's top-left corner.
            int x = event.getX();
            int y = event.getY();
            statusLabel.setText (x + "," + y);
        }
        public void mouseReleased (MouseEvent event) {
            return;
        }
    }
    
    protected String getAboutMessage() {
        String s = "Elrinor\n"; 
        s += "Jane Doe\n"; 
        s += "Department of Computer Science\n"; 
        s += "Example University\n"; 
        s += "author@university.example\n"; 
        s += "Version 2.0\n";
        s += "December 21, 2009\n\n";
        s += "(c) Copyright Elrinor contributors and others 2009.  All rights reserved.\n";
        s += "Visit http://www.university.example/elrinor"; 
        return s;
    }
}
