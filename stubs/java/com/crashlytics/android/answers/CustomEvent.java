// Stand-in for a Crashlytics Answers custom event: keeps nothing.
package com.crashlytics.android.answers;

public class CustomEvent {
	public CustomEvent(String name) {
	}

	public CustomEvent putCustomAttribute(String key, String value) {
		return this;
	}
}
