package unnamed;

import com.rentalix.midp.barcode.BaseReader;
import com.rentalix.midp.barcode.SimpleLinearReader;

public final class Ean13Scanner extends LinearBarcodePanel {
    private int reliability;
    private SimpleLinearReader callback = new SimpleLinearReader() {
        @Override
        public final void onDecoded (final int realiability) {
            Ean13Scanner.this.reliability = realiability;
        }
    };
    @Override
    public final BaseReader getDecoder () {
        return (callback);
    }
    @Override
    public final String getTechInfo () {
        return ("EAN 13 linear barcode.  Reliability is "+reliability * 5+"%.");
    }
}
