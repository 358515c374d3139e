package com.rentalix.midp.barcode;

/**
 * Source of dark and light pixels.
 */
public interface PixelSampler
{
   boolean isDark(int x, int y);
}
