package com.rentalix.midp.barcode;

import java.io.EOFException;

/**
 * Finds a Data Matrix symbol standing at any angle: the dark pixels joined
 * to its L-shaped solid edges give its corners, the corner whose two edges
 * trace as solid lines is the L's, the dotted edges give the count of
 * modules, and each module is sampled between the four corners with the
 * solid edges on the left and at the bottom.
 */
final class DataMatrixDetector extends PatternDetector
{
   private BitMatrix source;
   private boolean[][] bits;

   @Override
   void prepareDetection(BitMatrix source, long deadline, ReaderOptions options) throws Exception
   {
      this.source = source;
      int width = source.getWidth();
      int height = source.getHeight();
      boolean[] seen = new boolean[width * height];
      int[] stack = new int[width * height];
      int[] region = new int[width * height];
      for (int start = 0; start < width * height && bits == null; start++)
      {
         if (seen[start] || !source.isDark(start % width, start / width))
         {
            continue;
         }
         if (deadline != 0 && System.currentTimeMillis() > deadline)
         {
            throw new DecodeException("Timeout");
         }
         // flood fill the dark pixels joined to this one, keeping them and their bounds
         int x0 = width, y0 = height, x1 = -1, y1 = -1;
         int top = 0, size = 0;
         stack[top++] = start;
         seen[start] = true;
         while (top > 0)
         {
            int p = stack[--top];
            region[size++] = p;
            int x = p % width, y = p / width;
            x0 = Math.min(x0, x);
            x1 = Math.max(x1, x);
            y0 = Math.min(y0, y);
            y1 = Math.max(y1, y);
            int[] next = { x > 0 ? p - 1 : -1, x < width - 1 ? p + 1 : -1,
                           y > 0 ? p - width : -1, y < height - 1 ? p + width : -1 };
            for (int i = 0; i < 4; i++)
            {
               if (next[i] >= 0 && !seen[next[i]] && source.isDark(next[i] % width, next[i] / width))
               {
                  seen[next[i]] = true;
                  stack[top++] = next[i];
               }
            }
         }
         if (x1 - x0 >= 7 && y1 - y0 >= 7)
         {
            // the pixels farthest to the top left, top right, bottom right and bottom left
            Point[] corners = { extreme(region, size, -1, -1), extreme(region, size, 1, -1),
                                extreme(region, size, 1, 1), extreme(region, size, -1, 1) };
            for (int turn = 0; turn < 4 && bits == null; turn++)
            {
               try
               {
                  bits = sampleSymbol(region, size, corners, turn);
               }
               catch (ArrayIndexOutOfBoundsException e)
               {
                  // the edges run off the picture
               }
            }
         }
      }
      if (bits == null)
      {
         throw new DecodeException("No Data Matrix");
      }
   }

   /**
    * Counts the runs of one color along a line.
    */
   private int countRuns(Point from, Point to, int len) throws Exception
   {
      LineWalker walker = new LineWalker(source, from, to);
      int runs = 0;
      try
      {
         while (true)
         {
            walker.countRun(len);
            runs++;
         }
      }
      catch (EOFException e)
      {
         return runs + 1;
      }
   }

   /**
    * The pixel of the region farthest along (dx, dy).
    */
   private Point extreme(int[] region, int size, float dx, float dy)
   {
      int width = source.getWidth(), best = region[0];
      for (int i = 1; i < size; i++)
      {
         if ((region[i] % width - best % width) * dx + (region[i] / width - best / width) * dy > 0)
         {
            best = region[i];
         }
      }
      return new Point(best % width, best / width);
   }

   /**
    * The pixel next to p on the way to another.
    */
   private static Point stepToward(Point p, Point to) throws Exception
   {
      LineWalker walker = new LineWalker(p.x, p.y, to.x, to.y);
      walker.stopAtEnd = false;
      walker.step();
      walker.step();
      return walker.getPoint();
   }

   /**
    * The pixel at (u, v) of the symbol, from 0 to 1 rightward and downward
    * from its top left corner; q holds its bottom left corner and its edges
    * from there to the top left and to the bottom right corners.
    */
   private static Point at(float[] q, float u, float v)
   {
      return new Point((int)(q[0] + (1 - v) * q[2] + u * q[4] + 0.5f), (int)(q[1] + (1 - v) * q[3] + u * q[5] + 0.5f));
   }

   /**
    * Samples the modules between the corners, or returns null when the
    * grid has no solid edges on the left and at the bottom and dotted
    * edges at the top and on the right.
    */
   private boolean[][] sampleGrid(float[] q, int cols, int rows)
   {
      boolean[][] grid = new boolean[rows][cols];
      for (int r = 0; r < rows; r++)
      {
         for (int c = 0; c < cols; c++)
         {
            Point p = at(q, (c + 0.5f) / cols, (r + 0.5f) / rows);
            grid[r][c] = source.isDark(p.x, p.y);
         }
      }
      int wrong = 0;
      for (int r = 0; r < rows; r++)
      {
         wrong += (grid[r][0] ? 0 : 1) + (grid[r][cols - 1] == ((rows - 1 - r) % 2 == 0) ? 0 : 1);
      }
      for (int c = 0; c < cols; c++)
      {
         wrong += (grid[rows - 1][c] ? 0 : 1) + (grid[0][c] == (c % 2 == 0) ? 0 : 1);
      }
      return (wrong <= (rows + cols) / 8) ? grid : null;
   }

   /**
    * Samples the symbol of the region whose corners, in turn around it,
    * are guessed, taking the one at the index given for the corner of its
    * L, or returns null when they hold none.
    */
   private boolean[][] sampleSymbol(int[] region, int size, Point[] corners, int turn) throws Exception
   {
      // the L's corner and the ends of its solid edges are the pixels
      // farthest out along the bisectors of the corners
      float ux = corners[(turn + 1) % 4].x - corners[turn].x, uy = corners[(turn + 1) % 4].y - corners[turn].y;
      float vx = corners[(turn + 3) % 4].x - corners[turn].x, vy = corners[(turn + 3) % 4].y - corners[turn].y;
      float lu = (float)Math.hypot(ux, uy), lv = (float)Math.hypot(vx, vy);
      ux /= lu;
      uy /= lu;
      vx /= lv;
      vy /= lv;
      Point corner = extreme(region, size, -ux - vx, -uy - vy);
      Point left = extreme(region, size, ux - vx, uy - vy);
      Point bottom = extreme(region, size, vx - ux, vy - uy);
      Point facing = new Point(left.x + bottom.x - corner.x, left.y + bottom.y - corner.y);
      // the outer lines of the solid edges, traced from a pixel inside both
      corner = stepToward(stepToward(corner, left), bottom);
      Point corner2 = new Point(corner);
      if (!traceCorners(source, corner, left, facing, false) || !traceCorners(source, corner2, bottom, facing, true))
      {
         return null;
      }
      // they meet at the L's corner; the dark pixels farthest from each show how far the symbol reaches
      float ax = left.x - corner.x, ay = left.y - corner.y, bx = bottom.x - corner2.x, by = bottom.y - corner2.y;
      float s = ((corner2.x - corner.x) * by - (corner2.y - corner.y) * bx) / (ax * by - ay * bx);
      float cx = corner.x + s * ax, cy = corner.y + s * ay;
      float la = (float)Math.hypot(ax, ay), lb = (float)Math.hypot(bx, by);
      ax /= la;
      ay /= la;
      bx /= lb;
      by /= lb;
      float sine = ax * by - ay * bx;
      Point top = extreme(region, size, by * sine, -bx * sine), right = extreme(region, size, -ay * sine, ax * sine);
      la = ((top.x - cx) * by - (top.y - cy) * bx) / sine + 0.5f;
      lb = ((right.y - cy) * ax - (right.x - cx) * ay) / sine + 0.5f;
      if (!Float.isFinite(la * lb))
      {
         return null;  // the traced edges do not meet
      }
      cx -= (ax + bx) / 2;  // the outer lines pass half a pixel inside the edges
      cy -= (ay + by) / 2;
      float[] q = { cx, cy, ax * la, ay * la, bx * lb, by * lb };
      // the dotted edges, walked ever deeper inside, give the count of modules
      for (float inset = 1; inset < Math.min(la, lb) / 16 + 2; inset += 0.5f)
      {
         int len = (inset < 2) ? 1 : 2;
         float u = inset / lb, v = inset / la;
         // each starts on a dark module and ends on a light one, which the walk may leave too soon
         int cols = (countRuns(at(q, u, v), at(q, 1 - u, v), len) + 1) / 2 * 2;
         int rows = (countRuns(at(q, 1 - u, 1 - v), at(q, 1 - u, v), len) + 1) / 2 * 2;
         boolean[][] grid = (SymbolInfo.findIndex(cols, rows) < 0) ? null : sampleGrid(q, cols, rows);
         if (grid != null)
         {
            return grid;
         }
      }
      return null;
   }

   @Override
   boolean[][] extractBits()
   {
      return bits;
   }
}
