/*
 * Reads EAN-13 linear barcodes with a simple linear reader and keeps the reliability value the
 * reader reports, for use in the description.
 */
package unnamed;

import com.rentalix.midp.barcode.BaseReader;
import com.rentalix.midp.barcode.SimpleLinearReader;

public final class Ean13Scanner extends LinearBarcodePanel {
    private int reliability;
    private SimpleLinearReader decoder = new SimpleLinearReader() {
        @Override
        public final void onDecoded (final int reliability) {
            Ean13Scanner.this.reliability = reliability;
        }
    };
    @Override
    public final BaseReader getDecoder () {
        return (decoder);
    }
    @Override
    public final String getTechInfo () {
        // The stored reliability is multiplied by 5 to give a percentage; for example, 20 shows as
        // 100%.
        return ("EAN 13 linear barcode.  Reliability is "+reliability * 5+"%.");
    }
}
