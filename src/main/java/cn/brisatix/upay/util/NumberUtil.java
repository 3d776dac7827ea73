/*
 * A single test for whether a text is made only of decimal digits.
 */
package cn.brisatix.upay.util;

public class NumberUtil {

	/**
	 * True for a non-empty text of the digits 0 to 9 only.
	 */
	public static boolean isNumeric(String str) {
		return str != null && str.matches("[0-9]+");
	}
}
