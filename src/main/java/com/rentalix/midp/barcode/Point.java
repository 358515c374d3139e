/*
 * Mutable integer coordinate pair; copyInto and the copy constructor copy both coordinates, and
 * toString prints it as (x,y).
 */
package com.rentalix.midp.barcode;

/**
 * Mutable integer point.
 */
public final class Point
{
   public int x, y;

   public Point() {}

   public Point(int x, int y)
   {
      this.x = x;
      this.y = y;
   }

   public Point(Point other)
   {
      this.x = other.x;
      this.y = other.y;
   }

   public final void copyInto(Point other)
   {
      other.x = this.x;
      other.y = this.y;
   }

   @Override
   public final String toString()
   {
      return "(" + x + "," + y + ")";
   }
}
