/*
 * A Jackson-bound holder for up to five image URLs, keyed "0" to "4" in the JSON. getImgUrl
 * returns the URL for that index, or null for any other index or for a key the JSON lacked.
 */
package com.dorvitor.g20.tools;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ImgUrls {
	@JsonProperty("0")
	public String m0;
	
	@JsonProperty("1")
	public String m1;
	
	@JsonProperty("2")
	public String m2;
	
	@JsonProperty("3")
	public String m3;
	
	@JsonProperty("4")
	public String m4;
	
	public String getImgUrl(int format) {
		String url = null;
		switch (format) {
			case 0: url = m0; break;
			case 1: url = m1; break;
			case 2: url = m2; break;
			case 3: url = m3; break;
			case 4: url = m4; break;
		}
		return url;
	}
	
}
