/*
 * Serializable record of one gallery image path and its selection state.
 */
package com.obberix.android.gallery.pick;

import java.io.Serializable;

public class CustomGallery implements Serializable {
	private static final long serialVersionUID = 1L;
	public String sdcardPath;
	public boolean isSeleted = false;
}
