/*
 * Holds a name and a profile image value, set only in the constructor and read through getters.
 */
package com.obberix.android;

public class SoundStickerEvent {

	private String name;
	private String profilImage;
	

	public String getProfilImage() {
		return profilImage;
	}

	public String getName() {
		return name;
	}

	public SoundStickerEvent(String mName, String mProfilImage) {
		this.name = mName;
		this.profilImage = mProfilImage;
	}
}
