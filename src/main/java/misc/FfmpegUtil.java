package misc;

import android.content.Context;

import com.obberix.android.Commons;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.ffmpeg.android.Clip;
import org.ffmpeg.android.FfmpegController;
import org.ffmpeg.android.ShellUtils;

/**
 * This class encapsulates some simple utility for ffmpeg, like to get the rotation information
 */
public class FfmpegUtil {

	public  Context context;
	public int rotationDegree;

	public FfmpegUtil(Context context) {
		this.context = context;
	}


	/**
	 * Runs ffmpeg on the file and reads the rotation from the metadata it prints. If nothing
	 * matches, or ffmpeg fails, the result is 0.
	 */
	public int getRotation(String filePath) {
		FfmpegController fc=null;
		rotationDegree = 0;



		File fileTmp = context.getCacheDir();

		Clip clip_in = new Clip(filePath);
		Clip clip_out = new Clip("");

		try {
			fc = new FfmpegController(context, fileTmp);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (fc != null) {

			try {
				fc.processVideo(clip_in, clip_out, false, new ShellUtils.ShellCallback() {

					@Override
					public void shellOut(String msg) {

						// ffmpeg prints the stream metadata, e.g. "rotate          : 90"

						if(msg.contains("rotat")){

							Commons.logIt("Inside rotat "+msg);

							// take the degree from lines that mention "rotate" but not "rotation"
							if(!msg.contains("rotation")){

								Commons.logIt("inside rotation "+msg);
								
								String[] rotation = msg.split(":");
								// For "rotate          : 90", splitting on ':' and trimming gives
								// 90. A line without a colon, or with a non-numeric value, throws.
								rotationDegree = Integer.valueOf(rotation[1].trim());
							}

						}


					}

					public void processComplete(int exitValue) {
						if (exitValue != 0)
							System.err.println("concat non-zero exit: " + exitValue);



					}
				});

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return rotationDegree;
	}



	/**
	 * Maps rotation degrees to an ffmpeg video filter: 90 becomes transpose=1, 180 becomes two
	 * transposes, and 270 becomes transpose=2. Any other value returns null, meaning no filter.
	 */
	public String getVfilter(String filePath){

		int rotationDegree = getRotation(filePath);
		String Vfilter= null;
		switch (rotationDegree) {
		case 90:			

			Vfilter =  "transpose=1";

			break;
		case 180:			

			Vfilter =  "transpose=2,transpose=2";

			break;
		case 270:			

			Vfilter =  "transpose=2  ";

			break;

		default:
			break;
		}


		return Vfilter;


	}

}
