package com.rentalix.midp.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Dimension;
import com.google.zxing.EncodeHintType;
import com.google.zxing.datamatrix.encoder.DefaultPlacement;
import com.google.zxing.datamatrix.encoder.ErrorCorrection;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;

public class DataMatrixReaderTest
{
   static final class Reader extends DataMatrixReader
   {
      int version = -1, dataCodewords, corrected;
      String fnc = "";

      @Override
      public void onDecoded(int version, int dataCodewords, int correctedErrors)
      {
         this.version = version;
         this.dataCodewords = dataCodewords;
         corrected = correctedErrors;
      }

      @Override
      public void onFnc1(int at)
      {
         fnc += at + " ";
      }
   }

   static String decode(Reader reader, BufferedImage img) throws Exception
   {
      return new String(reader.decode(Pictures.source(img)), "ISO-8859-1");
   }

   @Test
   public void readsEverySquareAndRectangleSize() throws Exception
   {
      for (int size = 0; size < SymbolInfo.TABLE_MAX_SQUARE + 6; size++)
      {
         int width = SymbolInfo.getSymbolWidth(size), height = SymbolInfo.getSymbolHeight(size);
         Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
         hints.put(EncodeHintType.MIN_SIZE, new Dimension(width, height));
         hints.put(EncodeHintType.MAX_SIZE, new Dimension(width, height));
         hints.put(EncodeHintType.DATA_MATRIX_SHAPE,
               width == height ? SymbolShapeHint.FORCE_SQUARE : SymbolShapeHint.FORCE_RECTANGLE);
         StringBuilder text = new StringBuilder();
         while (text.length() < SymbolInfo.getDataCodewords(size) - 2)
         {
            text.append((char)('!' + text.length() % 90));
         }
         Reader reader = new Reader();
         assertEquals(text.toString(), decode(reader, Pictures.draw(
               Pictures.encode(text.toString(), BarcodeFormat.DATA_MATRIX, hints), 3, 9)));
         assertEquals(width + " x " + height, size, reader.version);
      }
   }

   @Test
   public void readsEachEncodation() throws Exception
   {
      String[] texts = {
         "lower case text is in the text set",   // Text
         "UPPER CASE AND DIGITS 0123456789",     // C40
         "X12>DATA*1234>ABCD*EFGH>5678",         // X12
         "A@B#C$D%E^F&G*H(I)J_K+L",              // EDIFACT
         "\u00e9t\u00e9 \u00e0 la plage, \u00e7a ira", // Base 256
      };
      for (String text : texts)
      {
         assertEquals(text, decode(new Reader(), Pictures.draw(text, BarcodeFormat.DATA_MATRIX, null)));
      }
   }

   @Test
   public void reportsFnc1AndPads() throws Exception
   {
      Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
      hints.put(EncodeHintType.GS1_FORMAT, true);
      hints.put(EncodeHintType.DATA_MATRIX_COMPACT, true);
      Reader reader = new Reader();
      String text = decode(reader, Pictures.draw("0101234567890128\u001d10ABC", BarcodeFormat.DATA_MATRIX, hints));
      assertEquals("0101234567890128\u001d10ABC", text);
      assertEquals("0 9 ", reader.fnc);
      // FNC1, eight digit pairs, FNC1, "10", then A, B, C
      assertEquals(14, reader.dataCodewords);
   }

   @Test
   public void skipsTheStructuredAppendHeader() throws Exception
   {
      // symbol 1 of 2 of file 1 1, then "A"; 12 x 12, drawn from its codewords
      com.google.zxing.datamatrix.encoder.SymbolInfo info = com.google.zxing.datamatrix.encoder.SymbolInfo.lookup(5);
      DefaultPlacement placement = new DefaultPlacement(ErrorCorrection.encodeECC200("\u00e9\u000f\u0001\u0001B", info), 10, 10);
      placement.place();
      com.google.zxing.common.BitMatrix m = new com.google.zxing.common.BitMatrix(12, 12);
      for (int y = 0; y < 12; y++)
      {
         for (int x = 0; x < 12; x++)
         {
            if (x == 0 || y == 11 || (y == 0 && x % 2 == 0) || (x == 11 && y % 2 == 1)
                  || (x < 11 && y > 0 && placement.getBit(x - 1, y - 1)))
            {
               m.set(x, y);
            }
         }
      }
      assertEquals("A", decode(new Reader(), Pictures.draw(m, 4, 16)));
   }

   @Test
   public void countsARunOverBreaksShorterThanTheProbe() throws Exception
   {
      // dark, light, dark for 5, 1 and 4 pixels, then light
      BitMatrix row = new BitMatrix(16, 1);
      for (int x : new int[] { 0, 1, 2, 3, 4, 6, 7, 8, 9 })
      {
         row.setBit(x);
      }
      assertEquals(10, new LineWalker(row, 0, 0, 15, 0).countRun(3));
   }

   @Test
   public void readsTurnedAndTiltedRectangles() throws Exception
   {
      Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
      hints.put(EncodeHintType.DATA_MATRIX_SHAPE, SymbolShapeHint.FORCE_RECTANGLE);
      BufferedImage img = Pictures.draw("Turned", BarcodeFormat.DATA_MATRIX, hints);
      for (int turn = 0; turn < 4; turn++)
      {
         for (double degrees : new double[] { 0, 3, 20, -30 })
         {
            Reader reader = new Reader();
            assertEquals(turn + " " + degrees, "Turned", decode(reader, Pictures.tilt(img, degrees)));
            assertEquals(SymbolInfo.TABLE_MAX_SQUARE + 1, reader.version);  // 8 x 32
         }
         img = Pictures.turn(img);
      }
   }

   @Test
   public void correctsSpoiledModulesUpToTheSymbolsCapacity() throws Exception
   {
      com.google.zxing.common.BitMatrix m = Pictures.encode("Spoiled modules", BarcodeFormat.DATA_MATRIX, null);
      m.flip(5, 5);
      m.flip(9, 10);
      Reader reader = new Reader();
      assertEquals("Spoiled modules", decode(reader, Pictures.draw(m, 4, 12)));
      assertEquals(2, reader.corrected);
      for (int y = 2; y < m.getHeight() - 2; y++)
      {
         m.flip(y, y);
         m.flip(m.getWidth() - 1 - y, y);
      }
      try
      {
         decode(new Reader(), Pictures.draw(m, 4, 12));
         fail("decoded a spoiled symbol");
      }
      catch (DecodeException e)
      {
      }
   }

   @Test
   public void pictureWithoutSymbolIsRejected() throws Exception
   {
      // a QR code, and the top half of a tilted Data Matrix whose edges run off the picture
      BufferedImage cut = Pictures.tilt(Pictures.draw("No Data Matrix here", BarcodeFormat.DATA_MATRIX, null), 20);
      BufferedImage[] pictures = { Pictures.draw("No Data Matrix here", BarcodeFormat.QR_CODE, null),
                                   cut.getSubimage(0, 0, cut.getWidth(), cut.getHeight() / 2) };
      for (BufferedImage picture : pictures)
      {
         try
         {
            decode(new Reader(), picture);
            fail("decoded a picture without a whole symbol");
         }
         catch (DecodeException e)
         {
         }
      }
   }
}
