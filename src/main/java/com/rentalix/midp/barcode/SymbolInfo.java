/*
 * Looks up the geometry and codeword counts of matrix symbol sizes from two tables, one for
 * squares and one for rectangles. An instance built for one table row derives the module grid, the
 * data region and the per-block codeword counts. It then hands out the row's trailing entries one
 * at a time through nextAlignment. The static helpers take a single index, where 0 to 23 are the
 * square rows and 24 onward the rectangle rows.
 */
package com.rentalix.midp.barcode;

/**
 * Size tables of the square and rectangular matrix symbols.
 */
public final class SymbolInfo
{
   static final int SQUARE = 0;  // two kinds of symbol: squares and rectangles
   static final int TABLE_MAX_SQUARE = 24;

   /**
    * The constructor reads column 1 as width, 2 as block size, 3 as block rows, and 4 and 5 as
    * codeword counts split per block. Entries from 6 on are returned by nextAlignment.
    */
   private static final int[][] SQUARE_SYMBOLS = {
      { 10 *  10,  10,  1,  1,   5,    3},
      { 12 *  12,  12,  1,  1,   7,    5,  12},
      { 14 *  14,  14,  1,  1,  10,    8},

      { 16 *  16,  16,  1,  1,  12,   12,   8, 14, 26},
      { 18 *  18,  18,  1,  1,  14,   18},
      { 20 *  20,  20,  1,  1,  18,   22,  40},
      { 22 *  22,  22,  1,  1,  20,   30},
      { 24 *  24,  24,  1,  1,  24,   36,  23, 33, 62},
      { 26 *  26,  26,  1,  1,  28,   44},

      { 32 *  32,  32,  2,  1,  36,   62},
      { 36 *  36,  36,  2,  1,  42,   86},
      { 40 *  40,  40,  2,  1,  48,  114},
      { 44 *  44,  44,  2,  1,  56,  144},
      { 48 *  48,  48,  2,  1,  68,  174},
      { 52 *  52,  52,  2,  2,  84,  204},

      { 64 *  64,  64,  4,  2, 112,  280},
      { 72 *  72,  72,  4,  4, 144,  368},
      { 80 *  80,  80,  4,  4, 192,  456},
      { 88 *  88,  88,  4,  4, 224,  576},
      { 96 *  96,  96,  4,  4, 272,  696},
      {104 * 104, 104,  4,  6, 336,  816},

      {120 * 120, 120,  6,  6, 408, 1050},
      {132 * 132, 132,  6,  8, 496, 1304},
      {144 * 144, 144,  6, 10, 620, 1558},
   };

   /**
    * Same layout, except that column 3 is the height and block rows is fixed at 1.
    */
   private static final int[][] RECT_SYMBOLS = {
      {  8 *   18,  18,  1,  8,   7,  5, 10, 13},
      {  8 *   32,  32,  2,  8,  11, 10,  1, 22},
      { 12 *   26,  26,  1, 12,  14, 16, 30},
      { 12 *   36,  36,  2, 12,  18, 22, 40},
      { 16 *   36,  36,  2, 16,  24, 32, 43, 57},
      { 16 *   48,  48,  2, 16,  28, 49,  8, 78},
   };

   int dataWidth;
   int dataHeight;
   int numCols;
   int numRows;
   int symbolWidth;
   int symbolHeight;
   int blockSize;
   int blockRows;

   int codewordCount;

   int ecCodewords;
   int dataCodewords;

   private int[] tableRow;
   private int cursor;

   SymbolInfo(int squareRect, int sizeIdx)
   {
      if (squareRect == SQUARE)
      {
         tableRow = SQUARE_SYMBOLS[sizeIdx];
         blockRows = tableRow[3];
         symbolWidth = symbolHeight = tableRow[1];
         blockSize = tableRow[2];
         // For the 32 row this gives 32 / 2 - 2 = 14 columns and 32 - 2 * 2 = 28 data modules per
         // side.
         numCols = numRows = symbolWidth / blockSize - 2;
         dataWidth = dataHeight = symbolWidth - (2 * blockSize);
      }
      else  // rectangle
      {
         tableRow = RECT_SYMBOLS[sizeIdx];
         blockRows = 1;
         symbolWidth = tableRow[1];
         symbolHeight = tableRow[3];
         blockSize = tableRow[2];
         numCols = symbolWidth / blockSize - 2;
         // For the 8 x 18 row this gives 16 columns, 6 rows and a 16 by 6 data region.
         numRows = symbolHeight - 2;
         dataWidth = symbolWidth - (2 * blockSize);
         dataHeight = symbolHeight - 2;
      }
      // nextAlignment increments before reading, so its first value is entry 6, and it returns -1
      // once the row ends.
      cursor = 5;
      codewordCount = tableRow[4] + tableRow[5];

      // These counts use integer division per block: for the 144 row, 1558 / 10 gives 155 data
      // codewords and 620 / 10 gives 62 correction codewords.
      dataCodewords = tableRow[5] / blockRows;
      ecCodewords = tableRow[4] / blockRows;

      // the largest square size gets one more per block
      if (sizeIdx == 23) ++dataCodewords;
   }

   /**
    * Rectangles are matched on width and height, squares on width alone. The result indexes the
    * kind's own table, not the combined range, and is -1 when nothing matches.
    */
   static int findIndex(int width, int height)
   {
      if (width != height)
      {
         int i;
         for (i = 0; i < RECT_SYMBOLS.length; i++)
         {
            if (RECT_SYMBOLS[i][1] == width)
            {
               if (height == RECT_SYMBOLS[i][3])
               {
                  return i;
               }
            }
         }
         return -1;
      }
      for (int i = 0; i < SQUARE_SYMBOLS.length; i++)
      {
         if (SQUARE_SYMBOLS[i][1] == width) return i;
      }
      return -1;
   }

   static int getDataCodewordsFor(int squareRect, int sizeIdx)
   {
      return (squareRect == SQUARE) ? SQUARE_SYMBOLS[sizeIdx][5] : RECT_SYMBOLS[sizeIdx][5];
   }

   public static int getDataCodewords(int sizeIdx)
   {
      return (sizeIdx < TABLE_MAX_SQUARE) ?
               SQUARE_SYMBOLS[sizeIdx][5] : RECT_SYMBOLS[sizeIdx - TABLE_MAX_SQUARE][5];
   }

   public static int getSymbolWidth(int sizeIdx)
   {
      return (sizeIdx < TABLE_MAX_SQUARE) ?
               SQUARE_SYMBOLS[sizeIdx][1] : RECT_SYMBOLS[sizeIdx - TABLE_MAX_SQUARE][1];
   }

   public static int getSymbolHeight(int sizeIdx)
   {
      return (sizeIdx < TABLE_MAX_SQUARE) ?
               SQUARE_SYMBOLS[sizeIdx][1] : RECT_SYMBOLS[sizeIdx - TABLE_MAX_SQUARE][3];
   }

   /**
    * Squares return the block size squared, which is 16 for the 64 row; rectangles return column 2
    * unchanged.
    */
   public static int getBlockSize(int sizeIdx)
   {
      int blockSize;
      if (sizeIdx < TABLE_MAX_SQUARE)
      {
         blockSize = SQUARE_SYMBOLS[sizeIdx][2];
         return blockSize * blockSize;
      }
      return RECT_SYMBOLS[sizeIdx - TABLE_MAX_SQUARE][2];
   }

   /**
    * This is the data modules divided by 8: the 10 square gives 8 * 8 / 8 = 8, and the 8 x 18
    * rectangle gives 16 * 6 / 8 = 12.
    */
   public static int getDataCapacity(int sizeIdx)
   {
      int width, height;
      if (sizeIdx < TABLE_MAX_SQUARE)
      {
         width = height = SQUARE_SYMBOLS[sizeIdx][1] - (2 * SQUARE_SYMBOLS[sizeIdx][2]);
      }
      else
      {
         width = RECT_SYMBOLS[sizeIdx - TABLE_MAX_SQUARE][1] - (2 * RECT_SYMBOLS[sizeIdx - TABLE_MAX_SQUARE][2]);
         height = RECT_SYMBOLS[sizeIdx - TABLE_MAX_SQUARE][3] - 2;
      }
      return width * height / 8;
   }

   final int nextAlignment()
   {
      ++cursor;
      return (cursor >= tableRow.length) ? -1 : tableRow[cursor];
   }
}
