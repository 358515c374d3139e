package unnamed;

import com.rentalix.midp.barcode.BaseReader;
import com.rentalix.midp.barcode.LuminanceSource;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.PixelGrabber;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EtchedBorder;

/**
 * This class is the base class for all barcode scanner panels.
 *
 */
abstract class CodeScanner {
    /**
     * Text of the last successful decode, or null after a failed one. While it is null, showResult
     * shows nothing and returns false.
     */
    private String decodedText;
    /**
     * The same area and scroll pane are reused for every result dialog.
     */
    private JTextArea contentArea = new JTextArea("", 20, 50);
    private JScrollPane contentScroll;
    private JTextArea techInfoArea;
    /**
     * @return the decoder itself
     */
    abstract BaseReader getDecoder ();
    /**
     * @return the technical information display fields
     */
    abstract String getTechInfo ();
    /** Constructor. */
    CodeScanner () {
        contentArea.setLineWrap(true);
        contentArea.setWrapStyleWord(true);
        contentScroll = new JScrollPane(contentArea);
        contentScroll.setBorder(new EtchedBorder());

        techInfoArea = new JTextArea("", 3, 50);
        techInfoArea.setLineWrap(true);
        techInfoArea.setWrapStyleWord(true);
        techInfoArea.setBackground(new Color(249, 249, 187)); // Yellow
        techInfoArea.setBorder(new EtchedBorder());
    }

    /**
     * Specifies the timeout for the decoder.
     * @param t the timeout
     */
    public void setDecoderOption (final int t) {
        getDecoder().setTimeout(t);
    }

    /**
     * Decodes a barcode, a pre-loaded image.
     *
     * @param image the loaded image
     * @return the content of the barcode as a byte array
     */
    public byte[] decode (final Image image) throws Exception {
        byte[] result;

        // The image is converted once per decode call, when this source is created. The decoder
        // then pulls pixels through crop.
        if ((result = getDecoder().decode(new LuminanceSource() {
            private BufferedImage source = toBufferedImage(image);
            @Override
            public final byte[] crop (
                byte[] row,
                final int offset,
                final int left, final int top,
                final int width, final int height,
                final int stride
            ) {
                // getRGB stores pixel (x, y) at index (y-top)*stride + (x-left), so stride must be
                // at least width.
                final int[] rgbs = new int[stride*height];
                source.getRGB(
                    left, top, width, height, /* bounds of the box */
                    rgbs,                     /* pixels returned */
                    0,                        /* offset in array */
                    stride                    /* distance from one pixel to the next */
                );
                /* Turn the intensity of each pixel into a grey level by taking the
                 * average of red, green and blue.  The formula (r + g + b + 2) / 3
                 * lets 255 stay 255. */
                final int rgblen = offset + rgbs.length;
                // A null row gets a new array of offset + stride*height bytes. A supplied row must
                // be at least that long.
                if (row == null) {
                    row = new byte[rgblen];
                }
                for (int jj = offset; jj < rgblen; ++jj) {
                    final int value = rgbs[jj - offset];
                    // Alpha is ignored. For 0xFF8040: 64 + 128 + 255 + 2 = 449, and 449 / 3 = 149.
                    // The cast keeps the low 8 bits, so 149 is stored as -107.
                    row[jj] = (byte)((
                        (value       & 0xff) +
                        (value >>> 8 & 0xff) +
                        (value >>> 16 & 0xff)
                        + 2) / 3
                    );
                }
                return (row);
            }
            @Override
            public final int getWidth () {
                return (source.getWidth());
            }
            @Override
            public final int getHeight () {
                return (source.getHeight());
            }
        })) != null) {
            // Only a non-null result is shown. The raw bytes are returned either way, and they are
            // null on failure.
            decodedText = BarCapture.decodeText(result);
            showResult();
        } else {
            decodedText = null;
        }
        return (result);
    }
    /**
     * @return true after the result has been shown
     */
    final boolean showResult () {
        if (decodedText != null) {
            // Rows and columns are reapplied before each dialog so the preferred size stays 20 by
            // 50 characters.
            contentArea.setRows(20);
            contentArea.setColumns(50);
            contentArea.setText(decodedText);
            techInfoArea.setText(getTechInfo());
            // This dialog is modal, so decode does not return until the user closes it.
            JOptionPane.showMessageDialog(
                null,
                new Object[] {
                    Messages.getMessage("BarContents"), contentScroll,
                    Messages.getMessage("TechInfos"), techInfoArea
                },
                Messages.getMessage("ResultTitle"),
                JOptionPane.INFORMATION_MESSAGE
            );
            return (true);
        }
        return (false);
    }

    /**
     * This method returns a buffered image with the contents of an image
     *
     * @param image the image to copy in a buffer
     */
    public static BufferedImage toBufferedImage (final Image image) {
        // A BufferedImage is returned as is, not copied.
        if (image instanceof BufferedImage) {
            return (BufferedImage)image;
        }
        // ImageIcon waits for the image to finish loading, so its width and height are known
        // below.
        final Image icon = new ImageIcon(image).getImage();
        final boolean hasAlpha = hasAlpha(icon);
        /* Create a buffered image with a format that's compatible with the
         * screen.  Note that the compatibility mechanism doesn't work in
         * headless mode. */
        BufferedImage bimage = null;
        final GraphicsEnvironment ge
        = GraphicsEnvironment.getLocalGraphicsEnvironment();
        try {
            /* Determine the type of transparency of the new buffered image */
            int transparency = Transparency.OPAQUE;
            if (hasAlpha) {
                transparency = Transparency.BITMASK;
            }
            /* Create the buffered image */
            final GraphicsDevice gs = ge.getDefaultScreenDevice();
            final GraphicsConfiguration gc = gs.getDefaultConfiguration();
            // Throws HeadlessException without a display. bimage then stays null and the default
            // RGB fallback below is used.
            bimage = gc.createCompatibleImage(
                icon.getWidth(null), icon.getHeight(null), transparency
            );
        } catch (final HeadlessException e) {
            /* The system does not have a screen */
        }
        if (bimage == null) {
            /* Create a buffered image using the default RGB color model */
            int type = BufferedImage.TYPE_INT_RGB;
            if (hasAlpha) {
                type = BufferedImage.TYPE_INT_ARGB;
            }
            bimage = new BufferedImage(icon.getWidth(null), icon.getHeight(null), type);
        }
        /* Copy image to buffered image */
        final Graphics g = bimage.createGraphics();
        /* Paint the image onto the buffered image */
        g.drawImage(icon, 0, 0, null);
        // Releases the graphics context's resources; the image keeps what was drawn.
        g.dispose();
        return (bimage);
    }

    /**
     * This method returns true if the image has transparent pixels.
     *
     * @param image the image to observe for transparency
     */
    public static boolean hasAlpha (final Image image) {
        if (image instanceof BufferedImage) {
            return (((BufferedImage)image).getColorModel().hasAlpha());
        }
        // Here we grab the upper-left pixel and guess transparency from it.
        final PixelGrabber pg = new PixelGrabber(image, 0, 0, 1, 1, false);
        try {
            pg.grabPixels();
        } catch (final InterruptedException e) {
            // ignored
        }
        final ColorModel cm = pg.getColorModel();
        return (cm.hasAlpha());
    }

}
