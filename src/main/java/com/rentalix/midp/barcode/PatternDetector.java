package com.rentalix.midp.barcode;

import java.io.EOFException;

/**
 * This is an abstract class which basically relies on a BitMatrix, in
 * order to extract a pattern from a 2D image.
 */
abstract class PatternDetector
{
   abstract void prepareDetection(BitMatrix source, long deadline, ReaderOptions options) throws Exception;
   abstract boolean[][] extractBits();

   /**
    * Shifts the segment p1-p2 sideways, step by step along its normal,
    * as long as the shifted segment meets no color change: first moving
    * p2 on one side, then p1 on the other side.
    * Gives up after 30 steps on a side.
    */
   static void traceBoundary(BitMatrix source, Point p1, Point p2)
   {
      Point p3 = new Point();
      Point pa = new Point(p1);
      Point pb = new Point(p2);
      for(int ip = 0; ip < 2; ip++)
      {
         // (dy, -dx) is a normal to the segment pa-pb; the second pass uses the opposite normal.
         final LineWalker normal = ip == 0
            ? new LineWalker(0, 0,  pa.y - pb.y,  pb.x - pa.x)
            : new LineWalker(0, 0,  pb.y - pa.y,  pa.x - pb.x);
         // Without the end stop, the offsets keep growing past the normal's own length.
         normal.stopAtEnd = false;
         try
         {
            // The first step stays on the origin, so the loop below starts with a real offset.
            normal.step();  // very first point
         }
         catch (Exception e)
         {}
         for(int ib = 0; ; ib++)
         {
            if (ib == 30)
            {
               return;
            }
            try
            {
               normal.step();
               normal.fillPoint(p3);
               final LineWalker bounds = new LineWalker(source, pa.x + p3.x, pa.y + p3.y,
                                             pb.x - p3.x, pb.y - p3.y);
               // An EOFException means the shifted segment met no color change, so the shift is
               // kept and the search goes on. Any other outcome ends this side.
               bounds.countRun(2);
            }
            catch (EOFException e)
            {
               if (ip == 0)
               {
                  // Offsets are applied to the copies pa and pb, so moving p2 in the first pass
                  // does not change the base of the second pass.
                  p2.x = pb.x - p3.x;
                  p2.y = pb.y - p3.y;
               }
               else
               {
                  p1.x = pa.x + p3.x;
                  p1.y = pa.y + p3.y;
               }
               continue;
            }
            catch (Exception e)
            {
            }
            break;
         }
      }
   }  // PatternDetector.traceBoundary(3)


   /**
    * Moves p2 toward old until the segment p1-p2 is of a single color,
    * then refines it with traceBoundary.
    * Returns false if this does not happen within 400 steps.
    */
   static boolean traceCorners(BitMatrix source, Point p1, Point p2, Point old, boolean reverse)
   {
      // The walk runs from p2 toward old, and p2 is overwritten at each step.
      LineWalker line = new LineWalker(source, p2, old);
      for (int istep = 0; istep < 400; istep++)
      {
         LineWalker segment = new LineWalker(source, p1, p2);
         try
         {
            // An exception here, normally the end reached without a color change, means the
            // segment is of a single color.
            segment.countRun(2);
         }
         catch (Exception e)
         {
            if (reverse)
            {
               traceBoundary(source, p2, p1);
            }
            else
            {
               traceBoundary(source, p1, p2);
            }
            return true;
         }
         try
         {
            line.step();
            line.fillPoint(p2);
         }
         catch (Exception e)
         {
            break;
         }
      }
      return false;
   }

}
