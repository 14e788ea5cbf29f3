/*
 * A recursive-descent parser over a normalised copy of the input: parseSum handles + and -,
 * parseProduct handles * and /, and parseFactor handles signs, parentheses, numbers and a trailing
 * %. pos is the shared read position. percent is set by parseFactor and read by its callers
 * straight after, so each level decides what a percent means there. Spaces are stripped first, so
 * "1 2" reads as 12.
 */
package math;

/**
 * Evaluates the calculators' arithmetic: numbers, + - * / (also the display signs × ÷ −), parentheses
 * and a percent sign after a number, as a desk calculator reads it: "a + b%" and "a - b%" add or
 * take off b percent of a, elsewhere b% is b/100. Throws IllegalArgumentException on bad input.
 */
public class ExpressionEvaluator {
	private String text;
	private int pos;
	private boolean percent;

	public double evaluate(String expression) {
		text = expression.replace('×', '*').replace('÷', '/').replace('−', '-').replace(" ", "");
		pos = 0;
		double value = parseSum();
		if (pos < text.length()) {
			// Text left over, such as the second ")" in "(1))", is an error rather than being
			// ignored.
			throw new IllegalArgumentException("Unexpected '" + text.charAt(pos) + "' in " + expression);
		}
		return value;
	}

	private boolean eat(char c) {
		if (pos < text.length() && text.charAt(pos) == c) {
			pos++;
			return true;
		}
		return false;
	}

	private double parseSum() {
		double value = parseProduct();
		// A leading percent is a fraction: "50%" gives 0.5.
		if (percent) {
			value /= 100;
		}
		while (true) {
			boolean plus = eat('+');
			if (!plus && !eat('-')) {
				return value;
			}
			double term = parseProduct();
			if (percent) {
				// After + or -, b% is b percent of the running value: "200+10%" gives 200 +
				// 200*10/100 = 220.
				term = value * term / 100;
			}
			value = plus ? value + term : value - term;
		}
	}

	/** A product; percent tells whether it was one number followed by %. */
	private double parseProduct() {
		double value = parseFactor();
		boolean single = true;
		while (true) {
			boolean times = eat('*');
			if (!times && !eat('/')) {
				return value;
			}
			// A percent on the first factor becomes a fraction before the operator: "50%*4" gives
			// 0.5*4 = 2. percent is then cleared below, so parseSum does not divide again.
			if (single && percent) {
				value /= 100;
			}
			single = false;
			double factor = parseFactor();
			if (percent) {
				factor /= 100;
			}
			percent = false;
			// A zero divisor gives Infinity or NaN, as double division does; no exception is
			// thrown.
			value = times ? value * factor : value / factor;
		}
	}

	private double parseFactor() {
		percent = false;
		if (eat('+')) {
			return parseFactor();
		}
		if (eat('-')) {
			// Signs nest: "--3" is 3.
			return -parseFactor();
		}
		double value;
		if (eat('(')) {
			value = parseSum();
			if (!eat(')')) {
				throw new IllegalArgumentException("Missing ')' in " + text);
			}
		} else {
			int start = pos;
			while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
				pos++;
			}
			if (start == pos) {
				throw new IllegalArgumentException("Number expected at " + pos + " in " + text);
			}
			// "1.2.3" is gathered whole, and parseDouble throws NumberFormatException, which is an
			// IllegalArgumentException.
			value = Double.parseDouble(text.substring(start, pos));
		}
		percent = eat('%');
		return value;
	}
}
