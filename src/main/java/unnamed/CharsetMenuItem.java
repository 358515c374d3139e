/*
 * A radio menu item for one charset that puts itself into the given group and menu, and calls the
 * owner's setCharset with its charset name whenever it becomes selected.
 */
package unnamed;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;

final class CharsetMenuItem extends JRadioButtonMenuItem {
    final CaptureListener owner;
    private String charset;
    CharsetMenuItem (
        final CaptureListener owner,
        final JMenu charsetMenu,
        final ButtonGroup group,
        final String shortName,
        final String charset
    ) {
        // The label shows both names; for example, short name "Unicode" with charset "UTF8" reads
        // "Unicode (UTF8)".
        super(shortName + " (" + charset + ")");
        this.owner = owner;
        this.charset = charset;
        addItemListener(new ItemListener() {
            @Override
            public final void itemStateChanged (final ItemEvent event) {
                // Changing the selection also fires a DESELECTED event on the old item; only
                // SELECTED is passed on, so each switch calls setCharset once.
                if (event.getStateChange() == ItemEvent.SELECTED) {
                    CharsetMenuItem.this.owner.setCharset(CharsetMenuItem.this.charset);
                }
            }
        });
        group.add(this);
        charsetMenu.add(this);
    }
}
