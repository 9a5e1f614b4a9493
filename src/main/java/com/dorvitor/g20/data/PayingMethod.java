/*
 * Jackson-bound holder for one payment option: an id, an image name with an int image version, and
 * four int flags about one-click use. Unknown JSON keys are ignored.
 */
package com.dorvitor.g20.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PayingMethod {

	private int id;
	private String img;
	private int imgv;
	/**
	 * These capabilities are ints, not booleans, so callers compare the values themselves.
	 */
	private int canOneClick;
	private int canOCP;
	private int isOCP;
	private int enabledOCP;


	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public int getImgv() {
		return imgv;
	}

	public void setImgv(int imgv) {
		this.imgv = imgv;
	}


	public int getCanOneClick() {
		return canOneClick;
	}

	public void setCanOneClick(int canOneClick) {
		this.canOneClick = canOneClick;
	}

	public int getCanOCP() {
		return canOCP;
	}

	public void setCanOCP(int canOCP) {
		this.canOCP = canOCP;
	}

	public int getEnabledOCP() {
		return enabledOCP;
	}

	public void setEnabledOCP(int enabledOCP) {
		this.enabledOCP = enabledOCP;
	}

	public int getIsOCP() {
		return isOCP;
	}

	public void setIsOCP(int isOCP) {
		this.isOCP = isOCP;
	}


}
