/*
 * Runs a desktop barcode capture tool that grabs the screen with a Robot, shows a thumbnail of the
 * grabbed image and decodes it with the scanner chosen in the toolbar. The window switches between
 * two layouts. In the windowed layout the toolbar and thumbnail sit in this frame. In the embedded
 * layout the frame becomes a borderless full-screen desktop that shows a fresh screen capture
 * behind an internal frame holding the same toolbar and thumbnail. frameBounds carries the window
 * rectangle across each switch, and capturedImage holds the last screen shot or crop for saving.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingConstants;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

public class BarCapture extends JFrame
{
    static String version="";
    static String buildNumber="";

    private ResultPanel capturePanel;
    private JDesktopPane desktop;
    private JInternalFrame frame;
    private ScanToolbar toolbar;
    private boolean embedded;
    private Rectangle frameBounds;
    private CodeScanner scanner;
    private CaptureListener callbacks;
    private JLabel imageLabel;
    private Robot robot;
    private BufferedImage capturedImage;
    /**
     * Charset name used by decodeText, set through the menu callbacks; null means the platform
     * default.
     */
    private static String charset;

    public BarCapture(String title)
    {
        super(title);
        // Setting the nosplash system property skips the splash window.
        if (System.getProperty("nosplash") == null)
            new SplashWindow("about.gif", this, 3000);
        try {
            robot = new Robot();
        }
        catch(Exception e) {
            JOptionPane.showMessageDialog(null, "Cannot create Robot: "+e,
                                          "BarCapture", JOptionPane.ERROR_MESSAGE);
            // Without a Robot no screen can be captured, so the program ends after the error
            // dialog.
            System.exit(0);
        }
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        try {
            Properties props = new Properties();
            // If loading fails, version and buildNumber stay empty; if a key is missing,
            // getProperty sets that field to null.
            props.load(getClass().getResourceAsStream("version.properties"));
            version = props.getProperty("build.version");
            buildNumber = props.getProperty("build.no");
        }
        catch (Exception ex) { ex.printStackTrace(); }

        addWindowListener(new WindowAdapter() {
            public final void windowClosing(WindowEvent e)
            {
                System.exit(0);
            }
            public final void windowDeiconified(WindowEvent e)
            {
                // In embedded mode, deiconify the internal frame as well.
                if (embedded) {
                    try { frame.setIcon(false); }
                    catch(Exception ex) { ex.printStackTrace(); }
                }
            }
        });

        frame = new JInternalFrame(title, false, true, false, true);
        frame.setFrameIcon(new ImageIcon(getClass().getResource("camSmall.gif")));
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.addInternalFrameListener(new InternalFrameListener() {
            public final void internalFrameClosing(InternalFrameEvent e)
            {
                System.exit(0);
            }
            // Iconifying the internal frame minimizes the whole window and drops the capture
            // panel. Deiconifying it, which windowDeiconified triggers, calls showCapture to grab
            // a new screen image.
            public final void internalFrameIconified(InternalFrameEvent e)
            {
                setExtendedState(ICONIFIED);
                desktop.remove(capturePanel);
                capturePanel = null;
            }
            public final void internalFrameDeiconified(InternalFrameEvent e)
            {
                // Repainting is held off while the capture panel is rebuilt and the window is
                // resized, then done once.
                setIgnoreRepaint(true);
                showCapture();
                setIgnoreRepaint(false);
                repaint();
            }
            public final void internalFrameActivated(InternalFrameEvent e)
            {}
            public final void internalFrameClosed(InternalFrameEvent e)
            {}
            public final void internalFrameDeactivated(InternalFrameEvent e)
            {}
            public final void internalFrameOpened(InternalFrameEvent e)
            {}
        });
        toolbar = new ScanToolbar() {
                public final void onModeChanged(int mode) {
                    showVerifyDialog(mode);
                    // The index order matches ScanToolbar's mode list: 0 QR Code, 1 Data Matrix, 2
                    // EAN 13, 3 EAN 8. Any other index falls through to EAN 8.
                    switch(mode) {
                    default:
                    case 3:
                        scanner = new Ean8Scanner();
                        break;
                    case 2:
                        scanner = new Ean13Scanner();
                        break;
                    case 1:
                        scanner = new DataMatrixScanner();
                        break;
                    case 0:
                        scanner = new QrScanner();
                        break;
                    }
                    scanner.setDecoderOption(10000);
                }
                public final void onCropChanged(boolean toCrop) {
                    if (toCrop) {
                        // Entering crop mode saves this window's bounds, so the internal frame
                        // opens at the same place. Leaving it saves the internal frame's bounds,
                        // so the window reopens wherever the frame was moved.
                        BarCapture.this.getBounds(frameBounds);
                        showEmbedded();
                    }
                    else {
                        frame.getBounds(frameBounds);
                        showWindowed();
                    }
                }
                public final void onScreenShot() {
                    // The window is hidden during the capture so that it does not appear in the
                    // screen shot; in embedded mode nothing happens.
                    if (!embedded) {
                        BarCapture.this.setVisible(false);
                        BufferedImage theImage = captureScreen();
                        BarCapture.this.setVisible(true);
                        ResultPanel.clickSound.play();
                        showImage(theImage, true);
                        // Suggest that the garbage collector should run now.
                        System.gc();
                    }
                }
                public final void onDecode() {
                    scanner.showResult();
                }
            };
        // Serves as the menu bar in both layouts, since it is passed to setJMenuBar. It also
        // supplies images from other sources, the current image and the charset choice.
        callbacks = new CaptureListener() {
                public final void showImage(BufferedImage img) {
                    BarCapture.this.showImage(img, false);
                }
                public final void showHelp() {
                    openUrl("help/index.html");
                }
                public final BufferedImage getCurrentImage() {
                    return capturedImage;
                }
                public final void setCharset(String name) {
                    charset = name;
                }
            };

        imageLabel = new JLabel();
        imageLabel.setOpaque(true);
        imageLabel.setBackground(Color.WHITE);
        imageLabel.setHorizontalAlignment(SwingConstants.CENTER);
        imageLabel.setIcon(new ImageIcon(getClass().getResource(Messages.getMessage("ShotImage"))));
        desktop = new JDesktopPane();

        setResizable(false);
        setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("camSmall.gif")));

        frameBounds = new Rectangle(100, 100, 300, 300);
        // Blocks the constructing thread for 1.5 s while the splash window is showing, before the
        // main window appears.
        try { Thread.sleep(1500); }
        catch (Exception e) { }
        showWindowed();
        // Selecting index 0 runs onModeChanged through the combo's listener. That shows the verify
        // dialog and creates the QR scanner, so showImage has a scanner to use.
        toolbar.setMode(0);
    }

    public final void showEmbedded()
    {
        setIgnoreRepaint(true);
        setJMenuBar(null);
        Container pane = getContentPane();
        pane.removeAll();
        // Disposing releases the native window, which setUndecorated requires; a displayable Frame
        // rejects the call with IllegalComponentStateException.
        dispose();
        setUndecorated(true);
        getRootPane().setWindowDecorationStyle(JRootPane.NONE);

        pane.add(desktop, BorderLayout.CENTER);

        frame.setBounds(frameBounds);
        frame.getContentPane().add(toolbar, BorderLayout.NORTH);
        frame.getContentPane().add(imageLabel);
        // The same menu bar moves to the internal frame here, and showWindowed moves it back.
        frame.setJMenuBar(callbacks);

        desktop.add(frame);
        showCapture();
        embedded = true;
        setIgnoreRepaint(false);
        repaint();
    }

    final void showWindowed()
    {
        // disconnect the toolbar from frame,
        // reconnect to the main frame.
        frame.getContentPane().removeAll();
        // The toolbar, thumbnail label and menu bar can each belong to only one container, so they
        // are detached from the internal frame before being added back to this window.
        frame.setJMenuBar(null);

        desktop.removeAll();
        capturePanel = null;

        Container pane = getContentPane();
        pane.removeAll();
        dispose();
        setUndecorated(true);
        getRootPane().setWindowDecorationStyle(JRootPane.FRAME);
        setJMenuBar(callbacks);
        pane.add(toolbar, BorderLayout.NORTH);
        pane.add(imageLabel);

        setExtendedState(NORMAL);
        // Restores the rectangle recorded in onCropChanged, or 100,100 at 300x300 on startup.
        setBounds(frameBounds);
        embedded = false;
        setVisible(true);
    }

    private void showCapture()
    {
        // After a crop, the cropped image becomes the thumbnail. triggerCrop then clicks the crop
        // button, which returns through onCropChanged(false) to the windowed layout.
        capturePanel = new ResultPanel(captureScreen()) {
                public final void onCropped(BufferedImage theImage)
                {
                    showImage(theImage, true);
                    toolbar.triggerCrop();
                }
            };
        desktop.add(capturePanel);
        frame.moveToFront();
        frame.show();
        // a frame that is not resizable is not maximized on every platform
        setBounds(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize()));
        setExtendedState(MAXIMIZED_BOTH);
        setVisible(true);
    }

    private void showImage(BufferedImage img, boolean onCapture)
    {
        // Fits the image into a 270x190 box and keeps the aspect ratio by taking the smaller
        // factor. A 1920x1080 shot gives 0.1406 against 0.1759, so it becomes about 270x151.
        // Smaller images are enlarged the same way.
        float scale = 270f/img.getWidth();
        float scale2 = 190f/img.getHeight();
        if (scale2 < scale) scale = scale2;
        AffineTransform scaler = new AffineTransform();
        scaler.scale(scale, scale);
        AffineTransformOp op = new AffineTransformOp(scaler, AffineTransformOp.TYPE_BILINEAR);
        BufferedImage smallImg = op.filter(img, null);
        imageLabel.setIcon(new ImageIcon(smallImg));
        // Screen shots and crops can be saved and are returned by getCurrentImage. Images shown
        // through the callbacks clear capturedImage and disable saving.
        if (onCapture) {
            callbacks.setSaveEnabled(true);
            capturedImage = img;
        }
        else {
            callbacks.setSaveEnabled(false);
            capturedImage = null;
        }
        try {
            // The decoded result is shown later, when onDecode calls scanner.showResult. A failure
            // disables the Decode button and reports the exception.
            scanner.decode(img);
            toolbar.setDecodeEnabled(true);
        }
        catch(Exception e) {
            toolbar.setDecodeEnabled(false);
            JOptionPane.showMessageDialog(null, "Cannot decode: "+e,
                                          "BarCapture", JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();
        }
    }

    final BufferedImage captureScreen()
    {
        return robot.createScreenCapture(new Rectangle(Toolkit.getDefaultToolkit()
                                                       .getScreenSize()));
    }

    public static void openUrl(String link)
    {
        String address = link.trim();
        if (address.toLowerCase().indexOf("http://") != 0) {
            if (address.indexOf("/") == 0) // remove leading slash
                address = address.substring(1);
            File f = new File(address);
            if (f.exists())
                address = "file:///"+f.getAbsolutePath();
            else
                address = "http://www.vendor.example/barcapture/"+address;
        }
        BrowserLauncher.open(address);
    }

    static void showVerifyDialog(final int type)
    {
        JOptionPane.showMessageDialog(null, new JPanel() {
                String title, sample;
                {
                    setBorder(BorderFactory.createLineBorder(Color.black));
                    // Uses the same index order as the toolbar modes; any unknown value shows EAN
                    // 8.
                    switch(type) {
                    case 0: title = "QR-code"; sample = "qrSample.gif"; break;
                    case 1: title = "Data Matrix"; sample = "dmSample.gif"; break;
                    case 2: title = "EAN 13"; sample = "ean13Sample.gif"; break;
                    default: title = "EAN 8"; sample = "ean8Sample.gif"; break;
                    }
                }
                public final Dimension getPreferredSize () { return new Dimension(250, 230); }
                public final void paintComponent(Graphics g) {
                    super.paintComponent(g);
                    g.drawString(Messages.getMessage("Verify1"), 10, 15);
                    g.drawString(Messages.getFormattedMessage("Verify2", new String[] { title }), 10, 30);
                    g.drawString(Messages.getMessage("Verify3"), 10, 45);
                    try {
                        // If the sample image cannot be loaded, its resource name is drawn in its
                        // place.
                        ImageIcon img = new ImageIcon(getClass().getResource(sample));
                        g.drawImage(img.getImage(), 70, 55, null);
                    }
                    catch(Exception e) {
                        g.drawString(sample, 75, 105);
                    }
                    g.drawString(Messages.getMessage("Verify4"), 10, 190);
                    g.drawString(Messages.getMessage("Verify5"), 10, 205);
                }
            }, Messages.getMessage("VerifyType"), JOptionPane.PLAIN_MESSAGE);
    }

    static String decodeText(byte[] bytes)
    {
        if (charset != null) {
            // Falls back to the platform default when no charset is set or the name is not
            // supported.
            try { return new String(bytes, charset); }
            catch(Exception e) { }
        }
        return new String(bytes);
    }

    public static void main(String[] args)
    {
        new BarCapture("Bar Capture");
    }
}
