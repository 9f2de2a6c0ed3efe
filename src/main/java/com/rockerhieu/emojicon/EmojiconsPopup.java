/*
 * Builds a popup whose ViewPager holds eight pages, with the recents grid first, and links each
 * tab button to its page. setSizeForSoftKeyboard must be called for keyboard tracking. Its layout
 * listener sizes the popup to the keyboard, reports open and close changes, and performs any show
 * that showAtBottomPending deferred. The grids read the listener fields and mUseSystemDefault from
 * this object and report taps back through addRecentEmoji.
 */
package com.rockerhieu.emojicon;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;

import com.rockerhieu.emojicon.emoji.Emojicon;
import com.rockerhieu.emojicon.emoji.Nature;
import com.rockerhieu.emojicon.emoji.Objects;
import com.rockerhieu.emojicon.emoji.People;
import com.rockerhieu.emojicon.emoji.Places;
import com.rockerhieu.emojicon.emoji.Symbols;

/**
 * Emoji keyboard shown over the soft keyboard: recents, the five emoji sets, stickers and sound
 * stickers, one page per tab.
 */
public class EmojiconsPopup extends PopupWindow implements EmojiconRecents {

	public interface OnSoftKeyboardOpenCloseListener {
		void onKeyboardOpen(int keyBoardHeight);
		void onKeyboardClose();
	}

	public interface OnEmojiconBackspaceClickedListener {
		void onEmojiconBackspaceClicked(View v);
	}

	View rootView;
	Context mContext;
	/**
	 * Passed to each EmojiconGridView's adapter.
	 */
	boolean mUseSystemDefault;
	/**
	 * isOpened holds the last keyboard state the layout listener saw. pendingOpen records a show
	 * that was requested while the keyboard was down.
	 */
	private boolean isOpened = false;
	private boolean pendingOpen = false;
	private View[] mEmojiTabs;
	/**
	 * Kept so that addRecentEmoji can refresh the recents page after a tap.
	 */
	private EmojiconGridView mRecentsGrid;

	/**
	 * These fields are package-private so EmojiconGridView and other classes in the package can
	 * call the listeners directly. Each may be null until its setter runs, and EmojiconGridView
	 * checks for that before calling.
	 */
	OnSoftKeyboardOpenCloseListener onSoftKeyboardOpenCloseListener;
	OnEmojiconBackspaceClickedListener onEmojiconBackspaceClickedListener;
	EmojiconGridView.OnEmojiconClickedListener onEmojiconClickedListener;
	TazaEmojiGridView.OnEmojiTa7sheeshIconClickedListener OnEmojiTa7sheeshIconClickedListener;
	TazaSoundEmojiGridView.OnSoundEmojiIconClickedListener onSoundEmojiIconClickedListener;
	TazaSoundEmojiGridView.OnSoundEmojiIconPlayButtonClickedListener onSoundEmojiIconPlayButtonClickedListener;

	public EmojiconsPopup(View rootView, Context context, boolean useSystemDefault) {
		super(context);
		this.rootView = rootView;
		this.mContext = context;
		this.mUseSystemDefault = useSystemDefault;
		setContentView(createCustomView());
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		// Starts at the keyboard_height dimension; setSizeForSoftKeyboard replaces it with the
		// measured keyboard height.
		setHeight((int) context.getResources().getDimension(R.dimen.keyboard_height));
	}

	private View createCustomView() {
		View view = LayoutInflater.from(mContext).inflate(R.layout.emojicons, null);
		final ViewPager pager = (ViewPager) view.findViewById(R.id.emojis_pager);
		// A null emoji array makes this grid show the recents list. The popup serves as both its
		// recents sink and its owner.
		mRecentsGrid = new EmojiconGridView(mContext, null, this, this);
		final View[] pages = { mRecentsGrid.rootView,
				new EmojiconGridView(mContext, People.DATA, this, this).rootView,
				new EmojiconGridView(mContext, Nature.DATA, this, this).rootView,
				new EmojiconGridView(mContext, Objects.DATA, this, this).rootView,
				new EmojiconGridView(mContext, Places.DATA, this, this).rootView,
				new EmojiconGridView(mContext, Symbols.DATA, this, this).rootView,
				new TazaEmojiGridView(mContext, this).rootView,
				new TazaSoundEmojiGridView(mContext, this).rootView };
		// All pages are built up front and kept in the array, so the pager only attaches and
		// detaches the same views and never rebuilds them.
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.length;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(pages[position]);
				return pages[position];
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the page view itself as its key, so an identity
				// comparison is enough.
				return view == object;
			}
		});

		// Tab i shows page i; the tab of the page on screen is drawn selected.
		int[] tabIds = { R.id.emojis_tab_0_recents, R.id.emojis_tab_1_people, R.id.emojis_tab_2_nature,
				R.id.emojis_tab_3_objects, R.id.emojis_tab_4_cars, R.id.emojis_tab_5_punctuation,
				R.id.emojis_ta7sheesh, R.id.emojis_sounds };
		// tabIds and pages must keep the same order and length, because a tab's index is used
		// directly as the page position.
		mEmojiTabs = new View[tabIds.length];
		for (int i = 0; i < tabIds.length; i++) {
			final int position = i;
			mEmojiTabs[i] = view.findViewById(tabIds[i]);
			mEmojiTabs[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(position);
				}
			});
		}
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				for (int i = 0; i < mEmojiTabs.length; i++) {
					mEmojiTabs[i].setSelected(i == position);
				}
			}
		});
		// The pager starts on page 0 without firing a page change, and the listener was added
		// after setAdapter, so the recents tab is marked by hand.
		mEmojiTabs[0].setSelected(true);

		view.findViewById(R.id.emojis_backspace).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onEmojiconBackspaceClickedListener != null) {
					onEmojiconBackspaceClickedListener.onEmojiconBackspaceClicked(v);
				}
			}
		});
		return view;
	}

	@Override
	public void addRecentEmoji(Context context, Emojicon emojicon) {
		// Stores the emoji in the shared recents manager, which is the same list the recents
		// grid's adapter reads, then redraws that grid.
		EmojiconRecentsManager.getInstance(context).push(emojicon);
		mRecentsGrid.mAdapter.notifyDataSetChanged();
	}

	/**
	 * Watches the root view's layout: the part of the screen below the visible frame is the soft
	 * keyboard, and the popup takes its height.
	 */
	public void setSizeForSoftKeyboard() {
		// Each call adds another layout listener, and none is removed here.
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						Rect r = new Rect();
						rootView.getWindowVisibleDisplayFrame(r);
						// The visible frame ends where the keyboard begins. For example, a 1920 px
						// root with r.bottom at 1100 gives 820 px of keyboard.
						int heightDifference = rootView.getRootView().getHeight() - r.bottom;
						// As in SoundMixerPopup, 100 px or less is taken for system bars, not a keyboard.
						if (heightDifference > 100) {
							setHeight(heightDifference);
							// The open callback fires only on a change from closed to open, while
							// the height is updated on every layout pass.
							if (!isOpened && onSoftKeyboardOpenCloseListener != null) {
								onSoftKeyboardOpenCloseListener.onKeyboardOpen(heightDifference);
							}
							isOpened = true;
							// A show deferred by showAtBottomPending happens on the first layout
							// pass that sees the keyboard open.
							if (pendingOpen) {
								showAtBottom();
								pendingOpen = false;
							}
						} else {
							// Likewise, the close callback fires once for each change from open to
							// closed.
							if (isOpened && onSoftKeyboardOpenCloseListener != null) {
								onSoftKeyboardOpenCloseListener.onKeyboardClose();
							}
							isOpened = false;
						}
					}
				});
	}

	public boolean isKeyBoardOpen() {
		return isOpened;
	}

	public void showAtBottom() {
		// Anchors the popup to the root view's window at the bottom edge with no offset. With the
		// height taken from the keyboard, it sits where the keyboard is.
		showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
	}

	/** Shows the popup now if the keyboard is up, else once the layout listener sees it open. */
	public void showAtBottomPending() {
		if (isKeyBoardOpen()) {
			showAtBottom();
		} else {
			pendingOpen = true;
		}
	}

	public void setOnSoftKeyboardOpenCloseListener(OnSoftKeyboardOpenCloseListener listener) {
		this.onSoftKeyboardOpenCloseListener = listener;
	}

	public void setOnEmojiconClickedListener(EmojiconGridView.OnEmojiconClickedListener listener) {
		this.onEmojiconClickedListener = listener;
	}

	public void setOnEmojiconBackspaceClickedListener(OnEmojiconBackspaceClickedListener listener) {
		this.onEmojiconBackspaceClickedListener = listener;
	}

	public void setOnEmojiTa7sheeshIconClickedListener(TazaEmojiGridView.OnEmojiTa7sheeshIconClickedListener listener) {
		this.OnEmojiTa7sheeshIconClickedListener = listener;
	}

	public void setOnSoundEmojiIconClickedListener(TazaSoundEmojiGridView.OnSoundEmojiIconClickedListener listener) {
		this.onSoundEmojiIconClickedListener = listener;
	}

	public void setOnSoundEmojiIconPlayButtonClickedListener(
			TazaSoundEmojiGridView.OnSoundEmojiIconPlayButtonClickedListener listener) {
		this.onSoundEmojiIconPlayButtonClickedListener = listener;
	}
}
