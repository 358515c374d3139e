package com.rentalix.midp.barcode;

/**
 * Base of the barcode readers: samples the source and tracks the search
 * deadline.
 */
public abstract class BaseReader
{
   ReaderOptions hints;
   private int mode;
   private int timeout;
   private long startTime;
   private long deadline;

   /**
    * Allows the client to specify a timeout in milliseconds for the search.
    * If no positive timeout is specified, the search will take as long
    * as necessary.
    * @param timeout the allowed search time in milliseconds
    */
   public final void setTimeout(int timeout)
   {
      this.timeout = timeout;
   }

   public abstract byte[] decode(LuminanceSource source) throws Exception;

   /**
    * Binarizes the source into a bit matrix of dark (true) and light
    * (false) pixels and starts the deadline clock.
    */
   final BitMatrix sampleMatrix(LuminanceSource source)
   {
      startTime = System.currentTimeMillis();
      // A timeout of zero or less leaves the deadline at 0, which getDeadline reports as no
      // deadline. For example, timeout 500 at start 1000 gives deadline 1500.
      deadline = (timeout > 0) ? startTime + timeout: 0;
      BitMatrix matrix = AdaptiveBinarizer.binarize(source);
      if (mode == 2)
      {
         matrix.enableScale();
      }
      return matrix;
   }

   /**
    * Returns the deadline in milliseconds, or 0 when there is none.
    */
   final long getDeadline()
   {
      return deadline;
   }
}
