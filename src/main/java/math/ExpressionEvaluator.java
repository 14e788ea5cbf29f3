// SKELETON (tools helper writes this class): compile-level only.
package math;

public class ExpressionEvaluator {
	public double evaluate(String expression) {
		throw new UnsupportedOperationException("SKELETON");
	}
}
