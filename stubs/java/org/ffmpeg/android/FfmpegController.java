// Stand-in for the ffmpeg wrapper's FfmpegController: runs the machine's ffmpeg synchronously, output to the callback.
package org.ffmpeg.android;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FfmpegController {

	public FfmpegController(Context context, File tmp) throws IOException {
	}

	// an empty output path only reads the input, so ffmpeg prints its metadata and exits with 1
	public void processVideo(Clip in, Clip out, boolean unused, ShellUtils.ShellCallback sc) throws IOException, InterruptedException {
		List<String> cmd = command(in.path);
		if (!out.path.isEmpty()) {
			if (out.videoFps != null)
				cmd.addAll(Arrays.asList("-r", out.videoFps));
			if (out.width > 0 && out.height > 0)
				cmd.addAll(Arrays.asList("-s", out.width + "x" + out.height));
			if (out.videoCodec != null)
				cmd.addAll(Arrays.asList("-c:v", out.videoCodec));
			if (out.videoBitrate > 0)
				cmd.addAll(Arrays.asList("-b:v", out.videoBitrate + "k"));
			if (out.audioCodec != null)
				cmd.addAll(Arrays.asList("-c:a", out.audioCodec));
			cmd.add(out.path);
		}
		run(cmd, sc);
	}

	// the level becomes the new sample rate: speed and pitch change together
	public void changePitch(Clip in, Clip out, int level, ShellUtils.ShellCallback sc) throws IOException, InterruptedException {
		List<String> cmd = command(in.path);
		cmd.addAll(Arrays.asList("-af", "asetrate=" + level, out.path));
		run(cmd, sc);
	}

	// the voice over the background music, as long as the voice
	public void mixTwoAudioFiles(Clip music, Clip voice, Clip out, ShellUtils.ShellCallback sc) throws IOException, InterruptedException {
		List<String> cmd = command(voice.path);
		cmd.addAll(Arrays.asList("-i", music.path, "-filter_complex", "amix=inputs=2:duration=first", out.path));
		run(cmd, sc);
	}

	private static List<String> command(String input) {
		return new ArrayList<String>(Arrays.asList("ffmpeg", "-nostdin", "-y", "-i", input));
	}

	private static void run(List<String> cmd, ShellUtils.ShellCallback sc) throws IOException, InterruptedException {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
		String line;
		while ((line = r.readLine()) != null)
			sc.shellOut(line);
		r.close();
		sc.processComplete(p.waitFor());
	}
}
