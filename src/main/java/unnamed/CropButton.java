package unnamed;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ImageIcon;
import javax.swing.JToggleButton;

/**
 * A toolbar toggle button: activate() when pressed in, deactivate() when
 * released.
 */
abstract class CropButton
{
    abstract void activate();
    abstract void deactivate();

    private JToggleButton button;

    /**
     * @param selectedIcon the icon shown while pressed in, or null for the
     *                     same icon
     */
    CropButton(String iconResource, boolean selected, String toolTip, String selectedIcon)
    {
        button = new JToggleButton(new ImageIcon(getClass().getResource(iconResource)), selected);
        if (selectedIcon != null)
            button.setSelectedIcon(new ImageIcon(getClass().getResource(selectedIcon)));
        button.setToolTipText(toolTip);
        button.addItemListener(new ItemListener() {
                public final void itemStateChanged(ItemEvent e) {
                    if (e.getStateChange() == ItemEvent.SELECTED)
                        activate();
                    else
                        deactivate();
                }
            });
    }

    final JToggleButton getButton()
    {
        return button;
    }

    final void doClick()
    {
        button.doClick();
    }
}
