/*
 * Decodes a QR code grid sampled by QRCodeDetector into the bytes of its data segments. decodeBits
 * reads the format information for the error correction level and mask. It then gathers the
 * unmasked codewords in zigzag order, skipping function modules. It splits them into interleaved
 * blocks, corrects each with Reed-Solomon and passes the data codewords to decodeSegments.
 * onVersion and onMode are empty hooks called along the way, which a subclass can override to
 * learn the symbol's parameters.
 */
package com.rentalix.midp.barcode;

import java.io.ByteArrayOutputStream;

import com.rentalix.midp.io.BitBuffer;

/**
 * Reader of QR Code symbols, versions 1 to 40.
 */
public class QRCodeReader extends MatrixReader
{
   /** Error correction codewords per block, by level (L, M, Q, H) and version. */
   private static final int[][] EC_PER_BLOCK = {
      {7, 10, 15, 20, 26, 18, 20, 24, 30, 18, 20, 24, 26, 30, 22, 24, 28, 30, 28, 28,
       28, 28, 30, 30, 26, 28, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30},
      {10, 16, 26, 18, 24, 16, 18, 22, 22, 26, 30, 22, 22, 24, 24, 28, 28, 26, 26, 26,
       26, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28},
      {13, 22, 18, 26, 18, 24, 18, 22, 20, 24, 28, 26, 24, 20, 30, 24, 28, 28, 26, 30,
       28, 30, 30, 30, 30, 28, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30},
      {17, 28, 22, 16, 22, 28, 26, 26, 24, 28, 24, 28, 22, 24, 24, 30, 28, 28, 26, 28,
       30, 24, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30},
   };

   /** Error correction blocks, by level (L, M, Q, H) and version. */
   private static final int[][] BLOCKS = {
      {1, 1, 1, 1, 1, 2, 2, 2, 2, 4, 4, 4, 4, 4, 6, 6, 6, 6, 7, 8,
       8, 9, 9, 10, 12, 12, 12, 13, 14, 15, 16, 17, 18, 19, 19, 20, 21, 22, 24, 25},
      {1, 1, 1, 2, 2, 4, 4, 4, 5, 5, 5, 8, 9, 9, 10, 10, 11, 13, 14, 16,
       17, 17, 18, 20, 21, 23, 25, 26, 28, 29, 31, 33, 35, 37, 38, 40, 43, 45, 47, 49},
      {1, 1, 2, 2, 4, 4, 6, 6, 8, 8, 8, 10, 12, 16, 12, 17, 16, 18, 21, 20,
       23, 23, 25, 27, 29, 34, 34, 35, 38, 40, 43, 45, 48, 51, 53, 56, 59, 62, 65, 68},
      {1, 1, 2, 4, 4, 4, 5, 6, 8, 8, 11, 11, 16, 16, 18, 16, 19, 21, 25, 25,
       25, 34, 30, 32, 35, 37, 40, 42, 45, 48, 51, 54, 57, 60, 63, 66, 70, 74, 77, 81},
   };

   /**
    * Alphanumeric mode values 0 to 44 index this string.
    */
   private static final String ALPHANUMERIC = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:";
   private static final ReedSolomon RS = new ReedSolomon(0x11D, 0);

   @Override
   public byte[] decode(LuminanceSource source) throws Exception
   {
      return decodeWithDetector(source, new QRCodeDetector());
   }

   /**
    * Called with the symbol's version, error correction level (L, M, Q or H),
    * mask and count of corrected codewords.
    */
   public void onVersion(int version, char ecLevel, int mask, int errorCount)
   {
   }

   /**
    * Called with the mode of each data segment: 1 numeric, 2 alphanumeric,
    * 4 byte, 8 Kanji.
    */
   public void onMode(int mode)
   {
   }

   /** Appends the BCH remainder of data to it. */
   private static int bchCode(int data, int degree, int polynomial)
   {
      // Shifts data degree times, reducing by polynomial whenever a bit reaches position degree,
      // which leaves data times x^degree modulo the polynomial; this needs data below 2^degree and
      // polynomial holding bit degree.
      int rem = data;
      for (int i = 0; i < degree; i++)
      {
         rem = (rem << 1) ^ ((rem >>> (degree - 1)) * polynomial);
      }
      return data << degree | rem;
   }

   /** Returns the valid value whose code is within 3 bits of one read, or -1. */
   private static int closest(int[] read, int first, int last, int degree, int polynomial, int xor)
   {
      // Values are tried from first upward, and the first whose code is within 3 bits of either
      // copy wins, so ties go to the smaller value.
      for (int value = first; value <= last; value++)
      {
         int code = bchCode(value, degree, polynomial) ^ xor;
         for (int i = 0; i < read.length; i++)
         {
            if (Integer.bitCount(code ^ read[i]) <= 3)
            {
               return value;
            }
         }
      }
      return -1;
   }

   /**
    * Reads the version information of a sampled symbol of version 7 or
    * more; -1 when it can't be read.
    */
   static int readVersion(boolean[][] bits)
   {
      int dim = bits.length;
      int[] read = new int[2];
      // Bit 17 is read first and ends up most significant; read[0] is the block of rows 0 to 5
      // near the right edge, read[1] its transpose near the bottom.
      for (int i = 17; i >= 0; i--)
      {
         read[0] = read[0] << 1 | (bits[i / 3][dim - 11 + i % 3] ? 1 : 0);
         read[1] = read[1] << 1 | (bits[dim - 11 + i % 3][i / 3] ? 1 : 0);
      }
      // Version information holds 6 data bits and 12 check bits, and only versions 7 to 40 carry
      // it.
      return closest(read, 7, 40, 12, 0x1F25, 0);
   }

   /** Marks the finder, timing, alignment, format and version modules. */
   static boolean[][] functionModules(int version)
   {
      int dim = 17 + 4 * version;
      boolean[][] map = new boolean[dim][dim];
      // Finder, separator and format areas: 9 by 9 at top left, 9 rows by 8 at top right, 8 rows
      // by 9 at bottom left, then the timing row and column 6 across the whole symbol.
      fill(map, 0, 0, 9, 9);
      fill(map, 0, dim - 8, 9, 8);
      fill(map, dim - 8, 0, 8, 9);
      fill(map, 6, 0, 1, dim);
      fill(map, 0, 6, dim, 1);
      if (version > 1)
      {
         // Alignment centers per axis are 6, then count - 1 more spaced step apart ending at dim -
         // 7; the step is even and version 32 takes 26. Version 7: count 3, step (28 + 6 + 1) / 4
         // * 2 = 16, centers 6, 22 and 38.
         int count = version / 7 + 2;
         int last = dim - 7;
         int step = (version == 32) ? 26 : (version * 4 + count * 2 + 1) / (2 * count - 2) * 2;
         for (int i = 0; i < count; i++)
         {
            for (int j = 0; j < count; j++)
            {
               int row = (i == 0) ? 6 : last - (count - 1 - i) * step;
               int col = (j == 0) ? 6 : last - (count - 1 - j) * step;
               // The three positions that fall on the finders are skipped.
               if (!(i == 0 && j == 0 || i == 0 && j == count - 1 || i == count - 1 && j == 0))
               {
                  fill(map, row - 2, col - 2, 5, 5);
               }
            }
         }
      }
      if (version >= 7)
      {
         // Version blocks: 6 rows by 3 columns beside the top right finder and 3 by 6 above the
         // bottom left one.
         fill(map, 0, dim - 11, 6, 3);
         fill(map, dim - 11, 0, 3, 6);
      }
      return map;
   }

   private static void fill(boolean[][] map, int row, int col, int height, int width)
   {
      for (int r = row; r < row + height; r++)
      {
         for (int c = col; c < col + width; c++)
         {
            map[r][c] = true;
         }
      }
   }

   private static boolean masked(int mask, int row, int col)
   {
      // Eight conditions on row and column; a module is flipped where its condition holds, and any
      // mask above 6 takes the last one.
      switch (mask)
      {
         case 0: return (row + col) % 2 == 0;
         case 1: return row % 2 == 0;
         case 2: return col % 3 == 0;
         case 3: return (row + col) % 3 == 0;
         case 4: return (row / 2 + col / 3) % 2 == 0;
         case 5: return row * col % 2 + row * col % 3 == 0;
         case 6: return (row * col % 2 + row * col % 3) % 2 == 0;
         default: return ((row + col) % 2 + row * col % 3) % 2 == 0;
      }
   }

   @Override
   byte[] decodeBits(boolean[][] bits) throws DecodeException
   {
      int dim = bits.length;
      // The version is the whole part of (dim - 17) / 4 and must lie from 1 to 40.
      int version = (dim - 17) / 4;
      if (version < 1 || version > 40)
      {
         throw new DecodeException("Bad version");
      }

      // format information, both copies
      int[] read = new int[2];
      // The 15 format bits are read most significant first; the first copy runs down column 8 and
      // then left along row 8, stepping over row 6 and column 6, and the second runs along row 8
      // from the right edge and then down column 8 near the bottom.
      for (int i = 14; i >= 0; i--)
      {
         boolean first = (i < 6) ? bits[i][8] : (i < 8) ? bits[i + 1][8]
               : (i == 8) ? bits[8][7] : bits[8][14 - i];
         boolean second = (i < 8) ? bits[8][dim - 1 - i] : bits[dim - 15 + i][8];
         read[0] = read[0] << 1 | (first ? 1 : 0);
         read[1] = read[1] << 1 | (second ? 1 : 0);
      }
      // Both copies are compared after an xor with 0x5412; the 5 data bits hold the level in the
      // top two and the mask in the low three.
      int format = closest(read, 0, 31, 10, 0x537, 0x5412);
      if (format < 0)
      {
         throw new DecodeException("Bad format information");
      }
      int mask = format & 7;
      // The two level bits map through "1032" to the table rows: 0 gives 1 (M), 1 gives 0 (L), 2
      // gives 3 (H) and 3 gives 2 (Q).
      int level = "1032".charAt(format >> 3) - '0';  // L, M, Q, H order

      // codewords in placement order, unmasked
      boolean[][] function = functionModules(version);
      byte[] raw = new byte[dim * dim / 8];
      int count = 0;
      // Column pairs run from the right edge leftward, the pair at column 6 shifted to 5 and 4 to
      // pass the vertical timing column; in each row the right column comes first.
      for (int right = dim - 1; right >= 1; right -= 2)
      {
         if (right == 6)
         {
            right = 5;
         }
         for (int vert = 0; vert < dim; vert++)
         {
            // The direction alternates from pair to pair: the first climbs from the bottom, the
            // next descends, and so on.
            int row = ((right + 1) & 2) == 0 ? dim - 1 - vert : vert;
            for (int j = 0; j < 2; j++)
            {
               int col = right - j;
               if (!function[row][col])
               {
                  if (bits[row][col] ^ masked(mask, row, col))
                  {
                     // Bits fill raw most significant first, 8 modules to a codeword, and are
                     // flipped where the mask's condition holds.
                     raw[count >> 3] |= 0x80 >> (count & 7);
                  }
                  count++;
               }
            }
         }
      }

      // split the interleaved blocks and correct them
      int total = count / 8;
      int blocks = BLOCKS[level][version - 1];
      int ecLength = EC_PER_BLOCK[level][version - 1];
      // Blocks hold total / blocks codewords, and the last total % blocks blocks hold one data
      // codeword more; version 5 at level Q has 134 codewords in 4 blocks, so 2 short blocks of 33
      // (15 data, 18 check) and 2 of 34.
      int shortBlocks = blocks - total % blocks;
      int shortLength = total / blocks;
      int shortData = shortLength - ecLength;
      int[][] block = new int[blocks][];
      for (int b = 0; b < blocks; b++)
      {
         block[b] = new int[b < shortBlocks ? shortLength : shortLength + 1];
      }
      int k = 0;
      // Codewords are interleaved column by column across the blocks; at column shortData only the
      // long blocks take their extra data codeword, and short blocks then index one place lower.
      for (int i = 0; i <= shortLength; i++)
      {
         for (int b = 0; b < blocks; b++)
         {
            if (b < shortBlocks && i == shortData)
            {
               continue;  // short blocks hold one data codeword less
            }
            block[b][(b < shortBlocks && i > shortData) ? i - 1 : i] = raw[k++] & 0xff;
         }
      }
      int errors = 0;
      BitBuffer data = new BitBuffer();
      for (int b = 0; b < blocks; b++)
      {
         // The error counts of all blocks are summed for onVersion; each block's data codewords,
         // which precede its check codewords, are appended in block order.
         errors += RS.correct(block[b], ecLength);
         byte[] bytes = new byte[block[b].length - ecLength];
         for (int i = 0; i < bytes.length; i++)
         {
            bytes[i] = (byte)block[b][i];
         }
         data.writeBytes(bytes, 0, bytes.length);
      }
      onVersion(version, "LMQH".charAt(level), mask, errors);
      return decodeSegments(data, version);
   }

   /**
    * Reads the data segments up to the terminator.
    */
   private byte[] decodeSegments(BitBuffer data, int version) throws DecodeException
   {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // The count fields grow with the version, in three groups: 1 to 9, 10 to 26 and 27 to 40.
      int sizeClass = (version < 10) ? 0 : (version < 27) ? 1 : 2;
      while (data.size() >= 4)
      {
         int mode = data.readBits(4);
         if (mode == 0)
         {
            break;
         }
         int length;
         switch (mode)
         {
            case 1:
               // Numeric: 10 bits per three digits, then 4 or 7 bits for a final one or two, as 1
               // + 3 * length gives.
               length = data.readBits(10 + 2 * sizeClass);
               for (; length >= 3; length -= 3)
               {
                  writeDigits(out, data.readBits(10), 3);
               }
               if (length > 0)
               {
                  writeDigits(out, data.readBits(1 + 3 * length), length);
               }
               break;
            case 2:
               length = data.readBits(9 + 2 * sizeClass);
               for (; length >= 2; length -= 2)
               {
                  // Each pair is 45 times the first index plus the second, at most 2024, which
                  // fits in 11 bits.
                  int pair = data.readBits(11);
                  out.write(ALPHANUMERIC.charAt(pair / 45));
                  out.write(ALPHANUMERIC.charAt(pair % 45));
               }
               if (length > 0)
               {
                  out.write(ALPHANUMERIC.charAt(data.readBits(6)));
               }
               break;
            case 4:
               // Byte counts take 8 bits below version 10 and 16 bits from there on.
               length = data.readBits(sizeClass == 0 ? 8 : 16);
               while (length-- > 0)
               {
                  out.write(data.readBits(8));
               }
               break;
            case 8:
               length = data.readBits(8 + 2 * sizeClass);
               while (length-- > 0)
               {
                  // A 13-bit value splits into a high byte value / 0xC0 and a low byte value %
                  // 0xC0, offset into a two-byte code written high byte first; value 0 gives
                  // 0x8140.
                  int value = data.readBits(13);
                  int code = (value / 0xC0) << 8 | (value % 0xC0);
                  code += (code < 0x1F00) ? 0x8140 : 0xC140;
                  out.write(code >> 8);
                  out.write(code);
               }
               break;
            default:
               // Any other mode ends decoding with an exception.
               throw new DecodeException("Unknown mode " + mode);
         }
         onMode(mode);
      }
      return out.toByteArray();
   }

   private static void writeDigits(ByteArrayOutputStream out, int value, int digits) throws DecodeException
   {
      // Pads with leading zeros to the count of digits, so 7 read as three digits writes 007; a
      // value wider than the count, such as 1000 in 10 bits, throws.
      String text = Integer.toString(value);
      if (text.length() > digits)
      {
         throw new DecodeException("Bad numeric data");
      }
      for (int i = text.length(); i < digits; i++)
      {
         out.write('0');
      }
      for (int i = 0; i < text.length(); i++)
      {
         out.write(text.charAt(i));
      }
   }
}
