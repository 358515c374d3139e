package unnamed;

import java.awt.Component;
import java.awt.Cursor;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.plaf.basic.BasicFileChooserUI;

/**
 * Maintains an image dialog.
 *
 */
class ImageFileChooser {
    private Component parent;
    /**
     * Constructs the image dialog helper for the given parent component.
     */
    ImageFileChooser (final Component prnt) {
        parent = prnt;
    }
    /**
    * Creates a jFileChooser without a filter.
    *
    * @param curDir the directory we want to browse
    * @param dialogTitle the title of the dialog on top of the jFileChooser
    * @return a jFileChooser as a {@link JFileChooser}
    */
    final JFileChooser createChooser (final File curDir, final String dialogTitle) {
        // Shows the wait cursor while the chooser is built and the directory is read. Only the
        // listener added in chooseFile restores the default cursor.
        parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
        final JFileChooser chooser = new JFileChooser(curDir);
        chooser.setDialogTitle(dialogTitle);
        return (chooser);
    }
    /**
     * Chooses a file.
     *
     * @param chooser a {@link JFileChooser} initialized with a filter or not
     * @param saveIt if true, chooseFile returns a chosen saved file, or null
     * @param dialogTitle the title of the dialog on top of the jFileChooser
     * @return the file name and path, or null
     */
    final File chooseFile (
        final JFileChooser chooser,
        final boolean      saveIt,
        final String       dialogTitle
    ) {
        ((BasicFileChooserUI)chooser.getUI())
            .getModel().addListDataListener(
            new ListDataListener() {
                // The cast above requires a Basic-derived look and feel. Only contentsChanged
                // acts: it fires when the file list is loaded and restores the cursor.
                @Override
                public final void intervalAdded (final ListDataEvent e) {
                }
                @Override
                public final void intervalRemoved (final ListDataEvent e) {
                }
                @Override
                public final void contentsChanged (final ListDataEvent e) {
                    parent.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                }
            });
        // A null parent centres the dialog on the screen rather than over the parent.
        final int returnVal = (saveIt)
            ? chooser.showSaveDialog(null)
            : chooser.showOpenDialog(null);
        // Only CANCEL_OPTION returns here. ERROR_OPTION falls through to the selected-file check
        // below.
        if (returnVal == JFileChooser.CANCEL_OPTION) {
            return(null);
        }
        File selectedFile;
        // A missing or empty name counts as no selection: an error is shown and null is returned.
        if (
            (selectedFile = chooser.getSelectedFile()) == null
            || selectedFile.getName().equals("")
        ) {
            JOptionPane.showMessageDialog (null,
                Messages.getMessage("InvalidFileName"),
                dialogTitle,
                JOptionPane.ERROR_MESSAGE
            );
            return(null);
        }
        return(selectedFile);
    }
    /**
     * Checks a file name.
     *
     * @param selectedFile the file name to be validated
     * @param dialogTitle the title of the dialog on top of the jFileChooser
     * @return the file name and path, or null
     */
    static File confirmOverwrite (final File selectedFile, final String dialogTitle) {
        // Null or non-existent files pass through unchanged. An existing file needs Yes (0, the
        // same value as OK_OPTION). No or closing the dialog returns null.
        return ((selectedFile == null
            || !selectedFile.exists()
            || (JOptionPane.showConfirmDialog(null,
                    Messages.getFormattedMessage(
                        "ReplaceFile",
                        new String[]{selectedFile.getAbsolutePath()}
                    ),
                    dialogTitle,
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE
                ) == JOptionPane.OK_OPTION
            )) ? selectedFile
            : null
        );
    }
    /**
     * Returns file extension, or an empty string
     *
     * @param selectedFile the file name to be explored
     * @return file extension
     */
    static String getFileExtension (final File selectedFile) {
        final String name = selectedFile.getName();
        final int    lastDotAt = name.lastIndexOf('.');
        // The dot must be neither first nor last: ".profile" and "photo." give "", and "Photo.PNG"
        // gives "png".
        return ((lastDotAt > 0 && lastDotAt < name.length() - 1)
            ? name.substring(lastDotAt+1).toLowerCase()
            : ""
        );
    }
}
