/*
 * Tests QRCodeReader on symbols drawn by ZXing: every version from 1 to 40, numeric, alphanumeric
 * and Kanji segments, turned and tilted pictures, error correction and its limit, and a picture
 * with no QR symbol. The Reader subclass records what the decoder reports through onVersion and
 * onMode. Each test then compares the version, level and segment modes with what it asked the
 * encoder for.
 */
package com.rentalix.midp.barcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.rentalix.midp.io.BitBuffer;

public class QRCodeReaderTest
{
   /**
    * info collects version-level followed by one mode number per segment, for example 1-L 4;
    * errors keeps the count onVersion passes.
    */
   static final class Reader extends QRCodeReader
   {
      String info;
      int errors;

      @Override
      public void onVersion(int version, char ecLevel, int mask, int errorCount)
      {
         // Assigned rather than appended, so a Reader reused for several pictures describes only
         // the last one. The tests expect onVersion to come before onMode.
         info = version + "-" + ecLevel;
         errors = errorCount;
      }

      @Override
      public void onMode(int mode)
      {
         // Mode numbers are the QR mode indicators: 1 numeric, 2 alphanumeric, 4 byte, 8 Kanji.
         info += " " + mode;
      }
   }

   static Map<EncodeHintType, Object> hints(int version, ErrorCorrectionLevel level)
   {
      Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
      hints.put(EncodeHintType.QR_VERSION, version);
      hints.put(EncodeHintType.ERROR_CORRECTION, level);
      return hints;
   }

   static String decode(Reader reader, BufferedImage img) throws Exception
   {
      // ISO-8859-1 maps each byte to one char, so every byte value survives the comparison.
      return new String(reader.decode(Pictures.source(img)), "ISO-8859-1");
   }

   @Test
   public void readsEveryVersionAtEachLevel() throws Exception
   {
      ErrorCorrectionLevel[] levels = { ErrorCorrectionLevel.L, ErrorCorrectionLevel.M,
                                        ErrorCorrectionLevel.Q, ErrorCorrectionLevel.H };
      for (int version = 1; version <= 40; version++)
      {
         // Levels cycle with the version: 1 gets M, 2 gets Q, 3 gets H, 4 gets L, and so on up to
         // 40.
         ErrorCorrectionLevel level = levels[version % 4];
         String text = "v" + version;
         Reader reader = new Reader();
         BufferedImage img = Pictures.draw(Pictures.encode(text, BarcodeFormat.QR_CODE,
               hints(version, level)), 2, 8);
         assertEquals(text, decode(reader, img));
         // The lowercase v puts each text in byte mode, 4, and the level's name supplies the
         // letter after the dash.
         assertEquals(version + "-" + level + " 4", reader.info);
      }
   }

   @Test
   public void readsNumericAlphanumericAndKanjiSegments() throws Exception
   {
      Reader reader = new Reader();
      assertEquals("31415926535", decode(reader, Pictures.draw("31415926535", BarcodeFormat.QR_CODE, null)));
      assertEquals("1-L 1", reader.info);
      // Capitals, digits, space and the signs : / . all belong to the alphanumeric set, so a
      // single mode 2 segment is expected.
      assertEquals("HTTP://EXAMPLE.ORG/A B", decode(reader,
            Pictures.draw("HTTP://EXAMPLE.ORG/A B", BarcodeFormat.QR_CODE, null)));
      assertEquals("1-L 2", reader.info);
      Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
      // The Shift_JIS hint lets the encoder choose Kanji mode. The bytes are compared raw because
      // the test expects them back in that charset.
      hints.put(EncodeHintType.CHARACTER_SET, "Shift_JIS");
      String kanji = "\u65e5\u672c\u8a9e";
      byte[] bytes = reader.decode(Pictures.source(Pictures.draw(kanji, BarcodeFormat.QR_CODE, hints)));
      assertArrayEquals(kanji.getBytes("Shift_JIS"), bytes);
      assertEquals("1-L 8", reader.info);
   }

   @Test
   public void readsTurnedAndTiltedSymbols() throws Exception
   {
      BufferedImage img = Pictures.draw("Turned around", BarcodeFormat.QR_CODE, hints(7, ErrorCorrectionLevel.M));
      // Three quarter turns show the symbol at 90, 180 and 270 degrees.
      for (int turn = 0; turn < 3; turn++)
      {
         img = Pictures.turn(img);
         assertEquals("Turned around", decode(new Reader(), img));
      }
      // tilted by 30 degrees, among other things on a screen
      BufferedImage screen = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = screen.createGraphics();
      g.setColor(Color.LIGHT_GRAY);
      g.fillRect(0, 0, 800, 600);
      g.setColor(Color.BLACK);
      for (int line = 0; line < 30; line++)
      {
         g.drawString("Menus, windows and text on the screen " + line, 5, 15 + 20 * line);
      }
      // The transforms apply last to first: the picture's centre moves to the origin, turns 30
      // degrees, then lands at (450, 300).
      AffineTransform place = AffineTransform.getTranslateInstance(450, 300);
      place.rotate(Math.toRadians(30));
      place.translate(-img.getWidth() / 2, -img.getHeight() / 2);
      g.drawImage(img, place, null);
      g.dispose();
      assertEquals("Turned around", decode(new Reader(), screen));
   }

   @Test
   public void correctsSpoiledModulesUpToTheLevelsCapacity() throws Exception
   {
      com.google.zxing.common.BitMatrix m = Pictures.encode("Spoiled", BarcodeFormat.QR_CODE,
            hints(2, ErrorCorrectionLevel.H));
      for (int i = 0; i < 12; i++)  // modules of the data area
      {
         // Flips 12 modules at x = 13, 16, 19, 22 and y = 14, 18, 22; for example i = 5 gives (16,
         // 18).
         m.flip(13 + i % 4 * 3, 14 + i / 4 * 4);
      }
      Reader reader = new Reader();
      assertEquals("Spoiled", decode(reader, Pictures.draw(m, 4, 0)));
      // A positive count shows the flips reached the decoder and were corrected.
      assertTrue(reader.errors > 0);
      // Flips every other column from 13 to 27 in rows 13 to 28, which is 8 * 16 = 128 more
      // modules. The test expects this to exceed what the level can correct.
      for (int y = 13; y < 29; y++)
      {
         for (int x = 13; x < 29; x += 2)
         {
            m.flip(x, y);
         }
      }
      // Reaching fail means the spoiled symbol decoded; a DecodeException is the passing path.
      try
      {
         decode(new Reader(), Pictures.draw(m, 4, 0));
         fail("decoded a spoiled symbol");
      }
      catch (DecodeException e)
      {
      }
   }

   @Test
   public void dataReadPastItsEndIsAllOnes()
   {
      BitBuffer data = new BitBuffer();
      // Writes the value 2 in two bits. The next 8 bits lie past the end and are expected to read
      // as 255.
      data.writeBits(2, 2);
      assertEquals(2, data.readBits(2));
      assertEquals(255, data.readBits(8));
   }

   @Test(expected = DecodeException.class)
   public void pictureWithoutSymbolIsRejected() throws Exception
   {
      // An EAN 13 picture holds no QR symbol.
      decode(new Reader(), Pictures.draw("5901234123457", BarcodeFormat.EAN_13, null));
   }
}
