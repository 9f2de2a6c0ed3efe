/*
 * Full-screen pager that shows one or more local image files, each handled by a touch listener.
 * onCreate reads the intent extras and starts loadImages. That task either queries the comment
 * images stored for cid or uses the single filePath, then installs SamplePagerAdapter and jumps to
 * the page whose row id was passed. Each page wraps a GifImageView in a black layout, decoding
 * .gif files directly and other files through the image loader. The pager's locked state survives
 * recreation through the saved instance state.
 */
package com.obberix.android;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.thuytrinh.android.collageviews.MultiTouchListener;

import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class ViewPagerActivity extends Activity {

    private static final String ISLOCKED_ARG = "isLocked";

    private ViewPager mViewPager;
    private String cid;
    private boolean multiImages;
    private MenuItem menuLockItem;
    private int rowId;
    /**
     * Index of the page to open first; written on the background thread in loadImages, read in
     * onPostExecute, and left at 0 when no row matches rowId.
     */
    private int position;
    private String filePath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_pager);

        mViewPager = (HackyViewPager) findViewById(R.id.view_pager);

        Bundle extras = getIntent().getExtras();
        // Missing extras fall back to these defaults; since multiImages defaults to true, the
        // database is queried for cid unless told otherwise.
        cid = extras.getString("cid", "false");
        rowId = extras.getInt("rowId", -1);
        filePath = extras.getString("filePath","");
        multiImages = extras.getBoolean("multiImages", true);

        loadImages(this,cid,rowId,filePath);


        // Restores the lock flag written by onSaveInstanceState; the cast relies on the layout
        // supplying a HackyViewPager, as onCreate already assumes.
        if (savedInstanceState != null) {
            boolean isLocked = savedInstanceState.getBoolean(ISLOCKED_ARG, false);
            ((HackyViewPager) mViewPager).setLocked(isLocked);
        }

    }

    /**
     * Guards the cast in onSaveInstanceState.
     */
    private boolean isViewPagerActive() {
        return (mViewPager != null && mViewPager instanceof HackyViewPager);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (isViewPagerActive()) {
            outState.putBoolean(ISLOCKED_ARG, ((HackyViewPager) mViewPager).isLocked());
        }
        super.onSaveInstanceState(outState);

    }

    /**
     * Reads image paths off the main thread. For comment rows with _id 5, 8 and 12 and rowId 8,
     * images gets the three img_url values in cursor order and position becomes 1, so the pager
     * opens on the second image.
     */
    private void loadImages(final Context context,final String cid, final int rowId,final String filePath) {
        new AsyncTask<Void, Void, String[]>() {

            DBHelper dbhelper = DBHelper.getInstance(context);

            @Override
            protected String[] doInBackground(Void... params) {

                String[] images;

                if(multiImages) {
                    Cursor commentImages = dbhelper.queryCommentImages(cid);

                    images = new String[commentImages.getCount()];

                    int i = 0;
                    while (commentImages.moveToNext()) {
                        int cursor_row_id = commentImages.getInt(commentImages.getColumnIndex("_id"));
                        if(rowId == cursor_row_id)
                        {
                            position = i;
                        }
                        images[i++] = commentImages.getString(commentImages.getColumnIndex("img_url"));


                    }
                    commentImages.close();
                }
                else
                {
                    images = new String[]{filePath};
                }

                return images;
            }

            // Runs on the main thread; setCurrentItem follows setAdapter so the index refers to
            // the new pages.
            @Override
            protected void onPostExecute(final  String[] images) {
                mViewPager.setAdapter(new SamplePagerAdapter(images));
                mViewPager.setCurrentItem(position);

            }


        }.execute(null,null,null);

    }

    class SamplePagerAdapter extends PagerAdapter {

        private ImageLoader imageLoader = ImageLoader.getInstance();
        String[] images;

        public SamplePagerAdapter(String[] images) {
            this.images = images;
        }

        @Override
        public int getCount() {
            return images.length;
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {


            GifImageView photoView = new GifImageView(container.getContext());
            // GIFs bypass the image loader and go through GifDrawable; if the file cannot be read,
            // the IOException is printed and the page gets a null drawable.
            if(images[position].endsWith(".gif")) {
                GifDrawable gifFromPath = null;
                try {
                    gifFromPath = new GifDrawable(images[position]);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                photoView.setImageDrawable(gifFromPath);
                photoView.setTag(null);
            }
            else {
                Commons.loadImage(imageLoader, "file://" + images[position], photoView);

            }

            // The black RelativeLayout is the page object added to the container and returned, so
            // destroyItem and isViewFromObject work with it rather than with the image view.
            RelativeLayout rll      = new RelativeLayout(container.getContext());
            rll.setBackgroundColor(Color.BLACK);
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
            rll.addView(photoView, rlp);
            container.addView(rll);


            // Touch gestures on the image go to MultiTouchListener; the wrapper layout gets no
            // listener.
            photoView.setOnTouchListener(new MultiTouchListener());

            return rll;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

}
