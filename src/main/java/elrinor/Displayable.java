/*
 * Declares one method through which an object draws itself onto Graphics.
 */
package elrinor;

import java.awt.Graphics;

interface Displayable {
    public void display(Graphics g);
}
