/*
 * Holds one image of a post body and the href of the link around it; both are set once in the
 * constructor and never change.
 */
package lk.bhasha.puvath.model;

import java.io.Serializable;

/**
 * An image of a post body: its source and the link it is wrapped in ("" when it is not linked).
 */
public class LinkedImage implements Serializable {

	private String imgHref;
	private String imgSrc;

	public LinkedImage(String imgHref, String imgSrc) {
		this.imgHref = imgHref;
		this.imgSrc = imgSrc;
	}

	public String getImgHref() {
		return imgHref;
	}

	public String getImgSrc() {
		return imgSrc;
	}
}
