/*
 * Builds the application's menu bar: a File menu with open, save, charset choice and exit, and a
 * Help menu with help and an about box. Subclasses supply the image display, the charset handling,
 * the current image and the help screen through the four abstract methods, and the menu items call
 * back into them. Opening goes through the file dialog and then into showImage. Saving asks for
 * the current image first. The save item stays disabled until setSaveEnabled(true) is called.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.nio.charset.Charset;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

abstract class CaptureListener extends JMenuBar {
    /**
     * Called by openFile with each image the file dialog returns; it never receives null.
     */
    abstract void showImage (final BufferedImage image);
    /**
     * Called by each charset radio item when it becomes selected, including once while this
     * constructor is still running.
     */
    abstract void setCharset (final String name);
    /**
     * Saving is skipped when this returns null.
     */
    abstract BufferedImage getCurrentImage ();
    abstract void showHelp ();

    private JMenu fileMenu;
    private JMenuItem openItem;
    private JMenuItem saveItem;
    private JMenu charsetMenu;
    private JMenuItem exitItem;

    private JMenu helpMenu;
    private JMenuItem helpItem;
    private JMenuItem aboutItem;

    /**
     * Field initializers run before the constructor body, so the dialog already exists when the
     * menu listeners are attached.
     */
    private ImageFileDialog fileDialog = new ImageFileDialog(this);

    /**
     * Constructor.
     */
    CaptureListener () {
        fileMenu = new JMenu(Messages.getMessage("File"));
        fileMenu.setMnemonic(Messages.getMnemonic("FileSCut"));

        openItem = new JMenuItem(Messages.getMessage("Open"));
        openItem.setAccelerator(KeyStroke.getKeyStroke(
            KeyEvent.VK_O, java.awt.Event.CTRL_MASK
        ));
        openItem.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed (final ActionEvent e) {
                openFile();
            }
        });
        fileMenu.add(openItem);

        saveItem = new JMenuItem(Messages.getMessage("Save"));
        saveItem.setAccelerator(KeyStroke.getKeyStroke(
            KeyEvent.VK_S, java.awt.Event.CTRL_MASK
        ));
        saveItem.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed (final ActionEvent e) {
                saveFile();
            }
        });
        // Disabled at start because nothing is loaded yet; setSaveEnabled turns it on.
        saveItem.setEnabled(false);
        fileMenu.add(saveItem);

        // One group for all charset items keeps exactly one of them checked. The last item, the
        // platform default, is selected at the end. That selection fires setCharset on this object
        // before any subclass constructor has run, so setCharset must not depend on subclass
        // fields.
        final ButtonGroup group = new ButtonGroup();

        fileMenu.addSeparator();
        charsetMenu = new JMenu(Messages.getMessage("Charset"));
        new CharsetMenuItem(
            this, charsetMenu, group, Messages.getMessage("Europa"), "ISO8859_1"
        );
        new CharsetMenuItem(
            this, charsetMenu, group, Messages.getMessage("Asia"), "SJIS"
        );
        new CharsetMenuItem(
            this, charsetMenu, group, Messages.getMessage("Chinese"), "ISO2022CN"
        );
        new CharsetMenuItem(
            this, charsetMenu, group, Messages.getMessage("Japanese"), "ISO2022JP"
        );
        new CharsetMenuItem(
            this, charsetMenu, group, Messages.getMessage("Korean"), "ISO2022KR"
        );
        new CharsetMenuItem(
            this, charsetMenu, group, Messages.getMessage("Unicode"), "UTF8"
        );
        (new CharsetMenuItem(
            this, charsetMenu, group, Messages.getMessage("Default"),
            Charset.defaultCharset().name()
        )).setSelected(true);
        fileMenu.add(charsetMenu);
        fileMenu.addSeparator();

        exitItem = new JMenuItem(Messages.getMessage("Exit"));
        exitItem.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed (final ActionEvent e) {
                // Ends the whole JVM at once, with no prompt and no save of the current image.
                System.exit(0);
            }
        });
        fileMenu.add(exitItem);

        add(fileMenu);

        helpMenu = new JMenu(Messages.getMessage("Help"));
        helpMenu.setMnemonic(Messages.getMnemonic("HelpSCut"));

        helpItem = new JMenuItem(Messages.getMessage("Help"));
        helpItem.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed (final ActionEvent e) {
                showHelp();
            }
        });
        helpMenu.add(helpItem);

        aboutItem = new JMenuItem(Messages.getMessage("About"));
        aboutItem.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed (final ActionEvent e) {
                final JLabel about[] = {
                    new JLabel(new ImageIcon(getClass().getResource("about.gif"))),
                    new JLabel("version "+BarCapture.version+" build "+BarCapture.buildNumber),
                    new JLabel("http://www.vendor.example"),
                    new JLabel("mail: info@vendor.example"),
                    new JLabel("\u00a9 2007-2009 - Example Vendor")
                };
                // Starts at 1 so the image label keeps its default alignment while every text line
                // is right-aligned.
                for (int jj = 1; jj < about.length; ++jj) {
                    about[jj].setHorizontalAlignment(SwingConstants.RIGHT);
                }
                JOptionPane.showMessageDialog(
                    null, about, Messages.getMessage("About"), JOptionPane.PLAIN_MESSAGE
                );
            }
        });
        helpMenu.add(aboutItem);

        add(helpMenu);
    }
    /**
     * Only switches the save item; saveFile still checks for a null image on its own.
     */
    public final void setSaveEnabled (final boolean isEnabled) {
        saveItem.setEnabled(isEnabled);
    }
    /**
     * A null result from the dialog leaves the current display as it is.
     */
    public final void openFile () {
        final BufferedImage image = fileDialog.openImage();
        if (image != null) showImage(image);
    }
    /**
     * Does nothing when no image is current, so a save shortcut pressed early is harmless.
     */
    public final void saveFile () {
        final BufferedImage image = getCurrentImage();
        if (image != null) fileDialog.saveImage(image);
    }
}
