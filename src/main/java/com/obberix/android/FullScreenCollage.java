/*
 * Shows a collage of local image files, passed in the intent's "media_url" extra, in a
 * portrait-locked screen. Views can only be built once the RelativeLayout has a size, so the work
 * runs in a one-shot global layout listener that records that size in xValue and yValue. If the
 * extra parses as a JSON array, each entry from index 1 on becomes an ImageView a fifth of the
 * layout wide, slid and rotated into place by a shared AnimatorSet. Otherwise the extra is one
 * path, shown 300 dp wide. Every image gets a MultiTouchListener so it can be handled by touch.
 */
package com.obberix.android;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.thuytrinh.android.collageviews.MultiTouchListener;

import java.io.File;
import java.io.IOException;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

import pl.droidsonroids.gif.GifDrawable;

public class FullScreenCollage extends Activity implements Animation.AnimationListener{
    ImageLoader imageLoader;

    /**
     * Read only by onAnimationEnd, which casts each element's layout params to
     * RelativeLayout.LayoutParams, so each view must sit in a RelativeLayout.
     */
    ImageView imageViewsArray[];
    /**
     * Pixel offsets that onAnimationEnd adds to each view's left and top margins.
     */
    private float amountToMoveRight =100;
    private float amountToMoveDown = 100;
    public static String FILE_PATH = "CollageActivity.filePath";
    /**
     * Layout width and height in pixels; they stay 0 until onGlobalLayout runs and then set the
     * tile size and the animation start and end points.
     */
    int xValue, yValue;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.full_screen_collage);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        imageLoader = ImageLoader.getInstance();
        // Returning true consumes every touch on the background view, so touches there do not pass
        // to views behind it.
        findViewById(R.id.fullScreenCollageBgView).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        final RelativeLayout collageRelativeLayout = (RelativeLayout) findViewById(R.id.fullScreenCollageRelativeLayout);
        // In onCreate the layout has not been measured and reports 0 by 0, so the sizes are read
        // once the first layout pass has finished.
        collageRelativeLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener is removed before any view is added, because addView causes new
                // layout passes that would otherwise run this body again; the removal method was
                // renamed at API 16.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    collageRelativeLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    collageRelativeLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                xValue = collageRelativeLayout.getWidth();
                yValue = collageRelativeLayout.getHeight();
                Commons.logIt(String.valueOf(xValue));
                Commons.logIt(String.valueOf(yValue));
                try {
                    // The JSONArray constructor throws JSONException when the extra is not a JSON
                    // array, and that exception is what selects the single-file branch in the
                    // outer catch.
                    JSONArray jsonArr = new JSONArray(getIntent().getExtras().getString("media_url"));
                    // The layout size is in pixels, so a tile is a fifth of it: 1080/5 = 216 px.
                    int width = xValue/5;
                    int height = yValue/5;
                    // One set serves the whole loop: each case adds its three animators to this
                    // same set and calls start on it again.
                    AnimatorSet animSetXY = new AnimatorSet();
                    animSetXY.setDuration(400);
                    // k starts at 1 to match j, so it equals the array length only when every
                    // entry from index 1 is missing; with length 4 and three missing files, k goes
                    // 1, 2, 3, 4 and the activity finishes.
                    int k=1;
                    // Index 0 is never displayed.
                    for(int j=1; j<jsonArr.length(); j++)
                    {
                        try {
                            ImageView imgView = new ImageView(FullScreenCollage.this);
                            imgView.setLayoutParams(new ViewGroup.LayoutParams(width,
                                    ViewGroup.LayoutParams.WRAP_CONTENT));
                            collageRelativeLayout.addView(imgView);
                            // A missing file still gets its view added and a load attempt, and
                            // finish() does not stop the loop, so the remaining entries are still
                            // processed.
                            if(!new File(jsonArr.getString(j)).exists())
                            {
                                k++;
                                if(k==jsonArr.length())
                                {
                                    finish();
                                    Commons.ToastIt(FullScreenCollage.this, "All collage images have been deleted");
                                }

                            }
                            Commons.loadImage(imageLoader, "file://"+jsonArr.getString(j),
                                    imgView);
                            imgView.setOnTouchListener(new MultiTouchListener());
                            // Only entries 1 to 5 are animated; views for later entries stay where
                            // the layout puts them.
                            switch (j) {
                                case 1: {

                                    // Odd entries enter from the right and even ones from the
                                    // left, rotating 35 degrees in alternating directions. All end
                                    // centred: with 1080 px and a 216 px tile, (1080 - 216) / 2 =
                                    // 432. End heights step down: with yValue 1920 they are 192,
                                    // 213, 240, 384 and 480 px.
                                    ObjectAnimator anim1 = ObjectAnimator.ofFloat(imgView, "translationX", new float[]{xValue, (xValue-width)/2});
                                    ObjectAnimator anim2 = ObjectAnimator.ofFloat(imgView, "translationY", new float[]{yValue, yValue / 10});
                                    ObjectAnimator anim3 = ObjectAnimator.ofFloat(imgView, "rotation", new float[]{0, 35});
                                    animSetXY.setStartDelay(10);
                                    animSetXY.playTogether(anim1, anim2, anim3);
                                    animSetXY.start();
                                    break;
                                }
                                case 2: {

                                    ObjectAnimator anim1 = ObjectAnimator.ofFloat(imgView, "translationX", new float[]{-xValue, (xValue-width)/2});
                                    ObjectAnimator anim2 = ObjectAnimator.ofFloat(imgView, "translationY", new float[]{yValue, yValue / 9});
                                    ObjectAnimator anim3 = ObjectAnimator.ofFloat(imgView, "rotation", new float[]{0, -35});
                                    animSetXY.setStartDelay(10);
                                    animSetXY.playTogether(anim1, anim2, anim3);
                                    animSetXY.start();
                                    break;
                                }
                                case 3: {

                                    ObjectAnimator anim1 = ObjectAnimator.ofFloat(imgView, "translationX", new float[]{xValue, (xValue-width)/2});
                                    ObjectAnimator anim2 = ObjectAnimator.ofFloat(imgView, "translationY", new float[]{yValue, yValue / 8});
                                    ObjectAnimator anim3 = ObjectAnimator.ofFloat(imgView, "rotation", new float[]{0, 35});
                                    animSetXY.setStartDelay(10);
                                    animSetXY.playTogether(anim1, anim2, anim3);
                                    animSetXY.start();
                                    break;
                                }
                                case 4: {

                                    ObjectAnimator anim1 = ObjectAnimator.ofFloat(imgView, "translationX", new float[]{-xValue, (xValue-width)/2});
                                    ObjectAnimator anim2 = ObjectAnimator.ofFloat(imgView, "translationY", new float[]{yValue, yValue / 5});
                                    ObjectAnimator anim3 = ObjectAnimator.ofFloat(imgView, "rotation", new float[]{0, -35});
                                    animSetXY.setStartDelay(10);
                                    animSetXY.playTogether(anim1, anim2, anim3);
                                    animSetXY.start();
                                    break;
                                }
                                case 5: {

                                    ObjectAnimator anim1 = ObjectAnimator.ofFloat(imgView, "translationX", new float[]{xValue, (xValue-width)/2});
                                    ObjectAnimator anim2 = ObjectAnimator.ofFloat(imgView, "translationY", new float[]{yValue, yValue / 4});
                                    ObjectAnimator anim3 = ObjectAnimator.ofFloat(imgView, "rotation", new float[]{0, 35});
                                    animSetXY.setStartDelay(10);
                                    animSetXY.playTogether(anim1, anim2, anim3);
                                    animSetXY.start();
                                    break;
                                }
                            }

                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                catch (JSONException e) {
                    // media_url is a single file path rather than a JSON array
                    Random rand= new Random();
                    Commons.logIt("random "+(rand.nextInt((0xffff) + 1) - 32768));
                    ImageView imgView = new ImageView(FullScreenCollage.this);
                    // 300 dp converted to pixels for this display, e.g. 900 px at density 3.
                    int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, getResources().getDisplayMetrics());
                    imgView.setLayoutParams(new ViewGroup.LayoutParams(width,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    collageRelativeLayout.addView(imgView);
                    if(getIntent().getExtras().getString("media_url").endsWith(".gif")) {
                        GifDrawable gifFromPath=null;
                        try {
                            gifFromPath=new GifDrawable(getIntent().getExtras().getString("media_url"));
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        imgView.setImageDrawable(gifFromPath);
                    } else {
                        Commons.loadImage(imageLoader, "file://"+getIntent().getExtras().getString("media_url"), imgView);
                    }
                    AnimatorSet animSetXY = new AnimatorSet();
                    animSetXY.setDuration(400);

                    // The view starts at a random point inside the layout, since nextInt(xValue)
                    // gives 0 to xValue - 1 and throws if xValue is 0. It ends centred: (1080 -
                    // 900) / 2 = 90 px. Rotation stays at 0.
                    ObjectAnimator anim1 = ObjectAnimator.ofFloat(imgView, "translationX", new float[]{rand.nextInt(xValue), (xValue-width)/2});
                    ObjectAnimator anim2 = ObjectAnimator.ofFloat(imgView, "translationY", new float[]{rand.nextInt(yValue), yValue / 10});
                    ObjectAnimator anim3 = ObjectAnimator.ofFloat(imgView, "rotation", new float[]{0, 0});
                    animSetXY.setStartDelay(10);
                    animSetXY.playTogether(anim1, anim2, anim3);
                    animSetXY.start();
                    imgView.setOnTouchListener(new MultiTouchListener());
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    /**
     * For each view, a fresh MultiTouchListener is attached, its geometry is logged and its view
     * animation is cleared. The view is then moved 100 px right and 100 px down through its
     * margins.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
       for(int i=0; i< imageViewsArray.length; i++){
            imageViewsArray[i].setOnTouchListener(new MultiTouchListener());
            Commons.logIt(String.valueOf(imageViewsArray[i].getHeight()+" "+imageViewsArray[i].getWidth()+" "+imageViewsArray[i].getRight()+" " +
            imageViewsArray[i].getBottom()+" "+imageViewsArray[i].getLeft()));
            imageViewsArray[i].clearAnimation();

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                    imageViewsArray[i].getLayoutParams();
            //we need to update the layout params
            //since we are removing View from current position
            //and again placing it at new position
            //Setting new position to LayoutPrams.

            params.topMargin = (int) (params.topMargin + amountToMoveDown);
            params.leftMargin = (int) (params.leftMargin + amountToMoveRight );
            // The changed params only take effect after they are set back on the view, which
            // requests a new layout.
            imageViewsArray[i].setLayoutParams(params);

        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

}
