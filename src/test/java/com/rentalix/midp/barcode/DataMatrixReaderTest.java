package com.rentalix.midp.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Dimension;
import com.google.zxing.EncodeHintType;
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
   public void readsQuarterTurnedRectangles() throws Exception
   {
      Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
      hints.put(EncodeHintType.DATA_MATRIX_SHAPE, SymbolShapeHint.FORCE_RECTANGLE);
      BufferedImage img = Pictures.draw("Turned", BarcodeFormat.DATA_MATRIX, hints);
      for (int turn = 0; turn < 3; turn++)
      {
         img = Pictures.turn(img);
         Reader reader = new Reader();
         assertEquals("Turned", decode(reader, img));
         assertEquals(SymbolInfo.TABLE_MAX_SQUARE + 1, reader.version);  // 8 x 32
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

   @Test(expected = DecodeException.class)
   public void pictureWithoutSymbolIsRejected() throws Exception
   {
      decode(new Reader(), Pictures.draw("No Data Matrix here", BarcodeFormat.QR_CODE, null));
   }

   @Test
   public void symbolInfoFieldsHoldWhatTheirNamesSay()
   {
      SymbolInfo largest = new SymbolInfo(SymbolInfo.SQUARE, 23);
      assertEquals(156, largest.dataCodewords);
      assertEquals(62, largest.ecCodewords);
      assertEquals(1558 + 620, largest.codewordCount);
      assertTrue(SymbolInfo.findIndex(36, 16) == 4 && SymbolInfo.findIndex(36, 12) == 3);
   }
}
