package elrinor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.border.BevelBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Menu items are dispatched by their label text. Subclasses supply graphic creation, saving, how a
 * chosen method runs, and the About text.
 */
abstract class BasicViewer extends JFrame {
    private static final long serialVersionUID = 1L;
    private String studentClassName; // e.g. imageop
    private Class<?> studentClass;
    protected Displayable myGraphic;
    private final int FILE_OPEN = 1;
    private final int FILE_SAVE = 2;
    protected DrawPanel drawingPanel;
    protected JFrame self = this;
    private Container cp;
    protected JPanel statusBar;
    protected JLabel statusLabel;
    protected JMenuBar menuBar;
    protected JMenu fileMenu, codeMenu, helpMenu;
    private ActionEventHandler aeh;
    private JMenu customOp;
    private JFileChooser dfc; // used to select file containing image or graphic
    private JFileChooser cfc; // used to select file containing student code in binary
    private ArrayList<OpList> customOps;
    public boolean studentClassLoaded;
    private JMenuItem reloadMenuItem;
    private JMenuItem addOpMenuItem;
    
    protected static BasicViewer currentViewer; 
    
    /**
     * setFileExtension
     * 
     * Set the file extension for the image source file
     * 
     * @param ext String
     */
    protected void setFileExtension(String ext) {
        // A null extension is ignored. Each call adds one more filter to the image chooser.
        if (ext != null) {
            dfc.addChoosableFileFilter (new FileNameExtensionFilter(ext + " files", ext));
            dfc.setDialogTitle("Select file to open");     
        }
    }

    // short class to associated a string with an operation
    private class OpList {
        private String command;
        private String methodName;
        public OpList (String opName, String mName) {
            command = opName;
            methodName = mName;
        }
        private String getMethodName () {
            return methodName;
        }
    }
    
    /****************************************************************************
     * addOperation This method adds student methods to the drop down menus --
     * operations are looked up with a linear search.
     * 
     * @param opName
     *            String, the name that shows in the menu that is seen by the
     *            user
     * @param methodName
     *            String, the name of the method to be executed
     ****************************************************************************/
    protected void addOperation(String opName, String methodName) {
        // Entries are never removed here. The lookup in actionPerformed takes the first entry
        // whose command matches.
        customOps.add(new OpList(opName, methodName));
    }
    
    /****************************************************************************
     * Constructor. Should be called by subclass constructors
     ****************************************************************************/
    public BasicViewer() {
        setTitle("Basic Viewer 1.0");
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        cp = getContentPane();
        cp.setLayout(new BorderLayout());
        drawingPanel = makeDrawingPanel(); 
        statusBar = createStatusBar();
        cp.add(drawingPanel, BorderLayout.CENTER);
        cp.add(statusBar, BorderLayout.SOUTH);
        // This must come before buildMenu, which attaches this handler to every menu item.
        aeh = new ActionEventHandler();
        buildMenu();
        customOps = new ArrayList<OpList> ();
        dfc = new JFileChooser(".");
        // With the catch-all filter off, the chooser offers only the filters added by
        // setFileExtension.
        dfc.setAcceptAllFileFilterUsed(false);
        cfc = new JFileChooser(".");
        cfc.setAcceptAllFileFilterUsed(false);
        cfc.setDialogTitle("Select class file to load");     
        cfc.setFileFilter(new FileNameExtensionFilter("Java Class Files", "class"));
        // Sizes the frame to the 500x400 drawing panel plus the status bar and menu bar.
        pack();
    }
    
    /****************************************************************************
     * buildMenu
     * 
     * This method sets up the GUI menus for the image viewer
     ****************************************************************************/
    protected void buildMenu() {
        menuBar = new JMenuBar(); // create a new menu bar

        // file menu
        fileMenu = new JMenu("File");
        
        // code menu
        codeMenu = new JMenu("Code");

        // An item's action command is its label, and actionPerformed compares these exact strings,
        // so renaming a label means changing the matching branch too.
        JMenuItem menuItem = new JMenuItem("New"); // New menu item
        menuItem.addActionListener(aeh);
        fileMenu.add(menuItem);
        menuItem = new JMenuItem("Open"); // Read menu item
        menuItem.addActionListener(aeh);
        fileMenu.add(menuItem);
        menuItem = new JMenuItem("Save"); // Save menu item
        menuItem.addActionListener(aeh);
        fileMenu.add(menuItem);
        menuItem = new JMenuItem("Load"); // Load class menu option
        menuItem.addActionListener(aeh);
        codeMenu.add(menuItem);
        reloadMenuItem = new JMenuItem("Reload"); // Reload class menu option
        reloadMenuItem.addActionListener(aeh);
        // Stays disabled until a class file has been chosen, because reloading needs the stored
        // class name and file path.
        reloadMenuItem.setEnabled(false);
        codeMenu.add(reloadMenuItem);
        addOpMenuItem = new JMenuItem("Add Op"); // Add Op menu option
        addOpMenuItem.addActionListener(aeh);
        // Like Reload, it needs the stored class name and file path.
        addOpMenuItem.setEnabled(false);
        codeMenu.add(addOpMenuItem);
        menuItem = new JMenuItem("Duplicate"); // Launches new instance of current viewer
        menuItem.addActionListener(aeh);
        fileMenu.add(menuItem);
        menuItem = new JMenuItem("Exit"); 
        menuItem.addActionListener(aeh);
        fileMenu.add(menuItem);

        menuBar.add(fileMenu);  // add File menu to menu bar
        menuBar.add(codeMenu);
        
        customOp = new JMenu("My Ops"); // menu of the student's ops
        menuBar.add(customOp);
        
        helpMenu = new JMenu("Help"); // add Help menu item
        menuItem = new JMenuItem("About");
        menuItem.addActionListener(aeh);
        helpMenu.add(menuItem);
        menuBar.add(helpMenu);

        setJMenuBar(menuBar);  // set the menubar for the frame
    }

    /****************************************************************************
     * makeDrawingPanel a factory method for generating the drawing panel.
     * 
     * Override this method if you want to customize this feature.
     * 
     * @return a JPanel view of the graphic. Default is a DrawPanel instance
     ****************************************************************************/
    protected DrawPanel makeDrawingPanel() {
        DrawPanel p = new DrawPanel();
        p.setPreferredSize (new Dimension (500, 400));
        p.setLayout(null);
        p.setBackground(Color.YELLOW);
        return p;
    }
    
    /**
     * createStatusBar()
     * 
     * This method adds a status bar message at the bottom of the frame
     * 
     * @return JPanel - the status bar
     */
    private JPanel createStatusBar() {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        statusLabel = new JLabel("None");
        panel.add(statusLabel, BorderLayout.CENTER);
        panel.setBorder(new BevelBorder(BevelBorder.LOWERED));
        return panel;
    }
    
    /****************************************************************************
     * DrawPanel Uses Displayable.display() method to show the drawable object
     ****************************************************************************/
    protected class DrawPanel extends JPanel {

        private static final long serialVersionUID = 1L;

        @Override
        public void paintComponent(Graphics g) {
            // Nothing is painted until a graphic has been created or opened.
            if (myGraphic != null) myGraphic.display(g);
        }
    }

    /*
     * locateFile displays a dialog box to either open or save a file The
     * mode determines if it is an open or save dialog
     */
    private String locateFile(JFileChooser fc, int mode) {
        // Stays null when the dialog is cancelled or when mode is neither FILE_OPEN nor FILE_SAVE.
        String fileName = null;
        int retVal = JFileChooser.CANCEL_OPTION;
        if (mode == FILE_OPEN)
            retVal = fc.showOpenDialog(null);
        else if (mode == FILE_SAVE)
            retVal = fc.showSaveDialog(null);
        if (retVal == JFileChooser.APPROVE_OPTION)
            fileName = fc.getSelectedFile().getPath();
        return fileName;
    }


    /*****************************************************************************************
     * This class sets up all the button and menu event handling for the GUI
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */

    private class ActionEventHandler implements ActionListener {
        private String studentClassFile; 
        public void actionPerformed(ActionEvent e) {
            // Each command is tested in one else-if chain, so only a label that matches none of
            // them reaches the final else and its op lookup.
            if (e.getActionCommand().equals("Duplicate")) {
                statusLabel.setText("Duplicating...");
                try {
                    // Needs a public no-argument constructor on the concrete viewer class, which
                    // shows its own window.
                    BasicViewer t = (BasicViewer) self.getClass().newInstance();
                    t.setVisible(true);
                } catch (InstantiationException e1) {
                    e1.printStackTrace();
                } catch (IllegalAccessException e1) {
                    e1.printStackTrace();
                }
            }
            else if (e.getActionCommand().equals("About")) {
                JOptionPane.showMessageDialog(self, getAboutMessage());
            }
            else if (e.getActionCommand().equals("Exit")) {
                statusLabel.setText("Exiting program...");
                // Disposes only this frame, so duplicated viewers stay open.
                self.dispose();
            }
            else if (e.getActionCommand().equals("New")) { // action code
                myGraphic = createGraphic(drawingPanel);
                statusLabel.setText("Creating graphic.." + myGraphic);
            }
            else if (e.getActionCommand().equals("Open")) {
                String fileName = 
                    locateFile(dfc, FILE_OPEN);
                if (fileName != null) {
                    statusLabel.setText("Reading graphic from file..." + fileName);
                    myGraphic = createGraphic(drawingPanel, fileName);
                }
            }
            else if (e.getActionCommand().equals("Save")) {
                // Uses the same chooser as Open, so the offered types match the image filters.
                String fileName = locateFile(dfc, FILE_SAVE);
                if (fileName != null) {
                    statusLabel.setText("Saving graphic to file...");
                    saveGraphic(fileName);
                }
            }
            else if (e.getActionCommand().equals("Load")) { // Add student code
                loadClass();
            }
            else if (e.getActionCommand().equals("Reload")) { 
                if (studentClassLoaded) {
                    resetUserOps(studentClassName);
                }
            }
            else if (e.getActionCommand().equals("Add Op")) { // Add student code
                locateMethod();
            }
            else { // subclasses can define a list of student ops here...
                // Any other command is taken to be the label of a custom op.
                String s = e.getActionCommand();
                String methodName = null;
                // systematic search of list for matching operation
                for (int i=0; i<customOps.size(); i++) { // go through the list
                    if (s.equals(customOps.get(i).command))  {
                        methodName = customOps.get(i).getMethodName();
                        break;
                    }
                }
                if (methodName != null) { // a match was found in the list
                    statusLabel.setText("Executing " + methodName);
                    try {
                        // The class is read from its file again before each run, so a recompiled
                        // class file is used without choosing Reload.
                        reloadStudentClass();
                        statusLabel.setText("Locating " + studentClassName);
                        Method m;
                        // With null parameter types, this finds only a no-argument method declared
                        // in the class itself.
                        m = studentClass.getDeclaredMethod(methodName, (Class[]) null);
                        executeInstanceMethod (m, studentClass);
                    } catch (SecurityException e1) {
                        e1.printStackTrace();
                    } catch (NoSuchMethodException e1) {
                        JOptionPane.showMessageDialog(self, e1.toString(), "Elrinor Error", JOptionPane.ERROR_MESSAGE);
                    }
                    catch (IllegalArgumentException e1) {
                        e1.printStackTrace();
                    } catch (ClassNotFoundException e1) {
                        JOptionPane.showMessageDialog(self, e1.toString(), "Elrinor Error", JOptionPane.ERROR_MESSAGE);
                    } catch (ElrinorException e1) {
                        JOptionPane.showMessageDialog(self, e1.getMessage(), "Elrinor Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
            // Runs after every command, whether or not it succeeded.
            repaint();
        } 
        
        /**
         * loadClass()
         * 
         * This method loads the custom operation menu options
         * 
         */
        private void loadClass() {
            String fileName = 
                locateFile(cfc, FILE_OPEN);
            if (fileName != null) {
                studentClassFile = fileName;
                statusLabel.setText("Reading file " + studentClassFile);
                // The name is the text between the last backslash and the last dot, so
                // "C:\work\Ops.class" gives "Ops". A path with forward slashes keeps its
                // directories, as in "/home/u/Ops", and loadClass trims that down to "Ops".
                studentClassName =
                    studentClassFile.substring(
                            studentClassFile.lastIndexOf('\\')+1,
                            studentClassFile.lastIndexOf('.'));
                statusLabel.setText("Loading student class..." + studentClassName);
                studentClassLoaded = true;
                reloadMenuItem.setEnabled(true);
                addOpMenuItem.setEnabled(true);
                resetUserOps(studentClassName);
            }
            else {
                statusLabel.setText("Failed to load file "+ fileName);
            }
        }
 
        private final void resetUserOps(String studentClassName) {
            try {
                reloadStudentClass();
            } catch (ClassNotFoundException e1) {
                JOptionPane.showMessageDialog(self, e1.toString(), "Elrinor Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            
            Method[] m = studentClass.getDeclaredMethods();
            // The menu is cleared and rebuilt from the declared methods of the freshly loaded
            // class.
            customOp.removeAll();
            
            for (int i=0; i<m.length; i++) {
                // Every declared name is offered, but addUserOp keeps only names that getMethod
                // resolves with no parameters.
                addUserOp(m[i].getName());
            }
            
        }
        
        private void reloadStudentClass() throws ClassNotFoundException {
            // A new loader is used for each load, because one loader cannot define the same class
            // name twice.
            MyClassLoader mcl = new MyClassLoader();
            studentClass = mcl.loadClass(studentClassName, studentClassFile);
        }

        /**
         * locateMethod()
         * 
         * display student methods as a pop up menu
         * 
         */
        private void locateMethod() {
            statusLabel.setText("Adding op..");
            try {
                reloadStudentClass();
            } catch (ClassNotFoundException e1) {
                JOptionPane.showMessageDialog(self, e1.toString(), "Elrinor Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            
            Method[] m = studentClass.getDeclaredMethods();
            
            JPopupMenu pop = new JPopupMenu();
            PopUpListener pul = new PopUpListener ();
            
            for (int i=0; i<m.length; i++) {
                JMenuItem item = new JMenuItem (m[i].getName());
                item.addActionListener(pul);
                pop.add(item);
            }
            // This item has no listener, so choosing it just closes the popup.
            pop.add(new JMenuItem ("Never mind"));
            
            // Placed at 50,50 in drawing-panel coordinates.
            pop.show (drawingPanel, 50, 50);
        }
        
        private final void addUserOp (String methodSelected) {
            Method mthd = null;
            
            try {
                // Finds only public no-argument methods, inherited ones included. A
                // NoSuchMethodException is ignored, so methods that take parameters or are not
                // public get no menu item.
                mthd = studentClass.getMethod(methodSelected, (Class <?>[]) null);
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
            }
             
            if (mthd != null) {
                // add menu option for this method if it exists on the selected student class
                addOperation (methodSelected, methodSelected);
                JMenuItem m = new JMenuItem (methodSelected);
                // Uses the main handler, so choosing this item goes through the custom-op branch
                // of actionPerformed.
                m.addActionListener (aeh);
                customOp.add(m);
            }
        }

        private class PopUpListener implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                String methodSelected = e.getActionCommand();
                if (!methodSelected.equals("Never mind")) {
                    statusLabel.setText("Method " + methodSelected + " selected");
                    addUserOp(methodSelected);
                }
            }
        }
    }

    private class MyClassLoader extends ClassLoader {
      @SuppressWarnings({ "unchecked" })
    public Class loadClass(String scName, String scFile) throws ClassNotFoundException {
    	try {
            // Backslashes become slashes so a Windows path forms a file URL: "C:\a\Ops.class"
            // becomes "file:C:/a/Ops.class".
            String url = "file:" + scFile.replace('\\', '/');
            URL myUrl = new URL(url);
            URLConnection connection = myUrl.openConnection();
        	InputStream input = connection.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // Reads one byte at a time until read returns -1 at end of stream.
            int data = input.read();
            
            while(data != -1){
                buffer.write(data);
                data = input.read();
            }
            
            input.close();
            
            byte[] classData = buffer.toByteArray();
            
            // Only the text after the last '/' is kept. With no '/', index is 0 and the whole name
            // is used. defineClass throws NoClassDefFoundError if this name does not match the
            // class name stored in the bytes.
            int index = scName.lastIndexOf('/') + 1;
            
            return defineClass(scName.substring(index), classData, 0, classData.length);
        
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        // Reached only after a read failure, which callers get as a ClassNotFoundException.
        throw new ClassNotFoundException("Cannot read " + scFile);
    }
    }


    /**
     * delay - freezes control flow for the specified number of milliseconds
     * 
     * @param millis - duration of delay in milliseconds
     */
    public static void delay (final long millis) {
        try {
            // An interruption is printed and ends the delay early.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }
    
    // the following methods need to be overridden in the concrete classes
    protected abstract Displayable createGraphic (JPanel p, String fileName);
    protected abstract Displayable createGraphic (JPanel p);
    protected abstract void saveGraphic(String fileName);
    /**
     * Called on the event thread once the method is found. The implementation decides which thread
     * runs it.
     */
    protected abstract void executeInstanceMethod(Method m, Class<?> studentClass) throws ElrinorException;
    protected abstract String getAboutMessage();
    
    /**
     * This class implements multithreading for student code execution
     * 
     * 
     *
     */
    protected class StudentCodeThread extends Thread {
        Class studentClass;  
        Method studentMethod;
        JFrame viewerFrame; 
        public StudentCodeThread (Method m, Class <?> c) {
            studentMethod = m;
            studentClass = c;
        }
        public void run () {
            try {
                // Each run creates a new instance through the student class's no-argument
                // constructor and calls the method with no arguments.
                studentMethod.invoke(studentClass.newInstance(), (Object[])null);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                } catch (InvocationTargetException e) {
                e.printStackTrace();
                // The cause is the exception thrown inside the student method itself.
                Throwable t = e.getCause();
                String msg = t.toString();
                StackTraceElement[] trace = t.getStackTrace();
                for (int i=0; i<trace.length; i++) {
                    String s = trace[i].toString();
                    // Only stack frames that mention the student class are appended, so the dialog
                    // points at the student's own lines.
                    if (s.contains(studentClass.getName()))
                        msg += "\n" + s; 
                }
                JOptionPane.showMessageDialog(self, msg, "Elrinor Error", JOptionPane.ERROR_MESSAGE);
            } catch (InstantiationException e) {
                e.printStackTrace();
            }
            // Repaints once the student method ends, so its changes to the image appear.
            repaint();
        }
    }
}
