/*
 * Finds linear symbols by turning every line of the binarized image into run lengths, spotting a
 * start guard after a wide light run, and decoding digits from the runs that follow. Digits that
 * pass the check digit are tallied as strings in a linked list, which is cleared at the start of
 * each decode. The string seen most often is returned, and its hit count is passed to onDecoded.
 */
package com.rentalix.midp.barcode;

/**
 * Base of the readers for linear symbols; keeps a tally of the decoded
 * results.
 */
public abstract class LinearReader extends BaseReader
{
   /**
    * Linked tally entry of a decoded text.
    */
   static final class ResultEntry
   {
      ResultEntry next;
      String text;
      /**
       * This counts repeat hits: a new entry starts at 0 and each later equal text adds one.
       */
      int count;

      ResultEntry(String text)
      {
         this.text = text;
      }
   }

   private boolean horizontal;
   private ResultEntry resultCache;

   /**
    * Scans the lines of the sampled matrix for linear symbols, trying the
    * first candidate of each line, and returns the digits read most often.
    */
   final byte[] decodeLinear(LuminanceSource source, boolean ean8)
         throws DecodeException
   {
      int[] digits = new int[ean8? 8:13];
      // These are the runs needed after the candidate bar. decodeSymbol reads up to index ibar +
      // 39 for 8 digits and ibar + 55 for 13.
      int limit = ean8?  43:59;

      resetCache();
      BitMatrix matrix = sampleMatrix(source);
      int width = matrix.getWidth();
      int height = matrix.getHeight();
      int amax = horizontal ? width : height;  // lines iterator in the matrix
      // This is the widest run accepted as a guard bar, a fraction of the line's cross dimension.
      // threshold, half of it plus one, is the tolerance between the guard's three runs.
      int maxBar = (horizontal ? height : width) / (ean8 ? 25 : 50);
      int threshold = 1 + (maxBar >> 1);
      for (int iline = 0; iline < amax; iline++)
      {
         int[] runs = matrix.getRuns(iline, horizontal);
         int limit2 = runs.length - limit;
         // Starting at index 2 when the line begins dark, or 1 when it begins light, keeps ia on a
         // dark run preceded by a light one. Stepping by two keeps it there.
         int first = horizontal ? (matrix.isDark(iline, 0)? 0: -1):
                                 (matrix.isDark(0, iline)? 0: -1);

         int r, n2, n3;
         for (int ia = first + 2; ia < limit2;)
         {
            int n0 = runs[ia-1];
            // A start guard needs a light run before it more than four times the bar, a bar
            // narrower than maxBar, and a following space and bar that each differ from it by at
            // most threshold.
            if (n0 > (r = runs[ia]) << 2)
            {
               if (r < maxBar &&
                     ((n2 = runs[ia+1]) - r) <= threshold &&
                     (r - n2) <= threshold)
               {
                  if (((n3 = runs[ia+2]) - n2) <= threshold &&
                        (n2 - n3) <= threshold)
                  {
                     if (decodeSymbol(runs, ia, digits, ean8))
                     {
                        recordDigits(digits);
                     }
                     break;  // a single candidate per line
                  }
               }
            }
            ia += 2;
         }
      }

      ResultEntry res = getBestResult();
      if (res == null)
      {
         throw new DecodeException("Can't decode");
      }
      onDecoded(res.count > 20 ? 20 : res.count);
      return res.text.getBytes();
   }  // LinearReader.decodeLinear(2)

   /**
    * Called with the hit count of the returned result, at most 20.
    */
   public void onDecoded(int value)
   {
   }

   /**
    * Each digit is four runs scaled to a sum of 2048 and matched against the ten width patterns,
    * both in read order and reversed; reversed matches score 10 to 19. A reversed first digit
    * means the line was read backwards, so digits fill from the end of the array. After the left
    * half, i skips the five middle guard runs. For 13 digits, slot 0 is filled from the six parity
    * bits gathered in alt rather than from bars.
    */
   static boolean decodeSymbol(int[] row, int ibar, int[] digits, boolean ean8)
   {
      int alt = 0;
      int limit0, limit;
      int nc;
      int[] widths;

      if (ean8)
      {
         // nc is moved before each store, so forward 8-digit reads fill slots 0 to 7 and forward
         // 13-digit reads fill 1 to 12.
         nc = -1;
         limit = 15 + ibar;
         limit0 = 40 + ibar;
      }
      else
      {
         nc = 0;
         limit = 23 + ibar;
         limit0 = 56 + ibar;
      }
      int n, left = 1;
      boolean reverse = false;
      for (int i = 3 + ibar; i < limit0; i += 4)
      {
         int n1 = row[i];
         int n2 = row[i + 1];
         int n3 = row[i + 2];
         int n4 = row[i + 3];
         int t = n1 + n2 + n3 + n4;
         n1 = ((n1 << 11)/t);
         n2 = ((n2 << 11)/t);
         n3 = ((n3 << 11)/t);
         n4 = ((n4 << 11)/t);
         int best = 0;
         int ierr = Integer.MAX_VALUE;
         for (int ic = 0; ic < 10; ic++)
         {
            widths = DatabarTables.PATTERN_WIDTHS[ic];
            int t2;

            if ((left != 0 || !reverse) && (t2 = (n1 > widths[0] ? n1 - widths[0] : widths[0] - n1) + (n2 > widths[1] ? n2 - widths[1] : widths[1] - n2) + (n3 > widths[2] ? n3 - widths[2] : widths[2] - n3) + (n4 > widths[3] ? n4 - widths[3] : widths[3] - n4)) < ierr)
            {
               ierr = t2;
               best = ic;
            }
            if ((left != 0 || reverse) && (t2 = (n1 > widths[3] ? n1 - widths[3] : widths[3] - n1) + (n2 > widths[2] ? n2 - widths[2] : widths[2] - n2) + (n3 > widths[1] ? n3 - widths[1] : widths[1] - n3) + (n4 > widths[0] ? n4 - widths[0] : widths[0] - n4)) < ierr)
            {
               ierr = t2;
               best = ic + 10;
            }
         }

         if (ean8)
         {
            left = 0;
         }
         if (i == 3 + ibar && best >= 10)
         {
            reverse = true;
            if (ean8)
            {
               nc = 8;
            }
            else
            {
               left = 0;
               nc = 13;
            }
         }
         if (left != 0)
         {
            alt <<= 1;
            // The parity bit is set when the match orientation differs from the read direction; >=
            // binds tighter than ^.
            if (best >= 10 ^ reverse)
            {
               alt |= 1;
            }
         }
         if (best >= 10)
         {
            best -= 10;
         }
         if (reverse)
         {
            digits[--nc] = best;
         }
         else
         {
            digits[++nc] = best;
         }
         if (i == limit)
         {
            i += 5;
            if (!ean8)
            {
               left = (left == 0) ? 1 : 0;
            }
         }
      }  // for (int i = 3 + ibar; ...)

      if (!ean8)
      {
         if ((n = lookupDigit(alt, reverse)) < 0)
         {
            digits[0] = -1;
            return false;
         }
         digits[0] = n;
      }
      return checksumValid(digits);
   }

   /**
    * Checks the mod 10 check digit held in the last slot; a negative digit
    * makes the check fail.
    */
   static boolean checksumValid(int[] info)
   {
      int value;
      int nloops = info.length - 1;
      // Indexes with the same parity as the last index weigh 1 and the others weigh 3. For
      // 4006381333931 the first twelve give 20 + 3 * 23 = 89, so the check digit is 10 - 9 = 1 and
      // the check passes.
      int sum1 = 0, sum2 = 0, lsr = (nloops & 1);

      for (int i = 0; (value = info[i]) >= 0; i++)
      {
         if (i == nloops)
         {
            value = 10 - (sum1 + sum2 + (sum2 << 1)) % 10;
            if (value == 10)
            {
               value = 0;
            }
            if (info[i] != value)
            {
               return false;
            }
            return true;
         }
         if ((i & 1) == lsr)
         {
            sum1 += value;
         }
         else
         {
            sum2 += value;
         }
      }
      return false;
   }

   /**
    * Returns the position of chunk in the parity table for the read direction, which becomes the
    * leading digit, or -1 when no entry matches.
    */
   static int lookupDigit(int chunk, boolean reverse)
   {
      int[] table = reverse ? DatabarTables.REVERSED_DIGIT_PARITY : DatabarTables.FIRST_DIGIT_PARITY;

      int i = 0;
      for (; i < table.length; i++)
      {
         if (chunk == table[i]) return i;
      }
      return -1;
   }

   public final ResultEntry recordResult(String decoded)
   {
      ResultEntry entry = resultCache;
      if (entry != null)
      {
         while (true)
         {
            if (decoded.equals(entry.text))
            {
               entry.count++;
               break;
            }
            if (entry.next == null)
            {
               entry.next = new ResultEntry(decoded);
               entry = entry.next;
               break;
            }
            else entry = entry.next;
         }
      }
      else
      {
         entry = new ResultEntry(decoded);
         resultCache = entry;
      }
      return entry;
   }  // LinearReader.recordResult(String)

   public final ResultEntry recordDigits(int[] digits)
   {
      int cc = digits.length;
      StringBuffer buf = new StringBuffer(cc);
      for(int icc = 0; icc < cc; icc++)
      {
         buf.append(digits[icc]);
      }
      return recordResult(buf.toString());
   }  // LinearReader.recordDigits(int[])

   public final ResultEntry getBestResult()
   {
      ResultEntry best = null;
      for(ResultEntry entry = resultCache; entry != null; entry = entry.next)
      {
         // Strict comparison lets the earliest of equally counted entries win.
         if (best == null || entry.count > best.count) best = entry;
      }
      return best;
   }

   public final void resetCache()
   {
      resultCache = null;
   }
}
