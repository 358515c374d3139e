/*
 * Checked exception thrown when an image yields no decodable symbol.
 */
package com.rentalix.midp.barcode;

public final class DecodeException extends Exception
{
   DecodeException(String message)
   {
      super(message);
   }
}
