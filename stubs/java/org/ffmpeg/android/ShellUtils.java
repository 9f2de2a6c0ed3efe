// Stand-in for the ffmpeg wrapper's ShellUtils: the callback that gets ffmpeg's output lines and exit code.
package org.ffmpeg.android;

public class ShellUtils {
	public interface ShellCallback {
		void shellOut(String shellLine);

		void processComplete(int exitValue);
	}
}
