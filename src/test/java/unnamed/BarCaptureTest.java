/*
 * Drives the BarCapture window end to end. A daemon thread answers each showing JDialog, recording
 * its title and texts in shown and giving file choosers the file in answer. Each test acts on the
 * event thread through act, click, chooseType or open, and checks the recorded strings. start
 * builds the one window and toolbar all tests share, and each test that decodes through the window
 * chooses its symbol type first. The Robot and the extra window need a real display.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JTextArea;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.rentalix.midp.barcode.Pictures;

/**
 * Drives the window as a user does; its dialogs are read and closed, and
 * its file choosers are given a file, by a thread of the test.
 */
public class BarCaptureTest
{
    /**
     * JUnit creates the folder before the first test and deletes it after the last.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * Written on the event thread by answer and read or cleared by the test thread, hence the
     * synchronized list.
     */
    static final List<String> shown = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Set by the test thread before an action, and read on the event thread when a file chooser
     * shows up.
     */
    static volatile File answer;
    static BarCapture window;
    static ScanToolbar toolbar;

    @BeforeClass
    public static void start() throws Exception
    {
        // Polls every 200 ms for showing dialogs and answers each one on the event thread.
        // Exceptions are dropped so the loop keeps running.
        Thread user = new Thread() {
                public void run() {
                    while (true) {
                        for (final Window w : Window.getWindows()) {
                            if (w instanceof JDialog && w.isShowing()) {
                                try { SwingUtilities.invokeAndWait(new Runnable() {
                                        public void run() { answer((JDialog)w); }
                                    }); }
                                catch (Exception e) { }
                            }
                        }
                        try { Thread.sleep(200); } catch (InterruptedException e) { }
                    }
                }
            };
        // A daemon, so the endless loop doesn't keep the JVM alive after the tests.
        user.setDaemon(true);
        user.start();
        System.setProperty("nosplash", "true");
        window = new BarCapture("Bar Capture");
        // No tool tip is given, so the first ScanToolbar in the content pane is taken.
        toolbar = find(window.getContentPane(), ScanToolbar.class, null);
    }

    static void answer(JDialog dialog)
    {
        // Checked again on the event thread, since the dialog may have closed between the poll and
        // this call.
        if (!dialog.isShowing())
            return;
        // Produces the title, then " | " before each text, which is the form the tests' contains
        // checks rely on.
        StringBuilder text = new StringBuilder(dialog.getTitle());
        collect(dialog.getContentPane(), text);
        shown.add(text.toString());
        // If the dialog is modal and was opened by an action inside act, this still runs, because
        // a modal dialog keeps dispatching events. Approving or disposing it lets that action go
        // on.
        JFileChooser chooser = find(dialog.getContentPane(), JFileChooser.class, null);
        if (chooser != null) {
            chooser.setSelectedFile(answer);
            chooser.approveSelection();
        }
        else
            dialog.dispose();
    }

    static void collect(Container c, StringBuilder text)
    {
        // Depth-first in component order. JLabel is itself a Container, so the recursion also
        // looks inside labels.
        for (Component child : c.getComponents()) {
            if (child instanceof JLabel)
                text.append(" | ").append(((JLabel)child).getText());
            if (child instanceof JTextArea)
                text.append(" | ").append(((JTextArea)child).getText());
            if (child instanceof Container)
                collect((Container)child, text);
        }
    }

    /** The first component of the type, with the tool tip if one is given. */
    static <T> T find(Container c, Class<T> type, String toolTip)
    {
        for (Component child : c.getComponents()) {
            // Because of the cast to AbstractButton, a tool tip may be given only when the type is
            // a button type; otherwise a matching child throws ClassCastException.
            if (type.isInstance(child) && (toolTip == null
                    || toolTip.equals(((AbstractButton)child).getToolTipText())))
                return type.cast(child);
            if (child instanceof Container) {
                // Depth-first, so a match inside an earlier child wins over a later sibling.
                T found = find((Container)child, type, toolTip);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Acts on the event thread, as a click does, and returns the dialogs it showed. */
    static String act(Runnable action) throws Exception
    {
        // Cleared first, so only dialogs shown by this action are returned.
        shown.clear();
        SwingUtilities.invokeAndWait(action);
        // The 500 ms give the polling thread, which runs every 200 ms, time to record dialogs that
        // appear after the action returns.
        Thread.sleep(500);
        // The list's toString, such as [title | text], is what callers search.
        return shown.toString();
    }

    static String click(final AbstractButton button) throws Exception
    {
        return act(new Runnable() { public void run() { button.doClick(); } });
    }

    static String chooseType(final int mode) throws Exception
    {
        return act(new Runnable() { public void run() { toolbar.setMode(mode); } });
    }

    static AbstractButton menuItem(int menu, int item)
    {
        // Menus and items are addressed by index. The tests use menu 0 item 0 to open, item 1 to
        // save and item 3 for the charsets.
        return ((JMenuBar)window.getJMenuBar()).getMenu(menu).getItem(item);
    }

    static String open(BufferedImage picture) throws Exception
    {
        // nanoTime keeps each file name new, as TemporaryFolder.newFile refuses a file that
        // already exists. answer is set before the click so the chooser picks this file.
        answer = folder.newFile("picture" + System.nanoTime() + ".png");
        ImageIO.write(picture, "png", answer);
        return click(menuItem(0, 0));
    }

    static BufferedImage linear(String code, BarcodeFormat format) throws Exception
    {
        // Modules 2 pixels wide in a 20 pixel white margin.
        return Pictures.draw(new MultiFormatWriter().encode(code, format, 0, 40), 2, 20);
    }

    @Test
    public void choosingATypeShowsItsCheck() throws Exception
    {
        assertTrue(window.isShowing());
        // Each mode in turn, ending on 0. The decoding tests use 0 for QR, 1 for Data Matrix, 2
        // for EAN 13 and 3 for EAN 8.
        for (int mode : new int[] { 1, 2, 3, 0 })
            assertTrue(chooseType(mode).contains("Symbol type"));
    }

    @Test
    public void openDecodesPicturesOfTheChosenType() throws Exception
    {
        chooseType(2);
        String result = open(linear("5901234123457", BarcodeFormat.EAN_13));
        assertTrue(result, result.contains("| 5901234123457 | Technical details: | EAN 13 linear barcode.  Reliability is 100%."));
        chooseType(3);
        result = open(linear("96385074", BarcodeFormat.EAN_8));
        assertTrue(result, result.contains("| 96385074 | Technical details: | EAN 8 linear barcode.  Reliability is 100%."));
        // A new TYPE_INT_RGB picture is all black, so the EAN 8 mode, still chosen, finds nothing.
        assertTrue(open(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB)).contains("Cannot decode"));
        chooseType(0);
        result = open(Pictures.draw("ABC-123", BarcodeFormat.QR_CODE, null));
        assertTrue(result, result.contains("| ABC-123 | Technical details: | QR code version 1-L mask #"));
        assertTrue(result, result.contains(", encoded in ALPHANUMERIC."));
        chooseType(1);
        result = open(Pictures.draw("Data Matrix", BarcodeFormat.DATA_MATRIX, null));
        assertTrue(result, result.contains("| Data Matrix | Technical details: | Datamatrix 16 x 16 in 1 region(s).  It contains 24 code words,"
                + " of which 11 is data, 1 are pad(s), and 12 are for error correction.  FEC is 25% and corrected 0 error(s)."));
    }

    @Test
    public void samplesOfTheTypeCheckAreReadable() throws Exception
    {
        String[] samples = { "qrSample.gif", "dmSample.gif", "ean13Sample.gif", "ean8Sample.gif" };
        // Each sample is paired with the scanner for its type, in the same order.
        CodeScanner[] scanners = { new QrScanner(), new DataMatrixScanner(), new Ean13Scanner(), new Ean8Scanner() };
        for (int i = 0; i < 4; i++) {
            final CodeScanner scanner = scanners[i];
            final BufferedImage sample = CodeScanner.toBufferedImage(
                    new ImageIcon(BarCapture.class.getResource(samples[i])).getImage());
            assertTrue(samples[i], act(new Runnable() { public void run() {
                    // The scanner runs on the event thread like a click and any exception is
                    // dropped. The dialog it shows is what the assertion looks for.
                    try { scanner.decode(sample); } catch (Exception e) { } } }).contains("Decoded barcode"));
        }
    }

    @Test
    public void screenShotAndCropDecodeWhatIsOnScreen() throws Exception
    {
        chooseType(2);
        final JWindow other = new JWindow();
        other.getContentPane().add(new JLabel(new ImageIcon(linear("4006381333931", BarcodeFormat.EAN_13))));
        other.pack();
        other.setLocation(500, 300);
        // Shows the symbol in a separate window at (500, 300), with 500 ms to paint before the
        // screen is shot.
        other.setVisible(true);
        Thread.sleep(500);
        String result = click(find(toolbar, AbstractButton.class, "Screen Shot"));
        assertTrue(result, result.contains("| 4006381333931 |"));
        // Decode shows the last result again
        assertTrue(click(find(toolbar, AbstractButton.class, "Decode")).contains("| 4006381333931 |"));

        // the captured picture can be saved; the extension is added, overwriting is asked
        answer = new File(folder.getRoot(), "shot");
        // Saving is expected to be enabled once the screen shot has been taken.
        assertTrue(menuItem(0, 1).isEnabled());
        assertTrue(click(menuItem(0, 1)).contains("Image saved in " + answer + ".jpg"));
        // The saved picture is as wide as the screen, so the whole screen was captured.
        assertEquals(Toolkit.getDefaultToolkit().getScreenSize().width,
                ImageIO.read(new File(answer + ".jpg")).getWidth());
        // A second save under the same name meets the existing shot.jpg, and the polling thread
        // closes the question.
        assertTrue(click(menuItem(0, 1)).contains("already exists. Replace it?"));
        // a picture that the format's writer can't take is not saved, and the user is told
        answer = new File(folder.getRoot(), "alpha.jpg");
        // Called directly on the event thread with an ARGB picture, which carries alpha.
        assertTrue(act(new Runnable() { public void run() { new ImageFileDialog(window).saveImage(
                new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB)); } }).contains("Image not saved: " + answer));

        // crop: the screen is frozen, the rectangle dragged over the symbol is decoded
        click(find(toolbar, AbstractButton.class, "Capture"));
        // Waits for the frozen screen before the window is hidden.
        Thread.sleep(1000);
        // Taken before hiding the window; the frozen picture still shows the symbol there.
        Point at = other.getLocationOnScreen();
        other.setVisible(false);
        shown.clear();
        Robot robot = new Robot();
        robot.setAutoDelay(30);  // a hand's pace
        robot.mouseMove(at.x - 10, at.y - 10);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        // Twenty steps from 10 pixels above and left of the window to 10 pixels below and right of
        // it: step 20 reaches at.x + width + 10.
        for (int step = 1; step <= 20; step++)
            robot.mouseMove(at.x - 10 + step * (other.getWidth() + 20) / 20, at.y - 10 + step * (other.getHeight() + 20) / 20);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        // Waits up to 50 * 200 ms = 10 s for the crop's dialog.
        for (int wait = 0; wait < 50 && shown.isEmpty(); wait++)
            Thread.sleep(200);
        assertTrue(shown.toString(), shown.toString().contains("| 4006381333931 |"));
    }

    @Test
    public void charsetChangesHowTheBytesAreRead() throws Exception
    {
        JMenu charsets = (JMenu)menuItem(0, 3);
        click(charsets.getItem(1));  // Shift-JIS
        chooseType(0);
        java.util.Map<com.google.zxing.EncodeHintType, Object> hints =
                Collections.<com.google.zxing.EncodeHintType, Object>singletonMap(
                        com.google.zxing.EncodeHintType.CHARACTER_SET, "Shift_JIS");
        String result = open(Pictures.draw("\u65e5\u672c\u8a9e", BarcodeFormat.QR_CODE, hints));
        // Restored before the assertions, so a failure doesn't leave Shift-JIS chosen for later
        // tests.
        click(charsets.getItem(charsets.getItemCount() - 1));  // back to the default
        assertTrue(result, result.contains("| \u65e5\u672c\u8a9e | Technical details: | QR code version 1-L mask #"));
        assertTrue(result, result.contains(", encoded in KANJI."));
    }

    @Test
    public void aboutShowsVersionAndBuild() throws Exception
    {
        // Menu 1 item 1 opens the about dialog.
        assertTrue(click(menuItem(1, 1)).contains("| version 1.0 build 1 |"));
    }
}
