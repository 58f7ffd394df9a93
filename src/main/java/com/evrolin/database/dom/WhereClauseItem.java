/*
 * A mutable holder for one column, one value and an equals flag, defaulting to true and empty
 * strings.
 */
package com.evrolin.database.dom;

public class WhereClauseItem {
	public boolean equals = true;
	public String column = "";
	public String value = "";
}
