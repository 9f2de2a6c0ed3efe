/*
 * Shows a bottom popup, sized to the soft keyboard, where the user picks one voice effect and then
 * holds a record button to capture audio. The effect is either a background track or a speed
 * setting. Pressing starts MediaManager recording and a 60-second CountDownTimer that pulses the
 * button each second. Releasing dismisses the popup and, after 500 ms, stops recording and runs
 * processAudioFile. That task reads the backgroundMusic and pitchLevel fields set by
 * switchButtons, then either moves the raw recording into the audio folder or passes it to
 * FfmpegController, and reports the output path to OnRecordingDoneListener. A global layout
 * listener on the root view tracks keyboard height, resizing, showing or dismissing the popup as
 * the keyboard appears or hides.
 */
package com.obberix.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Rect;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.obberix.android.com.obberix.android.mediaManager.MediaManager;
import com.obberix.android.com.obberix.android.mediaManager.MediaMangerImpl;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import org.ffmpeg.android.Clip;
import org.ffmpeg.android.FfmpegController;
import org.ffmpeg.android.ShellUtils;

public class SoundMixerPopup extends PopupWindow implements View.OnClickListener{

	private View soundMixerView;
	Context mContext;
	View rootView;
	/**
	 * Raw resource id of the track to mix under the voice, or -1 for none; -1 together with
	 * pitchLevel 0 means the recording is kept unprocessed.
	 */
	int backgroundMusic = -1;
	ImageView recordButton;
	Button defaultBackgroundMusic,happyBackgroundMusic,angryBackgroundMusic,sadBackgroundMusic,excitedBackgroundMusic
	,funBackgroundMusic,creepyBackgroundMusic,fast1,fast2,slow1,slow2;
	ImageView defaultImageView,happyImageView,angryImageView,sadImageView,excitedImageView,funImageView,creepyImageView
	,fast1ImageView,fast2ImageView,slow1ImageView,slow2ImageView;
	/**
	 * Set by showAtBottomPending while the keyboard is hidden, so the layout listener opens the
	 * popup once the keyboard reports a height.
	 */
	private Boolean pendingOpen = false;
	public boolean isKeyBoardVisible;
	private int keyboardHeight;
	/**
	 * Path of the raw recording, built on each press from the same fixed folder and file name; it
	 * is static, so every instance of the popup shares it.
	 */
	private static String mFileName = null;
	/**
	 * True from a press that started recording until the release or the timer finishing; a release
	 * only stops and processes the recording while this is still true.
	 */
	private boolean recording;
	private MediaRecorder mRecorder = null;
	/**
	 * Keyboard height measured on the previous layout pass, compared with the new one to notice
	 * the keyboard shrinking.
	 */
	int previousHeightDiffrence = 0;
	String TAG="SoundMixerPopup";
	private MediaManager mMediaManager;
	/**
	 * Output path built by processAudioFile and handed to the listener in onPostExecute.
	 */
	String audFileName="";
	CountDownTimer cTimer;
	private OnRecordingDoneListener mOnRecordingDoneListener;
	/**
	 * Non-zero only after a speed button is chosen; switchButtons resets it to 0 on every click,
	 * so a background track and a pitch change are never set together.
	 */
	int pitchLevel=0;
	boolean  stopTracking = false;
	
	/**
	 * Receives the path of the finished audio file from onPostExecute, on the main thread.
	 */
	public interface OnRecordingDoneListener {
		public void onRecordingDone(String filePath);
	}

	/**
	 * Inflates and wires the view before registering the keyboard listener. The popup starts at
	 * the keyboard_height dimension until a real keyboard height is measured. It also prepares the
	 * timer that the record button starts.
	 */
	public SoundMixerPopup(View rootView, Context mContext,
			OnRecordingDoneListener onRecordingDoneListener) {
		super(mContext);
		Commons.logIt(TAG, "SoundMixerPopup");
		this.mContext = mContext;
		this.rootView = rootView;
		mMediaManager = MediaMangerImpl.newInstance();
		mOnRecordingDoneListener = onRecordingDoneListener;
		View customView = enablePopUpView();
		checkKeyboardHeight();
		setContentView(customView);
		setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		setSize(ViewGroup.LayoutParams.MATCH_PARENT, (int) mContext.getResources()
				.getDimension(R.dimen.keyboard_height));
		final Animation pulseAnimation = AnimationUtils.loadAnimation(mContext, R.anim.pulse);

		// Runs for at most 60 seconds, ticking every 1000 ms, and each tick replays the pulse
		// animation. If it finishes while the button is still held, it clears recording and stops
		// the recorder 500 ms later, so the later release skips both the stop and processing.
		cTimer = new CountDownTimer(60000, 1000) {
			public void onTick(long millisUntilFinished) {
				recordButton.startAnimation(pulseAnimation);
			}
			public void onFinish() {
				recording = false;
				new Handler().postDelayed(new Runnable() {
					public void run() {
						if (mMediaManager != null) {
							mMediaManager.stopRecording();
						}
					}
				}, 500);

			}
		};

	}

	public void setSize(int width, int height) {
		setWidth(width);
		setHeight(height);
	}

	/**
	 * Shows the popup at once at the bottom of rootView's window, whatever the keyboard state,
	 * unlike showAtBottomPending.
	 */
	public void showAtBottom() {
		showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
	}

	/**
	 * Makes this popup the click listener of all eleven effect buttons and keeps each button's
	 * matching ImageView, which switchButtons uses as the selected marker.
	 */
	private View enablePopUpView() {

		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		soundMixerView = inflater.inflate(R.layout.sound_mixer_popup,
				null, false);
		recordButton = (ImageView) soundMixerView.findViewById(R.id.recordButton);

		defaultBackgroundMusic = (Button) soundMixerView.findViewById(R.id.defaultBackgroundMusic);
		defaultBackgroundMusic.setOnClickListener(this);
		defaultImageView = (ImageView) soundMixerView.findViewById(R.id.defaultImageView);

		happyBackgroundMusic = (Button) soundMixerView.findViewById(R.id.happyBackgroundMusic);
		happyBackgroundMusic.setOnClickListener(this);
		happyImageView = (ImageView) soundMixerView.findViewById(R.id.happyImageView);

		angryBackgroundMusic = (Button) soundMixerView.findViewById(R.id.angryBackgroundMusic);
		angryBackgroundMusic.setOnClickListener(this);
		angryImageView = (ImageView) soundMixerView.findViewById(R.id.angryImageView);

		sadBackgroundMusic = (Button) soundMixerView.findViewById(R.id.sadBackgroundMusic);
		sadBackgroundMusic.setOnClickListener(this);
		sadImageView = (ImageView) soundMixerView.findViewById(R.id.sadImageView);

		excitedBackgroundMusic = (Button) soundMixerView.findViewById(R.id.excitedBackgroundMusic);
		excitedBackgroundMusic.setOnClickListener(this);
		excitedImageView = (ImageView) soundMixerView.findViewById(R.id.excitImageView);

		funBackgroundMusic = (Button) soundMixerView.findViewById(R.id.funBackgroundMusic);
		funBackgroundMusic.setOnClickListener(this);
		funImageView = (ImageView) soundMixerView.findViewById(R.id.funImageView);

		creepyBackgroundMusic = (Button) soundMixerView.findViewById(R.id.creepyBackgroundMusic);
		creepyBackgroundMusic.setOnClickListener(this);
		creepyImageView = (ImageView) soundMixerView.findViewById(R.id.creepyImageView);

		fast1 = (Button) soundMixerView.findViewById(R.id.fast1);
		fast1.setOnClickListener(this);
		fast1ImageView = (ImageView) soundMixerView.findViewById(R.id.fast1ImageView);

		fast2 = (Button) soundMixerView.findViewById(R.id.fast2);
		fast2.setOnClickListener(this);
		fast2ImageView = (ImageView) soundMixerView.findViewById(R.id.fast2ImageView);

		slow1 = (Button) soundMixerView.findViewById(R.id.slow1);
		slow1.setOnClickListener(this);
		slow1ImageView = (ImageView) soundMixerView.findViewById(R.id.slow1ImageView);

		slow2 = (Button) soundMixerView.findViewById(R.id.slow2);
		slow2.setOnClickListener(this);
		slow2ImageView = (ImageView) soundMixerView.findViewById(R.id.slow2ImageView);

		// Press and release drive recording; returning true consumes the press, so the release is
		// also delivered to this listener.
		recordButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					// Creates the hidden .mixer directory before recording to recording.mp4 inside
					// it.
					mFileName = Environment.getExternalStorageDirectory() + "/Taza/media/.mixer/";
					new File(mFileName).mkdirs();
					mFileName += "recording.mp4";
					mMediaManager.record(mFileName);	
                                        cTimer.start(); 
					recording = true;

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// The popup closes on every release; processing continues behind the progress
					// dialog.
					dismiss();
					if (recording) {
						cTimer.cancel();
						// The stop and processAudioFile run in that order 500 ms after the
						// release, so processing starts only after stopRecording returns.
						new Handler().postDelayed(new Runnable() {
							public void run() {
								if (mMediaManager != null) {
									mMediaManager.stopRecording();
									new processAudioFile(mContext).execute();
								}
							}
						}, 500);
					}

				}


				return true;
			}
		});



		return soundMixerView;
	}

	@Override
	public void onClick(View v) {
		switchButtons(v);

	}

	/**
	 * Makes one effect active: it hides every marker, resets pitchLevel, then sets
	 * backgroundMusic, pitchLevel and the marker for the clicked id. For example, tapping happy
	 * gives backgroundMusic R.raw.happy and pitchLevel 0, while tapping slow2 gives
	 * backgroundMusic -1 and pitchLevel 8250. An id not listed leaves no marker visible and no
	 * effect.
	 */
	private void switchButtons(View v)
	{
                defaultImageView.setVisibility(View.INVISIBLE);
		happyImageView.setVisibility(View.INVISIBLE);
		angryImageView.setVisibility(View.INVISIBLE);sadImageView.setVisibility(View.INVISIBLE);
		excitedImageView.setVisibility(View.INVISIBLE);funImageView.setVisibility(View.INVISIBLE);
		creepyImageView.setVisibility(View.INVISIBLE);fast1ImageView.setVisibility(View.INVISIBLE);
		fast2ImageView.setVisibility(View.INVISIBLE);slow1ImageView.setVisibility(View.INVISIBLE);
		slow2ImageView.setVisibility(View.INVISIBLE);

		pitchLevel=0;
		Commons.logIt(TAG, "pitchLevel in swithButtons" +v.getId());
		switch (v.getId()) {
		case R.id.defaultBackgroundMusic:
			backgroundMusic = -1;
			defaultImageView.setVisibility(View.VISIBLE);
			break;
		case R.id.happyBackgroundMusic:
			backgroundMusic = R.raw.happy;
			happyImageView.setVisibility(View.VISIBLE);
			break;
		case R.id.angryBackgroundMusic:
			backgroundMusic = R.raw.angry;
			angryImageView.setVisibility(View.VISIBLE);
			break;
		case R.id.sadBackgroundMusic:
			backgroundMusic = R.raw.sad;
			sadImageView.setVisibility(View.VISIBLE);
			break;
		case R.id.excitedBackgroundMusic:
			backgroundMusic = R.raw.excited;
			excitedImageView.setVisibility(View.VISIBLE);

			break;
		case R.id.funBackgroundMusic:
			backgroundMusic = R.raw.fun;
			funImageView.setVisibility(View.VISIBLE);

			break;
		case R.id.creepyBackgroundMusic:
			backgroundMusic = R.raw.creepy;creepyImageView.setVisibility(View.VISIBLE);

			break;
		// Speed options carry no background track; the fast buttons set larger pitchLevel values
		// than the slow ones, and processAudioFile passes the value straight to changePitch.
		case R.id.fast1:
			backgroundMusic = -1;fast1ImageView.setVisibility(View.VISIBLE);pitchLevel=15000;
			break;
		case R.id.fast2:
			backgroundMusic = -1;fast2ImageView.setVisibility(View.VISIBLE);
			pitchLevel=19000;break;
		case R.id.slow1:
			backgroundMusic = -1;slow1ImageView.setVisibility(View.VISIBLE);pitchLevel=9600;
			break;
		case R.id.slow2:
			backgroundMusic = -1;slow2ImageView.setVisibility(View.VISIBLE);pitchLevel=8250;
			break;
		default:
			backgroundMusic = -1;
			break;

		}
		Commons.logIt(TAG, "pitchLevel in swithButtons " +pitchLevel);
	}


	/**
	 * Estimates keyboard height on every layout pass as the root view's height minus the bottom of
	 * the visible display frame. For example, a 1920 px root with r.bottom 1100 gives 820, which
	 * is over 100, so the keyboard counts as visible and the popup becomes 820 px tall. A later
	 * pass giving 0 is a drop of 820, more than 50, so the popup is dismissed.
	 */
	private void checkKeyboardHeight() {

		rootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						Rect r = new Rect();
						rootView.getWindowVisibleDisplayFrame(r);

						int screenHeight = rootView.getRootView().getHeight();

						int heightDifference = screenHeight - (r.bottom);
						Commons.logIt(TAG, "screenHeight:"
								+ screenHeight + " heightDifference:"
								+ heightDifference+" r.bottom "+r.bottom);
						// A drop of more than 50 px since the last pass means the keyboard is
						// closing, so the popup closes with it.
						if((previousHeightDiffrence - heightDifference) > 50){
							dismiss();
						}

						previousHeightDiffrence = heightDifference;
						if (heightDifference > 100) {
							isKeyBoardVisible = true;
							changeKeyboardHeight(heightDifference);
							// Completes a showAtBottomPending call made while the keyboard was
							// hidden, using the height just measured.
							if (pendingOpen) {
								setHeight(keyboardHeight);
								showAtBottomPending();
								pendingOpen = false;
							}

						} else {
							isKeyBoardVisible = false;

						}

					}
				});

	}

	/**
	 * Ignores heights of 100 px or less, so the popup keeps its last known keyboard height.
	 */
	private void changeKeyboardHeight(int height) {

		if (height > 100) {
			keyboardHeight = height;
			setSize(ViewGroup.LayoutParams.MATCH_PARENT, keyboardHeight);

		}

	}

	/**
	 * Shows the popup now if the keyboard is up; otherwise defers it to the layout listener
	 * through pendingOpen.
	 */
	public void showAtBottomPending() {

		if (isKeyBoardVisible) {
			showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
		} else {
			pendingOpen = true;
		}
	}

	/**
	 * Turns the raw recording into the final file off the main thread, with an indeterminate
	 * progress dialog shown meanwhile.
	 */
	private class processAudioFile extends AsyncTask < Void, Void, Integer > {
		ProgressDialog progress;Context context;

		public processAudioFile(Context context){
			this.context = context;
		}
		@Override
		protected void onPreExecute() {
			progress = ProgressDialog.show(context, "Processing...", "Preparing your audio file", true);
		}

		@Override
		protected Integer doInBackground(Void...params) {


			// The output name combines a random number and a timestamp of the current date and
			// time, under the Commons.audio folder of external storage.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
			Random r = new Random();
			audFileName = Environment.getExternalStorageDirectory() + Commons.audio+
					"AUDIO_"+r.nextInt(900) + 100+sdf.format(new Date()) + ".m4a";

			// mkdirs also returns false when the folder already exists, so this log alone does not
			// mean the folder is missing.
			if(new File(Environment.getExternalStorageDirectory() + Commons.audio).mkdirs()){
				Commons.logIt(TAG,"Dir created");
			}
			else
			{
				Commons.logIt(TAG,"Dir creation failed");
			}

			// With no track and no pitch change there is nothing to process, so the recording is
			// only moved to the output path.
			if (backgroundMusic == -1 && pitchLevel<=0) {

				Commons.moveFile(mFileName,audFileName);

				return 1;
			} 
			else
			{
				try {
					File fileTmp = context.getCacheDir();
					FfmpegController fc = new FfmpegController(context, fileTmp);
					Commons.logIt(TAG,"pitchLevel before processing"+pitchLevel);
                                       
					// Since switchButtons never sets both a track and a pitch, the else branch
					// runs only when a background track is chosen.
					if(pitchLevel>0)
					{
						Commons.logIt(TAG,"pitchLevel before processing >= 0");

						Clip voiceClip = new Clip(mFileName);
						Clip clip_out = new Clip(audFileName);

						ShellUtils.ShellCallback sc = new ShellUtils.ShellCallback() {

							@Override
							public void shellOut(String shellLine) {
								Commons.logIt(TAG,"shellLine "+shellLine);

							}

							// A non-zero ffmpeg exit falls back to moving the unprocessed
							// recording to the output path; exit 0 means the output was written,
							// so the raw recording is deleted.
							@Override
							public void processComplete(int exitValue) {
								if(exitValue!=0)
								{
									Commons.logIt(TAG,"exitValue "+exitValue);
									Commons.moveFile(mFileName,audFileName);

								}
								else
								{
									new File(mFileName).delete();
									Commons.logIt(TAG,"delete origrinal file");
								}
							}
						};    
						fc.changePitch(voiceClip, clip_out, pitchLevel, sc);


					}
					else
					{
						Commons.logIt(TAG,"pitchLevel before processing <= 0");

						// Resolves the chosen raw resource to a file path through
						// Commons.getSoundEffectFilePath before mixing it under the voice.
						Clip musicClip = new Clip(Commons.getSoundEffectFilePath(context, backgroundMusic));

						Clip voiceClip = new Clip(mFileName);
						Clip clip_out = new Clip(audFileName);

						ShellUtils.ShellCallback sc = new ShellUtils.ShellCallback() {

							@Override
							public void shellOut(String shellLine) {

							}

							// Same outcome rule as the pitch branch: the raw recording is moved to
							// the output path on failure and deleted on success.
							@Override
							public void processComplete(int exitValue) {
								if(exitValue!=0)
								{
									Commons.moveFile(mFileName,audFileName);	
								}
								else
								{
									new File(mFileName).delete();

								}
							}
						};    
						fc.mixTwoAudioFiles(musicClip, voiceClip, clip_out, sc);


					}


				} catch (Exception e) {
					progress.dismiss();
					e.printStackTrace();
					// As when ffmpeg fails, the unprocessed recording is moved into place.
					Commons.moveFile(mFileName,audFileName);
				}

				// Returns 1 on every path; onPostExecute ignores the value and reports audFileName
				// in each case.
				return 1;
			}



		}

		/**
		 * Closes the dialog and hands the output path to the listener on the main thread.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			progress.dismiss();
			mOnRecordingDoneListener.onRecordingDone(audFileName);

		}
	}


}
