/*
 * Reads EAN-8 linear barcodes with a hybrid reader and keeps the reliability value the reader
 * reports, for use in the description.
 */
package unnamed;

import com.rentalix.midp.barcode.HybridReader;
import com.rentalix.midp.barcode.BaseReader;

public final class Ean8Scanner extends LinearBarcodePanel {
    private int reliability;
    private HybridReader decoder = new HybridReader() {
        @Override
        public final void onDecoded (final int reliability) {
            Ean8Scanner.this.reliability = reliability;
        }
    };
    @Override
    public final BaseReader getDecoder () {
        return (decoder);
    }
    @Override
    public final String getTechInfo () {
        // The reliability is scaled by 5, so a value of 12 reads as 60%.
        return ("EAN 8 linear barcode.  Reliability is "+reliability * 5+"%.");
    }
}
