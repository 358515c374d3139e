/*
 * Wraps a Swing button with a classpath icon and tooltip, passing each action event to the
 * subclass's onClick(); getButton() exposes it for adding to a container.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * A toolbar button showing an icon, calling onClick() when pressed.
 */
abstract class IconButton
{
    abstract void onClick();

    private JButton button;

    IconButton(String iconResource, String toolTip)
    {
        // Since getClass() is the runtime subclass, a path without a leading slash is looked up in
        // that subclass's package.
        button = new JButton(new ImageIcon(getClass().getResource(iconResource)));
        button.setToolTipText(toolTip);
        button.addActionListener(new ActionListener() {
                public final void actionPerformed(ActionEvent e) {
                    onClick();
                }
            });
    }

    final JButton getButton()
    {
        return button;
    }

    final void setEnabled(boolean enabled)
    {
        button.setEnabled(enabled);
    }
}
