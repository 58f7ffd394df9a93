/*
 * Three upper-case string keys, each equal to its constant name.
 */
package com.evrolin.constants;

public class Zbar {
	public static final String TYPE = "TYPE";
	public static final String MODES = "MODES";
	public static final String RESULT = "RESULT";
}
