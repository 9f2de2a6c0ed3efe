/*
 * Shows the feed as a list of cards. The rows come from a local database through a cursor loader,
 * and each card is drawn according to its sender kind, media type and send or download status.
 * onCreate starts the notification service, checks the push registration, starts loader 0 and
 * registers the local progress receiver. Each finished load installs a new adapter and restores
 * the scroll position, shifted by the change in row count. The adapter and the scroll listener
 * share the static scrolling flag to defer GIF decoding. The context menu hands the pressed row to
 * its actions through menuFeed. Background writes finish by calling notifyChange on the feed
 * content URI.
 */
package com.obberix.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.romainpiel.shimmer.Shimmer;
import com.romainpiel.shimmer.ShimmerTextView;
import com.obberix.android.exp.ExpActivity;
import com.obberix.android.exp.ExpFragment;
import com.obberix.android.gcm.Gcm;
import com.obberix.android.runnables.ReDownloadMediaFile;
import com.obberix.android.runnables.ResendVideoRunnable;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * GoupBarController calls back into onGoup, and UndoBarController calls back into onUndo. Both
 * controllers are built in onCreateView with this fragment as their listener.
 */
public class ShekoMakoFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, GoupBarController.UndoListener,
UndoBarController.UndoListener{


	   /**
	    * Substitute your own sender ID here.
	    */
	   public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	   /**
	    * Set in onCreateContextMenu and read by onContextItemSelected. It is null until the first
	    * context menu is opened.
	    */
	   Feed menuFeed = null;
	   private GoupBarController goupBarController;
	   private UndoBarController undoBarController;
	   private ListView mListView;
	   /**
	    * Created lazily on the background thread in registerInBackground, then reused on later
	    * registrations.
	    */
	   GoogleCloudMessaging gcm;
	   GlobalVariables globalVariable;
	   /**
	    * Filled in onCreate from the stored registration id and overwritten by
	    * registerInBackground. An empty string is what triggers a new registration, and a failed
	    * registration resets it to empty.
	    */
	   String regid;
	   FrameLayout fl;
	   /**
	    * True from the start of a touch scroll or fling until the idle state. While it is true,
	    * bindView shows only a low-resolution still for GIFs and leaves the path in the view tag
	    * for the idle handler to decode.
	    */
	   private static boolean scrolling = false; // static so the adapter and the scroll listener can share it
	   /**
	    * Lets unregisterReceiver run more than once, or before any registration, without calling
	    * LocalBroadcastManager with a receiver it does not hold.
	    */
	   private boolean mReceiversRegistered;
	   private SwipeRefreshLayout swipeContainer;
       private Context context;
	/**
	 * Set by onListItemClick when the opened post has waiting comments. The next onLoadFinished
	 * then restores the position without the go-up bar and clears the flag.
	 */
	boolean commentWaiting=false;
	/**
	 * For an ordered broadcast, this result code is what later receivers and the sender's result
	 * receiver see. The receiver is registered only between onResume and onPause, so the cancelled
	 * result is set only while this fragment is resumed.
	 */
	private BroadcastReceiver mOnShowNotification = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			setResultCode(Activity.RESULT_CANCELED);
		}
	};
		DBHelper dbhelper;
		@SuppressLint("NewApi")
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setHasOptionsMenu(true);
			
			// The application context outlives the activity, so it is used by the background tasks
			// and the adapter's listeners. The cast below requires the application object to be a
			// GlobalVariables.
			context=getActivity().getApplicationContext();
			Intent i=new Intent(getActivity(),NotificationService.class);
			getActivity().startService(i);

			Gcm gcm=new Gcm(getActivity());
			// Registration runs only when Play Services are available and no id is stored yet.
			// Without Play Services, regid stays null and nothing is registered here.
			if(gcm.checkPlayServices())
			{
				regid=gcm.getRegistrationId(context);
				if(regid.length()==0)
				{
					registerInBackground();
				}
			}
			globalVariable = ((GlobalVariables)context);
			globalVariable.setAppIsOpened(true);
			// Loader id 0 leads to onCreateLoader, which builds a FeedListCursorLoader whose
			// cursor arrives in onLoadFinished.
			getLoaderManager().initLoader(0, null, this);
            // The progress receiver is registered for the fragment's life, until onDestroy, and is
            // not tied to onResume or onPause.
            registerReceiver();
			// Portrait is locked while the fragment is created. onResume releases the lock by
			// setting the orientation back to unspecified.
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
    /**
     * Static, so the loader keeps no reference to the fragment. loadCursor runs DBHelper.queryFeed
     * off the main thread. onLoadFinished casts the result to DBHelper.FeedCursor, so queryFeed
     * must return that type.
     */
    private static class FeedListCursorLoader extends SQLiteCursorLoader
    {
	public FeedListCursorLoader(Context context) 
	{
	    super(context);
	}
	
	@SuppressLint("NewApi")
	@Override
	protected Cursor loadCursor() {
	    // Query the database
		return DBHelper.getInstance(getContext()).queryFeed();
	}
    }
     @Override
		public void onGoup(Parcelable token) {
			// Tapping the go-up bar jumps the list back to its first row, where the newer posts
			// that made the bar appear are.
			setSelection(0);
    }
     @Override
		public void onUndo(Parcelable token) {
				// Each feed queued by a delete is re-inserted through undoDeletePost and then
				// taken off the list. Removing through the iterator avoids a
				// ConcurrentModificationException, and emptying the list keeps a later undo from
				// restoring the same posts again.
				for (Iterator<Feed> it = undoBarController.feedArray.iterator(); it.hasNext(); ) {
					Feed feed = it.next();
					undoDeletePost(feed);
					it.remove();
				}
    }
	@SuppressLint("NewApi")
	@Override
		public void onResume() {
			// Runs on every return to the screen. It sets the title, clears notification 0, lifts
			// the portrait lock from onCreate, registers the notification receiver and marks the
			// app as open.
			super.onResume();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			getActivity().getActionBar().setTitle("Taza");
			ShekoMakoFragment.CancelNotification(context, 0);
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			
			
			IntentFilter filter = new IntentFilter("com.obberix.android.SHOW_NOTIFICATION");
			// The broadcast must come from a holder of the com.obberix.android.PRIVATE permission.
			// Every registration here is matched by the unregister call in onPause.
			getActivity().registerReceiver(mOnShowNotification, filter, "com.obberix.android.PRIVATE", null);
			globalVariable.setAppIsOpened(true);
			
			// onProgressUpdate reads this cached list view, so progress handling relies on
			// onResume having run at least once.
			mListView = getListView();
		}

	@Override
		public void onPause() {
			super.onPause();
                

			// Paired with the setAppIsOpened(true) calls in onCreate and onResume, so the flag is
			// true only while the fragment is in the foreground.
			globalVariable.setAppIsOpened(false);
			Commons.logIt("Shekomako onPause"+ globalVariable.isAppOpened());
			getActivity().unregisterReceiver(mOnShowNotification);
		}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Matches the registerReceiver call in onCreate. The progress receiver therefore also gets
		// updates while the fragment is paused, as long as it exists.
		unregisterReceiver();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.new_post_option, menu);

	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_item_new_post:
			Intent i=new Intent(getActivity(),NewPostAct.class);
               startActivity(i);
			getActivity().overridePendingTransition(R.anim.single_sheko_slide_in, R.anim.single_sheko_slide_out);
			return true;

		case R.id.menu_item_silent:
			// Flips the stored silent setting. invalidateOptionsMenu makes onPrepareOptionsMenu
			// run again so the bell icon and title match the new state. Older versions prepare the
			// menu each time it opens.
			Commons.setSilent(context, !Commons.isSilent(context));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        		getActivity().invalidateOptionsMenu();
            }
			
			return true;
		case R.id.menu_item_sort:
			// updateWaitingPosts returning true leads to a change notification on the feed URI.
			// Otherwise only the unread_comment toast is shown.
			if (DBHelper.getInstance(context).updateWaitingPosts()) {
				context.getContentResolver().notifyChange(Uri.parse("content://com.obberix.android/feed"), null);
				return true;
			}
			Commons.ToastIt(context, getResources().getString(R.string.unread_comment));
			return true;
		case R.id.menu_item_settings:
			// The portrait lock applies while Profile is shown. It is lifted again when this
			// fragment resumes.
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			 Fragment newFragment = new Profile();
			    FragmentTransaction transaction = getFragmentManager().beginTransaction();
			    // The four animations are, in order, enter, exit, pop-enter and pop-exit. The last
			    // two play when the back stack entry added below is popped.
			    transaction.setCustomAnimations(R.anim.profile_top_to_bottom,
						R.anim.top_to_bottom, R.anim.bottom_to_top,
				        R.anim.profile_bottom_to_top);

			    // Replace whatever is in the fragment_container view with this fragment,
			    // and add the transaction to the back stack
			    transaction.replace(R.id.fragmentContainer, newFragment);
			    transaction.addToBackStack(null);

			    // Commit the transaction
			    transaction.commit();
			return true;
		case R.id.menu_item_invite:
			Intent invite = new Intent(Intent.ACTION_SEND);
			invite.setType("text/plain");
			invite.putExtra(Intent.EXTRA_TEXT,getResources().getString(R.string.invtiation_text));
			invite.putExtra(android.content.Intent.EXTRA_SUBJECT,getResources().getString(R.string.invtiation_subject));
			invite=Intent.createChooser(invite, getResources().getString(R.string.invtiation_chooser));
			startActivity(invite);
			
			return true;
		case R.id.menu_item_contacts:

			// Opens ExpActivity with request code 1 and a null group extra. Without a break,
			// control goes on into the refresh_account case, registers again, and returns the
			// superclass result instead of true.
			Intent i2 = new Intent(getActivity(), ExpActivity.class);
	        Bundle args = new Bundle();
	        args.putSerializable(ExpFragment.EXTRA_GROUP, null);
	        i2.putExtras(args);
	        startActivityForResult(i2, 1);
	        getActivity().overridePendingTransition(R.anim.bottom_to_top, R.anim.dont_move);
			// fall through
		case R.id.refresh_account:
				// Re-running the registration also resyncs contacts, because registerInBackground
				// does that first. The result then comes from the default case.
				registerInBackground();
			// fall through
		default:
			return super.onOptionsItemSelected(item);
		}

	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Runs before the menu is shown, and again after invalidateOptionsMenu. When silent mode
		// is on, the item offers the not_silent title with the crossed-out bell.
		MenuItem item = menu.findItem(R.id.menu_item_silent);
		if (Commons.isSilent(getActivity())) {
			item.setIcon(R.drawable.ic_bell_slash);
			item.setTitle(R.string.not_silent);

		} else {
			item.setIcon(R.drawable.ic_bell);
			item.setTitle(R.string.silent);
		}
	}
	
	public class ViewHolder {
		ImageView visibleImage;
	}

	/**
	 * Static, so it reaches the host only through the context passed to its methods. It keeps the
	 * FeedCursor so that getFeed can read the row the cursor is currently on.
	 */
	private static class FeedCursorAdapter extends CursorAdapter
	{
		private DBHelper.FeedCursor mFeedCursor;
		private ImageLoader imageLoader=ImageLoader.getInstance();
		Bitmap myBitmap;

		public FeedCursorAdapter(Context context, DBHelper.FeedCursor cursor) {
			super(context, cursor, 0);
			mFeedCursor =  cursor ;
		}


		// The newView method is used to inflate a new view and return it,
		// you don't bind any data to the view at this point.
		 @Override
		    public View newView(Context context, Cursor cursor, ViewGroup parent) {

			 // Only inflates the card. Rows are recycled, so all data and visibility are set in
			 // bindView every time a row is shown.
			 return ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.shekomako_card, parent, false);
		    }


		@Override
		public void bindView(View view, final Context context, Cursor cursor) {
			
			
			// CursorAdapter moves the cursor to the row's position before calling bindView.
			// mFeedCursor is that same cursor, so getFeed returns this row's post.
			final Feed feed = mFeedCursor.getFeed();
			JSONObject bindViewJsonObject = null;
			JSONArray bindViewJsonArray = null;
			
			GifImageView image = (GifImageView) view.findViewById(R.id.feed_imageView);
			
			  try {
				// The permission JSON holds the recipients under "msisdns". A parse failure leaves
				// the array null, which is treated as zero recipients below.
				bindViewJsonObject = new JSONObject(feed.getJsonPermission());
				bindViewJsonArray = bindViewJsonObject.getJSONArray("msisdns");
				
			
			  } catch (JSONException e) {
				  e.printStackTrace();
			  }

			
	           LinearLayout whoSeesThisLayout =(LinearLayout) view.findViewById(R.id.whoSeesThisLayout);
	           // Recycled cards still hold the avatars of the row they showed before, so the strip
	           // is emptied first.
	           whoSeesThisLayout.removeAllViews();
	           

				int jsonArrayLength = 0;
				if (bindViewJsonArray != null)
					jsonArrayLength=bindViewJsonArray.length();
				// Caps the number of avatars drawn. For example, with a cap of N and N+3
				// recipients, N avatars are drawn and the badge below reads "+3".
				if (jsonArrayLength > Commons.NUMBER_OF_WHO_SEES_THIS_IMAGES)
					jsonArrayLength = Commons.NUMBER_OF_WHO_SEES_THIS_IMAGES;
						
				// Converts 40 dp to pixels for the avatar size. For example, at a density of 2.0
				// this gives 80 px for width and height.
				int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, context.getResources().getDisplayMetrics());
				int px2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, context.getResources().getDisplayMetrics());
				
				for( int i = 0; i < jsonArrayLength ; i++ ){
					 try {
	            		  LinearLayout.LayoutParams cllp = new LinearLayout.LayoutParams(px2,px);
							CircularImageView circularImageView=new CircularImageView(context);
							circularImageView.setImageResource(R.drawable.user);
							circularImageView.setBorderWidth(0);
							circularImageView.setBorderColor(context.getResources().getColor(R.color.circular_image_view_gray_border_color));
							cllp.setMargins(0, 10, 0, 0);

							circularImageView.setLayoutParams(cllp);
							whoSeesThisLayout.addView(circularImageView);
							// Profile pictures are looked up as profileImagesDir + number +
							// ".jpeg". When the file is missing, the default user drawable stays.
							File imageFile = new File(Commons.profileImagesDir+bindViewJsonArray.getString(i)+".jpeg");
							if (imageFile.exists()) {
								Commons.loadImage(imageLoader, "file://"+Commons.profileImagesDir+bindViewJsonArray.getString(i)+".jpeg", circularImageView);
								}
							else circularImageView.setImageResource(R.drawable.user);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				}

				// The badge is added whenever there is at least one recipient. total stays empty
				// unless the cap was exceeded, so with 2 recipients and a larger cap the badge
				// reads just "+".
				if (jsonArrayLength > 0) 
				{
				
					String total="";
					if( bindViewJsonArray.length() > Commons.NUMBER_OF_WHO_SEES_THIS_IMAGES )
					{
						total = String.valueOf(bindViewJsonArray.length()-jsonArrayLength);
					}
					
					
	                    int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, context.getResources().getDisplayMetrics());
	                    int px3 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 42, context.getResources().getDisplayMetrics());
	                    int px4 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 42, context.getResources().getDisplayMetrics());

	                    
	                    LinearLayout.LayoutParams tllp = new LinearLayout.LayoutParams(px4,px3);
						TextDrawable drawable = TextDrawable.builder()
						        .beginConfig()
						        .textColor(Color.BLACK)
						        .useFont(Typeface.DEFAULT)
						        .fontSize(textSize) /* size in px */
						        .endConfig()
						        .buildRound("+"+total, Color.parseColor("#BAEBFF"));
						ImageView whoSeesThisBtn=new ImageView(context);
						
						whoSeesThisBtn.setImageDrawable(drawable);
						tllp.setMargins(0, 10, 0, 0);
						whoSeesThisBtn.setLayoutParams(tllp);
						whoSeesThisLayout.addView(whoSeesThisBtn);
		                whoSeesThisLayout.setGravity(Gravity.BOTTOM);
						
						
						// Tapping the badge hands the full permission JSON, not just the capped
						// avatars, to LoadContacts.
						whoSeesThisBtn.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								
								new LoadContacts(feed.getJsonPermission(),context).execute();

								
							}
						});
						
						
						
					}
			
			ImageView retryDownload = (ImageView) view.findViewById(R.id.feedDownloadButton);
			ShimmerTextView waiting = (ShimmerTextView) view.findViewById(R.id.waitingComments);

			ImageView feedPlayButton = (ImageView) view.findViewById(R.id.feedPlayButton);
			ImageView fullScreenButton = (ImageView) view.findViewById(R.id.fullScreen);

			ProgressBar pbar = (ProgressBar) view.findViewById(R.id.genericProgressBar);

			ProgressBar uploadingImageProgressBar = (ProgressBar) view.findViewById(R.id.uploadingImageProgressBar);
	        // The upload progress bar is stored as the row's tag so that onProgressUpdate can
	        // reach it from the row view alone.
	        view.setTag(uploadingImageProgressBar);
			ImageView retry = (ImageView) view.findViewById(R.id.feedRetryButton);
			ImageView feedWaitingClock = (ImageView) view.findViewById(R.id.feedWaitingClock);
			TextView feedTs = (TextView) view.findViewById(R.id.feedTs);

			ImageView feedCancelRequest=(ImageView) view.findViewById(R.id.feedCancelRequest);
			
			
			// Every widget that some branch below makes visible is hidden first. Otherwise a
			// recycled card would keep the buttons and spinners of its previous post.
			feedPlayButton.setVisibility(View.GONE);
			fullScreenButton.setVisibility(View.GONE);

			TextView status = (TextView) view.findViewById(R.id.status);
			retryDownload.setVisibility(View.GONE);
			pbar.setVisibility(View.GONE);
			retry.setVisibility(View.GONE);
			feedWaitingClock.setVisibility(View.GONE);
			uploadingImageProgressBar.setVisibility(View.GONE);
			image.setVisibility(View.GONE);
			feedCancelRequest.setVisibility(View.GONE);
			// An unsent post shows the clock instead of a time. Otherwise getTs is formatted as
			// milliseconds since the epoch, since SimpleDateFormat formats a Number as millis.
			if (feed.getNotSentYet()==Commons.NOT_SENT_YET)
			{
				feedWaitingClock.setVisibility(View.VISIBLE);
				feedTs.setVisibility(View.GONE);
			}
			else 
			{
				feedWaitingClock.setVisibility(View.GONE);
				feedTs.setVisibility(View.VISIBLE);
				SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy hh:mm a");
				String resultdate = sdf.format(feed.getTs());
				feedTs.setText(resultdate);
			}
			ImageView profileImage = (ImageView) view.findViewById(R.id.shekoMakoProfileImage);
			int mediaType = feed.getMediaType();

			// Posts from the reserved sender values are system rows. They use the launcher icon
			// instead of a profile picture.
			if (feed.getMsisdn() == Commons.FRIEND_REQUEST) {
				String yesString = feed.getText()+" "+context.getString(R.string.friend_request);
				final int lengt = yesString.length();
				
				profileImage.setImageResource(R.drawable.ic_launcher);
				SpannableString ss1=  new SpannableString(yesString);
				ClickableSpan span = new ClickableSpan() {
					
					@Override
					public void onClick(View widget) {
						 Intent intent = new Intent(Intent.ACTION_INSERT);
						 intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
						 intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_HOME)
						 .putExtra(ContactsContract.Intents.Insert.PHONE, feed.getText());
						 context.startActivity(intent);
			 			}
				};
				// Only the last 3 characters of the composed text are clickable. For a
				// 20-character string, that is indexes 17 to 20. Tapping opens the contact insert
				// screen with the post text as a home phone number.
				ss1.setSpan(span, lengt-3, lengt, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				status.setText(ss1);
				// A ClickableSpan receives taps only when the TextView uses LinkMovementMethod.
				status.setMovementMethod(LinkMovementMethod.getInstance());

			} else if (feed.getMsisdn() == Commons.TAZA_ANNOUNCEMENT) {
				profileImage.setImageResource(R.drawable.ic_launcher);
				status.setText(feed.getText());
				// A non-focusable text view leaves the row itself clickable, so onListItemClick
				// still fires.
				status.setFocusable(false);
			}
			else if (feed.getMsisdn() == Commons.TAZA_ADS) {
				profileImage.setImageResource(R.drawable.ic_launcher);
				status.setText(feed.getText());
				status.setFocusable(false);
			}
			else if (feed.getMsisdn() == Commons.TAZA_FRIEND_SUGG) {
				// The suggestion text ends with the yes string. Its last 3 characters get a span
				// that opens the invitation share chooser.
				String yesString = context.getString(R.string.friend_sugg)+" "+feed.getText()+" "+context.getString(R.string.yes);
				final int lengt = yesString.length();
				
				profileImage.setImageResource(R.drawable.ic_launcher);
				SpannableString ss1=  new SpannableString(yesString);
			    ClickableSpan span = new ClickableSpan() {
					
					@Override
					public void onClick(View widget) {
			        	Commons.logIt("text clicked"+ feed.getMsisdn());
			        	Intent invite = new Intent(Intent.ACTION_SEND);
						invite.setType("text/plain");
						invite.putExtra(Intent.EXTRA_TEXT,context.getString(R.string.invtiation_text));
						invite.putExtra(android.content.Intent.EXTRA_SUBJECT,context.getString(R.string.invtiation_subject));
						invite=Intent.createChooser(invite, context.getString(R.string.invtiation_chooser));
						context.startActivity(invite);
			        }
			    };
			    ss1.setSpan(span, lengt-3, lengt, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
			    status.setText(ss1);
				status.setMovementMethod(LinkMovementMethod.getInstance());
			    
			}

			
			else {

					// The profile picture is loaded only when its path is set and the file exists.
					// Tapping it opens ViewPagerActivity for that single image.
					if (!TextUtils.isEmpty(feed.getProfileImage()))
					{
						final File profileImgFile = new File(feed.getProfileImage());
						if( profileImgFile.exists() )
						{
							Commons.loadImage(imageLoader, "file://"+feed.getProfileImage(),profileImage);
							profileImage.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Commons.logIt("feed.getProfileImage() "+feed.getProfileImage());
									Intent i = new Intent(context, ViewPagerActivity.class);
									Bundle extras = new Bundle();
									extras.putString("filePath", profileImgFile.getAbsolutePath());
									extras.putBoolean("multiImages",false);
									i.putExtras(extras);
									context.startActivity(i);

								}
							});
						}
						else
						{
							profileImage.setClickable(false);
							profileImage.setImageResource(R.drawable.user);
						}
					}
					else
					{
						profileImage.setClickable(false);
						profileImage.setImageResource(R.drawable.user);
					}
					
				// For URL posts, mediaURL is a JSON array. Index 1 holds the page title as HTML,
				// and index 0 is the preview image loaded further down.
				if (mediaType==Commons.URL_POST)// link preview
				{
					String jsonTitle = "";
						if(feed.getMediaURL()!=null)
						{
							try {
								jsonTitle = new JSONArray(feed.getMediaURL()).getString(1);
								Commons.logIt("html"+jsonTitle);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					// Joining the Spanned result from fromHtml to a string keeps only its text,
					// not its formatting.
					status.setText(feed.getText()+"\n\n"+Html.fromHtml(jsonTitle));	

				}
				else {
					status.setText(feed.getText());
				}
				status.setFocusable(false);

			}
			 
			// The waiting comments label shimmers and uses the singular form for a count of
			// exactly 1.
			if (feed.getWaiting() == 0)
			{
				waiting.setVisibility(View.GONE);
			}
			else {
				waiting.setVisibility(View.VISIBLE);
				Shimmer shimmer = new Shimmer();
				shimmer.start(waiting);
				if (feed.getWaiting()==1) {
					waiting.setText(String.valueOf(feed.getWaiting())+" Taza comment");
				}
				else waiting.setText(String.valueOf(feed.getWaiting())+" Taza comments");
			}
			
			
			String mediaPath=null;
			Commons.logIt("mediaType "+mediaType);
			Commons.logIt("feed.getMediaURL() "+feed.getMediaURL());
			
			// Clearing the tag first keeps a recycled card from carrying an old GIF path, which
			// the idle scroll handler would otherwise decode into this row.
			image.setTag(mediaPath);
			// mediaURL is normally a JSON array whose first element is the local path. A value
			// that is not JSON is taken as the path itself.
			if (mediaType == Commons.IMAGE_POST) {
				if (feed.getMediaURL()!=null) {

					try {
						mediaPath = new JSONArray(feed.getMediaURL()).getString(0);
					} catch (JSONException e) {
						mediaPath=feed.getMediaURL();
						e.printStackTrace();
					}

				}
				// In these three states the media is expected on disk. In any other state, the
				// card shows a placeholder and either a spinner while downloading or a retry
				// button that queues ReDownloadMediaFile.
				if (feed.getNotSentYet() == Commons.INCOMING_MESSAGE || feed.getNotSentYet()==	Commons.SENT_SUCCESSFULLY
                        || feed.getNotSentYet()==	Commons.NOT_SENT_YET
						)  {

					if (mediaPath != null && new File(mediaPath).exists()) {

						image.setVisibility(View.VISIBLE);
						image.setTag(mediaPath);
						// A GIF first shows a low-resolution still. The full animation is decoded
						// only when the list is not scrolling, and clearing the tag marks it as
						// done. During a scroll, the path stays in the tag for the idle handler.
						if (mediaPath.endsWith(".gif")) {

							Commons.setLowResImage(image, mediaPath);
							if (!scrolling) {
								GifDrawable gifFromPath = null;
								try {
									gifFromPath = new GifDrawable(mediaPath);
								} catch (IOException e) {
									e.printStackTrace();
								}
								// If decoding failed, gifFromPath is still null and the image is
								// left without a drawable.
								image.setImageDrawable(gifFromPath);
								image.setTag(null);
							}
						}

						else {
							Commons.logIt("Loading image with loader");
							Commons.loadImage(imageLoader, "file://"+mediaPath, image);
						}
						
					}
				} else {
					image.setImageResource(R.drawable.no_media_bandage);
					if (feed.getNotSentYet() == Commons.DOWNLOADING_MEDIA) {
						pbar.setVisibility(View.VISIBLE);
					} else {
						retryDownload.setVisibility(View.VISIBLE);
						retryDownload.setOnClickListener(new View.OnClickListener() 
						{
							@Override
							public void onClick(View v) {
								TazaThreadPoolExecutor.getInstance().queueJob(new ReDownloadMediaFile(
										new PostObject(context, feed.getText(), feed.getMediaType(), feed.getJsonPermission(), feed.getId(), feed.getMediaURL(), feed.getMsisdn())));

							}
						});
						
					}
				}
			}
			
			if (mediaType == Commons.AUDIO_POST) {

					mediaPath = feed.getAudioUrl();


				if (feed.getNotSentYet() == Commons.INCOMING_MESSAGE || feed.getNotSentYet()==	Commons.SENT_SUCCESSFULLY
                        || feed.getNotSentYet()==	Commons.NOT_SENT_YET
                        )
				{

						feedPlayButton.setVisibility(View.VISIBLE);
						feedPlayButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_VIEW);
								intent.setDataAndType(Uri.parse("file://" + feed.getMediaURL()), "audio/*");
								context.startActivity(intent);
							}
						});

				} else {
					image.setImageResource(R.drawable.no_media_bandage);
					if (feed.getNotSentYet() == Commons.DOWNLOADING_MEDIA) {
						pbar.setVisibility(View.VISIBLE);
					} else {
						retryDownload.setVisibility(View.VISIBLE);
						Commons.logIt("sheko", "audio url " + feed.getAudioUrl());
						retryDownload.setOnClickListener(new View.OnClickListener() 
						{
							@Override
							public void onClick(View v) {
								TazaThreadPoolExecutor.getInstance().queueJob(new ReDownloadMediaFile(
										new PostObject(context, feed.getText(), feed.getMediaType(), feed.getJsonPermission(), feed.getId(), feed.getMediaURL(), feed.getMsisdn())));

							}
						});

					}
				}
			}
			
			// Same status handling as image posts, but the picture always goes through the image
			// loader, with no GIF handling.
			if( mediaType == Commons.CIRCLE_IMAGE_POST)
			{
				if (feed.getMediaURL()!=null) {

					try {
						mediaPath = new JSONArray(feed.getMediaURL()).getString(0);
					} catch (JSONException e) {
						mediaPath=feed.getMediaURL();
						e.printStackTrace();
					}

				}
				
				if (feed.getNotSentYet() == Commons.INCOMING_MESSAGE || feed.getNotSentYet()==	Commons.SENT_SUCCESSFULLY || feed.getNotSentYet()==	Commons.NOT_SENT_YET)
				{

					
					if (mediaPath != null && new File(mediaPath).exists()) {
						image.setVisibility(View.VISIBLE);
						image.setTag(mediaPath);
						Commons.loadImage(imageLoader, "file://"+mediaPath,image);
						
						
					}
				} else {
					image.setImageResource(R.drawable.no_media_bandage);
					if (feed.getNotSentYet() == Commons.DOWNLOADING_MEDIA) {
						pbar.setVisibility(View.VISIBLE);
						
					} else {
						retryDownload.setVisibility(View.VISIBLE);
						retryDownload.setOnClickListener(new View.OnClickListener() 
						{
							@Override
							public void onClick(View v) {
								TazaThreadPoolExecutor.getInstance().queueJob(new ReDownloadMediaFile(
										new PostObject(context, feed.getText(), feed.getMediaType(), feed.getJsonPermission(), feed.getId(), feed.getMediaURL(), feed.getMsisdn())));
							}
						});
						
					}
				}
			}
		
			// Only the first collage image is drawn on the card. The full-screen button passes the
			// whole mediaURL array to FullScreenCollage.
			if (mediaType == Commons.COLLAGE_POST) {
				if (feed.getMediaURL()!=null) {

					try {
						mediaPath = new JSONArray(feed.getMediaURL()).getString(0);
					} catch (JSONException e) {
						mediaPath=feed.getMediaURL();
						e.printStackTrace();
					}

				}

				if (feed.getNotSentYet() == Commons.INCOMING_MESSAGE || feed.getNotSentYet()==	Commons.SENT_SUCCESSFULLY || feed.getNotSentYet()==	Commons.NOT_SENT_YET)
				{

					if(mediaPath != null && new File(mediaPath).exists()) {
						image.setVisibility(View.VISIBLE);
						Commons.loadImage(imageLoader, "file://"+mediaPath,image);
						fullScreenButton.setVisibility(View.VISIBLE);
						fullScreenButton.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent i=new Intent(context,FullScreenCollage.class).putExtra("media_url", feed.getMediaURL());
								context.startActivity(i);
							}
						});
						
						
					}
				} else {
					image.setImageResource(R.drawable.no_media_bandage);
					if (feed.getNotSentYet() == Commons.DOWNLOADING_MEDIA) {
						pbar.setVisibility(View.VISIBLE);
						
					} else {
						retryDownload.setVisibility(View.VISIBLE);
						retryDownload.setOnClickListener(new View.OnClickListener() 
						{
							@Override
							public void onClick(View v) {
								TazaThreadPoolExecutor.getInstance().queueJob(new ReDownloadMediaFile(
										new PostObject(context, feed.getText(), feed.getMediaType(), feed.getJsonPermission(), feed.getId(), feed.getMediaURL(), feed.getMsisdn())));
							}
						});
						
					}
				}
			}
			// The image area is always shown for video. The checks run in this order: downloading,
			// download failed, then upload states. Those last states are checked only when a path
			// is set and the thumbnail file exists.
			if (mediaType == Commons.VIDEO_POST) {
				image.setVisibility(View.VISIBLE);
				if (feed.getMediaURL()!=null) 
					mediaPath = feed.getMediaURL();

					 if (feed.getNotSentYet() == Commons.DOWNLOADING_MEDIA)
					 {
					        pbar.setVisibility(View.VISIBLE);
					 }else if (feed.getNotSentYet() == Commons.DOWNLOADING_MEDIA_FAILED)
					 {
						image.setImageResource(R.drawable.no_media_bandage);
						retryDownload.setVisibility(View.VISIBLE);
						retryDownload.setOnClickListener(new View.OnClickListener() 
						{
							@Override
							public void onClick(View v) {
								TazaThreadPoolExecutor pool=TazaThreadPoolExecutor.getInstance();
								Commons.logIt("active threads are = "+pool.getActiveCount());
								// Retries are queued only while at most 6 pool threads are active.
								// For example, with 7 active threads the user gets the toast
								// instead.
								if( pool.getActiveCount() <= 6 )
									pool.queueJob(new ReDownloadMediaFile(
											new PostObject(context, feed.getText(), feed.getMediaType(), feed.getJsonPermission(), feed.getId(), feed.getMediaURL(), feed.getMsisdn())));
								else Commons.ToastIt(context,"Many files are being downloaded, please try again after all is done");
							}
						});
							
					 }
					 else if (!TextUtils.isEmpty(mediaPath)) {
							if( new File(feed.getThumbnail()).exists() )
							{	
									Commons.loadVideoImage(imageLoader, "file://"+feed.getThumbnail(), image);
								
								if (feed.getNotSentYet() == Commons.VIDEO_NOT_SENT_YET) 
								{
									uploadingImageProgressBar.setVisibility(View.VISIBLE);
									feedCancelRequest.setVisibility(View.VISIBLE);
									feedCancelRequest.setOnClickListener(new OnClickListener() {
										
										@Override
										public void onClick(View v) {
											// Cancels the queued or running upload for this row's
											// id.
											TazaThreadPoolExecutor.cancelRequest((long) feed.getId());
											Commons.logIt("thread", "after cancel all");
										}
									});
								} 
								else if (feed.getNotSentYet() == Commons.VIDEO_SENDING_FAILED) 
								{
									retry.setVisibility(View.VISIBLE);
									retry.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											TazaThreadPoolExecutor threadPool=TazaThreadPoolExecutor.getInstance();
											// Resends are allowed at a lower limit than downloads,
											// at most 4 active threads.
											if( threadPool.getActiveCount() <= 4 )
											{
												threadPool.queueJob(new ResendVideoRunnable(
														new PostObject(context, feed.getText(), feed.getMediaType(),  feed.getJsonPermission(), feed.getId(), feed.getMediaURL(), feed.getUuid())));
												
											}
											else Commons.ToastIt(context,"Many files are being uploaded, please try again after all is done");
										}
									});
								} else {
									feedPlayButton.setVisibility(View.VISIBLE);
									feedPlayButton.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											Intent intent = new Intent();
											intent.setAction(Intent.ACTION_VIEW);
											intent.setDataAndType(Uri.parse("file://" + feed.getMediaURL()), "video/*");
											context.startActivity(intent);
										}
									});
								}
							}
							else 
							{
								feedPlayButton.setVisibility(View.GONE);
							}
				}
			}
			
			// For text posts with a link, the first link that yields a video id has its thumbnail
			// and play button loaded. The loop stops there, so later links are ignored.
			if (mediaType == Commons.TEXT_POST && feed.getText().contains("http"))// link preview
			{
				ArrayList<String> linksArrayList = Commons
						.extractLinks(feed.getText(),false);
				for (int i = 0; i < linksArrayList.size(); i++) {
					String ytId = Commons.extractYTId(linksArrayList.get(i));
					if (ytId != null) {
						Commons.loadYoutTubeImage(imageLoader,"http://img.youtube.com/vi/"+ ytId+ "/1.jpg", image, feedPlayButton, ytId, context);
						break;
					}
				}
				
			}
			else if( mediaType == Commons.URL_POST )// showing linkpreview 
			{
				Commons.logIt("Link Preview", "mediaUrl "+feed.getMediaURL());
				try {
					if(feed.getMediaURL()!=null)
					Commons.loadImageWithListener(imageLoader, new JSONArray(feed.getMediaURL()).getString(0),image);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			TextView from = (TextView) view.findViewById(R.id.from);
		// Shows first and second name when a first name is stored, and the sender number
		// otherwise.
		if (!TextUtils.isEmpty(feed.getFirstName()))
			from.setText(String.valueOf(feed.getFirstName() + " "+ feed.getSecondtName()));
		else from.setText(String.valueOf(feed.getMsisdn()));
			
		
		}
		
		
		
		}

	/**
	 * On a worker thread, this resyncs contacts, gets a push registration id, and posts it with
	 * the user token as a multipart form. The id is stored locally only on HTTP 200. A failed
	 * upload therefore leaves no stored id, and the next onCreate registers again.
	 */
	private void registerInBackground() {
	    new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = null;
				new ContactsManager(context).reSyncContact();
				
				
				if (gcm == null)
				{
					gcm = GoogleCloudMessaging.getInstance(context);
				}
	            try {
					
				regid = gcm.register(SENDER_ID);
				// The message goes to onPostExecute, which does nothing with it.
				msg = "Device registered, registration ID=" + regid;

	            } catch (IOException ex) {
	                msg = "Error :" + ex.getMessage();
					// Resetting to empty skips the upload below, because that step needs a
					// non-empty id.
					regid="";
	            }
				if (regid.length() > 0) {
					try {
						MultipartUtility multipart = new MultipartUtility("https://dc.myapp.example"
								+ "/users/update/" +  Commons.getMsisdn(context),
								"UTF-8");

						multipart.addFormField("token",
								Commons.getToken(context));
						multipart.addFormField("gcm_regid", regid);
						HttpResponseObj response = multipart.finish2();
						int respCode = response.getHttpRespCode();
						if (respCode == HttpURLConnection.HTTP_OK) {
						    new Gcm(getActivity()).storeRegistrationId(context, regid);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
	            return msg;
	        }

	        @Override
	        protected void onPostExecute(String msg) {
	        }
	    }.execute(null, null, null);
	}
   
@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		Intent i = new Intent(getActivity(), SingleFragmentActivityTmp.class);
		DBHelper.FeedCursor feedCursor = (DBHelper.FeedCursor) getListAdapter().getItem(position);
		final Feed feed = feedCursor.getFeed();
		View firstChile = getListView().getChildAt(0);
		int top = 0;
		if (firstChile != null)
		top = firstChile.getTop();				
		

		
		
		// Posts still uploading, or that failed to upload, only show a toast. Everything else
		// opens the comment screen.
		switch (feed.getNotSentYet()) {
		case Commons.NOT_SENT_YET:
			Commons.ToastIt(context, "Post wasn't uploaded successfully...");
			break;
		case Commons.VIDEO_SENDING_FAILED:
			Commons.ToastIt(context, "Video wasn't uploaded successfully...");
			break;
		case Commons.VIDEO_NOT_SENT_YET:
				Commons.ToastIt(context, "Video is still uploading...");
				break;
		case 9:
			Commons.ToastIt(context, "Your group is empty...");
			break;
		default://open another activity for comments
			// Rows from a reserved sender without a comment id leave the switch here, so tapping
			// them opens nothing.
			if (feed.getMsisdn()< Commons.RESERVED_MSISDNS && feed.getCid() == null)//check if not server msg
				break;
			Bundle args=new Bundle();
			 args.putSerializable(SingleShekoFragment.EXTRA_FEED, feed);
			 i.putExtras(args);
		// Records whether the post had waiting comments. The reload that follows the return from
		// the comment screen then keeps the position without showing the go-up bar.
		if (feed.getWaiting() > 0) {
			commentWaiting=true;
		}
		else {
			commentWaiting=false;}
			startActivity(i);
			getActivity().overridePendingTransition(R.anim.rotate_out, R.anim.rotate_in);
		}
	

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new FeedListCursorLoader(getActivity());
	}

	/**
	 * Row counts of the previous and the latest load. Their difference is used to keep the same
	 * post in view when rows are added or removed above it.
	 */
	private int lastCount=0;
	private int currentCount=0;

	@Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) 
    {

     	lastCount=currentCount;

		// The first visible position and its pixel offset are captured before the adapter is
		// replaced, so the scroll position can be restored afterwards.
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = 0;
		if (v==null)
		top = 0;
		else top = v.getTop();
    	// A new adapter is built for every load. The cast requires the loader to deliver a
    	// DBHelper.FeedCursor.
    	FeedCursorAdapter adapter = new FeedCursorAdapter(getActivity(), (DBHelper.FeedCursor)cursor);
		adapter.changeCursor(cursor);
		currentCount = adapter.getCount();
		Commons.logIt("currentCount "+currentCount);
		setListAdapter(adapter);

		// The first load, where lastCount is 0, leaves the list at the top. Later loads shift the
		// selection by the change in count. For example, index 4 with a count going from 10 to 13
		// selects row 7 at the same offset, and the go-up bar appears. A count going from 10 to 8
		// selects row 2.
		if ((!(commentWaiting )) && (lastCount != 0))
		{
			if(lastCount<currentCount) {
					goupBarController.showUndoBar(false, getString(R.string.goup_bar_message),null);
					getListView().setSelectionFromTop(index + (currentCount-lastCount), top);
			}
			else if( lastCount == currentCount )
			{
					getListView().setSelectionFromTop(index + (currentCount-lastCount), top);
			}
			else {
				getListView().setSelectionFromTop(index + (currentCount-lastCount), top);
			}
		}
		// After returning from the comment screen, the position is shifted the same way but
		// without the bar. The flag is then cleared so it applies to one load only.
		if (commentWaiting){
			if (!(lastCount == 0))
						getListView().setSelectionFromTop(index + (currentCount-lastCount), top);

			commentWaiting=false;
		}
    }

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Dropping the adapter releases the cursor that the loader is about to close.
		setListAdapter(null);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// Stores the long-pressed row so that onContextItemSelected knows which post the chosen
		// action applies to.
		DBHelper.FeedCursor feedCursor = (DBHelper.FeedCursor)getListAdapter().getItem(info.position);
		menuFeed = feedCursor.getFeed();
		getActivity().getMenuInflater().inflate(R.menu.feed_context_menu, menu);
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		

		case R.id.menu_item_delete_post:
			// The post is queued for undo before it is deleted. onUndo then re-inserts it through
			// undoDeletePost with the same id.
			undoBarController.context = context;
			undoBarController.feedArray.add(menuFeed);
			undoBarController.showUndoBar(false, getString(R.string.undo_bar_message),null);
			deletePosts(menuFeed);
			return true;
		
		case R.id.menu_item_copy_post_text:
			// The legacy text clipboard is used before Honeycomb, and ClipData on later versions.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				android.text.ClipboardManager clipboard = (android.text.ClipboardManager)getActivity().getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE); 
				clipboard.setText(menuFeed.getText());
				}
			else
			{
				android.content.ClipboardManager clipboard = (android.content.ClipboardManager)getActivity().getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE); 
				android.content.ClipData clip = android.content.ClipData.newPlainText("Comment",menuFeed.getText()); 
				clipboard.setPrimaryClip(clip);
			}
			return true;
			
		case R.id.menu_item_forward_post:
			Intent i=new Intent(getActivity(),NewPostAct.class);
			i.putExtra("NewPostAct.text", menuFeed.getText());
			// URL posts are forwarded as plain text posts. The raw mediaURL is still passed as
			// filePath.
			if (menuFeed.getMediaType()==Commons.URL_POST)
			i.putExtra("NewPostAct.mediaType", Commons.TEXT_POST);
			else i.putExtra("NewPostAct.mediaType", menuFeed.getMediaType());
			i.putExtra("NewPostAct.filePath", menuFeed.getMediaURL());
			Commons.logIt("menuFeed.getMediaURL() "+menuFeed.getMediaURL());
		    startActivity(i);
		    getActivity().overridePendingTransition(R.anim.single_sheko_slide_in, R.anim.single_sheko_slide_out);
			return true;
		case R.id.menu_item_call_contact:
		    // ACTION_CALL dials the sender number directly, which requires the CALL_PHONE
		    // permission.
		    String uri = "tel:" + String.valueOf(menuFeed.getMsisdn());
		    Intent intent = new Intent(Intent.ACTION_CALL);
		    intent.setData(Uri.parse(uri));
		    startActivity(intent);
			return true;
			
		case R.id.menu_item_share:
			Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		    String shareBody = menuFeed.getText()+"\n\n\nI'm sharing this post from my Taza app, try it myapp.example/store\nYours";
		    sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
		    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
		    sharingIntent.setType("image/*");
		    if(menuFeed.getMediaType()==Commons.COLLAGE_POST || menuFeed.getMediaType()==Commons.IMAGE_POST){
		    	try {
					sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(new File(new JSONArray(menuFeed.getMediaURL()).getString(0))));
				} catch (JSONException e) {
					e.printStackTrace();
				}
		    }
		    startActivity(Intent.createChooser(sharingIntent, "Share via"));
		    return true;
		    
		default:
		return super.onContextItemSelected(item);
	}
	}
	
	private void registerReceiver(){
        	// Unregistering first means that a repeated call replaces the registration instead of
        	// adding a second one.
        	unregisterReceiver();
            IntentFilter intentToReceiveFilter = new IntentFilter();
            intentToReceiveFilter.addAction(NotificationService.PROGRESS_UPDATE_ACTION);
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(progressReceiver, intentToReceiveFilter);
            mReceiversRegistered = true;
    }
    
    private void unregisterReceiver(){
        if(mReceiversRegistered) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(progressReceiver);
            mReceiversRegistered = false;
        }
    }
    private final BroadcastReceiver progressReceiver =  new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(NotificationService.PROGRESS_UPDATE_ACTION)){
				// -1 is the default when an extra is missing. A missing row id means the update is
				// ignored.
				int progress = intent.getIntExtra("progress", -1);
				long rowId = intent.getLongExtra("rowId", -1);
				if(rowId != -1)
					onProgressUpdate(rowId, progress);
			}
		}
	};
	
    protected void onProgressUpdate(long rowId, int progress){
    	ListView listView = mListView;
    	int first = listView.getFirstVisiblePosition();
    	int last  = listView.getLastVisiblePosition();
    	// -2 reports an upload that is too large. Any other value is a progress amount for the row
    	// with that id.
    	if( progress  == -2 )// indicate a large file error
    	{
    		Commons.logIt("Video is too big progress == -1");
    		Commons.ToastIt(context,"Video is too big");
    	} 
    	else for (int i=0; i<= last-first; i++) {
    		DBHelper.FeedCursor feedCursor = (DBHelper.FeedCursor)getListAdapter().getItem(i+first);
    		Feed feed = feedCursor.getFeed();
			if (feed.getNotSentYet() == Commons.VIDEO_NOT_SENT_YET) {
				if (feed.getId() == rowId) {
					View v = listView.getChildAt(i);
					if (v!=null) {
						// The progress bar comes from the tag set in bindView, so only uploading
						// video rows that are currently on screen are updated.
						ProgressBar pbar = (ProgressBar) v.getTag();
						Commons.logIt("progress "+progress);
						pbar.setProgress(progress);
					}
				}
			}
    	}
    }
    
    /**
     * Notification id 0 is cleared both when the view is created and on every resume.
     */
    public static void CancelNotification(Context ctx, int notifyId) {
	    NotificationManager nMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
	    nMgr.cancel(notifyId);  
	}
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.shekomako_listview, container,false);

		// The bar controllers get this fragment as their listener. They must exist before
		// onLoadFinished or a delete action uses them.
		goupBarController = new GoupBarController(view.findViewById(R.id.goUpBar), this);
		undoBarController=new UndoBarController(view.findViewById(R.id.undoBar), this);
		fl = (FrameLayout)view.findViewById(R.id.parentLayout);
		
		ListView listView=(ListView ) view.findViewById(android.R.id.list);
		// Registering the list view is what makes a long press call onCreateContextMenu with the
		// row position.
		registerForContextMenu(listView);
		ShekoMakoFragment.CancelNotification(context, 0);
		swipeContainer =
			    (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshContainer);
				swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				    @Override
				    public void onRefresh() {
				    	// Pulling down to refresh runs the backend sync. The spinner stops in
				    	// synAll's onPostExecute.
				    	callSyncAll();
				    }
				});
				// Configure the refreshing colors
				swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright, 
				        android.R.color.holo_green_light, 
				        android.R.color.holo_orange_light, 
				        android.R.color.holo_red_light);
		

		return view;        
	}
	
	public void callSyncAll()
	{
		synAll();
	}
	
	private void synAll()
	{

		 	// The sync runs on a worker thread. Afterwards the UI thread stops the refresh spinner
		 	// and notifies the feed URI. The task always reports true.
		 	new AsyncTask<Void, Void, Boolean>() {
			 	protected Boolean doInBackground(Void... params) {
			 		new GcmFunctions(context).syncWithBackend();
			 		return true;
		    	}
			 	protected void onPostExecute(Boolean success) {
			 		swipeContainer.setRefreshing(false);
			 		context.getContentResolver().notifyChange(Uri.parse("content://com.obberix.android/feed"), null);
			 	
		    	}
			}.execute(null, null, null);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		  super.onViewCreated(view, savedInstanceState);
	        getListView().setOnScrollListener(new OnScrollListener()
	        {
	                GifDrawable gifFromPath = null;
	                View cardView;
						@Override
						public void onScrollStateChanged(final AbsListView view, int scrollState) {
							// Fling and touch scrolling set the shared flag, so bindView defers
							// GIF decoding. On idle, each visible card whose tag still holds a
							// .gif path gets its animation decoded, and the tag is cleared so it
							// is not decoded twice.
							final int count = view.getChildCount();

					        switch (scrollState)
					        {
					                case OnScrollListener.SCROLL_STATE_FLING:
					                   
					                	scrolling=true;
					                	break;
					                case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					                
					                	scrolling=true;
					                	break;
					                case OnScrollListener.SCROLL_STATE_IDLE:
					                	Commons.logIt("Sheko", "visibleImage1 " +count );
					               	
						                for (int i = 0; i < count; i++) {
						                	
						                	cardView = view.getChildAt(i);
						                	GifImageView imgView = (GifImageView) cardView.findViewById(R.id.feed_imageView);
						                	
						                		if(imgView != null)
						                		{
						                		// bindView sets these tags only to path strings or
						                		// null, so the cast holds.
						                		String tag =(String)imgView.getTag();
						                	if (tag!=null&&tag.endsWith(".gif")) {
													try {
														gifFromPath = new GifDrawable(tag);
														imgView.setImageDrawable(gifFromPath);
													} catch (IOException e) {
														e.printStackTrace();
													}
						                			imgView.setTag(null);
						                		}
						                	}
						                	// scrolling is cleared inside the loop, so it is reset
						                	// only when at least one child is visible.
						                	scrolling=false;
					                	}
						                break;
					                
					        }
						}
						
						@Override
						public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
						}
	        });
		
		
	}
	
	private void deletePosts(final Feed feed)
	{
		new AsyncTask<Void, Void, String>() 
		{
			// The DBHelper is fetched when the task is created on the UI thread. The delete runs
			// on a worker thread, and the change notification is sent afterwards on the UI thread.
			DBHelper dbhelper = DBHelper.getInstance(context);
			 protected String doInBackground(Void... params) 
			 {
				 dbhelper.deleteFeedPost(feed.getId());
			 		return "done";
		     	 }
			 protected void onPostExecute(String string) 
			 {
				 context.getContentResolver().notifyChange(Uri.parse("content://com.obberix.android/feed"), null);
			 }
		}.execute(null, null, null);
	}
	
	private void undoDeletePost(final Feed feed)
	{
		new AsyncTask<Void, Void, String>() 
		{
			DBHelper dbhelper = DBHelper.getInstance(context);
			 protected String doInBackground(Void... params) 
			 {
				 // Uses the later of the post time and the last comment time, then divides by 1000
				 // to go from milliseconds to seconds. For example, 12345678 ms becomes 12345 s.
				 long ts = feed.getTs();
				 
				 if (feed.getCommentTs() >= feed.getTs())
				 {
						ts = feed.getCommentTs();
				 }
				 ts /= 1000;
				 // The post is saved again with its original id, status, media type, thumbnail and
				 // uuid, so it comes back as the same row that was deleted.
				 dbhelper.newSaveFeed(String.valueOf(feed.getId()),String.valueOf(feed.getMsisdn()) , feed.getText(), feed.getMediaURL(),
						 ts, feed.getJsonPermission(), feed.getCid(),
						 feed.getNotSentYet(), feed.getMediaType(), feed.getThumbnail(), feed.getUuid());
				 
		    	 return "done";
		     	 }
			 protected void onPostExecute(String string) 
			 {
				 context.getContentResolver().notifyChange(Uri.parse("content://com.obberix.android/feed"), null);
			 }
		}.execute(null, null, null);
	}
	
}
