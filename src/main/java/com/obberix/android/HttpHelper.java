/*
 * Downloads content with HttpURLConnection and writes it under folders on external storage.
 * getUrlBytes reads a whole response into memory; downloadFile, DownloadVideo and
 * DownloadProfileImage call it on a fresh HttpHelper, build a file name and pass the bytes to
 * saveFileInSd. DownloadImageNoCompression streams straight to a file in a folder the caller
 * chooses. Failures are mostly swallowed and reported through the return value: null, the string
 * false, or -1, depending on the method.
 */
package com.obberix.android;

import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import misc.PictureUtils;

public class HttpHelper {
	/**
	 * Each folder path ends with a slash because callers join it to a file name by plain
	 * concatenation.
	 */
	String profileImages = Environment.getExternalStorageDirectory() + "/Taza/media/.profile images/";
	PictureUtils picUtil = new PictureUtils();
	String videosDir = Environment.getExternalStorageDirectory() + "/Taza/media/Taza Videos/";
	String audioDir = Environment.getExternalStorageDirectory() + "/Taza/media/Taza Audios/";
	String thumbnailDir = Environment.getExternalStorageDirectory() + "/Taza/media/.thumbnails/";

	public static final String TAG = "HttpHelper";

	int serverResponseCode = 0;

	public HttpHelper() {
	}

	/**
	 * Reads the full body in 1 KB chunks. getInputStream throws for status 400 and above, so those
	 * reach the caller as IOException, while any other code besides 200 returns null. The
	 * connection is disconnected on every path.
	 */
	public byte[] getUrlBytes(String urlSpec) throws IOException {
		URL url = new URL(urlSpec);
		HttpURLConnection connection = (HttpURLConnection) url
				.openConnection();

		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			InputStream in = connection.getInputStream();

			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}

			int bytesRead = 0;
			byte[] buffer = new byte[1024];

			while ((bytesRead = in.read(buffer)) > 0) {
				out.write(buffer, 0, bytesRead);
			}

			out.close();
			return out.toByteArray();
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Download and save image without compression for profile image
	 * @param url of image
	 * @param directory to save image
	 * @return full path of image, or null if the download failed
     */
	public String DownloadImageNoCompression(String url, String directory) {

		File SDCardRoot = new File(directory);
		SDCardRoot.mkdirs();
		String fileName = "";
		int trail = 100;
		Random r = new Random();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");

		try {
			String lastSegment = Uri.parse(url).getLastPathSegment();
			// The random number and the constant 100 are joined as text, so nextInt giving 7
			// yields IMG_7100, then the timestamp, then the extension from the last dot of the
			// final path segment, such as .png.
			fileName = "IMG_" + r.nextInt(900) + trail + sdf.format(new Date())
					+ lastSegment.substring(lastSegment.lastIndexOf("."));
			Commons.logIt("File name  " + fileName);
		} catch (StringIndexOutOfBoundsException e) {
			Commons.logIt("in catch StringIndexOutOfBoundsException");
			fileName = "IMG_" + r.nextInt(900) + trail + sdf.format(new Date())
					+ ".jpeg";

		}
		File file = new File(SDCardRoot, fileName);

		HttpURLConnection c = null;
		try {
			URL u = new URL(url);

			Commons.logIt(url);

			c = (HttpURLConnection) u.openConnection();
			c.connect();
			// The file is created before any bytes are read, and the body is streamed to it rather
			// than held in memory.
			FileOutputStream fos = new FileOutputStream(file);
			InputStream is = c.getInputStream();
			c.getContentLength();

			byte[] buffer = new byte[1024];
			int len1 = 0;
			while ((len1 = is.read(buffer)) > 0) {
				fos.write(buffer, 0, len1);
			}
			fos.close();

		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (c != null) {
				c.disconnect();
			}

		}
		return file.getAbsolutePath();
	}

	public String DownloadVideo(String url) {
		String videoPath = null;

		if (!TextUtils.isEmpty(url)) {
			try {
				HttpHelper httpHelper = new HttpHelper();
				byte[] videoBytes = httpHelper.getUrlBytes(url);
				// A non-200 reply gives no body, which is a failure.
				if (videoBytes == null)
					return null;
				// An empty 200 body gives the string false rather than null, so callers have to
				// test for both.
				if (videoBytes.length <= 0)
					videoPath = "false";
				else {
					int trail = 100;
					Random r = new Random();
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyyMMdd_HHmmss");
					// The extension runs from the last dot in the whole URL; for example, a URL
					// ending in clip.mp4 gives .mp4.
					String videoName = "VIDEO_" + r.nextInt(900) + trail
							+ sdf.format(new Date())
							+ url.substring(url.lastIndexOf("."));
					// If saving fails, videoPath stays null.
					if (saveFileInSd(videosDir, videoBytes, videoName)) {
						videoPath = videosDir + videoName;
					}
				}
			} catch (IOException ioe) {
			}
		}
		return videoPath;

	}

	/**
	 * Download file and save it to a certain location based on the file type
	 * @param url: file location
	 * @param postType: type of media
     * @return full file path
     */
	public String downloadFile(String url, int postType) {
		String filePath = null;
		Commons.logIt("HTTP", "Entered downloadFile");
		// Any post type other than audio falls back to the video folder and the VIDEO_ prefix.
		String filePathToSave = videosDir;
		String fileNamePrefix = "VIDEO_";
		switch (postType) {
		case Commons.VIDEO_POST: // video
			filePathToSave = videosDir;
			fileNamePrefix = "VIDEO_";
			break;
		case Commons.AUDIO_POST: // audio
			filePathToSave = audioDir;
			fileNamePrefix = "AUDIO_";
			break;
		}

		if (!TextUtils.isEmpty(url)) {
			try {
				HttpHelper httpHelper = new HttpHelper();
				byte[] fileBytes = httpHelper.getUrlBytes(url);
				// A non-200 reply gives no body, which is a failure.
				if (fileBytes == null)
					return null;
				if (fileBytes.length <= 0)
					filePath = "false";
				else {
					int trail = 100;
					Random r = new Random();
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyyMMdd_HHmmss");
					String fileName = fileNamePrefix + r.nextInt(900) + trail
							+ sdf.format(new Date())
							+ url.substring(url.lastIndexOf("."));
					if (saveFileInSd(filePathToSave, fileBytes, fileName)) {
						filePath = filePathToSave + fileName;
					}
				}
			} catch (IOException ioe) {
				Commons.logIt("ShekoApp", "in IOException: " + ioe);
			}
		}
		return filePath;

	}

	/**
	 * Creates the folders first. Returns true only after every byte is written and the stream is
	 * closed; a missing path or write error gives false with nothing logged.
	 */
	public boolean saveFileInSd(String path, byte[] videoBytes, String videoName) {
		boolean save = false;
		Commons.logIt("HTTP", "Entered saveFileInSd");
		File SDCardRoot2 = new File(path);
		SDCardRoot2.mkdirs();

		FileOutputStream fos;
		try {
			String savedPath = SDCardRoot2.toString() + "/" + videoName;
			fos = new FileOutputStream(savedPath);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			bos.write(videoBytes);
			bos.flush();
			bos.close();
			save = true;

		} catch (FileNotFoundException fnfe) {
		} catch (IOException ioe) {
		}
		return save;
	}

	public String DownloadProfileImage(String url, String msisdn) {
		// -1 marks both an empty URL and any download or save failure.
		String image = "-1";
		if (TextUtils.isEmpty(url))
			return image;

		// Empties every cached image, not just this contact's; the saved name depends only on
		// msisdn, so a new picture overwrites the old file at the same path.
		ImageLoader.getInstance().clearDiskCache();
		ImageLoader.getInstance().clearMemoryCache();


		byte[] imageBytes = null;
		try {
			HttpHelper httpHelper = new HttpHelper();
			imageBytes = httpHelper.getUrlBytes(url);
			String imageName = msisdn + ".jpeg";
			if (imageBytes != null && saveFileInSd(profileImages, imageBytes, imageName))
				image = profileImages + imageName;
		} catch (IOException ioe) {
		}

		return image;
	}

	String getStringFromUrlBytes(String urlSpec) throws IOException {
		byte[] bytes = getUrlBytes(urlSpec);
		// Decodes with the platform default charset; a null body stays null.
		return bytes == null ? null : new String(bytes);
	}

	private String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			// readLine drops line breaks, so the lines are joined with no separator.
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	public String getMimeType(String url) {
		String type = null;
		// Gives null when the URL's extension has no known MIME type.
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (extension != null) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			type = mime.getMimeTypeFromExtension(extension);
		}
		return type;
	}
}
