/*
 * Shows an image in a borderless window centered on the screen and closes it on a mouse press or
 * after delay milliseconds. The constructor shows the window at once and starts a thread that
 * sleeps for the delay, then runs the closing code on the event thread. A click may close the
 * window first, in which case the timed close only hides and disposes it again.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * Display an image centered on the screen, closed by a click or after a delay.
 */
final class SplashWindow extends JWindow
{
    public SplashWindow(String imgName, Frame f, final int delay)
    {
        super(f);
        JLabel l = new JLabel(new ImageIcon(getClass().getResource(imgName)));
        getContentPane().add(l, BorderLayout.CENTER);
        pack();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension labelSize = l.getPreferredSize();
        // Centers the window by subtracting half the label size from the screen center, so a
        // 400x300 image on a 1920x1080 screen lands at 760,390.
        setLocation(screenSize.width/2 - labelSize.width/2,
                    screenSize.height/2 - labelSize.height/2);
        addMouseListener(new MouseAdapter() {
                public final void mousePressed(MouseEvent e)
                {
                    setVisible(false);
                    dispose();
                }
            });
        final Runnable closerRunner = new Runnable() {
                public final void run()
                {
                    setVisible(false);
                    dispose();
                }
            };
        final Runnable waitRunner = new Runnable() {
                public final void run()
                {
                    try {
                        Thread.sleep(delay);
                        // invokeAndWait runs the close on the event dispatch thread, where Swing
                        // components must be changed.
                        SwingUtilities.invokeAndWait(closerRunner);
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        setVisible(true);
        Thread splashThread = new Thread(waitRunner, "SplashThread");
        splashThread.start();
    }
}
