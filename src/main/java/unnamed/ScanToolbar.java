/*
 * Builds a one-row scanner toolbar with a crop toggle, a screen-shot button, a decode button and a
 * mode combo box, placed with a SpringLayout. A subclass receives each user action through the
 * four abstract callbacks, and the owner drives the bar back through setDecodeEnabled, triggerCrop
 * and setMode. The index passed to onModeChanged is the entry's position in the modes list.
 */
package unnamed;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.border.MatteBorder;

public abstract class ScanToolbar extends JPanel
{
    /**
     * The array order defines the mode index: 0 QR Code, 1 Data Matrix, 2 EAN 13, 3 EAN 8.
     */
    private static final String[] modes = { "QR Code", "Data Matrix", "EAN 13", "EAN 8" };

    public abstract void onModeChanged(int newMode);
    public abstract void onCropChanged(boolean cropped);
    public abstract void onScreenShot();
    public abstract void onDecode();

    private JComboBox modeCombo;
    private IconButton decodeButton;
    private IconButton screenShotButton;
    private CropButton cropButton;
    
    public ScanToolbar()
    {
        // While crop mode is on, the screen-shot button is disabled, and turning crop mode off
        // enables it again. Each change is forwarded to onCropChanged.
        cropButton = new CropButton("cropBtn.gif", false, "Capture", null) {
                final void activate() {
                    screenShotButton.setEnabled(false);
                    onCropChanged(true);
                }
                final void deactivate() {
                    screenShotButton.setEnabled(true);
                    onCropChanged(false);
                }
            };
        decodeButton = new IconButton("decodeBtn.gif", "Decode") {
                final void onClick() {
                    onDecode();
                }
            };
        // Decode stays disabled until the owner reports a successful decode through
        // setDecodeEnabled.
        decodeButton.setEnabled(false);
        screenShotButton = new IconButton("camBtn.gif", "Screen Shot") {
                final void onClick() {
                    onScreenShot();
                }
            };
        modeCombo = new JComboBox(modes);
        modeCombo.addActionListener(new ActionListener() {
                public final void actionPerformed(ActionEvent e) {
                    // Every selection, including one made by setMode, reaches onModeChanged with
                    // the selected index.
                    onModeChanged(((JComboBox)e.getSource()).getSelectedIndex());
                }
            });
        // place the button using a SpringLayout
        final int topMargin = 2, sideMargin = 2;
        SpringLayout layout = new SpringLayout();
        setLayout(layout);
        add(modeCombo);
        add(cropButton.getButton());
        add(decodeButton.getButton());
        add(screenShotButton.getButton());
        // The parts are chained from right to left. The combo sits 2 pixels inside the right edge,
        // and each button keeps a gap of at least 5, preferably 25, at most 1000 pixels before its
        // right neighbour. The crop button sits 2 pixels from the left edge, so the preferred
        // width is the component widths plus these gaps.
        layout.putConstraint(SpringLayout.EAST,  this, sideMargin, SpringLayout.EAST,  modeCombo);
        layout.putConstraint(SpringLayout.WEST,  modeCombo, Spring.constant(5, 25, 1000), SpringLayout.EAST,  decodeButton.getButton());
        layout.putConstraint(SpringLayout.WEST,  decodeButton.getButton(), Spring.constant(5, 25, 1000), SpringLayout.EAST,  screenShotButton.getButton());
        layout.putConstraint(SpringLayout.WEST,  screenShotButton.getButton(), Spring.constant(5, 25, 1000), SpringLayout.EAST,  cropButton.getButton());
        layout.putConstraint(SpringLayout.WEST,  cropButton.getButton(), sideMargin, SpringLayout.WEST,  this);
        // The combo gets a flexible top gap of 0 to 10 pixels, preferring 5, while the buttons sit
        // 2 pixels below the top.
        layout.putConstraint(SpringLayout.NORTH, modeCombo, Spring.constant(0, 5, 10), SpringLayout.NORTH, this);
        layout.putConstraint(SpringLayout.SOUTH, this, Spring.constant(0, 5, 10), SpringLayout.SOUTH, modeCombo);
        layout.putConstraint(SpringLayout.NORTH, decodeButton.getButton(), topMargin, SpringLayout.NORTH, this);
        layout.putConstraint(SpringLayout.NORTH, screenShotButton.getButton(), topMargin, SpringLayout.NORTH, this);
        layout.putConstraint(SpringLayout.NORTH, cropButton.getButton(), topMargin, SpringLayout.NORTH, this);
        // deduce from buttons
        layout.putConstraint(SpringLayout.SOUTH, this,  1, SpringLayout.SOUTH, cropButton.getButton());
        setBorder(new MatteBorder(0, 0, 1, 0, new Color(102, 102, 153)));
    }

    public final void setDecodeEnabled(boolean enabled)
    {
        decodeButton.setEnabled(enabled);
    }
    public final void triggerCrop()
    {
        // Lets the owner toggle crop mode through the crop button itself, as done after a finished
        // crop.
        cropButton.doClick();
    }
    public final void setMode(int mode)
    {
        modeCombo.setSelectedIndex(mode);
    }
}
