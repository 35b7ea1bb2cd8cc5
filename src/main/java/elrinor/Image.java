package elrinor;

import java.awt.Color;

/**
 * Image interface
 * 
 * This interface includes methods that are specific to image
 * data structures.
 * 
 * 
 */

public interface Image {
    /**
     * Operations that student code uses to read and change the pixels of an image returned by
     * ImageViewer.getImage.
     */
    public int getHeight();
    public int getWidth();
    public Color[][] getPixelColors ();
    public void setPixelColors (Color [][] pixels);
    public Color getPixelColor (int x, int y);
    public void setPixelColor (int x, int y, Color c);
    public Color[] getRow (int row);
    public void setRow (int row, Color[] pixels);
    public Color[] getColumn (int column);
    public Color[][] getRectangle (int x, int y, int width, int height);
    public void setRectangle (int x, int y, Color[][] colors);
}
