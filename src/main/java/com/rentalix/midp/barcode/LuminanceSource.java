package com.rentalix.midp.barcode;

/**
 * Source of image luminance for the readers.
 */
public interface LuminanceSource
{
   byte[] crop(byte[] row, int offset, int x, int y, int width, int height, int stride);
   int getWidth();
   int getHeight();
}  // interface LuminanceSource
