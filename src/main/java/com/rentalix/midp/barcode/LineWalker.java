package com.rentalix.midp.barcode;

import java.io.EOFException;

/**
 * Steps along a straight line between two points (Bresenham) and samples
 * the pixels met on the way.
 */
public class LineWalker
{
   private int x, y;
   private int dx2, dy2;
   private int stepX, stepY;
   private int error;
   private boolean started;

   public boolean stopAtEnd;

   PixelSampler sampler;  // pixel source
   int startX, startY;  // not otherwise used in the class

   int endX , endY;

   private static final PixelSampler alwaysTrue = new PixelSampler()
   {
      @Override
      public final boolean isDark(int x, int y)
      { return true; }
   };

   /**
    * Walks over a plane where every pixel is dark; only the positions matter.
    */
   public LineWalker(int x1, int y1, int x2, int y2)
   {
      this(alwaysTrue, x1, y1, x2, y2);
   }

   public LineWalker(PixelSampler source, int x1, int y1, int x2, int y2)
   {
      sampler = source;
      stopAtEnd = true;
      x = x1;  // start point
      startX = x1;
      y = y1;
      startY = y1;
      endX = x2;  // end point
      endY = y2;
      dy2 = endY - y;
      dx2 = endX - x;
      if (dy2 < 0)
      {
         dy2 = -dy2;
         stepY = -1;
      }
      else
      {
         stepY = 1;
      }
      if (dx2 < 0)
      {
         dx2 = -dx2;
         stepX = -1;
      }
      else
      {
         stepX = 1;
      }
      // Deltas are doubled so that the half-step starting error below stays an integer.
      dy2 <<= 1;
      dx2 <<= 1;
      // The error starts half a step back on the major axis. From (0,0) to (4,1): dx2 8, dy2 2,
      // error 2 - 4 = -2.
      if (dx2 > dy2)
      {
         error = dy2 - (dx2 >> 1);
      }
      else
      {
         error = dx2 - (dy2 >> 1);
      }
   }  // LineWalker(obj)

   public LineWalker(PixelSampler source, Point begin, Point end)
   {
      this(source, begin.x, begin.y, end.x, end.y);
   }  // LineWalker(obj)


   /**
    * Standard step() throws EOFException at the end when stopAtEnd is set.
    * The first call stays on the start point.
    */
   public final boolean step() throws EOFException
   {
      if (!started)
      {
         started = true;
      }
      else
      {
         if (dx2 > dy2)
         {
            // The end test comes before moving, so the end point is returned by the previous call.
            // With stopAtEnd false, the walk goes past the end without limit.
            if (x == endX && stopAtEnd) throw new EOFException();
            if (error >= 0)
            {
               y += stepY;
               error -= dx2;
            }
            x += stepX;
            error += dy2;
         }
         else
         {
            if (y == endY && stopAtEnd) throw new EOFException();
            if (error >= 0)
            {
               x += stepX;
               error -= dy2;
            }
            y += stepY;
            error += dx2;
         }
      }
      return sampler.isDark(x, y);
   }

   /**
    * Undoes one step().
    */
   public final boolean stepBack()
   {
      if (!started)
      {
         started = true;
      }
      else
      {
         if (dx2 > dy2)
         {
            x -= stepX;
            error -= dy2;
            // t is the error before the forward step's minor-axis correction. If it lies in [0,
            // dy2), that step also moved the minor axis, so the move is undone.
            int t = error + dx2;
            if (t >= 0 && t < dy2)
            {
               y -= stepY;
               error = t;
            }
         }
         else
         {
            y -= stepY;
            error -= dx2;
            int t = error + dy2;
            if (t >= 0 && t < dx2)
            {
               x -= stepX;
               error = t;
            }
         }
      }
      return sampler.isDark(x, y);
   }

   /**
    * Steps on until the color of the current point changes for len
    * consecutive points, steps back over the probe and returns the
    * count of steps.
    */
   public final int countRun(int len) throws Exception
   {
      // Once started, the current point counts toward the run. Before that, the first step() stays
      // in place and is counted there.
      int run = started ? 1 : 0;
      int size = len - 1;
      boolean start = sampler.isDark(x, y);
scan:
      while (true)
      {
         if (step() == start)
         {
            run++;
            continue;
         }
         // A color change counts only if it holds for len - 1 more points; otherwise the probed
         // points join the run. Afterwards the walker steps back over the probes and rests on the
         // first point of the new color. An EOFException from step() passes to the caller when no
         // change occurs before the end.
         for(int ic = 0; ic < size; ic++)
         {
            if (step() == start)
            {
               run += ic + 2;
               continue scan;
            }
         }
         while (--size >= 0) stepBack();
         return run;
      }
   }

   public final Point getPoint()
   {
      return new Point(x, y);
   }

   public final Point fillPoint(Point pt)
   {
      pt.x = x;
      pt.y = y;
      return pt;
   }

   /**
    * Returns the larger of the two axis distances: (0,0) to (3,5) gives 5.
    */
   public static int distance(Point pf, Point pt)
   {
      int dx = (pt.x > pf.x) ? pt.x - pf.x : pf.x - pt.x;
      int dy = (pt.y > pf.y) ? pt.y - pf.y : pf.y - pt.y;
      return (dy > dx)? dy: dx;
   }
}
