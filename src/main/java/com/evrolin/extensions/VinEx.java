/*
 * Accepts a VIN when it has exactly 17 characters; the characters themselves are not inspected.
 */
package com.evrolin.extensions;

public class VinEx {
	public static boolean verifyValidVin(String inVin) {
		boolean ret = false;		
		char[] vinChars = inVin.toCharArray();
		// test for valid length
		if (vinChars.length == 17) {
			ret = true;
		}
		return ret;
	}
}
