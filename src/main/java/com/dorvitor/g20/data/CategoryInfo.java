/*
 * Holds a category's display name, color string, CSS class and image name as mutable fields,
 * filled either by the four-argument constructor or by the setters and read back through matching
 * getters.
 */
package com.dorvitor.g20.data;

/**
 * wrapper to get information about categories
 * 
 */
public class CategoryInfo {
	private String name;
	private String rgbcolor;
	private String cssclass;
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getRgbcolor() {
		return rgbcolor;
	}
	public void setRgbcolor(String rgbcolor) {
		this.rgbcolor = rgbcolor;
	}
	public String getCssclass() {
		return cssclass;
	}
	public void setCssclass(String cssclass) {
		this.cssclass = cssclass;
	}
	public String getImagename() {
		return imagename;
	}
	public void setImagename(String imagename) {
		this.imagename = imagename;
	}
	private String imagename;
	
	/**
	 * Leaves all four fields null until the setters fill them.
	 */
	public CategoryInfo() {
		super();
	}
	
	public CategoryInfo(String name, String rgbcolor, String cssclass, String imagename) {
		super();
		this.name = name;
		this.rgbcolor = rgbcolor;
		this.cssclass = cssclass;
		this.imagename = imagename;
	}

	
	
}
