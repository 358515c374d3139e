package com.rentalix.midp.barcode;

/**
 * Reed-Solomon error correction over GF(256), for the matrix readers.
 */
final class ReedSolomon
{
   private final int[] exp = new int[512];
   private final int[] log = new int[256];
   private final int firstRoot;

   /**
    * @param polynomial the field's primitive polynomial (0x11D or 0x12D)
    * @param firstRoot the power of a of the generator's first root
    */
   ReedSolomon(int polynomial, int firstRoot)
   {
      this.firstRoot = firstRoot;
      int x = 1;
      for (int i = 0; i < 255; i++)
      {
         exp[i] = exp[i + 255] = x;
         log[x] = i;
         x <<= 1;
         if (x > 255)
         {
            x ^= polynomial;
         }
      }
   }

   private int mul(int a, int b)
   {
      return (a == 0 || b == 0) ? 0 : exp[log[a] + log[b]];
   }

   private int div(int a, int b)
   {
      return (a == 0) ? 0 : exp[log[a] + 255 - log[b]];
   }

   /** Evaluates the polynomial (lowest degree first) at x. */
   private int eval(int[] poly, int x)
   {
      int y = 0;
      for (int i = poly.length - 1; i >= 0; i--)
      {
         y = mul(y, x) ^ poly[i];
      }
      return y;
   }

   /**
    * Corrects the block in place: data codewords followed by ecCount error
    * correction codewords, the first one of highest degree.
    * @return the count of corrected codewords
    */
   int correct(int[] block, int ecCount) throws DecodeException
   {
      int n = block.length;
      int[] syndromes = new int[ecCount];
      boolean clean = true;
      for (int j = 0; j < ecCount; j++)
      {
         int root = exp[(firstRoot + j) % 255];
         int s = 0;
         for (int i = 0; i < n; i++)
         {
            s = mul(s, root) ^ block[i];
         }
         syndromes[j] = s;
         clean &= (s == 0);
      }
      if (clean)
      {
         return 0;
      }

      // Berlekamp-Massey: the error locator, lowest degree first
      int[] locator = new int[ecCount + 1];
      int[] previous = new int[ecCount + 1];
      locator[0] = previous[0] = 1;
      int errors = 0, shift = 1, lastDelta = 1;
      for (int k = 0; k < ecCount; k++)
      {
         int delta = syndromes[k];
         for (int i = 1; i <= errors; i++)
         {
            delta ^= mul(locator[i], syndromes[k - i]);
         }
         if (delta == 0)
         {
            shift++;
            continue;
         }
         int[] saved = locator.clone();
         int factor = div(delta, lastDelta);
         for (int i = 0; i + shift <= ecCount; i++)
         {
            locator[i + shift] ^= mul(factor, previous[i]);
         }
         if (2 * errors <= k)
         {
            errors = k + 1 - errors;
            previous = saved;
            lastDelta = delta;
            shift = 1;
         }
         else
         {
            shift++;
         }
      }
      if (2 * errors > ecCount)
      {
         throw new DecodeException("Too many errors");
      }

      // error evaluator: syndromes times locator, modulo x^ecCount
      int[] evaluator = new int[ecCount];
      for (int i = 0; i < ecCount; i++)
      {
         for (int j = 0; j <= i && j <= errors; j++)
         {
            evaluator[i] ^= mul(syndromes[i - j], locator[j]);
         }
      }

      // Chien search and Forney's formula
      int found = 0;
      for (int i = 0; i < n; i++)
      {
         int power = n - 1 - i;
         int inverse = exp[(255 - power % 255) % 255];
         if (eval(locator, inverse) != 0)
         {
            continue;
         }
         int derivative = 0;
         for (int j = 1; j <= errors; j += 2)
         {
            derivative ^= mul(locator[j], exp[(log[inverse] * (j - 1)) % 255]);
         }
         int magnitude = div(eval(evaluator, inverse), derivative);
         // times X^(1 - firstRoot)
         magnitude = mul(magnitude, exp[((1 - firstRoot) * power % 255 + 255) % 255]);
         block[i] ^= magnitude;
         found++;
      }
      if (found != errors)
      {
         throw new DecodeException("Too many errors");
      }
      return errors;
   }
}
