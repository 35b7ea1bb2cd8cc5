package elrinor;

class LaunchViewer {

    /**
     * This method starts the viewer from the command line.
     */
    public static void main(String[] args) {
        // The constructor shows the window itself, and this first viewer gets id 1.
        new ImageViewer();
    }
    
}
