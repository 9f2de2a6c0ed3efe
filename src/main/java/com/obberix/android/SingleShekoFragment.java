/*
 * Shows one feed post as a list header, with its comments as the rows below it. onCreate takes the
 * Feed from the arguments into a static field, publishes its cid globally and starts loader 2,
 * which queries that cid's comments. onLoadFinished wraps each new cursor in a fresh
 * CommentCursorAdapter and then restores the scroll position. Audio comments share one
 * MediaPlayer. Its track id, play state and position live in static fields that onListItemClick,
 * onPrepared, onCompletion, PlaybackUpdater and the static adapter all read or write. A static
 * scrolling flag makes bindView put off GIF decoding until the scroll listener sees the list go
 * idle.
 */
package com.obberix.android;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obberix.android.DBHelper.CommentsCursor;
import com.obberix.android.runnables.ReDownloadCommentMediaFile;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class SingleShekoFragment extends ListFragment implements
LoaderManager.LoaderCallbacks<Cursor>,MediaPlayer.OnPreparedListener,MediaPlayer.OnCompletionListener {

	private static final String TAG = "Single Sheko Fragment";
	public static final String EXTRA_FEED = "SingleShekoFragment.feed";
	public static final String ID = "shekomako.POST_ID";
	/**
	 * Static so the static nested adapter can read the cid in its click listeners. Each onCreate
	 * that has arguments overwrites it, so every instance shares the most recently created post.
	 */
	public static Feed feed;
	/**
	 * Set by the scroll listener during touch scrolls and flings, and cleared when the list goes
	 * idle. bindView reads it to choose between decoding a GIF now or leaving its path in the view
	 * tag for later.
	 */
	private static boolean scrolling = false;

	/**
	 * -1 marks "no track". The player fields below are static so that CommentCursorAdapter, a
	 * static class, can read them while binding rows.
	 */
	static int NO_TRACK_ID = -1;
	/**
	 * Comment id of the track the player has prepared. It is set only in onPrepared and reset to
	 * NO_TRACK_ID on completion and in onPause.
	 */
	static int MPLAYER_TRACK_ID = NO_TRACK_ID;
	/**
	 * Last playback position in milliseconds. PlaybackUpdater records it, the resume branch seeks
	 * to it, and bindView uses it to redraw the progress of the playing row.
	 */
	static int POSITION = NO_TRACK_ID;
	static int MPLAYER_STATE_PLAYING = 1;
	static int MPLAYER_STATE_PAUSED = 2;
	/**
	 * Starts as paused. PlaybackUpdater keeps reposting itself only while this equals
	 * MPLAYER_STATE_PLAYING.
	 */
	static int MPLAYER_STATE = MPLAYER_STATE_PAUSED;
	
	CommentCursorAdapter adapter;
	EditText comment;
	LoadBlurryImage lbi = null;
	/**
	 * Counts taps on the header row (list position 0). The seventh tap shows a toast and sets the
	 * count back to zero.
	 */
	int easterEggClicked;
	/**
	 * onLoadFinished copies currentCount into lastCount. adjustScroll then shifts the saved index
	 * by the difference between the two.
	 */
	private int lastCount = 0;
	private int currentCount = 0;
	/**
	 * First visible list position and its pixel offset from the top, captured before each adapter
	 * swap so the view can be restored afterwards.
	 */
	int index;
	int top;
	int lastItem = 0;
	int totalItems = 0;
	/**
	 * onScroll sets this when the last visible item is the last item in the list. It starts true,
	 * so the first load jumps to the unread comments.
	 */
	boolean isEnd = true;
	View headerView;
	GlobalVariables globalVariable;

	private static int COMMENT_ID = 1;
	private static int COMMENT_TEXT_VIEW = 2;
	
	MediaPlayer mediaPlayer = null;
	/**
	 * Holds the id of the comment being prepared until onPrepared promotes it to MPLAYER_TRACK_ID.
	 */
	int TMP_TRACK_ID;
	
	/**
	 * Created on the thread that builds the fragment. Runnables posted to it, such as the progress
	 * poller, therefore touch views on that thread.
	 */
	private Handler mHandler = new Handler();
	private PlaybackUpdater audioProgress = new PlaybackUpdater();
	/**
	 * Taken in onResume because PlaybackUpdater walks the visible rows through it.
	 */
	private ListView mListView;
	/**
	 * Progress bar and button of the row last tapped to load a new track. They are replaced when a
	 * different audio comment is tapped, and the player callbacks update them.
	 */
	ProgressBar progressPlayBar;
	ImageView mediaButton;
	TextView commentText;
	/**
	 * Set in onCreateContextMenu and read by onContextItemSelected, so the chosen menu action
	 * applies to the row that was long-pressed.
	 */
	Comment contextMenuCommentObject;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();

		// Without arguments the static feed keeps whatever an earlier instance stored there.
		if (args != null) {
			feed = (Feed) args
					.getSerializable(SingleShekoFragment.EXTRA_FEED);

			// A waiting count above zero is cleared in the database on a background task, and the
			// feed uri is notified.
			if (feed.getWaiting() > 0) {
				new updateWaiting(getActivity().getApplicationContext(), feed
						.getId()).execute();
			}
		}

		// we need to always set the cid
		globalVariable = (GlobalVariables) getActivity()
				.getApplicationContext();

		// getCid is parsed with Long.valueOf, so a cid that is not numeric throws
		// NumberFormatException here.
		globalVariable.setCid(Long.valueOf(feed.getCid()));
		// Loader id 2 with this fragment as the callbacks. onCreateLoader ignores the id and
		// always builds the comment loader for the static feed.
		getLoaderManager().initLoader(2, null, this);

	}

	// A new instance has its arguments set to hold the feed
	public static SingleShekoFragment newInstance(Feed feed) {
		Bundle args = new Bundle();
		args.putSerializable(SingleShekoFragment.EXTRA_FEED, feed);

		SingleShekoFragment fragment = new SingleShekoFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// A lot happenings here
		// We are trying to create the header and the
		// making it kind of a little blurry
		View v = inflater.inflate(R.layout.single_sheko_listview, container,
				false);
		// Inflated without a parent. onViewCreated attaches it as the ListView header.
		headerView = inflater.inflate(R.layout.single_sheko_header, null);
		RelativeLayout rl = (RelativeLayout) v
				.findViewById(R.id.singleShekoLayout);
		feed.getMediaURL();
		String imgUrl = "";
		// image feed whose media file still exists
		if (feed.getMediaType() == Commons.IMAGE_POST
				&& feed.getNotSentYet() != Commons.DOWNLOADING_MEDIA_FAILED && feed.getMediaURL() != null) {

			// The media URL may be a JSON array of paths, in which case its first element is used.
			// A string that does not parse as JSON is used as the path itself.
			try {
				JSONArray jArray = new JSONArray(feed.getMediaURL());
				imgUrl = jArray.getString(0);
			} catch (JSONException e) {
				imgUrl = feed.getMediaURL();
				e.printStackTrace();
			}
			File imgFile = new File(imgUrl);
			// Only a still-image file that exists gets the blurred background. GIFs are excluded.
			if (imgFile.exists() && !imgUrl.endsWith("gif")) {
				// Kept in a field so onPause can cancel it if the fragment pauses before decoding
				// ends.
				lbi = new LoadBlurryImage(imgUrl, rl);
				lbi.execute();
			}
		}

		// Long presses on rows open comment_context_menu through onCreateContextMenu.
		ListView list = (ListView) v.findViewById(android.R.id.list);
		
		//Registering View For Context Menu
		registerForContextMenu(list);

		return v;
	}
	
	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Subtracts one because the header takes list position 0 and adapter rows start at list
		// position 1. CursorAdapter.getItem moves the cursor to that row, and getComment reads it.
		DBHelper.CommentsCursor concreteCursor = (DBHelper.CommentsCursor) getListAdapter().getItem((info.position-1));
		contextMenuCommentObject = concreteCursor.getComment();
		if (contextMenuCommentObject != null) {
			getActivity().getMenuInflater().inflate(R.menu.comment_context_menu, menu);
			
			// A comment whose sender already has a display name has its "add contact" entry
			// removed.
			if(!TextUtils.isEmpty(contextMenuCommentObject.getDisplayName()))
				menu.removeItem(R.id.menu_item_add_contact);
			
			if(contextMenuCommentObject.getComment().startsWith("emoji://") && contextMenuCommentObject.getComment().endsWith(";"))
				menu.removeItem(R.id.menu_item_copy_text);
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()){
    	case R.id.menu_item_copy_text:
    		// Before Honeycomb only the older android.text clipboard, with plain setText, is
    		// available.
    		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
    	        android.text.ClipboardManager clipboard = (android.text.ClipboardManager)getActivity().getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
    	        clipboard.setText(contextMenuCommentObject.getComment());
    	    }
    	    else {
    	        android.content.ClipboardManager clipboard = (android.content.ClipboardManager)getActivity().getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
    	        ClipData clip = ClipData.newPlainText("Comment", contextMenuCommentObject.getComment());
    	        clipboard.setPrimaryClip(clip);
    	    }
    		break;
    	
    	case R.id.menu_item_add_contact:
    		// Opens the system contact-insert screen with the commenter's number filled in as a
    		// home phone.
    		Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
    		intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
    		intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_HOME).putExtra(ContactsContract.Intents.Insert.PHONE, String.valueOf(contextMenuCommentObject.getCommentMsisdn()));
    		startActivity(intent);
    		break;
    		
    	default:
    		return super.onContextItemSelected(item);
		}
		// Returning true marks the item as handled. Unknown items go to the superclass instead.
		return true;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Cancelling stops the background from being changed after the fragment is no longer in
		// front.
		if(lbi != null) {
			lbi.cancel(true);
		}
		// The player is released on pause. The static track and state are reset so rows bound
		// afterwards show idle icons. A player whose finished track was reset to idle cannot be
		// stopped, and is released all the same.
		if (mediaPlayer != null) {
			try {
				try {
					mediaPlayer.stop();
				} catch (IllegalStateException e) {
				}
				// reset before release returns the player to idle. If anything here throws, the
				// outer catch swallows it and the static track fields keep their old values.
				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer = null;
				MPLAYER_TRACK_ID = NO_TRACK_ID;
				MPLAYER_STATE = MPLAYER_STATE_PAUSED;
			} catch (Exception e) {
	
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The list view exists only after the view has been created. PlaybackUpdater needs this
		// reference to find rows.
		mListView = getListView();
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the cid that onCreate stored globally.
		globalVariable.setCid(0L);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (headerView != null) {
			// The header is added before any adapter is attached, as older ListView versions
			// require.
			getListView().addHeaderView(headerView);
		}

		ImageLoader imageLoader = ImageLoader.getInstance();
		ImageView image = (ImageView) view
				.findViewById(R.id.feedImageInSingleSheko);
		ImageView singleShekoFullScreen = (ImageView) view
				.findViewById(R.id.singleShekoFullScreen);
		ImageView profileImage = (ImageView) view
				.findViewById(R.id.contactProfileImageInSingleSheko);
		// Hidden by default. Only a collage whose image file exists makes this button visible.
		singleShekoFullScreen.setVisibility(View.GONE);
		String profileImg = feed.getProfileImage();

		// An empty profile path shows the default avatar. A non-empty path whose file is missing
		// leaves the layout's own image in place.
		if (profileImg != null && !profileImg.equals("")) {
			File profileImgFile = new File(profileImg);
			if (profileImgFile.exists()) {
				Commons.loadImage(imageLoader, "file://" + profileImgFile,
						profileImage);
			}
		} else {
			profileImage.setImageResource(R.drawable.user);
		}

		TextView ts = (TextView) view
				.findViewById(R.id.tsInSingleSheko);
		// Formats with the default locale and a 12-hour clock, for example "Mar 05, 2014 09:30
		// PM".
		SimpleDateFormat sdf = new SimpleDateFormat(
				"MMM dd, yyyy hh:mm a");
		ts.setText(sdf.format(feed.getTs()));

		int mediaType = feed.getMediaType();

		ImageView feedPlayButton = (ImageView) view
				.findViewById(R.id.singlTazaPlayButton);
		feedPlayButton.setVisibility(View.GONE);

		String thumbnail = feed.getThumbnail();
		String imgUrl = feed.getMediaURL();
		String mediaUrl = null;
		File imgFile = null;

		// 1: image, 3: collage
		if (mediaType == Commons.IMAGE_POST
				|| mediaType == Commons.COLLAGE_POST) {

			// For image and collage posts, mediaUrl and imgFile come from the first JSON entry or
			// the raw string. Both stay null when the feed has no media URL.
			if (feed.getMediaURL() != null) {

				try {
					JSONArray jArray = new JSONArray(feed.getMediaURL());
					mediaUrl = jArray.getString(0);
					imgFile = new File(mediaUrl);
				} catch (JSONException e) {
					mediaUrl = feed.getMediaURL();
					imgFile = new File(mediaUrl);
					e.printStackTrace();
				}
			}
		}

		if (mediaType == Commons.IMAGE_POST) {
			if (!TextUtils.isEmpty(imgUrl)) {
				image.setVisibility(View.VISIBLE);
				if (imgFile != null && imgFile.exists()) {
					// A GIF first gets a low-resolution still, which is then replaced by the
					// animated drawable decoded from the same file.
					if (mediaUrl.endsWith(".gif")) {
						Commons.setLowResImage(image,
								imgFile.getAbsolutePath());
						GifDrawable gifFromPath = null;
						try {
							gifFromPath = new GifDrawable(mediaUrl);
						} catch (IOException e) {
							e.printStackTrace();
						}
						image.setImageDrawable(gifFromPath);
					} else {
						Commons.loadImage(imageLoader, "file://" + mediaUrl,
								image);
					}
					// Copied into a final local so the anonymous listener can capture it.
					final String finalMediaUrl = mediaUrl;
					image.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent i = new Intent(
									SingleShekoFragment.this.getActivity(),
									ViewPagerActivity.class);
							Bundle extras = new Bundle();
							extras.putString("filePath", finalMediaUrl);
							extras.putBoolean("multiImages", false);
							i.putExtras(extras);
							SingleShekoFragment.this.getActivity().startActivity(
									i);

						}
					});

				}
			} else {
				image.setVisibility(View.GONE);
			}
		}

		if (mediaType == Commons.COLLAGE_POST) {
			singleShekoFullScreen.setVisibility(View.VISIBLE);
			if (imgFile != null) {

				if (imgFile.exists()) {
					image.setVisibility(View.VISIBLE);
					Commons.loadImage(imageLoader, "file://"
							+ imgFile.getAbsolutePath(), image);

					singleShekoFullScreen
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Passes the raw media URL string, not only the first path, to
									// FullScreenCollage.
									Intent i = new Intent(getActivity(),
											FullScreenCollage.class).putExtra(
											"media_url", feed.getMediaURL());

									getActivity().startActivity(i);
								}
							});

				} else {
					image.setVisibility(View.GONE);
					singleShekoFullScreen.setVisibility(View.GONE);
				}
			}

		}

		// audio
		if (mediaType == Commons.AUDIO_POST) {
			feed.getAudioUrl();
			feedPlayButton.setVisibility(View.VISIBLE);
			feedPlayButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(
							Uri.parse("file://" + feed.getMediaURL()),
							"audio/*");
					startActivity(intent);
				}
			});

		}

		// video
		if (mediaType == Commons.VIDEO_POST
				&& !TextUtils.isEmpty(imgUrl)) {
			image.setVisibility(View.VISIBLE);

			// Only the thumbnail file is checked. The click opens the raw media URL in an outside
			// video player.
			if ((new File(thumbnail)).exists()) {
				Commons.loadVideoImage(imageLoader, "file://" + thumbnail,
						image);
				image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.parse("file://" + imgUrl),
								"video/*");
						startActivity(intent);
					}
				});
				feedPlayButton.setVisibility(View.VISIBLE);
			}

		}

		// text
		if (mediaType == Commons.TEXT_POST) {

			Context context = getActivity();
			image.setVisibility(View.GONE);
			// Links are parsed only when the text contains "http". The loop stops at the first
			// link that yields a video id, so only one thumbnail is loaded.
			if (feed.getText().contains("http")) {

				// if the feed doesn't have any picture, then check if it
				// has
				// url youtube url
				ArrayList<String> links = Commons.extractLinks(
						feed.getText(), false);
				for (int i = 0; i < links.size(); i++) {
					String youtubeId = Commons.extractYTId(links.get(i));
					if (youtubeId != null) {
						Commons.loadYoutTubeImage(imageLoader,
								"http://img.youtube.com/vi/" + youtubeId
										+ "/1.jpg", image, feedPlayButton,
								youtubeId, context);
						break;
					}
				}
			}
		}

		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

			View cardView;
			GifDrawable gifFromPath = null;

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Example: 20 comments plus the header give totalItemCount 21, so totalItems is
				// 20. If position 20 is the last visible item, isEnd becomes true.
				lastItem = getListView().getLastVisiblePosition();
				totalItems = totalItemCount - 1;

				if (lastItem == totalItems) {
					isEnd = true;
				} else {
					isEnd = false;
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				int count = view.getChildCount();

				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:

					// Walks the visible children. A tag still holding a ".gif" path means bindView
					// put off decoding during the scroll, so the GIF is decoded now. The tag is
					// then cleared so the next idle pass does not decode it again.
					for (int i = 0; i < count; i++) {
						cardView = view.getChildAt(i);
						GifImageView imgView = (GifImageView) cardView
								.findViewById(R.id.commentImageView);
						if (imgView != null) {
							String mediaUrl = (String) imgView.getTag();
							if (imgView.getTag() != null) {
								Commons.logIt("onScrollStateChanged",
										"imgView.getTag() is not NULL");
								if (mediaUrl.endsWith(".gif")) {
									try {
										gifFromPath = new GifDrawable(mediaUrl);
										Commons.logIt("onScrollStateChanged",
												"gif loaded");
										imgView.setImageDrawable(gifFromPath);
									} catch (IOException e) {
										e.printStackTrace();
									}
									imgView.setTag(null);
								}
							}

						}

						scrolling = false;
					}
					break;
				// While the list moves, bindView shows only a low-resolution still for GIF
				// comments.
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					scrolling = true;

					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					scrolling = true;

					break;
				}
			}
		});

		TextView tview = (TextView) view
				.findViewById(R.id.feedTextInSingleSheko);
		tview.setText(feed.getText());

		TextView from = (TextView) view.findViewById(R.id.fromInSingleSheko);
		from.setText(feed.getFirstName());

		setListAdapter(getListAdapter());
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		String TAG = "onListItemClick";
		DBHelper.CommentsCursor concreteCursor = (DBHelper.CommentsCursor) getListAdapter().getItem((position-1));
		Comment comment = concreteCursor.getComment();
		// Position 0 is the header row, where the taps are counted toward the easter-egg toast.
		if (position == 0) {
			easterEggClicked++;
			if(easterEggClicked > 6) {
				easterEggClicked = 0;
				// The toast text depends on whether the user's number starts with the prefix shown
				// here.
				if(Commons.getMsisdn(getActivity()).startsWith("964")) {
					Commons.ToastIt(getActivity(),"\u00d8\u00b9\u00d8\u00a7\u00d8\u00b4 \u00d8\u00a7\u00d9\u201e\u00d8\u00b9\u00d8\u00b1\u00d8\u00a7\u00d9\u201a");
				} else {
					Commons.ToastIt(getActivity(), getActivity().getResources().getString(R.string.easter_egg_1));
				}
			}
		} else {
			// audio comment
			if (comment.getMediaType() == Commons.AUDIO_POST) {
			Commons.logIt(TAG, "MPLAYER_TRACK_ID == comment.getId() "+MPLAYER_TRACK_ID+" "+comment.getId());
				// Tapping the track that is already loaded toggles between pause and resume on the
				// same player.
				if (MPLAYER_TRACK_ID == comment.getId()) {
					progressPlayBar.setVisibility(View.VISIBLE);
					if (MPLAYER_STATE == MPLAYER_STATE_PLAYING) {
						Commons.logIt(TAG, "if "+MPLAYER_STATE);
						mediaPlayer.pause();
						mediaButton.setBackgroundResource(R.drawable.audio_player_icon);
						MPLAYER_STATE = MPLAYER_STATE_PAUSED;
					} else {
						Commons.logIt(TAG, "else "+MPLAYER_STATE);
						// Resumes from the position PlaybackUpdater last recorded.
						mediaPlayer.seekTo(POSITION);
						mediaPlayer.start();
						mediaButton.setBackgroundResource(R.drawable.stop);
						MPLAYER_STATE = MPLAYER_STATE_PLAYING;
						// The poller stops reposting once the state leaves PLAYING, so resuming
						// has to post it again.
						mHandler.postDelayed(audioProgress, 100);
					}
				} else {
					// A different track: first the previously tapped row's button and progress are
					// reset, then this row's views are taken over.
					if (mediaButton != null) {
						mediaButton.setBackgroundResource(R.drawable.audio_player_icon);
					}
					if (progressPlayBar != null) {
						progressPlayBar.setProgress(0);
					}
					
					progressPlayBar = (ProgressBar) v.findViewById(R.id.playerProgressBar);
					mediaButton = (ImageView) v.findViewById(R.id.mediaButton);
						if (mediaPlayer == null) {
							mediaPlayer = new MediaPlayer();
						} else {
							// reset returns a used player to the idle state, which setDataSource
							// requires.
							mediaPlayer.reset();
						}
	
						try {
							// A missing audio file shows a toast and returns, leaving the player
							// reset with no source.
							if (!(new File(comment.getImgURL())).exists()) {
								Commons.ToastIt(getActivity(), "File does not exist");
								mediaPlayer.reset();
								return;
							}
							mediaPlayer.setDataSource(comment.getImgURL());
						} catch (IOException e) {
							e.printStackTrace();
						} 
	
						mediaPlayer.setOnPreparedListener(this);
						mediaPlayer.setOnCompletionListener(this);
						// prepareAsync returns immediately. onPrepared starts playback later, on
						// the thread that created the player.
						mediaPlayer.prepareAsync();
						// The id waits in TMP_TRACK_ID until prepare finishes. MPLAYER_TRACK_ID is
						// set only in onPrepared, so a second tap during preparation takes the
						// new-track branch again.
						TMP_TRACK_ID = comment.getId();
						mediaButton.setBackgroundResource(R.drawable.stop);
				}
				if (MPLAYER_TRACK_ID == NO_TRACK_ID) {
					
				}
				
			}
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Starts playback, promotes the pending id to the active track, begins progress polling
		// and marks the state as playing.
		mp.start();
		MPLAYER_TRACK_ID = TMP_TRACK_ID;
		mHandler.postDelayed(audioProgress, 100);
		mediaButton.setBackgroundResource(R.drawable.stop);
		MPLAYER_STATE = MPLAYER_STATE_PLAYING;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Commons.logIt("inRun", "onCompletion entered");
		if (mediaButton != null) {
			mediaButton.setBackgroundResource(R.drawable.audio_player_icon);
		}
		if (progressPlayBar != null) {
			progressPlayBar.setProgress(0);
		}
		if (mp != null) {
			// reset returns the player to idle. Together with NO_TRACK_ID, this means a later tap
			// on the same comment takes the load-new-track branch and sets the file again.
			mp.reset();
		}
		MPLAYER_TRACK_ID = NO_TRACK_ID;
		// A poller run that is still queued sees the paused state and does not post itself again.
		MPLAYER_STATE = MPLAYER_STATE_PAUSED;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CommentListCursorLoader(getActivity(),feed);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The scroll state is captured before the adapter is replaced, because a new adapter
		// resets the list to its top.
		lastCount = currentCount;
		index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		top = (v == null) ? 0 : v.getTop();

		// Each load builds a fresh adapter around the new cursor, so the row-binding state comes
		// only from the cursor and the static fields.
		adapter = new CommentCursorAdapter(getActivity(),
				(CommentsCursor) cursor);
		adapter.changeCursor(cursor);
		setListAdapter(adapter);

		adjustScroll(adapter.getCount());

	}

	private void adjustScroll(int rows) {
		// Example: 30 rows with 5 waiting selects list position 25, where the header counts as 0,
		// and then clears the in-memory waiting count. If the waiting count is 30 or more,
		// position 1, the first comment, is selected.
		if (isEnd) {

			if (rows - feed.getWaiting() > 0) {
				setSelection(rows - feed.getWaiting());
				feed.setWaiting(0);
				isEnd = false;
			} else {
				setSelection(1);
			}

		} else {
			// When not at the end, the saved first position is shifted by currentCount minus
			// lastCount and kept at the same pixel offset from the top.
			isEnd = false;
			getListView().setSelectionFromTop(
					(currentCount - lastCount) + index, top);
		}

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Detaches the adapter, so the list no longer holds the cursor.
		setListAdapter(null);
	}

	/**
	 * Static, so it keeps no reference to the fragment. It keeps only the feed, whose cid selects
	 * the comments.
	 */
	private static class CommentListCursorLoader extends
			SQLiteCommentCurosrLoader {

		private Feed cfeed;

		public CommentListCursorLoader(Context context, Feed feed) {

			super(context);
			cfeed = feed;
		}

		@SuppressLint("NewApi")
		@Override
		protected Cursor loadCursor() {
			// Returns the cursor from DBHelper.enhancedQueryComment for the feed's cid.
			return DBHelper.getInstance(getContext())
					.enhancedQueryComment(cfeed.getCid());
		}
	}

	/**
	 * Static, so it reaches the fragment state only through the static fields: feed, scrolling and
	 * the player fields. mCommentCursor is the same cursor the adapter holds, and CursorAdapter
	 * moves it to the row before each bindView, so getComment reads that row.
	 */
	private static class CommentCursorAdapter extends CursorAdapter {
		private CommentsCursor mCommentCursor;
		private ImageLoader imageLoader;

		public CommentCursorAdapter(Context context, CommentsCursor cc) {
			// Flags 0 registers no content observer and asks for no automatic requery. A fresh
			// load comes from the loader instead.
			super(context, cc, 0);
			imageLoader = ImageLoader.getInstance();
			mCommentCursor = cc;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			return inflater.inflate(R.layout.single_sheko_card, parent,
					false);
		}

		@Override
		public void bindView(View view, final Context context, Cursor cursor) {
			// Converts dp to pixels for the current density. At density 2.0, 50dp becomes 100px,
			// 10dp becomes 20px, 4dp becomes 8px, 150dp becomes 300px and 70dp becomes 140px.
			int height = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources()
							.getDisplayMetrics());
			int width = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources()
							.getDisplayMetrics());
			int imageMargin = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources()
							.getDisplayMetrics());
			int padding = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources()
							.getDisplayMetrics());
			int bubleFromMargin = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources()
							.getDisplayMetrics());

			int commentImageViewDimen = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 150, context.getResources()
							.getDisplayMetrics());
			int playerButtonDimen = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 70, context.getResources()
							.getDisplayMetrics());

			DisplayMetrics displayMetrics = new DisplayMetrics();
			WindowManager windowManager = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			windowManager.getDefaultDisplay().getMetrics(displayMetrics);

			TextView commentTs = (TextView) view
					.findViewById(R.id.singleCommentTs);
			ImageView imgview = (ImageView) view
					.findViewById(R.id.commenterProfileImage);
			BubbleTextVew commentTextView = (BubbleTextVew) view
					.findViewById(R.id.CommentText);
			GifImageView commentImageView = (GifImageView) view
					.findViewById(R.id.commentImageView);
			ImageView ta7sheeshImageView = (ImageView) view
					.findViewById(R.id.ta7sheeshImageView);
			ImageView reDownloadImageComment = (ImageView) view
					.findViewById(R.id.reDownloadImageComment);
			ImageView loaderIcon = (ImageView) view
					.findViewById(R.id.singleShekoLoaderIcon);
			ImageView mediaButton = (ImageView) view
					.findViewById(R.id.mediaButton);
			ProgressBar playerProgressBar = (ProgressBar) view
					.findViewById(R.id.playerProgressBar);
			TextView bubbleFrom = (TextView) view
					.findViewById(R.id.bubbleFrom);

			// Rows are recycled, so every optional view is hidden first and each branch below
			// shows only what its comment type needs.
			commentTextView.setVisibility(View.GONE);
			commentImageView.setVisibility(View.GONE);
			reDownloadImageComment.setVisibility(View.GONE);
			loaderIcon.setVisibility(View.GONE);
			ta7sheeshImageView.setVisibility(View.GONE);
			mediaButton.setVisibility(View.GONE);
			playerProgressBar.setVisibility(View.GONE);

			final Comment comment = mCommentCursor.getComment();
			String commentString = comment.getComment().trim();
			// Labels the bubble with the display name, or with the sender's number when there is
			// no name.
			if(!TextUtils.isEmpty(comment.getDisplayName())) {
				bubbleFrom.setText(comment.getDisplayName());
			} else {
				bubbleFrom.setText(String.valueOf(comment.getCommentMsisdn()));
			}
			
			if (!TextUtils.isEmpty(comment.getContactProfileImg())) {
				File profileImgFile = new File(comment.getContactProfileImg());
				if (profileImgFile.exists()) {
					Commons.loadImage(imageLoader, "file://" + profileImgFile,
							imgview);
				} else {
					imgview.setImageResource(R.drawable.user);
				}
			} else {
				imgview.setImageResource(R.drawable.user);
			}

			// setting image/text background
			final String imageUrl;
			// audio comment
			if (comment.getMediaType() == Commons.AUDIO_POST) {
				// These tags let PlaybackUpdater match a visible row to the playing comment id and
				// find that row's progress bar.
				view.setTag(R.id.comment_id, comment.getId());
				view.setTag(R.id.comment_textview, playerProgressBar);
				Commons.logIt("playerProgressBar", "playerProgressBar "+playerProgressBar);
				mediaButton.setVisibility(View.VISIBLE);
				playerProgressBar.setVisibility(View.VISIBLE);
				// A row rebound while its track is loaded shows the stop icon and the last
				// recorded position.
				if (MPLAYER_TRACK_ID == comment.getId()) {
					mediaButton.setBackgroundResource(R.drawable.stop);
					playerProgressBar.setProgress(POSITION);
				} else {
					mediaButton.setBackgroundResource(R.drawable.audio_player_icon);
					playerProgressBar.setProgress(0);
				}
				// Playback controls are hidden when downloading the media failed.
				if (comment.getNotSentYet() != Commons.NOT_SENT_YET
						&& comment.getNotSentYet() == Commons.DOWNLOADING_MEDIA_FAILED) {
					mediaButton.setVisibility(View.GONE);
					playerProgressBar.setVisibility(View.GONE);
				}
			} else if (!TextUtils.isEmpty(comment.getImgURL())) {
				imageUrl = comment.getImgURL();
				// A recycled row may still hold a deferred GIF path in its tag.
				commentImageView.setTag(null);
				// Image comments take one of three branches: not yet sent, media download failed,
				// or sent. A sent image with a missing file shows the bandage placeholder.
				if (comment.getNotSentYet() == Commons.NOT_SENT_YET) {
					loaderIcon.setVisibility(View.VISIBLE);
					commentImageView.setVisibility(View.VISIBLE);
					Commons.loadImage(imageLoader, "file://" + imageUrl,
							commentImageView);
					
					commentImageView
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent i = new Intent(context,
									ViewPagerActivity.class);

							Bundle extras = new Bundle();
							extras.putInt("rowId", comment.getId());
							// Opens ViewPagerActivity with the comment row id and the post's cid
							// from the static feed.
							extras.putString("cid", feed.getCid());
							i.putExtras(extras);
							context.startActivity(i);
						}
					});
				}				 
				else if (comment.getNotSentYet() == Commons.DOWNLOADING_MEDIA_FAILED) {
					// media file is gone, offer to download it again
					commentImageView.setVisibility(View.VISIBLE);
					commentImageView.setImageResource(R.drawable.no_media_bandage);
					reDownloadImageComment.setVisibility(View.VISIBLE);
					reDownloadImageComment
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Queues a job on the shared pool with the comment id and its
									// stored path so the file can be fetched again.
									TazaThreadPoolExecutor
											.getInstance()
											.queueJob(new ReDownloadCommentMediaFile(
													comment.getId(),
													imageUrl, context));
								}
							});
				} else {
					commentImageView.setVisibility(View.VISIBLE);

					if ((new File(imageUrl)).exists()) {
						
						// The path stays in the tag while a GIF decode is put off. Non-GIF paths
						// also stay, but the idle handler acts only on ".gif".
						commentImageView.setTag(imageUrl);

						if (imageUrl.endsWith(".gif")) {

							Commons.setLowResImage(commentImageView, imageUrl);

							// If the list is still, the GIF is decoded now and the tag is cleared.
							// If it is scrolling, the tag is left for the scroll listener's idle
							// pass.
							if (!scrolling) {
								GifDrawable gifFromPath = null;
								try {
									gifFromPath = new GifDrawable(imageUrl);
								} catch (IOException e) {
									e.printStackTrace();
								}
								commentImageView.setImageDrawable(gifFromPath);
								commentImageView.setTag(null);
							}

						} else {
							Commons.loadImage(imageLoader, "file://" + imageUrl,
									commentImageView);
						}

						commentImageView
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {

										Commons.logIt("comment.getId() "
												+ comment.getId());
										Intent i = new Intent(context,
												ViewPagerActivity.class);

										Bundle extras = new Bundle();
										extras.putInt("rowId", comment.getId());
										extras.putString("cid", feed.getCid());
										i.putExtras(extras);
										context.startActivity(i);
									}
								});
					}
					else {
						commentImageView.setImageResource(R.drawable.no_media_bandage);
					}
				}
			} else {
				if (comment.getNotSentYet() == Commons.NOT_SENT_YET) {
					loaderIcon.setVisibility(View.VISIBLE);
				}
				Commons.logIt("pager", comment.getComment());
				if (commentString.startsWith("emoji://")
						&& commentString.endsWith(";")) {

					String[] separated = commentString.split("//");
					Commons.logIt("pager",
							separated[1].substring(0,
									(separated[1].length() - 1)));
					String mDrawableName = separated[1].substring(0,
							(separated[1].length() - 1));
					int resID = context
							.getResources()
							.getIdentifier(mDrawableName, "drawable",
									context.getPackageName());
					ta7sheeshImageView.setVisibility(View.VISIBLE);
					ta7sheeshImageView.setImageResource(resID);
				} else {
					commentTextView.setVisibility(View.VISIBLE);
					commentTextView.setText(commentString);
				}

			}

			SimpleDateFormat sdf = new SimpleDateFormat(
					"MMM dd, yyyy hh:mm a");
			commentTs.setText(sdf.format(comment.getTs()));

			RelativeLayout commentLayout = (RelativeLayout) view
					.findViewById(R.id.commentLayout);

			// Compares the sender's number with the user's own, ignoring case. Other people's
			// comments are laid out from the left, and the user's own from the right as a mirror
			// image.
			if (!(String.valueOf(comment.getCommentMsisdn()).equalsIgnoreCase(Commons.getMsisdn(context)))) {

				RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
						width, height);
				imageParams.setMargins(0, imageMargin, 0, 0);
				imageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				imgview.setLayoutParams(imageParams);

				RelativeLayout.LayoutParams commentImageViewParams = new RelativeLayout.LayoutParams(
						commentImageViewDimen, commentImageViewDimen);
				commentImageViewParams.setMargins(imageMargin, (imageMargin / 2), 0, 0);
				commentImageViewParams.addRule(RelativeLayout.BELOW,
						R.id.bubbleFrom);
				commentImageViewParams
						.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				commentImageView.setLayoutParams(commentImageViewParams);
				commentImageView.setBackgroundResource(R.drawable.rounded_corner_border);
				commentImageView.setPadding(padding, padding, padding, padding);
				commentImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

				RelativeLayout.LayoutParams bubbleFromParams = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				bubbleFromParams.addRule(RelativeLayout.RIGHT_OF,
						R.id.commenterProfileImage);
				bubbleFromParams
						.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				bubbleFromParams.setMargins(bubleFromMargin, 0, 0, 0);
				bubbleFrom.setLayoutParams(bubbleFromParams);

				RelativeLayout.LayoutParams commentTextViewParams = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				commentTextViewParams
						.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				commentTextViewParams.addRule(RelativeLayout.BELOW,
						R.id.bubbleFrom);
				commentTextView.setLayoutParams(commentTextViewParams);
				ta7sheeshImageView.setLayoutParams(commentTextViewParams);
				reDownloadImageComment.setLayoutParams(commentTextViewParams);

				RelativeLayout.LayoutParams playerLayoutParams = new RelativeLayout.LayoutParams(
						playerButtonDimen, playerButtonDimen);
				playerLayoutParams
						.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				playerLayoutParams.addRule(RelativeLayout.BELOW,
						R.id.bubbleFrom);
				playerLayoutParams.setMargins(imageMargin, (imageMargin), 0, 0);
				playerProgressBar.setLayoutParams(playerLayoutParams);
				mediaButton.setLayoutParams(playerLayoutParams);

				// The bubble arrow is turned only for plain-text comments, meaning neither the
				// emoji form nor audio.
				if ((!commentString.startsWith("emoji://")
						|| !commentString.endsWith(";"))
						&& comment.getMediaType() != Commons.AUDIO_POST) {
					commentTextView.changeArrorToLeft();
				}

				RelativeLayout.LayoutParams commentLayoutParams = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				// The whole comment block sits to the right of the avatar. The other branch places
				// it to the left.
				commentLayoutParams.addRule(RelativeLayout.RIGHT_OF,
						R.id.commenterProfileImage);
				commentLayout.setLayoutParams(commentLayoutParams);
			} else {
				RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
						width, height);
				imageParams.setMargins(0, imageMargin, 0, 0);
				imageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				imgview.setLayoutParams(imageParams);

				RelativeLayout.LayoutParams commentImageViewParams = new RelativeLayout.LayoutParams(
						commentImageViewDimen, commentImageViewDimen);
				commentImageViewParams.setMargins(0, (imageMargin/2), imageMargin, 0);
				commentImageViewParams.addRule(RelativeLayout.BELOW,
						R.id.bubbleFrom);
				commentImageViewParams
						.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				commentImageView.setLayoutParams(commentImageViewParams);
				commentImageView.setPadding(padding, padding, padding, padding);
				commentImageView.setBackgroundResource(R.drawable.rounded_corner_border_right);
				commentImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

				RelativeLayout.LayoutParams bubbleFromParams = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				bubbleFromParams.addRule(RelativeLayout.LEFT_OF,
						R.id.commenterProfileImage);
				bubbleFromParams
						.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				bubbleFromParams.setMargins(0, 0, bubleFromMargin, 0);
				bubbleFrom.setLayoutParams(bubbleFromParams);

				RelativeLayout.LayoutParams commentTextViewParams = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				commentTextViewParams
						.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				commentTextViewParams.addRule(RelativeLayout.BELOW,
						R.id.bubbleFrom);
				commentTextView.setLayoutParams(commentTextViewParams);
				ta7sheeshImageView.setLayoutParams(commentTextViewParams);
				reDownloadImageComment.setLayoutParams(commentTextViewParams);

				RelativeLayout.LayoutParams playerLayoutParams = new RelativeLayout.LayoutParams(
						playerButtonDimen, playerButtonDimen);
				playerLayoutParams
						.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				playerLayoutParams.addRule(RelativeLayout.BELOW,
						R.id.bubbleFrom);
				playerLayoutParams.setMargins(0, (imageMargin), (imageMargin), 0);
				playerProgressBar.setLayoutParams(playerLayoutParams);
				mediaButton.setLayoutParams(playerLayoutParams);
				
				if ((!commentString.startsWith("emoji://") || !commentString
						.endsWith(";")) && comment.getMediaType() != Commons.AUDIO_POST) {
					commentTextView.changeArrorToRight();
				}

				RelativeLayout.LayoutParams commentLayoutParams = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				commentLayoutParams
						.addRule(RelativeLayout.LEFT_OF,
								R.id.commenterProfileImage);
				commentLayout.setLayoutParams(commentLayoutParams);
			}

		}
	}
	
	/**
	 * Posted on mHandler every 100 ms. It reposts itself before doing its work, so one last pass
	 * still runs after a pause.
	 */
	private class PlaybackUpdater implements Runnable {

		int id;


		@Override
		public void run() {
			Commons.logIt("inRun", "Entered run method");
			if (MPLAYER_STATE == MPLAYER_STATE_PLAYING) {
				
				mHandler.postDelayed(this, 100);
			}

			if (mListView != null) {
				int first = mListView.getFirstVisiblePosition();
				int last = mListView.getLastVisiblePosition();

				Commons.logIt("inRun", "first " + first + "\n last " + last);
				// getChildAt indexes only the visible children, so child index 0 is the first
				// visible position. A header row carries no id tag and counts as NO_TRACK_ID.
				for (int position = 0; position <= (last - first); position++) {
				
					View view = mListView.getChildAt(position);
					int commentId;
					if (view.getTag(R.id.comment_id) != null) {
						 commentId = (Integer) view
								.getTag(R.id.comment_id);
					} else {
						 commentId = NO_TRACK_ID;
					}
					

					if (mediaPlayer == null) {
						

					} else if (MPLAYER_TRACK_ID == NO_TRACK_ID) {
						

					} else if (view == null) {

					} else if (MPLAYER_TRACK_ID == commentId) {
						if (mediaPlayer != null) {
							POSITION = mediaPlayer.getCurrentPosition();
						}
						
						ProgressBar rowProgressBar = (ProgressBar) view
								.getTag(R.id.comment_textview);
						rowProgressBar.setMax(mediaPlayer.getDuration());
						rowProgressBar.setProgress(POSITION);
					}
				}
			}
		}
	}

	/**
	 * Clears a post's waiting count in the database off the main thread. If a row changed, it
	 * notifies the feed content uri so observers of that uri reload.
	 */
	private class updateWaiting extends AsyncTask<Void, Void, Integer> {

		private Context context;

		private int id;
		/**
		 * The Integer id is unboxed into an int field and passed on as a string to
		 * resetPostWaiting.
		 */
		public updateWaiting(Context context, Integer id) {
			this.id = id;
			this.context = context;
		}

		protected Integer doInBackground(Void... arg) {
			boolean isUpdated = DBHelper.getInstance(context).resetPostWaiting(
					String.valueOf(id));
			if (isUpdated)
				context.getContentResolver().notifyChange(
						Uri.parse("content://com.obberix.android/feed"), null);

			return 1;
		}

		protected void onPostExecute(int id) {

		}
	}

	private class LoadBlurryImage extends AsyncTask<Void, Void, Drawable> {

		String imgUrl;
		RelativeLayout rl;

		public LoadBlurryImage(String imgUrl, RelativeLayout rl) {
			this.imgUrl = imgUrl;
			this.rl = rl;
		}

		@Override
		protected Drawable doInBackground(Void... params) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes at about 1/64 of each side. Example: 3200x2400 becomes about 50x37, which
			// keeps memory small before scaling further.
			options.inSampleSize = 64;
			Bitmap bitmap = BitmapFactory.decodeFile(imgUrl, options);
			// A file that does not decode leaves the default background.
			if (bitmap == null)
				return null;
			// Scaling to 1x1 leaves a single pixel. Stretched as a background, it fills the layout
			// with one colour taken from the image.
			return new BitmapDrawable(rl.getContext()
					.getApplicationContext().getResources(),
					Bitmap.createScaledBitmap(
							bitmap, 1, 1,
							true));

		}

		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(Drawable drImg) {
			// A null result means decoding failed. A cancelled task does not reach onPostExecute
			// at all.
			if (drImg == null)
				return;
			// Fades from the default list background to the image colour over 5000 ms.
			Drawable[] backgrounds = {
					getResources().getDrawable(
							R.drawable.sheko_list_background), drImg };
			TransitionDrawable crossfader = new TransitionDrawable(backgrounds);

			// setBackground exists only from Jelly Bean on. Earlier versions need
			// setBackgroundDrawable.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				rl.setBackgroundDrawable(crossfader);
			} else {
				rl.setBackground(crossfader);
			}

			crossfader.startTransition(5000);
		}
	}
}
