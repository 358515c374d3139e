/*
 * Checks the EAN readers against symbols drawn by ZXing's MultiFormatWriter and passed on as grey
 * levels through Pictures. Each picture test draws a symbol, sometimes turns it upside down or
 * relights it, and expects decode to return the same digits. checkDigitRule calls
 * LinearReader.checksumValid directly.
 */
package com.rentalix.midp.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;

public class LinearReaderTest
{
   /** Appends the check digit to the digits. */
   static String withCheckDigit(String digits)
   {
      int sum = 0;
      for (int i = 0; i < digits.length(); i++)
      {
         // Weights run 3, 1, 3 and so on, counted from the last digit. For 9638507 that gives
         // 27+6+9+8+15+0+21 = 86, and (10 - 6) % 10 = 4, which makes 96385074.
         int weight = (digits.length() - i) % 2 == 1 ? 3 : 1;
         sum += weight * (digits.charAt(i) - '0');
      }
      // The outer % 10 turns a sum already divisible by ten into check digit 0 instead of 10.
      return digits + (10 - sum % 10) % 10;
   }

   static BufferedImage draw(String code, BarcodeFormat format) throws Exception
   {
      // Each module becomes 2 pixels wide, inside a 10 pixel white margin.
      return Pictures.draw(new MultiFormatWriter().encode(code, format, 0, 40), 2, 10);
   }

   static String decode(LinearReader reader, BufferedImage img) throws Exception
   {
      return new String(reader.decode(Pictures.source(img)));
   }

   @Test
   public void readsEan13WithEveryLeadingDigitBothWays() throws Exception
   {
      for (int first = 0; first < 10; first++)
      {
         // The substring keeps all 11 digits, so each code has 12 digits plus its check digit, led
         // by 0 to 9 in turn.
         String code = withCheckDigit(first + "61234567890".substring(0, 11));
         BufferedImage img = draw(code, BarcodeFormat.EAN_13);
         assertEquals(code, decode(new SimpleLinearReader(), img));
         // upside down, the symbol is read backwards
         assertEquals(code, decode(new SimpleLinearReader(), Pictures.turn(Pictures.turn(img))));
      }
   }

   @Test
   public void readsEan8BothWaysAndCountsHits() throws Exception
   {
      // A one-element array lets the anonymous reader store a value for the test, since a captured
      // local can't be assigned.
      final int[] hits = new int[1];
      HybridReader reader = new HybridReader()
      {
         @Override
         public void onDecoded(int value)
         {
            hits[0] = value;
         }
      };
      BufferedImage img = draw("96385074", BarcodeFormat.EAN_8);
      assertEquals("96385074", decode(reader, img));
      // Checked before the second decode, which could overwrite it.
      assertEquals(20, hits[0]);
      assertEquals("96385074", decode(reader, Pictures.turn(Pictures.turn(img))));
   }

   @Test
   public void readsUnevenlyLitPicture() throws Exception
   {
      BufferedImage img = draw("5901234123457", BarcodeFormat.EAN_13);
      for (int y = 0; y < img.getHeight(); y++)
      {
         for (int x = 0; x < img.getWidth(); x++)
         {
            // light falls from the left: the right side is darker than 128 even in its spaces
            int grey = (img.getRGB(x, y) & 0xff) == 0 ? 10 : 250 - 150 * x / img.getWidth();
            // Multiplying by 0x010101 puts the grey level into red, green and blue alike. Spaces
            // fall from 250 at x = 0 to about 100 at the right edge, while bars stay at 10.
            img.setRGB(x, y, grey * 0x010101);
         }
      }
      assertEquals("5901234123457", decode(new SimpleLinearReader(), img));
   }

   @Test
   public void checkDigitRule()
   {
      assertTrue(LinearReader.checksumValid(new int[] { 5, 9, 0, 1, 2, 3, 4, 1, 2, 3, 4, 5, 7 }));
      assertFalse(LinearReader.checksumValid(new int[] { 5, 9, 0, 1, 2, 3, 4, 1, 2, 3, 4, 5, 8 }));
      assertTrue(LinearReader.checksumValid(new int[] { 9, 6, 3, 8, 5, 0, 7, 4 }));
      assertFalse(LinearReader.checksumValid(new int[] { -1, 6, 3, 8, 5, 0, 7, 4 }));
   }

   @Test(expected = DecodeException.class)
   public void pictureWithoutSymbolIsRejected() throws Exception
   {
      decode(new SimpleLinearReader(), draw("96385074", BarcodeFormat.EAN_8));  // EAN 8 is not EAN 13
   }
}
