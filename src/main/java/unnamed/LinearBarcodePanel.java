package unnamed;

/**
 * This is a base class for linear barcode panels.
 * The techInfo lines are filled by a class that extends this one.
 */
public abstract class LinearBarcodePanel extends CodeScanner {
}
