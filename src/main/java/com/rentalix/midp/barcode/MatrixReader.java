/*
 * Binarizes the source, lets a detector prepare within the search deadline, then decodes the
 * module grid the detector extracts.
 */
package com.rentalix.midp.barcode;

/**
 * Base of the readers for 2D matrix codes.
 */
abstract class MatrixReader extends BaseReader
{
   abstract byte[] decodeBits(boolean[][] matrix) throws DecodeException;

   final byte[] decodeWithDetector(LuminanceSource source, PatternDetector detector)
         throws Exception
   {
      detector.prepareDetection(sampleMatrix(source), getDeadline(), hints);
      return decodeBits(detector.extractBits());
   }
}
