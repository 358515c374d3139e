/*
 * Holds a binarized image as one bit per pixel at index x + y * width, and can present it at twice
 * its size. Once enableScale is called, the size getters, isDark and getRuns work in doubled
 * coordinates and halve them to reach the stored bits, while raw access through getBit and setBit
 * is refused.
 */
package com.rentalix.midp.barcode;

import com.rentalix.midp.io.BitBuffer;

/**
 * One bit per pixel image that can be sampled at double scale.
 */
public final class BitMatrix extends BitBuffer implements PixelSampler
{

   private int width, height;
   private boolean scaled;

   public BitMatrix(int width, int height)
   {
      super(width * height);
      this.width = width;
      this.height = height;
   }

   public final int getWidth()
   {
      if (scaled) return width << 1;
      return width;
   }

   public final int getHeight()
   {
      if (scaled) return height << 1;
      return height;
   }

   /**
    * This is a one-way switch, since nothing turns scaling off again, so every setBit must happen
    * before it.
    */
   public final void enableScale()
   {
      scaled = true;
   }

   /**
    * Tells whether the pixel at (x, y) is dark.
    */
   @Override
   public final boolean isDark(int x, int y)
   {
      if (scaled)
      {
         x >>= 1;
         y >>= 1;
      }
      if (x < 0 || x > width)
      {
         throw new ArrayIndexOutOfBoundsException("Bmx");
      }
      return super.getBit(x + y * width);
   }

   /**
    * Returns the lengths of the alternating color runs along one line, the first run starting at
    * the line's first pixel. With vertical set, index picks a column walked in steps of width;
    * otherwise it picks a row walked in steps of 1. For a row 0011100 the result is {2, 3, 2}, or
    * {4, 6, 4} in scale mode.
    */
   public final int[] getRuns(int index, boolean vertical)
   {
      int inc;
      int beg, end;

      if (scaled)
      {
         index >>= 1;
      }
      if (vertical)
      {
         inc = width;
         end = width * height;
         beg = index;
         end -= (width - beg);
      }
      else
      {
         inc = 1;
         beg = index * width;
         end = beg + width;
      }
      // A first pass only counts color changes to size the array; the second pass walks back from
      // the end, filling it from the last slot.
      int lastBit = 1;
      boolean color = super.getBit(beg);
      int i = beg + inc;
      while (i < end)
      {
         if (super.getBit(i) != color)
         {
            color = !color;
            lastBit++;
         }
         i += inc;
      }
      int[] runs = new int[lastBit];
      i = end;
      int ipos = 0;
      do
      {
         i -= inc;
         if (super.getBit(i) != color)
         {
            runs[--lastBit] = ipos;
            color = !color;
            ipos = 1;
         }
         else ++ipos;
      }
      while (i != beg);
      runs[--lastBit] = ipos;

      if (scaled)
      {
         for (int irun = 0; irun < runs.length; irun++)
         {
            runs[irun] <<= 1;
         }
      }
      return runs;
   }

   @Override
   public final boolean getBit(int i)
   {
      if (scaled) throw new RuntimeException("Can't do while in scale mode");
      return super.getBit(i);
   }

   @Override
   public final void setBit(int i)
   {
      if (scaled) throw new RuntimeException("Can't do while in scale mode");
      super.setBit(i);
   }
}
