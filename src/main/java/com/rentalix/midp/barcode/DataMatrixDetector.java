package com.rentalix.midp.barcode;

import java.io.EOFException;

/**
 * Finds an upright or quarter turned Data Matrix symbol: the dark pixels
 * joined to its L-shaped solid edges span the symbol, the dotted edges
 * give the count of modules, and the sampled grid is turned until the
 * solid edges are on the left and at the bottom.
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
         // flood fill the dark pixels joined to this one, keeping their bounds
         int x0 = width, y0 = height, x1 = -1, y1 = -1;
         int top = 0;
         stack[top++] = start;
         seen[start] = true;
         while (top > 0)
         {
            int p = stack[--top];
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
            bits = sampleSymbol(x0, y0, x1, y1);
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
   private int countRuns(int x1, int y1, int x2, int y2, int len) throws Exception
   {
      LineWalker walker = new LineWalker(source, x1, y1, x2, y2);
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
    * Samples the symbol within the bounds, or returns null when they hold
    * none.
    */
   private boolean[][] sampleSymbol(int x0, int y0, int x1, int y1) throws Exception
   {
      int cols = 1, rows = 1;
      float moduleWidth = 2, moduleHeight = 2;
      for (int pass = 0; pass < 2; pass++)
      {
         int dx = (int)(moduleWidth / 2), dy = (int)(moduleHeight / 2);
         int len = (pass == 0 || Math.min(moduleWidth, moduleHeight) < 3) ? 1 : 2;
         cols = Math.max(countRuns(x0, y0 + dy, x1, y0 + dy, len), countRuns(x0, y1 - dy, x1, y1 - dy, len));
         rows = Math.max(countRuns(x0 + dx, y0, x0 + dx, y1, len), countRuns(x1 - dx, y0, x1 - dx, y1, len));
         moduleWidth = (x1 - x0 + 1) / (float)cols;
         moduleHeight = (y1 - y0 + 1) / (float)rows;
      }
      if (cols < 8 || rows < 8)
      {
         return null;
      }
      boolean[][] grid = new boolean[rows][cols];
      for (int r = 0; r < rows; r++)
      {
         for (int c = 0; c < cols; c++)
         {
            grid[r][c] = source.isDark(x0 + (int)((c + 0.5f) * moduleWidth),
                                       y0 + (int)((r + 0.5f) * moduleHeight));
         }
      }
      for (int turn = 0; turn < 4; turn++)
      {
         rows = grid.length;
         cols = grid[0].length;
         // solid left and bottom edges, dotted top and right edges
         int wrong = 0;
         for (int r = 0; r < rows; r++)
         {
            wrong += (grid[r][0] ? 0 : 1) + (grid[r][cols - 1] == ((rows - 1 - r) % 2 == 0) ? 0 : 1);
         }
         for (int c = 0; c < cols; c++)
         {
            wrong += (grid[rows - 1][c] ? 0 : 1) + (grid[0][c] == (c % 2 == 0) ? 0 : 1);
         }
         if (wrong <= (rows + cols) / 8 && SymbolInfo.findIndex(cols, rows) >= 0)
         {
            return grid;
         }
         boolean[][] turned = new boolean[cols][rows];  // a quarter turn clockwise
         for (int r = 0; r < cols; r++)
         {
            for (int c = 0; c < rows; c++)
            {
               turned[r][c] = grid[rows - 1 - c][r];
            }
         }
         grid = turned;
      }
      return null;
   }

   @Override
   boolean[][] extractBits()
   {
      return bits;
   }
}
