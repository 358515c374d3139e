package com.rentalix.midp.barcode;

/**
 * Tables of the EAN symbols, as the linear reader matches them.
 */
final class DatabarTables
{
   /**
    * 2048 / 7 truncates to 292, so a digit's widths sum to 2044 rather than 2048.
    */
   private static final int M = 2048 / 7;  // one module of a digit scaled to 2048

   /**
    * Widths (space, bar, space, bar) of the L code of each digit, scaled
    * so that a digit's 7 modules sum to 2048.
    */
   static final int[][] PATTERN_WIDTHS = {
      {3 * M, 2 * M, M, M},
      {2 * M, 2 * M, 2 * M, M},
      {2 * M, M, 2 * M, 2 * M},
      {M, 4 * M, M, M},
      {M, M, 3 * M, 2 * M},
      {M, 2 * M, 3 * M, M},
      {M, M, M, 4 * M},
      {M, 3 * M, M, 2 * M},
      {M, 2 * M, M, 3 * M},
      {3 * M, M, M, 2 * M},
   };

   /**
    * L/G pattern of the six left-hand digits (G = 1, first digit in the
    * high bit) that encodes the leading digit of an EAN 13 symbol.
    */
   static final int[] FIRST_DIGIT_PARITY = {
      0x00, 0x0B, 0x0D, 0x0E, 0x13, 0x19, 0x1C, 0x15, 0x16, 0x1A
   };

   /**
    * The same patterns with their six bits reversed, as they are collected
    * from a symbol read backwards.
    */
   static final int[] REVERSED_DIGIT_PARITY = {
      0x00, 0x34, 0x2C, 0x1C, 0x32, 0x26, 0x0E, 0x2A, 0x1A, 0x16
   };
}
