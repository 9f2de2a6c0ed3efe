// Stand-in for the Crashlytics crash-reporting kit: records nothing.
package com.crashlytics.android;

public class Crashlytics {
}
