/*
 * Pairs a map of CategoryInfo entries keyed by string with an ImgUrls object, both stored by
 * reference and exposed through plain getters and setters with no copying or checks.
 */
package com.dorvitor.g20.data;

import com.dorvitor.g20.tools.ImgUrls;

import java.util.HashMap;

/**
 * wrapper to get id of categories and urls of images
 * 
 */
public class Categories {
	private HashMap<String, CategoryInfo> categories;
	
	private ImgUrls urls;

	public HashMap<String, CategoryInfo> getCategories() {
		return categories;
	}

	public void setCategories(HashMap<String, CategoryInfo> categories) {
		this.categories = categories;
	}

	public ImgUrls getUrls() {
		return urls;
	}

	public void setUrls(ImgUrls urls) {
		this.urls = urls;
	}
}
