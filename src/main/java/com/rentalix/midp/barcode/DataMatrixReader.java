/*
 * Decodes an ECC 200 Data Matrix symbol once the detector has sampled it into a grid of dark
 * modules. decodeBits strips the finder and timing lines to get the data field and reads the
 * codewords from it in the standard placement order. It then de-interleaves each block, corrects
 * it with Reed-Solomon, and passes the data codewords to decodeData to become bytes. The fields
 * data, placed and codewords carry state between these steps and are rebuilt on every decodeBits
 * call. decodeData calls onFnc1 as each FNC1 is met and onDecoded once at the end.
 */
package com.rentalix.midp.barcode;

/**
 * Reader of ECC 200 Data Matrix symbols, squares and rectangles.
 */
public class DataMatrixReader extends MatrixReader
{
   /**
    * Field polynomial 0x12D with the generator's roots starting at a^1; one instance serves all
    * readers, as correct keeps its working arrays local.
    */
   private static final ReedSolomon RS = new ReedSolomon(0x12D, 1);

   /**
    * Modules of the data regions only, row by row, filled by decodeBits before readCodewords reads
    * them.
    */
   private boolean[][] data;
   /**
    * Marks the modules already read, so the diagonal sweeps skip those taken by a corner pattern
    * or an earlier codeword.
    */
   private boolean[][] placed;
   /**
    * Codewords in placement order; the data ones are overwritten with their corrected values
    * before decodeData reads them.
    */
   private int[] codewords;

   @Override
   public byte[] decode(LuminanceSource source) throws Exception
   {
      return decodeWithDetector(source, new DataMatrixDetector());
   }

   /**
    * Called before the data is returned with the size index (as SymbolInfo's
    * getters take it), the codewords before the first pad and the count of
    * corrected codewords.
    */
   public void onDecoded(int version, int dataCodewords, int correctedErrors)
   {
   }

   /**
    * Called for each FNC1 with its position among the data codewords.
    */
   public void onFnc1(int at)
   {
   }

   @Override
   byte[] decodeBits(boolean[][] matrix) throws DecodeException
   {
      int rows = matrix.length;
      int cols = matrix[0].length;
      // The size is looked up from the sampled grid's columns and rows, and a grid of no known
      // size fails here.
      int index = SymbolInfo.findIndex(cols, rows);
      if (index < 0)
      {
         throw new DecodeException("Bad symbol size");
      }
      // The index is taken as a square one when rows equal columns, otherwise as a rectangle one,
      // which is why rectangles report TABLE_MAX_SQUARE plus their index as version.
      int kind = (rows == cols) ? SymbolInfo.SQUARE : 1;
      SymbolInfo info = new SymbolInfo(kind, index);

      // the data regions without their finder and timing lines
      data = new boolean[info.dataHeight][info.dataWidth];
      for (int r = 0; r < info.dataHeight; r++)
      {
         for (int c = 0; c < info.dataWidth; c++)
         {
            // Each region of numRows by numCols data modules is framed by one line on every side,
            // so region k starts at k times (size + 2) plus 1: with numRows 14, data row 14 lands
            // on matrix row 1 * 16 + 1 + 0 = 17.
            data[r][c] = matrix[r / info.numRows * (info.numRows + 2) + 1 + r % info.numRows]
                               [c / info.numCols * (info.numCols + 2) + 1 + c % info.numCols];
         }
      }
      readCodewords(info.dataHeight, info.dataWidth, info.codewordCount);

      // split the interleaved blocks and correct them
      int blocks = info.blockRows;
      int dataTotal = SymbolInfo.getDataCodewordsFor(kind, index);
      int corrected = 0;
      for (int b = 0; b < blocks; b++)
      {
         // Data codewords are dealt out in turn, so block b gets ceiling((dataTotal - b) /
         // blocks): 10 data codewords in 3 blocks give 4, 3 and 3.
         int dataLength = (dataTotal - b + blocks - 1) / blocks;
         int[] block = new int[dataLength + info.ecCodewords];
         for (int i = 0; i < block.length; i++)
         {
            // Data codeword i of block b sits at b + i * blocks, and the error correction
            // codewords are interleaved the same way after all the data ones.
            block[i] = codewords[(i < dataLength) ? b + i * blocks : dataTotal + b + (i - dataLength) * blocks];
         }
         // Throws DecodeException when a block holds more errors than its codewords can correct;
         // corrected sums the counts over all blocks.
         corrected += RS.correct(block, info.ecCodewords);
         // Only the data codewords are written back, as decodeData reads nothing past dataTotal.
         for (int i = 0; i < dataLength; i++)
         {
            codewords[b + i * blocks] = block[i];
         }
      }
      return decodeData(dataTotal, (kind == SymbolInfo.SQUARE) ? index : SymbolInfo.TABLE_MAX_SQUARE + index,
                        corrected);
   }

   /**
    * Reads the codewords in the ECC 200 placement order.
    */
   private void readCodewords(int nrow, int ncol, int count)
   {
      codewords = new int[count];
      placed = new boolean[nrow][ncol];
      // Placement starts at row 4, column 0 and moves along diagonals, each utah call taking the
      // codeword whose last bit is at (row, col).
      int chr = 0, row = 4, col = 0;
      do
      {
         // The corner patterns replace a codeword's L shape when a sweep starts at these spots for
         // certain field sizes, each taking the next codeword number.
         if (row == nrow && col == 0)
         {
            corner(chr++, new int[] { nrow - 1, 0, nrow - 1, 1, nrow - 1, 2, 0, ncol - 2,
                                      0, ncol - 1, 1, ncol - 1, 2, ncol - 1, 3, ncol - 1 });
         }
         if (row == nrow - 2 && col == 0 && ncol % 4 != 0)
         {
            corner(chr++, new int[] { nrow - 3, 0, nrow - 2, 0, nrow - 1, 0, 0, ncol - 4,
                                      0, ncol - 3, 0, ncol - 2, 0, ncol - 1, 1, ncol - 1 });
         }
         if (row == nrow - 2 && col == 0 && ncol % 8 == 4)
         {
            corner(chr++, new int[] { nrow - 3, 0, nrow - 2, 0, nrow - 1, 0, 0, ncol - 2,
                                      0, ncol - 1, 1, ncol - 1, 2, ncol - 1, 3, ncol - 1 });
         }
         if (row == nrow + 4 && col == 2 && ncol % 8 == 0)
         {
            corner(chr++, new int[] { nrow - 1, 0, nrow - 1, ncol - 1, 0, ncol - 3, 0, ncol - 2,
                                      0, ncol - 1, 1, ncol - 3, 1, ncol - 2, 1, ncol - 1 });
         }
         do  // sweep up and right
         {
            if (row < nrow && col >= 0 && !placed[row][col])
            {
               utah(chr++, row, col, nrow, ncol);
            }
            row -= 2;
            col += 2;
         }
         while (row >= 0 && col < ncol);
         // Steps from the end of the up-right sweep to the start of the down-left one.
         row += 1;
         col += 3;
         do  // sweep down and left
         {
            if (row >= 0 && col < ncol && !placed[row][col])
            {
               utah(chr++, row, col, nrow, ncol);
            }
            row += 2;
            col -= 2;
         }
         while (row < nrow && col >= 0);
         row += 3;
         col += 1;
      }
      while (row < nrow || col < ncol);
   }

   /** Reads one bit of codeword chr, the first call giving the highest bit. */
   private void module(int chr, int row, int col, int nrow, int ncol)
   {
      // Modules above the top wrap to the bottom rows, shifted sideways by 4 - ((nrow + 4) % 8)
      // columns: with nrow 10 that is 4 - 6 = -2.
      if (row < 0)
      {
         row += nrow;
         col += 4 - ((nrow + 4) % 8);
      }
      if (col < 0)
      {
         col += ncol;
         row += 4 - ((ncol + 4) % 8);
      }
      placed[row][col] = true;
      // Bits are shifted in from the right, so after eight calls the first one read is bit 7; each
      // codeword starts at zero in the new array.
      codewords[chr] = codewords[chr] << 1 | (data[row][col] ? 1 : 0);
   }

   /** The usual L shaped placement of a codeword's eight bits. */
   private void utah(int chr, int row, int col, int nrow, int ncol)
   {
      // Row and column offsets of bits 7 down to 0 from (row, col), the last bit falling on (row,
      // col) itself.
      int[] at = { -2, -2, -2, -1, -1, -2, -1, -1, -1, 0, 0, -2, 0, -1, 0, 0 };
      for (int i = 0; i < 16; i += 2)
      {
         module(chr, row + at[i], col + at[i + 1], nrow, ncol);
      }
   }

   private void corner(int chr, int[] at)
   {
      for (int i = 0; i < 16; i += 2)
      {
         module(chr, at[i], at[i + 1], placed.length, placed[0].length);
      }
   }

   /** Undoes the 255-state randomizing of Base 256 codeword at position. */
   private int unrandomize(int position)
   {
      // Subtracts ((149 * n) mod 255) + 1 for the codeword's 1-based position n, adding 256 below
      // zero: at index 0, codeword 150 gives 150 - 149 - 1 = 0.
      int value = codewords[position] - (149 * (position + 1)) % 255 - 1;
      return (value < 0) ? value + 256 : value;
   }

   /**
    * Decodes the data codewords from ASCII and the modes latched from it.
    */
   private byte[] decodeData(int total, int version, int corrected) throws DecodeException
   {
      byte[] out = new byte[3 * total];
      int pos = 0;
      int count = total;
      int i = 0;
decode:
      while (i < total)
      {
         int c = codewords[i++];
         if (c <= 128)
         {
            out[pos++] = (byte)(c - 1);
         }
         else if (c == 129)  // pad
         {
            // A pad ends the data, and count, reported to onDecoded, becomes the number of
            // codewords before it.
            count = i - 1;
            break;
         }
         else if (c <= 229)
         {
            // Codewords 130 to 229 stand for digit pairs 00 to 99: 142 gives "12".
            out[pos++] = (byte)('0' + (c - 130) / 10);
            out[pos++] = (byte)('0' + (c - 130) % 10);
         }
         else if (c == 230 || c == 239)  // C40, Text
         {
            TextCompactionDecoder text = new TextCompactionDecoder(out, pos, c == 239);
            boolean any = false;
            // Codeword pairs are read until the 254 unlatch or until fewer than two remain; the
            // unlatch itself is skipped after the loop.
            for (; i + 1 < total && codewords[i] != 254; i += 2)
            {
               text.appendTriple(codewords[i], codewords[i + 1]);
               any = true;
            }
            if (any)
            {
               pos = text.getLength();
            }
            if (i < total && codewords[i] == 254) i++;
         }
         else if (c == 231)  // Base 256
         {
            int length = unrandomize(i++);
            if (length == 0)
            {
               length = total - i;
            }
            else if (length > 249)
            {
               // Lengths above 249 take a second codeword: 250 then 10 give 250 * 1 + 10 = 260
               // bytes, while 0 means every codeword to the end.
               length = 250 * (length - 249) + unrandomize(i++);
            }
            for (; length > 0 && i < total; length--)
            {
               out[pos++] = (byte)unrandomize(i++);
            }
         }
         else if (c == 232)  // FNC1
         {
            // The reported position is that of the FNC1 codeword itself; only an FNC1 after the
            // first codeword is written out, as the group separator 29.
            onFnc1(i - 1);
            if (i > 1)
            {
               out[pos++] = 29;
            }
         }
         else if (c == 235)  // upper shift
         {
            // Upper shift adds 128 to the next ASCII value, which is its codeword minus 1, hence
            // plus 127.
            out[pos++] = (byte)(codewords[i++] + 127);
         }
         else if (c == 238)  // X12
         {
            for (; i + 1 < total && codewords[i] != 254; i += 2)
            {
               // Two codewords hold 1600 * a + 40 * b + c + 1, giving three base 40 values, of
               // which 0 to 2 are carriage return, star and greater than.
               int value = (codewords[i] << 8 | codewords[i + 1]) - 1;
               for (int v : new int[] { value / 1600, value / 40 % 40, value % 40 })
               {
                  out[pos++] = (byte)((v < 3) ? "\r*>".charAt(v) : TextCompactionDecoder.upperTable[v]);
               }
            }
            if (i < total && codewords[i] == 254) i++;
         }
         else if (c == 240)  // EDIFACT, four 6 bit values in three codewords
         {
            while (i + 2 < total)  // one or two codewords left are ASCII
            {
               int start = i;
               int bits = 0;
               for (int k = 0; k < 3; k++)
               {
                  bits = bits << 8 | codewords[i++];
               }
               for (int k = 0; k < 4; k++)
               {
                  int v = bits >> (18 - 6 * k) & 63;
                  if (v == 31)  // unlatch: back to ASCII at the next codeword
                  {
                     // After k values and the unlatch, 6k + 6 bits are used, rounded up to whole
                     // codewords: k = 0 resumes at start + 1, k = 2 at start + 3.
                     i = start + (6 * k + 13) / 8;
                     continue decode;
                  }
                  // Values 0 to 30 map to 64 to 94, and 32 to 63 stand for themselves.
                  out[pos++] = (byte)((v < 32) ? v + 64 : v);
               }
            }
         }
         else if (c == 233)  // structured append: its sequence and file id are skipped
         {
            i += 3;
         }
         else if (c == 241)  // ECI: its designator is skipped
         {
            i++;
         }
      }
      // Called once, after every onFnc1 call for this symbol.
      onDecoded(version, count, corrected);
      byte[] result = new byte[pos];
      System.arraycopy(out, 0, result, 0, pos);
      return result;
   }
}
