/*
 * Reads 13-digit linear symbols through the shared line scan of its base class.
 */
package com.rentalix.midp.barcode;

/**
 * Linear reader for 13 digit symbols.
 */
public class SimpleLinearReader extends LinearReader
{
   @Override
   public final byte[] decode(LuminanceSource source) throws DecodeException
   {
      return decodeLinear(source, false);
   }
}
