package com.rentalix.midp.barcode;

/**
 * Options handed by a reader to its pattern detector; none are defined yet.
 */
public final class ReaderOptions
{
}
