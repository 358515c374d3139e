/*
 * Decodes Data Matrix symbols and collects what the reader reports while it decodes. The reader's
 * callbacks store the symbol version, the data codeword count, the corrected error count and each
 * FNC1 position in fields. getTechInfo then turns those fields into a text description. decode
 * clears the FNC1 list before each run, so the list must be reset before any callback appends to
 * it.
 */
package unnamed;

import com.rentalix.midp.barcode.BaseReader;
import com.rentalix.midp.barcode.DataMatrixReader;
import com.rentalix.midp.barcode.SymbolInfo;

public final class DataMatrixScanner extends CodeScanner {
    private int version;
    private int dataCodewords;
    private int correctedErrors;
    private int[] fncPositions;
    /**
     * Grows the array by one on each call, copying the old entries, so the positions keep the
     * order the reader reported them in.
     */
    private void addFncPosition (final int here) {
        final int len = fncPositions.length;
        final int[] newArr = new int[len + 1];
        System.arraycopy(fncPositions, 0, newArr, 0, len);
        newArr[len] = here;
        fncPositions = newArr;
    }
    private DataMatrixReader decoder
    = new DataMatrixReader() {
        @Override
        public final void onDecoded (
            final int version, final int dataCodewords, final int correctedErrors
        ) {
            DataMatrixScanner.this.version = version;
            DataMatrixScanner.this.dataCodewords = dataCodewords;
            DataMatrixScanner.this.correctedErrors = correctedErrors;
        }
        @Override
        public final void onFnc1 (final int at) {
            addFncPosition(at);
        }
    };
    @Override
    public final BaseReader getDecoder () {
        return (decoder);
    }
    @Override
    public final byte[] decode (final java.awt.Image image) throws Exception {
        // Needed before each run: the array starts out null, so an FNC1 callback would fail
        // without it. Resetting also keeps positions from an earlier image out of the report.
        fncPositions = new int[0];
        return (super.decode(image));
    }
    @Override
    public final String getTechInfo () {
        // All symbol sizes come from the version stored by the last onDecoded callback.
        final int width = SymbolInfo.getSymbolWidth(version);
        final int height = SymbolInfo.getSymbolHeight(version);
        final int nrRegions = SymbolInfo.getBlockSize(version);
        final int dataCodewordsTotal = SymbolInfo.getDataCodewords(version);
        final int codewordsTotal = SymbolInfo.getDataCapacity(version);
        // The FEC figure uses integer math. For example, 8 total and 3 data codewords give
        // (8-3)*100/8/2 = 500/8/2 = 62/2 = 31%.
        String info = "Datamatrix " + width + " x " + height + " in " + nrRegions
        + " region(s).  It contains " + codewordsTotal
        + " code words, of which " + dataCodewords + " is data, "
        + (dataCodewordsTotal - dataCodewords)
        + " are pad(s), and "
        + (codewordsTotal - dataCodewordsTotal)
        + " are for error correction.  FEC is "
        + (codewordsTotal - dataCodewordsTotal) * 100 / codewordsTotal / 2
        + "% and corrected " + correctedErrors + " error(s).";
        final int len = fncPositions.length;
        if (len > 0) {
            final String EOL = System.getProperty("line.separator");
            // An FNC1 at position 0 marks the label as GS1. Entries after the first are listed,
            // separated by commas.
            if (fncPositions[0] == 0) {
                info += EOL + "This is an EAN/UCC/GS1 label";
            }
            if (len > 1) {
                info += EOL + "FNC1 controls found at:";
                for (int jj = 1; jj < len; jj++) {
                    if (jj > 1) { info += ", "; }
                    info += fncPositions[jj];
                }
            }
        }
        return (info);
    }
}
