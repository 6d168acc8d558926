/*
 * Key constants FetchAlbumItemsTask reads to collect items and follow the page counts.
 */
package com.bellera.android;

/**
 * Key names used in the server's JSON answers.
 */
public class Api {

	public static final String DATA = "data";
	public static final String CURRENT_PAGE = "current_page";
	public static final String TOTAL_PAGES = "total_pages";
}
