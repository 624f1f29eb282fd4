/*
 * Builds a Swing desktop in which every opened PDF gets its own internal frame, and a shared
 * toolbar and menu act on whichever frame is selected. Files come from the command line or a file
 * chooser. openDocument defers to openFile, which builds a PDFReader (asking for a password if
 * needed), wraps it in a PDF and hands it to a new DocumentFrame. Frame activation and closing
 * call updateState, which points currentFrame at the selected frame and enables or disables the
 * zoom, print, tile and info controls. All user-visible text comes from per-class string arrays
 * built by each class's decode routine.
 */
package org.galteza.pdf2.viewer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDesktopPane;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.filechooser.FileFilter;

import org.galteza.pdf2.PDF;
import org.galteza.pdf2.PDFReader;
import org.galteza.pdf2.PasswordException;

/**
 * Swing viewer that shows each opened PDF document in its own internal frame.
 */
public class PDFViewer extends JPanel {

    private JDesktopPane desktop;
    private JComboBox zoomCombo;
    private JButton openButton;
    private JButton printButton;
    private JToolBar toolBar;
    private JMenu fileMenu;
    private JMenu windowMenu;
    private JMenu infoMenu;
    private JMenuItem openItem;
    private JMenuItem tileItem;
    private JMenuItem infoItem;
    private JMenuBar menuBar;
    private JPanel toolPanel;

    /**
     * Cascade slot for the next opened frame; openFile wraps it within 0..9 and the close listener
     * lowers it.
     */
    private int frameCount = 0;
    private DocumentFrame currentFrame;
    private JFrame frame;
    /**
     * Holds the most recently opened PDF; openFile overwrites it before passing it to the new
     * frame.
     */
    private PDF document;
    /**
     * Rendering resolution, where 72 stands for 100%; the zoom listener recomputes it before
     * pushing it to the current frame.
     */
    private float dpi;
    /**
     * Start folder for the file chooser; it is read only when the chooser is built.
     */
    File currentDirectory;
    JFileChooser fileChooser;

    PDFViewer(JFrame frame) {
        this.frame = frame;
        try {
            //Use the system look and feel
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (Exception e) {}

        buildUI();
    }

    /**
     * Builds the toolbar, the desktop and the menus, and installs the menu bar on the owning
     * JFrame, so the frame must exist before construction. Controls that need a document (print,
     * zoom, tile, info) start disabled and are later switched by updateState.
     */
    private void buildUI() {
        dpi = 72.0f;
        int defSize = 32;
        setPreferredSize(new Dimension(500, 500));

        // Make the toolbar
        toolPanel = new JPanel();
        toolPanel.setBorder(BorderFactory.createEtchedBorder());

        toolBar = new JToolBar();
        toolBar.setLayout(new FlowLayout(FlowLayout.LEFT, 3, 0));
        toolBar.setBorder(BorderFactory.createEmptyBorder());

        // Both buttons are 62x32 (defSize*2-2 by defSize).
        openButton = new JButton(s[22]);
        openButton.setToolTipText(s[21]);
        printButton = new JButton(s[9]);
        printButton.setToolTipText(s[4]);
        printButton.setEnabled(false);

        // Create the menubar
        menuBar =new JMenuBar();
        fileMenu = new JMenu();
        openItem = new JMenuItem();
        windowMenu = new JMenu();
        tileItem = new JMenuItem();
        tileItem.setEnabled(false);
        infoMenu = new JMenu();
        infoItem = new JMenuItem();
        infoItem.setEnabled(false);

        setLayout(new BorderLayout());

        //Lay out the toolbar
        toolPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

        openButton.setPreferredSize(new Dimension(defSize*2-2, defSize));
        openButton.addActionListener(new ActionListener () {
            public void actionPerformed(ActionEvent evt) {
                openDocument(null);
            }
        });
        toolBar.add(openButton);

        printButton.setPreferredSize(new Dimension(defSize*2-2, defSize));
        printButton.addActionListener(new ActionListener () {
            public void actionPerformed(ActionEvent evt) {
                // Only reachable once updateState has enabled the button, which it does only when
                // currentFrame is non-null.
                currentFrame.print();
            }
        });
        toolBar.add(printButton);

        String[] comboItems = {s[17],s[23],s[2],s[26],s[12],
                s[3],s[27],s[24],s[8],
                s[19],s[18],s[14],s[13], s[5]};
        zoomCombo = new JComboBox(comboItems);
        // When the system property at s[30] begins with s[15], the combo's font is shrunk to 10pt.
        if (System.getProperty(s[30]).toLowerCase().startsWith(s[15]))
            zoomCombo.setFont(zoomCombo.getFont().deriveFont(Font.PLAIN, 10.0f));
        zoomCombo.setEnabled(false);
        // Runs before the listener is attached, so this default selection fires no zoom change.
        zoomCombo.setSelectedIndex(4);
        zoomCombo.setPreferredSize(new Dimension(defSize*2+4, defSize));
        zoomCombo.setEditable(false);
        zoomCombo.setToolTipText(s[28]);
        zoomCombo.addActionListener( new ActionListener () {
            public void actionPerformed(ActionEvent evt) {
                JComboBox cb = (JComboBox)evt.getSource();
                if (cb.getSelectedItem() == null){
                    return;
                }

                // The chosen item is trimmed and parsed as a percentage, then turned into dpi as
                // percent × 0.72. For example 150 gives 108 dpi and 100 gives the 72 dpi base.
                StringBuffer zoomScaleStr = new StringBuffer(
                        (String) cb.getSelectedItem());
                zoomScaleStr.deleteCharAt(zoomScaleStr.lastIndexOf(""));

                float zoomScale = Float.parseFloat(zoomScaleStr.toString());

                dpi = zoomScale * 0.72f;

                // The frame keeps the label text so updateState can reselect it when this frame
                // becomes active again.
                currentFrame.setPercent((String) cb.getSelectedItem());
                currentFrame.setDPI(dpi);
            }
        });
        toolBar.add(zoomCombo);
        toolPanel.add(toolBar);

        add(toolPanel, s[10]);

        // Create the desktop
        desktop = new JDesktopPane();
        desktop.setBackground(Color.GRAY);
        add(desktop, s[6]);

        // Lay out the menubar
        menuBar.setDoubleBuffered(true);
        fileMenu.setText(s[25]);

        openItem.setText(s[11]);
        openItem.addActionListener(new ActionListener () {
            public void actionPerformed(ActionEvent evt) {
                openDocument(null);
            }
        });
        fileMenu.add(openItem);
        menuBar.add(fileMenu);

        infoMenu.setText(s[29]);
        infoItem.setText(s[7]);
        infoItem.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent evt){
                // Shows a modal document info dialog for the selected frame's viewport. The menu
                // item is enabled only when a frame is selected.
                PDFViewport vp = currentFrame.getViewPort();
                new DocumentInfoDialog(frame, vp, true);
            }
        });
        infoMenu.add(infoItem);
        menuBar.add(infoMenu);

        windowMenu.setText(s[20]);
        tileItem.setText(s[16]);
        tileItem.addActionListener(new ActionListener () {
            public void actionPerformed(ActionEvent evt) {
                tileWindows();
            }
        });
        windowMenu.add(tileItem);

        menuBar.add(windowMenu);

        frame.setJMenuBar(menuBar);

        // The chooser is built in a later event-thread task. Any openDocument(null) call therefore
        // depends on that task having run.
        this.setVisible(true);
        //Get the file chooser started while we wait for user input
        SwingUtilities.invokeLater(new Runnable(){
            public void run(){
                fileChooser = new JFileChooser(currentDirectory);
                fileChooser.setFileFilter(new PDFFileFilter(PDFViewer.this));
            }
        });
    }

    /**
     * Validates the command line, then builds and centres the main window on the event thread. If
     * a readable file was named, it is opened there. More than three arguments, a first argument
     * equal to s[4], or any exception while reading the arguments (such as a missing args[1])
     * print s[6] and stop before any window is made.
     */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            // Strings for main only. Each is built with the decode/toChars pair defined in this
            // Runnable.
            private final String [] s={
                    decode(toChars("")),
                    decode(toChars("")),
                    decode(toChars("")),
                    decode(toChars("")),
                    decode(toChars("")),
                    decode(toChars("")),
                    decode(toChars(""))};

            public void run() {
                File f = null;
                if(args.length > 0) try {
                    if(args.length > 3 || args[0].equals(s[4])) {
                        System.err.println(s[6]);
                        return;
                    }
                    // With one or three arguments the last one is the file path. If it is not a
                    // readable regular file, an error is printed and startup continues with no
                    // document.
                    if(args.length == 1 || args.length == 3) {
                        String fname = args[args.length - 1];
                        f = new File(fname);
                        if(!f.isFile() || !f.canRead()) {
                            System.err.println(s[5]+fname+"");
                            f = null;
                        }
                    }
                    // A first argument equal to s[3] takes the next argument as the licence key
                    // passed to PDF.setLicenseKey.
                    if(args[0].equals(s[3]))
                        PDF.setLicenseKey(args[1]);
                }
                catch(Exception e) {
                    System.err.println(s[6]);
                    return;
                }

                JFrame frame = new JFrame(s[2]);

                frame.setIconImage(createImageIcon(s[1]).getImage());
                PDFViewer instance = new PDFViewer(frame);
                frame.addWindowListener(new WindowAdapter(){
                    public void windowClosing(WindowEvent e){
                        System.exit(0);
                    }
                });
                // Adds the viewer under a string name through the content pane's add(String,
                // Component) form.
                frame.getContentPane().add(s[0], instance);
                frame.pack();
                Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
                Dimension size = frame.getSize();
                // Centres the packed window on screen. Math.max keeps the corner on screen when
                // the window is bigger than the display.
                frame.setLocation(Math.max(0, (screen.width-size.width)/2), Math.max(0, (screen.height-size.height)/2));
                frame.setVisible(true);

                if(f != null) {
                    instance.openDocument(f);
                }
            }

            // A one-character input has its char XORed with 24 before decode, so that char ends up
            // XORed with 24 and then 115.
            private char[] toChars(String string) {
                char[] c = string.toCharArray();
                if (c.length==1) c[0] = (char)(int)(c[0]^24);
                return c;
            }

            // XORs each char with one of five constants, chosen by its position modulo 5 (115, 83,
            // 50, '\\', 24), in place. The result is interned.
            private String decode(char[] c) {
                for(int x=0;x<c.length;x++){
                    char s=c[x];
                    switch (x%5) {
                        case 0: s=(char)(s^115); //s
                            break;
                        case 1: s=(char)(s^83); //S
                            break;
                        case 2: s=(char)(s^50); //2
                            break;
                        case 3: s=(char)(s^'\\');
                            break;
                        default: s=(char)(s^24);
                    }
                    c[x]=s;
                }
                return new String(c).intern();
            }
        });
    }

    /**
     * Opens one file into a new internal frame. A PasswordException leads to a PasswordDialog; if
     * it reports no valid password the method returns quietly, otherwise the dialog's reader is
     * used. Any other failure, including one from the frame setup, calls updateState and shows an
     * error dialog.
     */
    private void openFile(File file) {
        try {
            PDFReader reader=null;
            try{
                reader=new PDFReader(file);
            }
            catch(PasswordException pe){
                // Document might have a userPassword, ask for it
                PasswordDialog pd = new PasswordDialog(frame, file);
                repaint();
                if(!pd.isValidPswd()){
                    return;
                }else {
                    reader=pd.getReader();
                }
            }
            this.document = new PDF(reader);

            DocumentFrame docFrame = new DocumentFrame(this);
            docFrame.setFrameIcon(createImageIcon(s[32]));
            //Set the window's location.
            docFrame.setBounds(30 * frameCount, 20 * frameCount, 400, 200);
            frameCount = (frameCount + 1) % 10;
            docFrame.addInternalFrameListener(docFrame.new DocumentFrameListener());
            JInternalFrame[] frames = desktop.getAllFrames();
            // Existing frames are un-maximized first, so that only the new frame ends up maximized
            // on top.
            for (int i = 0; i < frames.length; i++) {
                frames[i].setMaximum(false);
            }
            desktop.add(docFrame);
            docFrame.show();
            docFrame.setMaximum(true);
            docFrame.setTitle(file.getName());
            // The document is set last, after the frame is shown and maximized.
            docFrame.setDocument(document);
        }
        catch (Exception e) {
            updateState();
            ErrorDisplay.displayThrowable(e, s[31], frame);
        }
    }

    /**
     * Makes currentFrame the desktop's selected frame and enables the document controls only when
     * one exists. The zoom combo is re-synced to that frame's stored percent, and
     * JComboBox.setSelectedItem fires the action listener, so the frame's zoom is applied again.
     */
    private void updateState() {
        currentFrame = ((DocumentFrame) desktop.getSelectedFrame());
        tileItem.setEnabled(currentFrame != null);
        infoItem.setEnabled(currentFrame != null);
        if(currentFrame!=null){
            zoomCombo.setSelectedItem(currentFrame.getPercent());
        }
        zoomCombo.setEnabled(currentFrame != null);
        printButton.setEnabled(currentFrame != null);
    }

    /**
     * Shows an open file dialog if no file is given, then opens
     * the file later on the event thread.
     */
    final void openDocument(File f) {
        // proceed turns false only when the user cancels the chooser. A non-null argument skips
        // the dialog.
        boolean proceed=true;
        if(f==null){
            if (fileChooser.showOpenDialog(frame)==JFileChooser.APPROVE_OPTION){
                this.repaint();
                f = fileChooser.getSelectedFile();
            }
            else{
                proceed=false;
            }
        }
        if(proceed){
            final File chosen=f;
            // openFile runs in a later event-thread task, after the chooser has closed and the
            // repaint is queued.
            SwingUtilities.invokeLater(new Runnable(){
                public void run(){
                    openFile(chosen);
                }
            });
        }
    }

    /**
     * Cascades every internal frame from (0,0) in 20px steps at 400x200, restoring maximized or
     * iconified frames. For example, three frames land at (0,0), (20,20) and (40,40). The loop
     * goes from the end of getAllFrames to the start. Errors from setMaximum or setIcon are only
     * printed.
     */
    private void tileWindows() {
        try{
            JInternalFrame[] frames = desktop.getAllFrames();
            JInternalFrame currentFrame = desktop.getSelectedFrame();

            //Cascade the windows.
            int x = 0;
            int y = 0;
            for (int i = frames.length - 1; i >= 0; i--) {
                frames[i].setMaximum(false);
                frames[i].setIcon(false);
                frames[i].setBounds(x, y, 400, 200);
                x += 20;
                y += 20;
            }
            // Puts the selection back on the frame that was selected before tiling.
            if(currentFrame != null){
                desktop.setSelectedFrame(currentFrame);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Internal frame for one document: a split pane with bookmark and thumbnail tabs beside the
     * scrolling viewport, plus a navigation bar. pageNumber is zero-based and shown one-based. As
     * a viewport observer it copies the viewport's page back into pageNumber and refreshes the
     * controls, so the buttons only request pages and the viewport decides the result.
     */
    static class DocumentFrame extends JInternalFrame implements PDFViewport.ViewportObserver{
        JFormattedTextField pageField;
        private JSplitPane splitPane;
        private JTabbedPane tabs;
        private JPanel navPanel;
        private JButton firstButton;
        private JButton lastButton;
        private JButton prevButton;
        private JButton nextButton;
        private PDFScrollPane scrollPane;
        PDFViewport viewport;
        private BookmarkPanel thumbnailView;
        PagePreviewPane previewView;
        PDF document;
        int pageNumber;
        private String percent;
        private final PDFViewer viewer;

        public DocumentFrame(PDFViewer viewer) {
            // The frame is resizable, closable, maximizable and iconifiable.
            super("", true, true, true, true);
            this.viewer = viewer;
            percent=s[1];
            pageNumber=0;
            setBackground(Color.GRAY);
            scrollPane = new PDFScrollPane();
            viewport = scrollPane.getViewport();

            // Create navigation panel
            navPanel = new JPanel();
            navPanel.setBorder(BorderFactory.createEtchedBorder());

            firstButton = new JButton(s[3]);
            prevButton = new JButton("");
            nextButton = new JButton("");
            lastButton = new JButton(s[4]);

            tabs = new JTabbedPane(JTabbedPane.LEFT);

            //Create Bookmark tab
            thumbnailView = new BookmarkPanel(viewport);
            thumbnailView.setOpaque(true);
            tabs.addTab(s[6], null, thumbnailView, s[6]);

            //Create Thumbnail tab
            previewView =  new PagePreviewPane(viewport);
            tabs.addTab(s[0], null, previewView, s[0]);
            // The thumbnail tab (index 1) gets the document only when it is selected, not when the
            // frame opens.
            tabs.addChangeListener(new ChangeListener(){
                public void stateChanged(ChangeEvent evt){
                   JTabbedPane pane = (JTabbedPane)evt.getSource();
                   if ( pane.getSelectedIndex()==1){
                       previewView.setDocument(document);
                   }
                }
            });


            tabs.setSelectedIndex(0);

            splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, tabs, scrollPane);
            splitPane.setOneTouchExpandable(true);
            // A divider at 0 starts with the tab panel collapsed, so the page view takes the full
            // width. One-touch buttons let the user open it.
            splitPane.setDividerLocation(0);
            splitPane.setDividerSize(10);
            splitPane.setResizeWeight(0.0);

            getContentPane().add(splitPane, s[7]);

            firstButton.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent evt) {
                    pageNumber=0;
                    viewport.setPageNumber(pageNumber);
                }
            });

            navPanel.add(firstButton);

            prevButton.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent evt) {
                    // The previous button steps back one page. It does not check the lower bound
                    // itself; updatePageControls disables the button on page 0.
                    pageNumber-=1;
                    viewport.setPageNumber(pageNumber);
                }
            });

            navPanel.add(prevButton);

            pageField = new JFormattedTextField();
            pageField.setPreferredSize(new Dimension(70,21));
            pageField.setHorizontalAlignment(JTextField.CENTER);
            pageField.setEditable(true);

            pageField.addKeyListener(new KeyAdapter(){
                private final String[] kas={decode(toChars("")),
                        decode(toChars(""))};

                // Only Enter is handled. If the text contains the kas[0] marker, that marker and
                // the character before it are cut off, then the rest is parsed. An accepted value
                // must be 1..numberOfPages and differ from the current page; it is stored
                // zero-based, so typing 5 sets pageNumber 4. Anything else, including non-numbers,
                // restores the "current kas[1] total" text.
                public void keyPressed(KeyEvent e){
                    int pageNum=pageNumber;
                    boolean isNum=true;
                    if( e.getKeyCode()==KeyEvent.VK_ENTER ){
                        try{
                            String str = pageField.getText();
                            if(str.indexOf(kas[0])!=-1){
                                str=str.substring(0,str.indexOf(kas[0])-1);
                            }
                            pageNum=Integer.parseInt(str.trim());
                        }catch(Exception e2){
                            isNum = false;
                        }

                        if( isNum ){
                            if( pageNum!=pageNumber + 1 && pageNum > 0 && pageNum <= document.getNumberOfPages()) {
                                pageNumber=pageNum-1;
                                viewport.setPageNumber(pageNumber);
                            }else{
                                pageField.setText((pageNumber + 1 )+kas[1]+document.getNumberOfPages());
                            }
                        }else{
                            pageField.setText((pageNumber + 1)+kas[1]+document.getNumberOfPages());
                        }
                    }
                }
                // A one-character input is first XORed with 27.
                private char[] toChars(String string) {
                    char[] c = string.toCharArray();
                    if (c.length==1) c[0] = (char)(int)(c[0]^27);
                    return c;
                }
                // In-place XOR with five constants chosen by position modulo 5 (43, 58, 'u', 'r',
                // 27).
                private String decode(char[] c) {
                    for(int x=0;x<c.length;x++){
                        char s=c[x];
                        switch (x%5) {
                            case 0: s=(char)(s^43); //+
                                break;
                            case 1: s=(char)(s^58); //:
                                break;
                            case 2: s=(char)(s^'u');
                                break;
                            case 3: s=(char)(s^'r');
                                break;
                            default: s=(char)(s^27);
                        }
                        c[x]=s;
                    }
                    return new String(c).intern();
                }
            });
            pageField.addFocusListener(new FocusAdapter(){
                public void focusGained(FocusEvent e){
                    pageField.selectAll();
                }
            });
            navPanel.add(pageField);

            nextButton.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent evt) {
                    // Steps forward with no bounds check. updatePageControls disables the next
                    // button on the last page.
                    pageNumber+=1;
                    viewport.setPageNumber(pageNumber);
                }
            });

            navPanel.add(nextButton);

            lastButton.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent evt) {
                    pageNumber=document.getNumberOfPages()-1;
                    viewport.setPageNumber(pageNumber);
                }
            });
            navPanel.add(lastButton);
            // The nav panel is hidden while it is added, then shown again below.
            navPanel.setVisible(false);
            getContentPane().add(navPanel, s[5]);
            // title is the JInternalFrame field, which holds the empty title passed to super at
            // this point.
            setTitle(s[2] + title + "");
            splitPane.setVisible(true);
            navPanel.setVisible(true);

            // Both the thumbnail pane and this frame observe the viewport, so page changes from
            // any source update them.
            viewport.addObserver(previewView);
            viewport.addObserver(this);

        }

        /**
         * Sets the document on the viewport and the bookmark panel. The thumbnail pane gets it
         * only when its tab is picked.
         */
        public void setDocument(PDF document){
            this.document = document;
            viewport.setDocument(this.document);
            thumbnailView.setDocument(this.document);
        }

        /**
         * Ignored until a document is set, so a zoom change on an empty frame does nothing.
         */
        public void setDPI(double dpi) {
            if (document == null) {return;}
            viewport.setDPI(dpi);
        }
        public void setPercent(String percent){
            this.percent=percent;
        }
        public String getPercent(){
            return percent;
        }
        public void print(){
            if(document==null){
                return;
            }
            viewport.print();
        }
        public PDFViewport getViewPort() {
            return this.viewport;
        }

        /**
         * Called by the viewport on each view change. It takes the page from the viewport rather
         * than from the button handlers, and does nothing before setDocument.
         */
        public void viewportChanged(double viewx, double viewy) {
            if (document == null) {return;}
            pageNumber = viewport.getPageNumber();
            updatePageControls();
        }

        /**
         * Needs a non-null document. Next and last are disabled on the final page, first and
         * previous on page 0. The field is rewritten as one-based page, s[8], and the total; page
         * index 2 of 10 shows as 3.
         */
        private void updatePageControls() {
            if (pageNumber == document.getNumberOfPages() - 1) {
                nextButton.setEnabled(false);
                lastButton.setEnabled(false);
            } else {
                nextButton.setEnabled(true);
                lastButton.setEnabled(true);
            }
            if (pageNumber == 0) {
                prevButton.setEnabled(false);
                firstButton.setEnabled(false);
            } else {
                prevButton.setEnabled(true);
                firstButton.setEnabled(true);
            }
            pageField.setText((pageNumber + 1)+s[8]+document.getNumberOfPages());
        }
        /**
         * Closing a frame disposes it, removes it from the owning viewer's desktop, releases one
         * cascade slot and re-runs updateState. Activating a frame re-runs updateState, so the
         * toolbar follows the selected document.
         */
        class DocumentFrameListener extends InternalFrameAdapter {
            public void internalFrameClosing(InternalFrameEvent evt) {
                DocumentFrame.this.dispose();
                DocumentFrame.this.viewer.desktop.remove(evt.getInternalFrame());
                DocumentFrame.this.viewer.frameCount = (DocumentFrame.this.viewer.frameCount - 1) % 10;
                DocumentFrame.this.viewer.updateState();
            }
            public void internalFrameActivated(InternalFrameEvent evt) {
                DocumentFrame.this.viewer.updateState();
            }
        }
        /**
         * Shows an information dialog with message s[10] and title s[9].
         */
        public void writeAsTIFFComplete() {
            JOptionPane.showMessageDialog(this,s[10],s[9],JOptionPane.INFORMATION_MESSAGE);
        }
        private static final String[] s={
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
                decode(toChars("")),
        };

        private static char[] toChars(String string) {
            char[] c = string.toCharArray();
            if (c.length==1) c[0] = (char)(int)(c[0]^125);
            return c;
        }

        /**
         * In-place XOR with five constants chosen by position modulo 5 (115, 64, 113, 61, 125).
         * toChars first XORs a one-character input with 125.
         */
        private static String decode(char[] c) {
            for(int x=0;x<c.length;x++){
                char s=c[x];
                switch (x%5) {
                    case 0: s=(char)(s^115); //s
                        break;
                    case 1: s=(char)(s^64); //@
                        break;
                    case 2: s=(char)(s^113); //q
                        break;
                    case 3: s=(char)(s^61); //=
                        break;
                    default: s=(char)(s^125); //}
                }
                c[x]=s;
            }
            return new String(c).intern();
        }
    }

    /**
     * Filter for specifying what kind of file formats can be opened.
     */
    static class PDFFileFilter extends FileFilter {
        private final PDFViewer viewer;
        PDFFileFilter(PDFViewer viewer) {
            this.viewer = viewer;
        }

        /**
         * Directories are always accepted so the chooser can browse into them. Otherwise the
         * lower-cased text after the last dot must equal s[0]. A dot at index 0 or at the end
         * gives no extension: ".x" and "x." are both rejected, and "a.X" yields "x".
         */
        public boolean accept(File f) {
            if( f.isDirectory() ) {
                return true;
            }
            String extension="";

            String name = f.getName();

            int i = name.lastIndexOf('.');
            if((i > 0) && (i < name.length() - 1)) {
                extension = name.substring(i+1).toLowerCase();
            }
            if( extension.equals(s[0]) ) {
                return true;
            }
            return false;
        }
        public String getDescription() {
            return s[1];
        }

        private final static String[] s={
                decode(toChars("")),
                decode(toChars(""))};

        private static char[] toChars(String string) {
            char[] c = string.toCharArray();
            if (c.length==1) c[0] = (char)(int)(c[0]^108);
            return c;
        }

        /**
         * In-place XOR with five constants chosen by position modulo 5 (90, 'i', 26, 16, 108).
         * toChars first XORs a one-character input with 108.
         */
        private static String decode(char[] c) {
            for(int x=0;x<c.length;x++){
                char s=c[x];
                switch (x%5) {
                    case 0: s=(char)(s^90); //Z
                        break;
                    case 1: s=(char)(s^'i');
                        break;
                    case 2: s=(char)(s^26);
                        break;
                    case 3: s=(char)(s^16);
                        break;
                    default: s=(char)(s^108);
                }
                c[x]=s;
            }
            return new String(c).intern();
        }
    }

    /** Returns an ImageIcon, or null if the resource was not found. */
    protected static ImageIcon createImageIcon(String path){
        // The class named by s[1] is loaded once and cached in resourceClass, and the path is
        // resolved with that class's getResource. A missing resource prints s[0] with the path and
        // returns null.
        URL imgURL = (resourceClass==null?(resourceClass=loadClass(s[1])):resourceClass).getResource(path);
        if( imgURL != null ){
            return new ImageIcon(imgURL);
        }else{
            System.err.println(s[0]+path);
            return null;
        }
    }
    /**
     * Turns ClassNotFoundException into the unchecked NoClassDefFoundError, so createImageIcon
     * need not declare it.
     */
    static Class loadClass(String clazz){
        try{
            return Class.forName(clazz);
        }catch( ClassNotFoundException cnf) {
            throw new NoClassDefFoundError(cnf.getMessage());
        }
    }
    static Class resourceClass;
    /**
     * Shared strings for the viewer, read by index throughout this class.
     */
    private final static String[] s={
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
    };

    private static char[] toChars(String string) {
        char[] c = string.toCharArray();
        if (c.length==1) c[0] = (char)(int)(c[0]^39);
        return c;
    }

    /**
     * In-place XOR with five constants chosen by position modulo 5 (1, 27, 52, 122, 39). toChars
     * first XORs a one-character input with 39. The result is interned.
     */
    private static String decode(char[] c) {
        for(int x=0;x<c.length;x++){
            char s=c[x];
            switch (x%5) {
                case 0: s=(char)(s^1);
                    break;
                case 1: s=(char)(s^27);
                    break;
                case 2: s=(char)(s^52);
                    break;
                case 3: s=(char)(s^122);
                    break;
                default: s=(char)(s^39);
            }
            c[x]=s;
        }
        return new String(c).intern();
    }

}
