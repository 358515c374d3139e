package com.rentalix.midp.barcode;

/**
 * Linear reader for 8 digit symbols.
 */
public class HybridReader extends LinearReader
{
   @Override
   public final byte[] decode(LuminanceSource source) throws DecodeException
   {
      return decodeLinear(source, true);
   }
}
