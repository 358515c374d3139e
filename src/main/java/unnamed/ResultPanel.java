package unnamed;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.awt.image.LookupOp;
import java.awt.image.RasterFormatException;
import java.awt.image.ShortLookupTable;

import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * This class is a panel that draws the analyzed image onto which one can select
 * any rectangle and hand over the image to a code analyzer.
 * <p>
 * Once selected, it is digitally highlighted with {@link #brightenOp} which is
 * a look up table that transform each pixel from 0..255 to 100..255.
 * <p>
 * Correct cropping and scanning plays a click sound, implemented with
 * {@link SoundPlayer}.
 * 
 */
public abstract class ResultPanel extends JPanel {
    /** onCropped is called back when a bar code is ready to scan. */
    public abstract void onCropped (final BufferedImage image);
    /** brightenOp is a look up table that transforms each 0..255 gray level
     * into 100..255 gray level to highlight the selection. */
    private static LookupOp brightenOp = null;
    /** The dashed stroke used to draw the selection. */
    private BasicStroke selectionStroke;
    /** The image we are working on. */
    private BufferedImage sourceImage;
    /** The highlighted selection. */
    private BufferedImage highlightImage;
    /** The selection start X. */
    private int startX;
    /** The selection start Y. */
    private int startY;
    /** The selection end X. */
    private int endX;
    /** The selection end Y. */
    private int endY;
    /** The selection itself. */
    private Rectangle selection;
    /** True while a selection is being dragged. */
    private boolean selectionActive;
    /** The click sound player. */
    static final SoundPlayer clickSound = new SoundPlayer("click.wav");
    /**
     * Constructs a ResultPanel with a reference to the image it is supposed
     * to handle.
     *
     * @param image the image to be handled
     */
    public ResultPanel (final BufferedImage image) {
        sourceImage = image;
        // The table is built once and shared by all panels. 0 maps to 100, 128 to 100 + 19840/255
        // = 177, and 255 to 255.
        if (brightenOp == null) {
            final short[] brighten = new short[256];
            for (short jj = 0; jj < 256; jj++){
                brighten[jj] = (short) (100 + jj * 155/255); // Perfect enough! :-)
            }
            // The same table is used for each of the three colour bands.
            brightenOp = new LookupOp(
                new ShortLookupTable(0, new short[][]{brighten,brighten,brighten}), null
            );
        }
        selection = new Rectangle();
        selectionStroke = new BasicStroke(
            2.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.f, new float[]{10.f,3.f}, 0.0f
        );
        addMouseListener(new MouseAdapter(){
            @Override
            public final void mouseReleased(final MouseEvent event) {
                // A selection with zero width or height is ignored, so a click without a drag
                // crops nothing.
                if (
                    sourceImage != null && (
                    startX != endX && startY != endY
                )){
                    BufferedImage image = null;
                    try {
                        // Panel coordinates equal image pixels because the image is drawn unscaled
                        // at 0,0. A selection reaching past the image throws, nothing is cropped,
                        // and selectionActive stays true.
                        image = sourceImage.getSubimage(
                            selection.x, selection.y, selection.width, selection.height
                        );
                        selectionActive = false;
                    } catch (final RasterFormatException e){} // Out of range
                    if (image != null) {
                        // paintImmediately shows the highlight before onCropped runs, since
                        // onCropped may block, for example in a modal result dialog.
                        highlightImage = brightenOp.filter(image,null);
                        paintImmediately(selection);
                        onCropped(image);
                    }
                }
                event.consume();
            }
        });
        addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public final void mouseDragged(final MouseEvent event) {
                // Only left-button drags count. The first drag event fixes the start corner at its
                // own position, not at the press point.
                if (
                    sourceImage != null && ((
                    event.getModifiers() & InputEvent.BUTTON1_MASK) != 0
                )){
                    endX = event.getX();
                    endY = event.getY();
                    if (!selectionActive) {
                        selectionActive = true;
                        startX = endX;
                        startY = endY;
                    }
                    repaint();
                }
            }
        });
        final java.awt.Image curImg = Toolkit.getDefaultToolkit().getImage(
            getClass().getResource("cropCur.gif")
        );
        final Cursor cursor = Toolkit.getDefaultToolkit().createCustomCursor(
            curImg, new Point(4,1),"crop"
        );
        this.setCursor(cursor);
        // The panel is sized to the whole screen.
        this.setSize(Toolkit.getDefaultToolkit().getScreenSize());
    }

    /**
     * Draws the image on screen and eventually manages its selection, if any.
     * This method gets called with a parameter (graph context) that has
     * already been initialized for me.
     *
     * @param g the graph context onto which the image is painted
     */
    @Override
    public void paintComponent (final Graphics g) {
        super.paintComponent(g);  // Do the standard stuff.
        if (sourceImage != null) { // Draw the image itself.
            g.drawImage(sourceImage,0,0,this);
        }
        // The highlight is drawn once: the click plays and the field is cleared. The timer hides
        // the dashed frame 200 ms later.
        if (highlightImage != null) { // Hightlight the selection and fade it
            clickSound.play();
            g.drawImage(highlightImage,selection.x,selection.y,this);
            highlightImage = null;
            /** The timer that will erase the selection, after a small delay. */
            final Timer timer = new Timer(200, new ActionListener(){
                @Override
                public final void actionPerformed(final ActionEvent event) {
                    selectionActive = false;
                    ((Timer)event.getSource()).stop();
                    repaint();
                }
            });
            timer.start();
        }
        // The start and end corners are sorted below so the rectangle never gets a negative width
        // or height.
        if (startX != endX || startY != endY) {
            if (selectionActive) {
                final int lx, rx, ly, hy;
                if (startX < endX) {
                    lx = startX; rx = endX;
                } else {
                    lx = endX; rx = startX;
                }
                if (startY < endY) {
                    ly = startY; hy = endY;
                } else {
                    ly = endY; hy = startY;
                }
                // Note: a Rectangle is not allowed to have negative widths
                selection.x = lx; selection.y = ly;
                // +1 counts both end pixels: a drag from x 10 to x 20 gives width 11.
                selection.width = rx - lx + 1;
                selection.height = hy - ly + 1;
                final Graphics2D graph = (Graphics2D) g;
                graph.setStroke(selectionStroke);
                graph.setColor(Color.RED);
                graph.draw(selection);
            }
        }
    }
}
