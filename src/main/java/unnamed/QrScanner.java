/*
 * Decodes QR codes and builds a description from reader callbacks. onVersion starts the text and
 * onMode appends the encoding mode to it, so onVersion must come first. getTechInfo returns that
 * text with a trademark line added.
 */
package unnamed;

import com.rentalix.midp.barcode.QRCodeReader;
import com.rentalix.midp.barcode.BaseReader;

public final class QrScanner extends CodeScanner {
    private String info;
    QrScanner () {}
    private QRCodeReader decoder = new QRCodeReader() {
        @Override
        public final void onVersion (
            final int version, final char ecLevel, final int mask, final int errorCount
        ) {
            // Replaces the whole text on each decode, so details from an earlier image do not
            // remain.
            info = "QR code version "+version+"-"+ecLevel+" mask #"+mask;
            final String ec = (errorCount == 0)
                ? "found"
                : "fixed";
            // The error count only goes to standard output and never into the displayed text.
            System.out.println("In type, "+errorCount+" error(s) "+ec);
        }
        @Override
        public final void onMode (final int mode) {
            info += ", encoded in ";
            // Only the mode values 1, 2, 4 and 8 are named; any other value leaves the text ending
            // in "encoded in ".
            switch (mode) {
                case 1: {
                    info += "NUMERIC.";
                } break;
                case 2: {
                    info += "ALPHANUMERIC.";
                } break;
                case 4: {
                    info += "BYTE.";
                } break;
                case 8: {
                    info += "KANJI.";
                } break;
            }
        }
    };
    @Override
    public final BaseReader getDecoder () {
        return (decoder);
    }
    @Override
    public final String getTechInfo () {
        // Before any successful decode the text is still null, which prints as "null".
        return (info + "\nQR code is trademarked by Denso Wave, Inc.");
    }
}
