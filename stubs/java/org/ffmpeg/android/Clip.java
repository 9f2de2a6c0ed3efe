// Stand-in for the ffmpeg wrapper's Clip: a media file and the output settings callers set.
package org.ffmpeg.android;

public class Clip {
	public String path;
	public String videoFps;
	public String videoCodec;
	public String audioCodec;
	public int width;
	public int height;
	public int videoBitrate;

	public Clip(String path) {
		this.path = path;
	}
}
