/*
 * Hosts one feed item's fragment, built from the launching intent's feed extra, above a comment
 * bar with a text field, an emoji/sticker popup, a sound-recording popup, an image attach button
 * and a send button. Every kind of comment (text, emoji sticker, sound sticker, images, recorded
 * audio) is built as a CommentObj from the cid and msisdn of SingleShekoFragment.feed and queued
 * as a SendCommentRunnable on the shared TazaThreadPoolExecutor. The emoji button and the mic
 * button each close the other popup before opening their own, and both request the soft keyboard
 * when it is not already up. The activity also subscribes on the EventBus to SoundStickerEvent,
 * sliding a profile image across the screen while the sticker's sound plays. Commons static flags
 * hold the shared state: the sound-sticker toggles and IS_PLAYING, which keeps these animations
 * from overlapping.
 */
package com.obberix.android;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.mikhaellopez.circularimageview.CircularImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.rockerhieu.emojicon.EmojiconGridView;
import com.rockerhieu.emojicon.EmojiconsPopup;
import com.rockerhieu.emojicon.TazaEmojiGridView;
import com.rockerhieu.emojicon.TazaSoundEmojiGridView;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.obberix.android.gallery.pick.CustomGallery;
import com.obberix.android.gallery.pick.CustomGalleryActivity;
import com.obberix.android.gallery.pick.GalleryAdapter;
import com.obberix.android.runnables.SendCommentRunnable;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SingleFragmentActivityTmp extends FragmentActivity implements
		SoundMixerPopup.OnRecordingDoneListener {
	/**
	 * Popup opened by the mic button; the activity passes itself as listener, so finished
	 * recordings arrive in onRecordingDone.
	 */
	private SoundMixerPopup soundMixerPopupWinow;
	Timer timer;
	Context mContext;
	RelativeLayout rl = null;

	//emoji keyboard
	EmojiconsPopup emjiPopup;
	//end keyboard
	EditText mEditEmojicon;
	/**
	 * Latest contents of the comment field, kept up to date by the text watcher; the send button
	 * reads this instead of querying the field.
	 */
	String tmpCommentText;

	View rootView;
	// end emoji
	private RelativeLayout soundEffectsLayout;
	CircularImageView stickerProfileImage;

	/**
	 * Passed to the gallery activity as KEY_ARRAY_LIST_OF_IMAGES on every attach click.
	 */
	ArrayList<CustomGallery> dataT = new ArrayList<CustomGallery>();
	private EventBus bus = EventBus.getDefault();
	private ImageLoader imageLoader = ImageLoader.getInstance();

	// sound record
	private static final String LOG_TAG = "AudioRecordTest";
	/**
	 * Released and set to null in onPause when non-null, with any exception from release ignored.
	 */
	private MediaPlayer mPlayer = null;

	boolean mStartRecording = true;

	// end sound record

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_sheko_activity_fragment);

		rootView = findViewById(R.id.ParentRl);
		// The emoji popup is anchored to the root layout; it must exist before the listeners below
		// are attached to it.
		emjiPopup = new EmojiconsPopup(rootView, this, true);
		getResources().getDimension(
				R.dimen.keyboard_height);
		emjiPopup.setSizeForSoftKeyboard();


		stickerProfileImage = (CircularImageView) findViewById(R.id.stickerProfileImage);
		FragmentManager fm = getSupportFragmentManager();
		// A recreated activity gets its fragment back from the FragmentManager, so a new one is
		// added only when none is found; otherwise the container would hold two.
		Fragment fragment = fm.findFragmentById(R.id.fragmentContainer1);
		mContext = getApplicationContext();

		if (fragment == null) {
			fragment = createFragment();
			fm.beginTransaction().add(R.id.fragmentContainer1, fragment)
					.commit();
		}
		mEditEmojicon = (EditText) findViewById(R.id.comment);
		mEditEmojicon.addTextChangedListener(new TextWatcherAdapter() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Also fires when the field is cleared with setText(""), which resets this copy to
				// an empty string after a send.
				tmpCommentText = s.toString();
			}

		});
		soundMixerPopupWinow = new SoundMixerPopup(rootView, this, this);

		bus.register(this);
		final Button emojiButton = (Button) findViewById(R.id.emojiButon);
		final Button soundStickerToggle = (Button)findViewById(R.id.soundStickerToggle);

		// Both flags start from the same stored "soundSticker" value; only the local one is
		// flipped by the toggle below and checked before playing sound-sticker audio.
		Commons.GLOBAL_SOUND_STICKER_ENABLED = Commons.getSlang(this, "soundSticker");
		Commons.LOCAL_SOUND_STICKER_ENABLED =Commons.getSlang(this, "soundSticker");
		if (!Commons.GLOBAL_SOUND_STICKER_ENABLED){
			soundStickerToggle.setBackgroundResource(R.drawable.sound_sticker_disabled);

		}

		//get back to edit text when click is clicked
		mEditEmojicon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {


				// Tapping the text field closes both popups so typing goes back to the soft
				// keyboard, and restores the smile icon.
				if (emjiPopup.isShowing()) {
					changeEmojiKeyboardIcon(emojiButton, R.drawable.smile);
					emjiPopup.dismiss();
				}
				if (soundMixerPopupWinow.isShowing()){
					soundMixerPopupWinow.dismiss();
				}
			}
		});

		soundStickerToggle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Only the in-memory local flag is flipped; the stored setting read in onCreate is
				// left unchanged.
				Commons.LOCAL_SOUND_STICKER_ENABLED = !Commons.LOCAL_SOUND_STICKER_ENABLED ;
				if (Commons.LOCAL_SOUND_STICKER_ENABLED){
					soundStickerToggle.setBackgroundResource(R.drawable.sound_sticker_enabled);

				} else {
					soundStickerToggle.setBackgroundResource(R.drawable.sound_sticker_disabled);

				}

			}
		});


		emjiPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				// Every path that dismisses the emoji popup, including the keyboard closing,
				// resets the button to the smile icon here.
				changeEmojiKeyboardIcon(emojiButton, R.drawable.smile);
			}
		});

		// Set on emoji soft ketboard open close listener
		emjiPopup.setOnSoftKeyboardOpenCloseListener(new EmojiconsPopup.OnSoftKeyboardOpenCloseListener() {

			@Override
			public void onKeyboardOpen(int keyBoardHeight) {

			}

			@Override
			public void onKeyboardClose() {
				// When the soft keyboard closes, an open emoji popup is dismissed as well.
				if (emjiPopup.isShowing())
					emjiPopup.dismiss();
			}
		});

		// Set on emojicon click listener
		emjiPopup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {

			@Override
			public void onEmojiconClicked(Emojicon emojicon) {
				Commons.logIt("pager", "onEmojiconClicked");
				if (mEditEmojicon == null || emojicon == null) {
					return;
				}

				// A negative start means the field has no cursor, so the emoji is appended.
				// Otherwise the selection is replaced; min/max handle a backwards selection, e.g.
				// start 5 and end 2 replaces characters 2 to 5.
				int start = mEditEmojicon.getSelectionStart();
				int end = mEditEmojicon.getSelectionEnd();
				if (start < 0) {
					mEditEmojicon.append(emojicon.getEmoji());
				} else {
					mEditEmojicon.getText().replace(Math.min(start, end),
							Math.max(start, end), emojicon.getEmoji(), 0,
							emojicon.getEmoji().length());
				}
			}
		});

		emjiPopup
				.setOnEmojiTa7sheeshIconClickedListener(new TazaEmojiGridView.OnEmojiTa7sheeshIconClickedListener() {

					@Override
					public void OnEmojiTa7sheeshIconClicked(String image) {
						Commons.logIt("pager",
								"setOnEmojiTa7sheeshIconClickedListener "
										+ image);
						String[] separated = image.split("drawable/");
						CommentObj cObj = new CommentObj(
								SingleShekoFragment.feed.getCid(),
								String.valueOf(SingleShekoFragment.feed
										.getMsisdn()), 0, "emoji://"
										+ separated[1] + ";",
								SingleFragmentActivityTmp.this, null);
						// Sending is handed to the shared pool executor, so the network work stays
						// off the UI thread.
						TazaThreadPoolExecutor POOL_EXECUTOR = TazaThreadPoolExecutor
								.getInstance();
						POOL_EXECUTOR.queueJob(new SendCommentRunnable(cObj));
					}
				});

		emjiPopup
				.setOnSoundEmojiIconClickedListener(new TazaSoundEmojiGridView.OnSoundEmojiIconClickedListener() {

					@Override
					public void OnSoundEmojiIconClickedClicked(final String image,
							final ImageView imageView) {
						// The grid icon's position is saved so it can be put back after it flies
						// off screen.
						final float originalPlace = imageView.getY();
						// Moves the icon upward by the root view's full height over 500 ms, taking
						// it off the top of the screen.
						ObjectAnimator moveUpAnimator = ObjectAnimator.ofFloat(
								imageView, "translationY", imageView.getTranslationY(),
								-rootView.getHeight());
						moveUpAnimator.setDuration(500);
						AnimatorSet animSet = new AnimatorSet();
						animSet.playTogether(moveUpAnimator);
						animSet.start();
						animSet.addListener(new Animator.AnimatorListener() {

							@Override
							public void onAnimationStart(Animator animation) {

							}

							@Override
							public void onAnimationRepeat(Animator animation) {

							}

							@Override
							public void onAnimationEnd(Animator animation) {
								// The comment is sent only once the fly-up animation ends; the
								// sound is played first, and only if the local sound-sticker
								// toggle is on.
								String[] separated = image.split("drawable/");
								CommentObj cObj = new CommentObj(
										SingleShekoFragment.feed.getCid(),
										String.valueOf(SingleShekoFragment.feed
												.getMsisdn()), 0, "emoji://"
												+ separated[1] + ";",
										SingleFragmentActivityTmp.this, null);
								if (Commons.LOCAL_SOUND_STICKER_ENABLED ){
								Commons.playSoundEffect(separated[1]);
								}
								TazaThreadPoolExecutor POOL_EXECUTOR = TazaThreadPoolExecutor
										.getInstance();
								POOL_EXECUTOR.queueJob(new SendCommentRunnable(
										cObj, true));
								// Puts the icon back in its grid slot, ready for the next tap.
								imageView.setY(originalPlace);
							}

							@Override
							public void onAnimationCancel(Animator animation) {

							}
						});
					}
				});

		emjiPopup
				.setOnSoundEmojiIconPlayButtonClickedListener(new TazaSoundEmojiGridView.OnSoundEmojiIconPlayButtonClickedListener() {

					@Override
					public void OnSoundEmojiIconPlayButtonClicked(String image, ImageView imageView) {
						// The play button previews the sticker's sound without sending anything,
						// whatever the local toggle says.
						String[] separated = image.split("drawable/");
						Commons.playSoundEffect(separated[1]);
						Commons.logIt("stickers", "Image is = " + image);
					}
				});
		emjiPopup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {

			@Override
			public void onEmojiconBackspaceClicked(View v) {
				// Builds a DEL key-down event flagged as coming from the soft keyboard, so the
				// field deletes exactly as a keyboard backspace would.
				KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0,
						0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
				mEditEmojicon.dispatchKeyEvent(event);
			}
		});

		emojiButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The mixer popup is closed first so that only one popup is open at a time.
				if (soundMixerPopupWinow.isShowing()) {
					soundMixerPopupWinow.dismiss();
				}
				if (emjiPopup.isShowing()) {
					emjiPopup.dismiss();
				} else {
					// With the keyboard already open, the popup is shown over it at once.
					// Otherwise the field is focused, the popup is shown with showAtBottomPending
					// and the keyboard is requested. In both cases the button switches to the
					// keyboard icon.
					if (emjiPopup.isKeyBoardOpen()) {
						emjiPopup.showAtBottom();
						changeEmojiKeyboardIcon(emojiButton, R.drawable.keyboard);
					} else {
						mEditEmojicon.setFocusableInTouchMode(true);
						mEditEmojicon.requestFocus();
						emjiPopup.showAtBottomPending();
						final InputMethodManager inputMethodManager = (InputMethodManager) SingleFragmentActivityTmp.this
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.showSoftInput(mEditEmojicon,
								InputMethodManager.SHOW_IMPLICIT);
						changeEmojiKeyboardIcon(emojiButton, R.drawable.keyboard);
					}

				}
			}
		});

		Button attachButton = (Button) findViewById(R.id.attachButton);
		attachButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The gallery is opened with the camera option enabled and request code 300, which
				// onActivityResult matches to send the chosen images.
				GalleryAdapter.withCam = true;
				Intent i = new Intent(SingleFragmentActivityTmp.this,
						CustomGalleryActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("KEY_MAX_IMAGE_SELECTION", Commons.MAX_IMAGE_SELECTION);
				bundle.putSerializable("KEY_ARRAY_LIST_OF_IMAGES", dataT);
				i.putExtras(bundle);
				startActivityForResult(i, 300);
				overridePendingTransition(R.anim.bottom_to_top,
						R.anim.dont_move);
			}
		});

		ImageButton sendComment = (ImageButton) findViewById(R.id.sendComment);
		sendComment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Whitespace-only text is ignored. The CommentObj is built before the field is
				// cleared, because clearing it also empties tmpCommentText through the watcher.
				if (tmpCommentText != null
						&& !tmpCommentText.trim().equals("")) {
					Commons.soundPool.play(Commons.BLOBOUT, 1, 1, 1, 0, 1);
					CommentObj cObj = new CommentObj(
							SingleShekoFragment.feed.getCid(),
							String.valueOf(SingleShekoFragment.feed.getMsisdn()), 0, tmpCommentText,
							SingleFragmentActivityTmp.this, null);
					mEditEmojicon.setText("");

					TazaThreadPoolExecutor POOL_EXECUTOR = TazaThreadPoolExecutor
							.getInstance();
					POOL_EXECUTOR.queueJob(new SendCommentRunnable(cObj));


				}
			}
		});

		// The mic button toggles the sound mixer popup, closing the emoji popup first and, when
		// the keyboard isn't visible, focusing the field and requesting it.
		Button micButton = (Button) findViewById(R.id.micButton);
		micButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (emjiPopup.isShowing()) {
					changeEmojiKeyboardIcon(emojiButton, R.drawable.smile);
					emjiPopup.dismiss();
				}
				if (!soundMixerPopupWinow.isShowing()) {
					if (soundMixerPopupWinow.isKeyBoardVisible) {
						soundMixerPopupWinow.showAtBottomPending();
					} else {
						mEditEmojicon.setFocusableInTouchMode(true);
						mEditEmojicon.requestFocus();

						soundMixerPopupWinow.showAtBottomPending();

						final InputMethodManager inputMethodManager = (InputMethodManager) SingleFragmentActivityTmp.this
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.showSoftInput(mEditEmojicon,
								InputMethodManager.SHOW_IMPLICIT);
					}
				} else {
					soundMixerPopupWinow.dismiss();
				}

			}
		});
	}

	private Fragment createFragment() {
		// The fragment is built from the intent's serialized feed. Each comment in this activity
		// reads cid and msisdn from SingleShekoFragment.feed, so it depends on that static field
		// being set.
		Feed feed = (Feed) getIntent().getSerializableExtra(
				SingleShekoFragment.EXTRA_FEED);

		return SingleShekoFragment.newInstance(feed);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request 300 (the gallery) is handled: orientation is reset to unspecified, and on
		// RESULT_OK the "all_path" array is sent as a comment with empty text. Any other result
		// code sends nothing.
		switch (requestCode) {
		case 300:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			if (resultCode == RESULT_OK) {
				CommentObj cObj = new CommentObj(
						SingleShekoFragment.feed.getCid(),
						String.valueOf(SingleShekoFragment.feed.getMsisdn()), 0, "",
						SingleFragmentActivityTmp.this, data.getStringArrayExtra("all_path"));
				TazaThreadPoolExecutor POOL_EXECUTOR = TazaThreadPoolExecutor
						.getInstance();
				POOL_EXECUTOR.queueJob(new SendCommentRunnable(cObj));
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// On pause the keyboard and the emoji popup are both closed, so neither is still showing
		// when the activity returns.
		InputMethodManager imm = (InputMethodManager) SingleFragmentActivityTmp.this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEditEmojicon.getWindowToken(), 0);
		emjiPopup.dismiss();
		if (mPlayer != null){
			try {
			mPlayer.release();
			mPlayer = null;
			} catch (Exception ex){
				
			}
		}

	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(final SoundStickerEvent event) {
		// Events that arrive while IS_PLAYING is set are dropped, not queued. The flag is cleared
		// only when the exit animation ends.
		if (!Commons.IS_PLAYING) {
			Commons.IS_PLAYING = true;
			// The sender's profile image is loaded only if its cached JPEG exists; otherwise the
			// view keeps whatever image it last showed.
			String fileName = Commons.profileImagesDir + event.getProfilImage()
					+ ".jpeg";
			
			if( new File(fileName).exists()){
				Commons.loadImage(imageLoader, 
					"file://" + fileName,
					stickerProfileImage);
			}
			
			Commons.logIt("sticker", "sticker X " + stickerProfileImage.getX()
					+ " stickerProfileImage.getWidth() "
					+ stickerProfileImage.getWidth());
			// This parks the image one width to the left of the screen, so it enters from off
			// screen; the animation starts from there.
			stickerProfileImage.setX(-stickerProfileImage.getWidth());
			stickerProfileImage.setVisibility(View.VISIBLE);

			// Slides the image to horizontal center while scaling it to 1.5 over 500 ms. The
			// target is rootWidth/2 − imageWidth/2, e.g. 1080/2 − 200/2 = 440.
			ObjectAnimator moveAnimator = ObjectAnimator
					.ofFloat(stickerProfileImage, "translationX", stickerProfileImage.getTranslationX(),
							rootView.getWidth() / 2
									- stickerProfileImage.getWidth() / 2);
			moveAnimator.setDuration(500);
			ObjectAnimator scaleAnimatorXA = ObjectAnimator.ofFloat(
					stickerProfileImage, "scaleX", 1.5f);
			scaleAnimatorXA.setDuration(500);
			ObjectAnimator scaleAnimatorYA = ObjectAnimator.ofFloat(
					stickerProfileImage, "scaleY", 1.5f);
			scaleAnimatorYA.setDuration(500);
			AnimatorSet animSet = new AnimatorSet();
			animSet.playTogether(moveAnimator, scaleAnimatorXA, scaleAnimatorYA);
			animSet.start();
			animSet.addListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {

				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}

				@Override
				public void onAnimationEnd(Animator animation) {

					// The sound's duration becomes the start delay of the exit animation, so the
					// image stays centered while the sound plays and then moves right to the
					// root's width over 300 ms, scaling back to 1.
					int duration = Commons.getDuration(event.getName(),
							SingleFragmentActivityTmp.this.mContext);
					Commons.playSoundEffect(event.getName());
					ObjectAnimator moveAwayAnimator = ObjectAnimator.ofFloat(
							stickerProfileImage, "translationX",
							rootView.getWidth() / 2
									- stickerProfileImage.getWidth() / 2,
							rootView.getWidth());
					moveAwayAnimator.setDuration(300);

					ObjectAnimator scaleAnimatorX = ObjectAnimator.ofFloat(
							stickerProfileImage, "scaleX", 1.0f);
					scaleAnimatorX.setDuration(300);
					ObjectAnimator scaleAnimatorY = ObjectAnimator.ofFloat(
							stickerProfileImage, "scaleY", 1.0f);
					scaleAnimatorY.setDuration(300);

					AnimatorSet animSetD = new AnimatorSet();
					animSetD.playTogether(moveAwayAnimator, scaleAnimatorX,
							scaleAnimatorY);
					animSetD.setStartDelay(duration);
					animSetD.start();
					animSetD.addListener(new Animator.AnimatorListener() {

						@Override
						public void onAnimationStart(Animator animation) {

						}

						@Override
						public void onAnimationRepeat(Animator animation) {

						}

						@Override
						public void onAnimationEnd(Animator animation) {
							// Hides the image and parks it off screen to the left again, then
							// clears IS_PLAYING so the next sticker event can play.
							stickerProfileImage.setVisibility(View.INVISIBLE);
							stickerProfileImage
									.setX(-stickerProfileImage.getWidth());
							Commons.IS_PLAYING = false;

						}

						@Override
						public void onAnimationCancel(Animator animation) {

						}
					});
				}

				@Override
				public void onAnimationCancel(Animator animation) {

				}
			});
			Commons.logIt("sticker",
					"sticker y " + stickerProfileImage.getX());
			Commons.logIt("eventbus", "Event received " + fileName);

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Matches the register call in onCreate so the bus stops delivering events to a destroyed
		// activity.
		bus.unregister(this);

	}

	/**
	 * Sets the given button's background; used to switch the emoji button between the smile and
	 * keyboard icons.
	 */
	private void changeEmojiKeyboardIcon(Button iconToBeChanged,
			int drawableResourceId) {

		iconToBeChanged.setBackgroundResource(drawableResourceId);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Replaces the default exit transition with the slide animations after the back press
		// finishes the activity.
		overridePendingTransition(R.anim.single_sheko_slide_in,
				R.anim.single_sheko_slide_out);
	}

	@Override
	public void onRecordingDone(String audioFileName) {
		// A finished recording becomes an audio comment with empty text, carrying the file name
		// and the "audioComment" type, and is queued with the AUDIO_POST mode.
		CommentObj cObj = new CommentObj(SingleShekoFragment.feed.getCid(),
				String.valueOf(SingleShekoFragment.feed.getMsisdn()), 0, "",
				SingleFragmentActivityTmp.this, audioFileName, "audioComment");
		TazaThreadPoolExecutor POOL_EXECUTOR = TazaThreadPoolExecutor
				.getInstance();
		POOL_EXECUTOR.queueJob(new SendCommentRunnable(cObj, Commons.AUDIO_POST));
		
	}


}
