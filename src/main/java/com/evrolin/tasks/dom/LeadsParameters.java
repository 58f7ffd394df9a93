/*
 * Paging settings that default to page 1 with 20 items per page.
 */
package com.evrolin.tasks.dom;

public class LeadsParameters {
	public int pageNum = 1;
	public int perPage = 20;
}
