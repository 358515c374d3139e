/*
 * Shows file choosers for saving and opening images and reports the outcome in dialogs. Both
 * operations go through chooseFile. It builds a chooser with the inherited helpers, limits it to
 * four image filters, and repairs a typed name that the selected filter rejects by trying known
 * extensions. lastFile is remembered after each successful save or open and becomes the starting
 * point of the next chooser.
 */
package unnamed;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

final class ImageFileDialog extends ImageFileChooser
{
    private File lastFile;

    ImageFileDialog(Component parent)
    {
        super(parent);
    }

    public final void saveImage(BufferedImage theImage)
    {
        String title = Messages.getMessage("SaveImage");
        File imgFile = chooseFile(lastFile, true, title);
        if (imgFile != null) {
            try {
                // The format name comes from the file's extension, so shot.png is written as
                // "png". When ImageIO.write returns false because no writer exists, an IOException
                // carrying the path is thrown and reported like any other failure.
                if (!ImageIO.write(theImage, getFileExtension(imgFile), imgFile))
                    throw new IOException(imgFile.getAbsolutePath());
                JOptionPane.showMessageDialog(null,
                                              Messages.getFormattedMessage("ImageSaved",
                                                           new String[] { imgFile.getAbsolutePath() }),
                                              title, JOptionPane.INFORMATION_MESSAGE);
                // Only a successful write updates the start location of the next chooser.
                lastFile = imgFile;
            }
            catch(Exception ex) {
                JOptionPane.showMessageDialog(null,
                                              Messages.getFormattedMessage("ImageNotSaved",
                                                           new String[] { ex.getMessage() }),
                                              title, JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    public final BufferedImage openImage()
    {
        BufferedImage theImage = null;
        String title = Messages.getMessage("OpenImage");
        // Returns null when the user cancels or the chosen name passes no filter. A read failure
        // is reported in an information dialog and also returns null.
        File imgFile = chooseFile(lastFile, false, title);
        if (imgFile != null) {
            try {
                theImage = ImageIO.read(imgFile);
                lastFile = imgFile;
            }
            catch (Exception ex) {
                JOptionPane.showMessageDialog
                    (null, Messages.getFormattedMessage("CantOpenFile",
                                        new String[] { imgFile.getAbsolutePath() }),
                     title, JOptionPane.INFORMATION_MESSAGE);
            }
        }
        return theImage;
    }

    /*
     * Opens a file chooser and gives the user an opportunity to select a file
     */
    private File chooseFile(File start, boolean isSave, String title)
    {
        JFileChooser chooser = createChooser(start, title);
        addImageFilters(chooser);
        File result = chooseFile(chooser, isSave, title);
        if (result != null) {
            FileFilter filter = chooser.getFileFilter();
            if (!filter.accept(result)) {
                // The user has entered something, maybe without extension.
                // Try to see if one of the known ones will match
                String name = result.getAbsolutePath();
                result = null;
                File test = null;
                // The suffixes are tried in this order against the selected filter. Typing "shot"
                // with the PNG filter rejects shot.jpg and takes shot.png, while with the
                // all-images or JPEG filter shot.jpg wins. If none passes, the result stays null
                // and nothing is saved or opened.
                final String[] possible = new String[] {".jpg", ".png", ".gif"};
                for (int i = 0; i < possible.length; i++) {
                    test = new File(name+possible[i]);
                    if (filter.accept(test)) {
                        result = test;
                        break;
                    }
                }
            }
            // Only saves ask about replacing a file, and whatever confirmOverwrite returns is
            // passed on.
            if (result != null && isSave)
                result = confirmOverwrite(result, title);
        }
        return result;
    }

    /*
     * Adds the image file filters to the chooser.
     */
    private static void addImageFilters(JFileChooser c)
    {
        // Each filter accepts directories so the user can browse, then compares the result of
        // getFileExtension exactly. Both jpeg and jpg count as JPEG.
        c.addChoosableFileFilter(new FileFilter() {
                public final boolean accept(File f)
                {
                    if (f.isDirectory())
                        return true;
                    String s = getFileExtension(f);
                    if (s.equals("jpeg") ||
                        s.equals("jpg") ||
                        s.equals("gif") ||
                        s.equals("png"))
                        return true;
                    return false;
                }
                public final String getDescription() {
                    return Messages.getMessage("AllImage");
                }
            });
        c.addChoosableFileFilter(new FileFilter() {
                public final boolean accept(File f)
                {
                    if (f.isDirectory())
                        return true;
                    String s = getFileExtension(f);
                    if (s.equals("jpeg") ||
                        s.equals("jpg"))
                        return true;
                    return false;
                }
                public final String getDescription() {
                    return Messages.getMessage("JpegImage");
                }
            });
        c.addChoosableFileFilter(new FileFilter() {
                public final boolean accept(File f)
                {
                    if (f.isDirectory())
                        return true;
                    String s = getFileExtension(f);
                    if (s.equals("gif"))
                        return true;
                    return false;
                }
                public final String getDescription() {
                    return Messages.getMessage("GifImage");
                }
            });
        c.addChoosableFileFilter(new FileFilter() {
                public final boolean accept(File f)
                {
                    if (f.isDirectory())
                        return true;
                    String s = getFileExtension(f);
                    if (s.equals("png"))
                        return true;
                    return false;
                }
                public final String getDescription() {
                    return Messages.getMessage("PngImage");
                }
            });
        // Removes the accept-all choice, so the selected image filter decides which names
        // chooseFile accepts.
        c.setAcceptAllFileFilterUsed(false);
    }
}
