// Stand-in for Crashlytics Answers analytics: logs nothing.
package com.crashlytics.android.answers;

public class Answers {
	private static final Answers INSTANCE = new Answers();

	public static Answers getInstance() {
		return INSTANCE;
	}

	public void logCustom(CustomEvent event) {
	}
}
