/*
 * Checks the pure helpers in Commons that the feed cards and the mixer use, with literal inputs
 * and expected outputs. Link extraction is checked with and without adding a scheme, along with
 * video ids from three URL forms, file names split on the last dot and slash, and millisecond
 * durations formatted as hours, minutes and seconds. The last test blocks the sound-effects folder
 * with a plain file and expects no sound file to be written.
 */
package com.obberix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

import android.os.Environment;

/** The helpers the feed's cards and the mixer rest on: links, YouTube ids, file names, times, sound files. */
public class CommonsTest extends AppTestBase {

	@Test
	public void linksAndYouTubeIds() {
		// Without the flag, links come back as written, and the brackets and the closing full stop
		// are left out.
		assertEquals(Arrays.asList("http://a.example/x", "www.b.example/p?q=1"),
				Commons.extractLinks("see (http://a.example/x) and www.b.example/p?q=1.", false));
		assertEquals(Arrays.asList("http://www.b.example/p", "https://c.example/"),
				Commons.extractLinks("go www.b.example/p or https://c.example/", true));
		assertEquals("http://d.example", Commons.addHttp("d.example"));
		assertEquals("https://d.example", Commons.addHttp("https://d.example"));
		// Short-link, watch?v= and embed forms all give the id, with any "&t=" or "?autoplay" cut
		// off.
		assertEquals("abc_12", Commons.extractYTId("https://youtu.be/abc_12"));
		assertEquals("abc_12", Commons.extractYTId("https://www.youtube.com/watch?v=abc_12&t=5"));
		assertEquals("abc_12", Commons.extractYTId("https://www.youtube.com/embed/abc_12?autoplay=1"));
		assertNull(Commons.extractYTId("https://www.example.com/watch"));
	}

	@Test
	public void fileNamesAndTimes() {
		// The dot inside "b.c" is skipped because the name is taken after the last slash and
		// before the last dot.
		assertEquals("pic", Commons.getFilename("/a/b.c/pic.jpg", ".", "/"));
		assertEquals("pic.mp4", Commons.getFilenameWithExt("/a/b.c/pic.mp4", ".", "/"));
		// 3723000 ms is 1 h 2 min 3 s, giving "01:02:03".
		assertEquals("01:02:03", Commons.getTimeString(3723000));
		// 90059999 ms is 25 h 0 min 59.999 s: hours go past 24 and the leftover milliseconds are
		// dropped.
		assertEquals("25:00:59", Commons.getTimeString(90059999));
	}

	@Test
	public void soundEffectOnStorageThatCannotBeWritten() throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory() + Commons.soundEffects);
		folder.getParentFile().mkdirs();
		// A plain file now takes the folder's path, so the sound-effects folder cannot be created.
		assertTrue(folder.createNewFile()); // a file where the folder goes
		// The returned path points at nothing, so no sound was written.
		assertFalse(new File(Commons.getSoundEffectFilePath(app, R.raw.en_cool)).exists());
	}
}
