/*
 * Turns ZXing bit matrices into test pictures, and those pictures into the grey levels the readers
 * take. encode gets a matrix from MultiFormatWriter, and draw paints each module as a square of
 * black or white pixels inside a white margin. turn and tilt rotate a picture, and source wraps
 * one as a LuminanceSource that averages its colour channels on each crop.
 */
package com.rentalix.midp.barcode;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;

/**
 * Test pictures: symbols drawn by ZXing's encoders, and their grey levels.
 */
public final class Pictures
{
   public static com.google.zxing.common.BitMatrix encode(String text, BarcodeFormat format,
         Map<EncodeHintType, Object> hints) throws Exception
   {
      // Width and height 0 leave the matrix size to the writer.
      return new MultiFormatWriter().encode(text, format, 0, 0, hints);
   }

   /** Draws the modules scale pixels wide, in a white margin. */
   public static BufferedImage draw(com.google.zxing.common.BitMatrix m, int scale, int margin)
   {
      // The size is modules times scale, plus the margin on both sides: a 21-module matrix at
      // scale 4 with margin 16 gives 21 * 4 + 32 = 116 pixels.
      BufferedImage img = new BufferedImage(m.getWidth() * scale + 2 * margin,
            m.getHeight() * scale + 2 * margin, BufferedImage.TYPE_INT_RGB);
      for (int y = 0; y < img.getHeight(); y++)
      {
         for (int x = 0; x < img.getWidth(); x++)
         {
            int mx = (x - margin) / scale, my = (y - margin) / scale;
            // Division truncates toward zero, so x = margin - 1 at scale 2 still yields mx = 0.
            // The x >= margin and y >= margin tests keep the first module out of the margin.
            boolean dark = x >= margin && y >= margin && mx < m.getWidth() && my < m.getHeight()
                  && m.get(mx, my);
            img.setRGB(x, y, dark ? 0 : 0xffffff);
         }
      }
      return img;
   }

   public static BufferedImage draw(String text, BarcodeFormat format, Map<EncodeHintType, Object> hints)
         throws Exception
   {
      return draw(encode(text, format, hints), 4, 16);
   }

   /** A quarter turn clockwise. */
   public static BufferedImage turn(BufferedImage img)
   {
      BufferedImage turned = new BufferedImage(img.getHeight(), img.getWidth(), BufferedImage.TYPE_INT_RGB);
      for (int y = 0; y < img.getHeight(); y++)
      {
         for (int x = 0; x < img.getWidth(); x++)
         {
            // Pixel (x, y) moves to (height - 1 - y, x), so the top-left corner ends at the top
            // right.
            turned.setRGB(img.getHeight() - 1 - y, x, img.getRGB(x, y));
         }
      }
      return turned;
   }

   /** Turned by the angle about its centre, on white, with the smooth edges of a photograph. */
   public static BufferedImage tilt(BufferedImage img, double degrees)
   {
      // The diagonal lets the picture fit at any angle: 116 by 116 gives 164.
      int side = (int)Math.hypot(img.getWidth(), img.getHeight());
      BufferedImage tilted = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = tilted.createGraphics();
      g.setColor(Color.WHITE);
      // Filled first, so the corners the turned picture leaves uncovered stay white.
      g.fillRect(0, 0, side, side);
      // Bilinear interpolation blends edge pixels into greys instead of keeping pure black and
      // white.
      g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
      g.rotate(Math.toRadians(degrees), side / 2.0, side / 2.0);
      g.drawImage(img, (side - img.getWidth()) / 2, (side - img.getHeight()) / 2, null);
      g.dispose();
      return tilted;
   }

   /** The grey levels of the picture, as the readers take them. */
   public static LuminanceSource source(final BufferedImage img)
   {
      return new LuminanceSource()
      {
         public byte[] crop(byte[] row, int offset, int x, int y, int width, int height, int stride)
         {
            // With no array given, getRGB allocates height * stride entries, with row r starting
            // at r * stride. The row and offset arguments are not used.
            int[] rgb = img.getRGB(x, y, width, height, null, 0, stride);
            byte[] grey = new byte[rgb.length];
            for (int i = 0; i < rgb.length; i++)
            {
               // The mean of the blue, green and red bytes. White averages 255, which the byte
               // cast stores as -1, so levels above 127 read back as negative unless masked with
               // 0xff.
               grey[i] = (byte)(((rgb[i] & 0xff) + (rgb[i] >> 8 & 0xff) + (rgb[i] >> 16 & 0xff)) / 3);
            }
            return grey;
         }

         public int getWidth()
         {
            return img.getWidth();
         }

         public int getHeight()
         {
            return img.getHeight();
         }
      };
   }
}
