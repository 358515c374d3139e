/*
 * Turns pairs of codeword bytes into characters. Each pair becomes three base-40 values in an
 * eight-slot ring buffer. decodeSegments maps those values to output bytes through the three
 * tables, with values 0 to 2 acting as shifts that consume the next value. Callers feed pairs with
 * appendTriple and read the final output length with getLength, which first flushes what can be
 * decoded.
 */
package com.rentalix.midp.barcode;

/**
 * Decodes packed triples of text codewords into output bytes.
 */
final class TextCompactionDecoder
{
   /**
    * Entries 0 to 2 are never read, since only values above 2 index this table.
    */
   static final char[] upperTable =
         "??? 0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
   static final char[] punctuationTable =
         "!\"#$%&'()*+,-./:;<=>?@[\\]^_".toCharArray();
   static final char[] lowerTable =
         "`abcdefghijklmnopqrstuvwxyz{|}~\u007F".toCharArray();

   int outPos;
   int[] codeBuffer;
   byte[] output;
   int readPos;
   int writePos;
   boolean upperCase;

   TextCompactionDecoder(byte[] output, int initPos, boolean upperCase)
   {
      this.output = output;
      this.outPos = initPos;
      this.codeBuffer = new int[8];
      this.upperCase = upperCase;
   }

   final void appendTriple(int high, int low)
   {
      // For example, the pair 6, 68 gives 1604 - 1 = 1603, split as 1603 / 1600 = 1, 3 / 40 = 0
      // and 3 % 40 = 3.
      int value = (high << 8 | low) - 1;
      int available;
      if (writePos >= readPos)
      {
         // This counts the free slots in the ring; equal positions mean empty, so 8.
         available = 8 + readPos - writePos;  // 8 is modulo
      }
      else
      {
         available = readPos - writePos;
      }
      // Keeping at least four slots free means the three writes never reach readPos, which would
      // make a full buffer look empty.
      if (available < 4)  // make room before writing three codewords
      {
         decodeSegments();
      }
      codeBuffer[writePos] = value / 1600 & 63;
      writePos = writePos + 1 & 7;
      codeBuffer[writePos] = value % 1600 / 40 & 63;
      writePos = writePos + 1 & 7;
      codeBuffer[writePos] = value % 40 & 63;
      writePos = writePos + 1 & 7;
   }

   final int getLength()
   {
      decodeSegments();
      return outPos;
   }

   /**
    * Decodes the buffered codewords into the output, stopping where a
    * shifted value is not complete yet.
    */
   private void decodeSegments()
   {
      int index = readPos;
      int ch;
      int code, subcode;
      do
      {
         code = codeBuffer[index];
         ++index;
         index &= 7;
         if (code > 2)
         {
            ch = TextCompactionDecoder.upperTable[code];
            // The flag turns letters from this table to lower case and, further down, letters from
            // lowerTable to upper case.
            if (upperCase)
            {
               if (ch >= 'A') ch = 'a' + (ch - 'A');
            }
         }
         else
         {
            // When a shift has no following value yet, decoding stops. readPos still points at the
            // shift, so it is decoded again once more values arrive.
            if (index == writePos)
            {
               return;
            }
            subcode = codeBuffer[index];
            ++index;
            index &= 7;
            if (code == 0)
            {
               ch = subcode;
            }
            else if (code == 2)
            {
               ch = TextCompactionDecoder.lowerTable[subcode];
               if (upperCase)
               {
                  if (ch >= 'a' && ch <= 'z')
                  {
                     ch = 'A' + (ch - 'a');
                  }
               }
            }
            else if(subcode != 30)
            {
               ch = TextCompactionDecoder.punctuationTable[subcode];
            }
            else
            {
               // Value 30 after shift 1 starts an extended character: the next value is decoded as
               // a plain or shifted character, and 128 is added to it.
               if (index == writePos)
               {
                  return;
               }
               subcode = codeBuffer[index];
               ++index;
               index &= 7;
               if (subcode > 2)
               {
                  ch = TextCompactionDecoder.upperTable[subcode];
                  if (upperCase)
                  {
                     if (ch >= 'A')
                     {
                        ch = 'a' + (ch - 'A');
                     }
                  }
               }
               else
               {
                  if (index == writePos)
                  {
                     return;
                  }
                  code = codeBuffer[index];
                  ++index;
                  index &= 7;
                  if (subcode == 0)
                  {
                     ch = code;
                  }
                  else if (subcode == 1)
                  {
                     ch = TextCompactionDecoder.punctuationTable[code];
                  }
                  else
                  {
                     ch = TextCompactionDecoder.lowerTable[code];
                     if (upperCase)
                     {
                        if (ch >= 'a' && ch <= 'z')
                        {
                           ch = 'A' + (ch - 'a');
                        }
                     }
                  }
               }
               ch += 128;
            }
         }
         output[outPos++] = (byte)ch;
         this.readPos = index;
      }
      while (index != writePos);
   }
}
