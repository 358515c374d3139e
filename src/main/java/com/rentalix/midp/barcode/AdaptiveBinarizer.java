package com.rentalix.midp.barcode;

/**
 * Turns the grey levels of a picture into dark and light pixels, each pixel
 * being compared with the mean of its neighbourhood, so that an unevenly
 * lit picture still binarizes.
 */
final class AdaptiveBinarizer
{
   private static final int MIN_CONTRAST = 6;  // grey levels below the local mean

   static BitMatrix binarize(LuminanceSource source)
   {
      int width = source.getWidth();
      int height = source.getHeight();
      byte[] grey = source.crop(null, 0, 0, 0, width, height, width);

      // sums of the grey levels above and left of each pixel
      long[] sums = new long[(width + 1) * (height + 1)];
      for (int y = 0; y < height; y++)
      {
         long rowSum = 0;
         for (int x = 0; x < width; x++)
         {
            rowSum += grey[y * width + x] & 0xff;
            sums[(y + 1) * (width + 1) + x + 1] = sums[y * (width + 1) + x + 1] + rowSum;
         }
      }

      int radius = Math.max(8, Math.max(width, height) / 12);
      BitMatrix matrix = new BitMatrix(width, height);
      for (int y = 0; y < height; y++)
      {
         int top = Math.max(0, y - radius);
         int bottom = Math.min(height, y + radius + 1);
         for (int x = 0; x < width; x++)
         {
            int left = Math.max(0, x - radius);
            int right = Math.min(width, x + radius + 1);
            long sum = sums[bottom * (width + 1) + right] - sums[top * (width + 1) + right]
                  - sums[bottom * (width + 1) + left] + sums[top * (width + 1) + left];
            long count = (long)(bottom - top) * (right - left);
            if (((grey[y * width + x] & 0xff) + MIN_CONTRAST) * count < sum)
            {
               matrix.setBit(y * width + x);
            }
         }
      }
      return matrix;
   }
}
