/*
 * Holds one immutable double that comparators read through getValue.
 */
package app.ui;

/** A value that the ascending and descending comparators order. */
public class ValueEntry {

	private final double value;

	public ValueEntry(double value) {
		this.value = value;
	}

	public double getValue() {
		return value;
	}
}
