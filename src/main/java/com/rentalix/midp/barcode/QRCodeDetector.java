/*
 * Locates a QR code in a binarized picture and samples it into a square grid of module values.
 * Each row is scanned for dark and light runs in a 1:1:3:1:1 ratio, each hit is cross-checked down
 * its column and along its row, and nearby hits are merged into averaged candidates. The three
 * candidates that best form a right isosceles triangle become the finders. prepareDetection must
 * run before extractBits, because it sets the finders, module size and dimension that extractBits
 * reads. It also calls extractBits itself once per trial size, setting dimension before each call.
 */
package com.rentalix.midp.barcode;

import java.util.Vector;

/**
 * Finds the three finder patterns of a QR code in a bit matrix, works out
 * the version and samples the modules through a perspective transform.
 */
final class QRCodeDetector extends PatternDetector
{
   /** A finder pattern candidate: center, module size, hits. */
   private static final class Finder
   {
      /**
       * Center in pixels, module size and count of merged hits; addCandidate keeps the first two
       * as running averages weighted by the count.
       */
      float x, y, module;
      int count = 1;

      Finder(float x, float y, float module)
      {
         this.x = x;
         this.y = y;
         this.module = module;
      }
   }

   private BitMatrix source;
   private long deadline;
   /**
    * Set by selectFinders and ordered so that the cross product of topLeft to topRight and topLeft
    * to bottomLeft is not negative.
    */
   private Finder topLeft, topRight, bottomLeft;
   private float module;
   /**
    * Modules per side; extractBits samples this many rows and columns, so it must be set before
    * each call.
    */
   private int dimension;

   @Override
   void prepareDetection(BitMatrix source, long deadline, ReaderOptions options) throws Exception
   {
      this.source = source;
      this.deadline = deadline;
      Vector<Finder> found = findCandidates();
      selectFinders(found);
      // Finder centers lie 3.5 modules in from the edges, so side over module is about dim - 7,
      // and the estimate rounds (dim - 17) / 4 to a whole version; side / module = 18 gives
      // round(8 / 4) * 4 + 17 = 25.
      float side = (distance(topLeft, topRight) + distance(topLeft, bottomLeft)) / 2;
      int estimate = Math.round((side / module - 10) / 4) * 4 + 17;
      // of the sizes next to the estimate, the one whose timing patterns fit best
      float best = 0;
      int chosen = estimate;
      // Each trial size samples the grid and counts the modules of row 6 and column 6, between the
      // finders, that are dark on even indices and light on odd ones; the highest share wins, and
      // the strict comparison keeps the smaller size on ties.
      for (int dim = Math.max(21, estimate - 4); dim <= Math.min(177, estimate + 4); dim += 4)
      {
         dimension = dim;
         boolean[][] bits = extractBits();
         int fit = 0;
         for (int i = 8; i < dim - 8; i++)
         {
            fit += (bits[6][i] == (i % 2 == 0) ? 1 : 0) + (bits[i][6] == (i % 2 == 0) ? 1 : 0);
         }
         if (fit / (dim - 16f) > best)
         {
            best = fit / (dim - 16f);
            chosen = dim;
         }
      }
      dimension = chosen;
      // best stays 0 only when no trial size matches a single timing module.
      if (best == 0)
      {
         throw new DecodeException("No QR code");
      }
      // 45 modules is version 7, the first with version information; readVersion returns -1 when
      // no code lies within 3 bits, and the size found by the timing patterns is kept then.
      if (dimension >= 45)  // version 7 and up: trust the version information
      {
         int version = QRCodeReader.readVersion(extractBits());
         if (version > 0)
         {
            dimension = 17 + 4 * version;
         }
      }
   }

   /**
    * Pixels outside the picture read as light, so the run walks and the sampling may step past the
    * edges.
    */
   private boolean dark(int x, int y)
   {
      return x >= 0 && y >= 0 && x < source.getWidth() && y < source.getHeight()
            && source.isDark(x, y);
   }

   /**
    * Checks the 1:1:3:1:1 ratio of five run lengths.
    */
   private static boolean isFinder(int[] runs)
   {
      int total = 0;
      for (int i = 0; i < 5; i++)
      {
         if (runs[i] == 0)
         {
            return false;
         }
         total += runs[i];
      }
      // A total below 7 can't give each module a pixel; the middle run gets three times the
      // tolerance, so runs 2, 2, 6, 2, 2 give unit 2 and pass.
      if (total < 7)
      {
         return false;
      }
      float unit = total / 7f;
      float tolerance = unit / 2;
      return Math.abs(unit - runs[0]) < tolerance && Math.abs(unit - runs[1]) < tolerance
            && Math.abs(3 * unit - runs[2]) < 3 * tolerance
            && Math.abs(unit - runs[3]) < tolerance && Math.abs(unit - runs[4]) < tolerance;
   }

   /**
    * Counts five runs through (x, y) along the direction (dx, dy): the
    * dark one holding the point, then a light and a dark one on each side.
    * runs gets their lengths; returns the offset of the middle run's center
    * from the point.
    */
   private float crossCheck(int x, int y, int dx, int dy, int[] runs)
   {
      int limit = source.getWidth() + source.getHeight();
      int back = 0;
      // Walks back from the point itself: the dark run holding it, a light run, then a dark run,
      // each ending at a color change or once limit steps are used in all.
      for (int run = 2; run >= 0; run--)
      {
         runs[run] = 0;
         while (back < limit && dark(x - back * dx, y - back * dy) == (run != 1))
         {
            runs[run]++;
            back++;
         }
      }
      // Forward starts one past the point, and the middle run goes on from the pixels already
      // counted behind it.
      int forward = 1;
      int center = runs[2];
      for (int run = 2; run < 5; run++)
      {
         runs[run] = (run == 2) ? center : 0;
         while (forward < limit && dark(x + forward * dx, y + forward * dy) == (run != 3))
         {
            runs[run]++;
            forward++;
         }
      }
      // first and last are the offsets of the middle run's ends, and the result is its midpoint in
      // pixel-edge terms: a run over offsets -2 to 3 gives (-2 + 3 + 1) / 2 = 1, the center of
      // pixels x - 2 to x + 3.
      int first = runs[0] + runs[1] + 1 - back;
      int last = forward - 1 - runs[3] - runs[4];
      return (first + last + 1) / 2f;
   }

   private Vector<Finder> findCandidates() throws DecodeException
   {
      Vector<Finder> found = new Vector<Finder>();
      int width = source.getWidth();
      int height = source.getHeight();
      int[] runs = new int[5];
      for (int y = 0; y < height; y++)
      {
         // The deadline, unless 0, is checked once per row.
         if (deadline != 0 && System.currentTimeMillis() > deadline)
         {
            throw new DecodeException("Timeout");
         }
         int[] line = source.getRuns(y, false);
         int start = 0;
         // The windows below take runs first, first + 2 and so on as the dark ones.
         int first = source.isDark(0, y) ? 0 : 1;  // index of the first dark run
         // start ends at the x of run first + 2, the middle run of the first window that begins
         // dark.
         for (int i = 0; i < first + 2 && i < line.length; i++)
         {
            start += line[i];
         }
         // Windows of five runs step by two so each begins dark; start then moves past one dark
         // and one light run, staying at the left end of the next window's middle run.
         for (int i = first + 2; i + 2 < line.length; i += 2)
         {
            System.arraycopy(line, i - 2, runs, 0, 5);
            if (isFinder(runs))
            {
               // The x passed on is the middle of the center run.
               addCandidate(found, start + line[i] / 2, y, runs);
            }
            start += line[i] + line[i + 1];
         }
      }
      return found;
   }

   private void addCandidate(Vector<Finder> found, int x, int y, int[] runs)
   {
      // The vertical check re-centers y first and the horizontal one runs along that corrected
      // row; both must still show the finder ratio.
      float cy = y + crossCheck(x, y, 0, 1, runs);
      if (!isFinder(runs))
      {
         return;
      }
      int vertical = runs[0] + runs[1] + runs[2] + runs[3] + runs[4];
      float cx = x + crossCheck(x, (int)cy, 1, 0, runs);
      if (!isFinder(runs))
      {
         return;
      }
      // Each cross-check spans seven modules, so the two totals over 14 give the module size.
      float unit = (vertical + runs[0] + runs[1] + runs[2] + runs[3] + runs[4]) / 14f;
      for (int i = 0; i < found.size(); i++)
      {
         Finder f = found.elementAt(i);
         // A hit within 2 modules of a candidate, with a module size within half of its own, is
         // merged into it instead of being added.
         if (Math.abs(f.x - cx) <= 2 * unit && Math.abs(f.y - cy) <= 2 * unit
               && Math.abs(f.module - unit) <= unit / 2)
         {
            f.x = (f.x * f.count + cx) / (f.count + 1);
            f.y = (f.y * f.count + cy) / (f.count + 1);
            f.module = (f.module * f.count + unit) / (f.count + 1);
            f.count++;
            return;
         }
      }
      found.addElement(new Finder(cx, cy, unit));
   }

   private static float distance(Finder a, Finder b)
   {
      return (float)Math.hypot(a.x - b.x, a.y - b.y);
   }

   /**
    * Picks the three candidates that best form the corners of a square's
    * half, and orders them.
    */
   private void selectFinders(Vector<Finder> found) throws DecodeException
   {
      int most = 0;
      for (int i = 0; i < found.size(); i++)
      {
         most = Math.max(most, found.elementAt(i).count);
      }
      // Candidates with under a third of the hits of the strongest are dropped; going backward
      // keeps the indexes not yet visited in place.
      for (int i = found.size() - 1; i >= 0; i--)  // drop the weak ones
      {
         if (3 * found.elementAt(i).count < most)
         {
            found.removeElementAt(i);
         }
      }
      // A triple must score under 0.3 and under every earlier triple to be taken.
      float best = 0.3f;
      int n = found.size();
      for (int i = 0; i < n; i++)
      {
         for (int j = i + 1; j < n; j++)
         {
            for (int k = j + 1; k < n; k++)
            {
               Finder[] f = { found.elementAt(i), found.elementAt(j), found.elementAt(k) };
               float max = Math.max(f[0].module, Math.max(f[1].module, f[2].module));
               float min = Math.min(f[0].module, Math.min(f[1].module, f[2].module));
               // the corner is opposite the longest side
               float[] sides = { distance(f[1], f[2]), distance(f[0], f[2]), distance(f[0], f[1]) };
               // c indexes the longest side, so f[c] is the vertex at the right angle and becomes
               // topLeft.
               int c = sides[0] > sides[1] ? (sides[0] > sides[2] ? 0 : 2) : (sides[1] > sides[2] ? 1 : 2);
               float a = sides[(c + 1) % 3], b = sides[(c + 2) % 3];
               float h = sides[c];
               // The score adds how unequal the legs are and how far the triangle is from
               // right-angled: legs 100 and 100 with hypotenuse 141.4 score about 0; module sizes
               // must agree within 1.4 times, and legs must exceed 10 of the largest module.
               float score = Math.abs(a - b) / Math.max(a, b)
                     + Math.abs(h * h - a * a - b * b) / (h * h);
               if (score < best && max < 1.4f * min && Math.min(a, b) > 10 * max)
               {
                  best = score;
                  topLeft = f[c];
                  topRight = f[(c + 1) % 3];
                  bottomLeft = f[(c + 2) % 3];
               }
            }
         }
      }
      if (topLeft == null)
      {
         throw new DecodeException("No QR code");
      }
      // With y growing downward, a positive cross product puts topRight clockwise of bottomLeft
      // around topLeft; otherwise the two are swapped.
      float cross = (topRight.x - topLeft.x) * (bottomLeft.y - topLeft.y)
            - (topRight.y - topLeft.y) * (bottomLeft.x - topLeft.x);
      if (cross < 0)
      {
         Finder swap = topRight;
         topRight = bottomLeft;
         bottomLeft = swap;
      }
      // the runs were measured across the rows and columns, not the turned symbol
      double angle = Math.atan2(topRight.y - topLeft.y, topRight.x - topLeft.x);
      // A run along a row crosses a module turned by angle θ over module / max(|cos θ|, |sin θ|)
      // pixels, so the mean is scaled back; at 45 degrees the factor is about 0.71.
      module = (topLeft.module + topRight.module + bottomLeft.module) / 3
            * (float)Math.max(Math.abs(Math.cos(angle)), Math.abs(Math.sin(angle)));
   }

   /**
    * Looks near (x, y), within a few modules, for the center of an
    * alignment pattern: runs of one module, dark, light, dark, light, dark,
    * across it both ways. Returns the one closest to the estimate, or null.
    */
   private float[] findAlignment(float x, float y)
   {
      int[] runs = new int[5];
      // The search square reaches 4 modules each way; the horizontal check re-centers x before the
      // vertical one runs through it.
      int radius = Math.round(4 * module);
      float[] best = null;
      float bestDistance = Float.MAX_VALUE;
      for (int py = (int)y - radius; py <= y + radius; py++)
      {
         for (int px = (int)x - radius; px <= x + radius; px++)
         {
            if (!dark(px, py))
            {
               continue;
            }
            float ax = px + crossCheck(px, py, 1, 0, runs);
            if (!isAlignment(runs))
            {
               continue;
            }
            float ay = py + crossCheck((int)ax, py, 0, 1, runs);
            float d = (ax - x) * (ax - x) + (ay - y) * (ay - y);
            if (isAlignment(runs) && d < bestDistance)
            {
               bestDistance = d;
               best = new float[] { ax, ay };
            }
         }
      }
      return best;
   }

   private boolean isAlignment(int[] runs)
   {
      // The three inner runs must be about one module, within half a module plus one pixel; the
      // outer dark runs need only exceed half a module, as they may run on into other dark
      // modules.
      float tolerance = module / 2 + 1;
      return Math.abs(runs[1] - module) < tolerance && Math.abs(runs[2] - module) < tolerance
            && Math.abs(runs[3] - module) < tolerance && runs[0] > module / 2 && runs[4] > module / 2;
   }

   /**
    * The perspective transform that maps the four points (u, v) onto the
    * four points (x, y), as eight coefficients.
    */
   private static double[] quadToQuad(float[] uv, float[] xy)
   {
      // Each point pair gives two rows of the system for x = (t0 u + t1 v + t2) / (t6 u + t7 v +
      // 1) and y = (t3 u + t4 v + t5) / (t6 u + t7 v + 1), multiplied through by the denominator.
      double[][] m = new double[8][9];
      for (int i = 0; i < 4; i++)
      {
         double u = uv[2 * i], v = uv[2 * i + 1], x = xy[2 * i], y = xy[2 * i + 1];
         m[2 * i] = new double[] { u, v, 1, 0, 0, 0, -u * x, -v * x, x };
         m[2 * i + 1] = new double[] { 0, 0, 0, u, v, 1, -u * y, -v * y, y };
      }
      // The row with the largest entry in the column is swapped in as pivot; clearing the column
      // above and below leaves each row with only its diagonal term, hence the single division
      // below.
      for (int col = 0; col < 8; col++)  // Gauss-Jordan elimination
      {
         int pivot = col;
         for (int row = col + 1; row < 8; row++)
         {
            if (Math.abs(m[row][col]) > Math.abs(m[pivot][col])) pivot = row;
         }
         double[] swap = m[col];
         m[col] = m[pivot];
         m[pivot] = swap;
         for (int row = 0; row < 8; row++)
         {
            if (row != col)
            {
               double factor = m[row][col] / m[col][col];
               for (int k = col; k < 9; k++)
               {
                  m[row][k] -= factor * m[col][k];
               }
            }
         }
      }
      double[] t = new double[8];
      for (int i = 0; i < 8; i++)
      {
         t[i] = m[i][8] / m[i][i];
      }
      return t;
   }

   @Override
   boolean[][] extractBits()
   {
      int dim = dimension;
      // Finder centers sit at 3.5 and dim - 3.5 modules; the bottom right alignment pattern,
      // present from dim 25 up, is centered at dim - 6.5.
      float far = dim - 3.5f;
      // the fourth point: the bottom right alignment pattern, if any
      float bx = topRight.x + bottomLeft.x - topLeft.x;
      float by = topRight.y + bottomLeft.y - topLeft.y;
      float corner = far;
      if (dim > 21)
      {
         corner = dim - 6.5f;
         // The alignment center lies this share of the way from topLeft to that corner; for dim 25
         // it is 15 / 18. When no pattern is found near it, the scaled guess is used.
         float ratio = (corner - 3.5f) / (far - 3.5f);
         float[] found = findAlignment(topLeft.x + (bx - topLeft.x) * ratio,
                                       topLeft.y + (by - topLeft.y) * ratio);
         if (found != null)
         {
            bx = found[0];
            by = found[1];
         }
         else
         {
            bx = topLeft.x + (bx - topLeft.x) * ratio;
            by = topLeft.y + (by - topLeft.y) * ratio;
         }
      }
      // Maps module coordinates onto pixels, and each module is read at its center (col + 0.5, row
      // + 0.5).
      double[] t = quadToQuad(new float[] { 3.5f, 3.5f, far, 3.5f, 3.5f, far, corner, corner },
            new float[] { topLeft.x, topLeft.y, topRight.x, topRight.y,
                          bottomLeft.x, bottomLeft.y, bx, by });
      boolean[][] bits = new boolean[dim][dim];
      for (int row = 0; row < dim; row++)
      {
         for (int col = 0; col < dim; col++)
         {
            double u = col + 0.5, v = row + 0.5;
            double w = t[6] * u + t[7] * v + 1;
            bits[row][col] = dark((int)Math.floor((t[0] * u + t[1] * v + t[2]) / w),
                                  (int)Math.floor((t[3] * u + t[4] * v + t[5]) / w));
         }
      }
      return bits;
   }
}
