/*
 * Lets the user view and replace their profile picture and toggle a set of slang and sound-sticker
 * preferences. Tapping the circular image opens a popup menu, and choosing camera or gallery
 * starts an external activity. That activity's result, handled in onActivityResult, lands in the
 * shared temp file mFileTemp, which is then passed to the crop activity. After a successful crop
 * the bitmap is shown, and a background task compresses the file into imgDir under the name from
 * Commons.getMsisdn, records the path in the local database and uploads it as a multipart form. An
 * HTTP 200 reply triggers a change notification on the feed content URI, and each switch reads and
 * writes its own shared-preference key.
 */
package com.obberix.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.PopupMenu;
import android.widget.Switch;

import com.mikhaellopez.circularimageview.CircularImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import misc.ImageFilePath;
import misc.PictureUtils;

/**
 * The fragment is its own popup listener, so the camera and gallery choices arrive in
 * onMenuItemClick.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class Profile extends Fragment implements PopupMenu.OnMenuItemClickListener {

    private CircularImageView userProfileImage; //circular image for profile pic.

    /**
     * These request codes let onActivityResult tell apart gallery (3), camera (100) and crop
     * (REQUEST_CODE_CROP_IMAGE, 4) results, so all three must stay distinct.
     */
    private static final int GALLARY_REQUEST_CODE = 3;
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;

    public static final int MEDIA_TYPE_IMAGE = 1;
    private Uri fileUri = null; // file url to store image/video

    /**
     * There is one temp file name for capture, gallery copy and crop, so each new pick overwrites
     * the previous temp image.
     */
    public static final String TEMP_PHOTO_FILE_NAME = "my_image.jpeg";

    /**
     * Set in onCreate. Camera output, the gallery copy, the crop input and the displayed bitmap
     * all use this same file, and the upload task deletes it once compression succeeds.
     */
    private File mFileTemp;
    Bitmap bitmap;

    /**
     * The value ends in a slash, so onCreateView can append the Commons.getMsisdn name plus
     * ".jpeg" directly to build the saved picture's path.
     */
    String imgDir = Environment.getExternalStorageDirectory() + "/Taza/media/.profile images/";


    public static final int REQUEST_CODE_CROP_IMAGE = 4;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When external storage is mounted, the temp file sits in the same directory as the final
        // picture; otherwise it goes in the app's internal files directory.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mFileTemp = new File(
                    Environment.getExternalStorageDirectory() + "/Taza/media/.profile images/", TEMP_PHOTO_FILE_NAME);
        } else {
            mFileTemp = new File(getActivity().getFilesDir(), TEMP_PHOTO_FILE_NAME);
        }

        // The title is set only from Honeycomb on, where Activity.getActionBar exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            getActivity().getActionBar().setTitle("Your profile");
    }


    /**
     * Called to have the fragment instantiate its user interface view.
     * <p/>
     * This is optional, and non-graphical fragments can return null. This will be called between onCreate(Bundle) and onActivityCreated(Bundle). A default View can be returned by calling Fragment(int) in your constructor. Otherwise, this method returns null.
     * <p/>
     * It is recommended to only inflate the layout in this method and move logic that operates on the returned View to onViewCreated(View, Bundle).
     * <p/>
     * If you return a View from here, you will later be called in onDestroyView() when the view is being released.
     *
     * @param inflater          The LayoutInflater object that can be used to inflate any views in the fragment,
     * @param container         If non-null, this is the parent view that the fragment's UI should be attached to. The fragment should not add the view itself, but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state as given here.
     * @return Return the View for the fragment's UI, or null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.profile, container, false);

        //-------------------------------   code for popup menu ----------------------------------------------------------------

        userProfileImage = (CircularImageView)v.findViewById(R.id.userProfileImage);

        // A new popup is built on every tap, and its item clicks are routed to onMenuItemClick on
        // this fragment.
        userProfileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                PopupMenu popupMenu = new PopupMenu(getActivity(), view);
                popupMenu.setOnMenuItemClickListener(Profile.this);
                popupMenu.inflate(R.menu.profile_popup_menu);
                popupMenu.show();

            }
        });

    /*we detect if path exist or not*/
    if (new File(imgDir + Commons.getMsisdn(getActivity()) + ".jpeg").exists()) {
        Commons.loadImage(ImageLoader.getInstance(), "file://" + imgDir + Commons.getMsisdn(getActivity()) + ".jpeg" , userProfileImage);
    } else {
        userProfileImage.setImageResource(R.drawable.user_big);
    }

    // Every switch is wired the same way through setSwitchProperty, with its own Commons
    // preference key.
    Switch engSlangSwitch = (Switch) v.findViewById(R.id.engSiwtch);
    setSwitchProperty(engSlangSwitch, Commons.PROPERTY_ENGLISH_SLANG);

    Switch espSlangSwitch = (Switch) v.findViewById(R.id.espSiwtch);
    setSwitchProperty(espSlangSwitch, Commons.PROPERTY_ESP_SLANG);

    Switch iraqiSlangSwitch = (Switch) v.findViewById(R.id.iraqiSiwtch);
    setSwitchProperty(iraqiSlangSwitch, Commons.PROPERTY_IRAQI_SLANG);

    Switch urduSlangSwitch = (Switch) v.findViewById(R.id.urduSiwtch);
    setSwitchProperty(urduSlangSwitch, Commons.PROPERTY_URDU_SLANG);

    Switch hebrewSlangSwitch = (Switch) v.findViewById(R.id.hebrewSiwtch);
    setSwitchProperty(hebrewSlangSwitch, Commons.PROPERTY_HEBREW_SLANG);

    Switch danishSlangSwitch = (Switch) v.findViewById(R.id.danishSwitch);
    setSwitchProperty(danishSlangSwitch, Commons.PROPERTY_DANISH_SLANG);

    Switch germanSlangSwitch = (Switch) v.findViewById(R.id.deutschSwitch);
    setSwitchProperty(germanSlangSwitch, Commons.PROPERTY_DEUTSCH_SLANG);

    Switch romanianSlangSwitch = (Switch) v.findViewById(R.id.romanianSwitch);
    setSwitchProperty(romanianSlangSwitch, Commons.PROPERTY_ROMANIAN_SLANG);

    Switch swedishSlangSwitch = (Switch) v.findViewById(R.id.swedishSwitch);
    setSwitchProperty(swedishSlangSwitch, Commons.PROPERTY_SWEDISH_SLANG);

    Switch soundStickerSwitch = (Switch) v.findViewById(R.id.soundSticer);
    setSwitchProperty(soundStickerSwitch, Commons.PROPERTY_SOUND_STICKERS);

    return v;
}

    /**
     * Sets the switch from the stored value for property, then installs a listener that writes
     * each later change back under the same key.
     */
    private void setSwitchProperty(Switch v, final String property) {
        v.setChecked(Commons.getSlang(getActivity(), property));

        v.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // This is an identity comparison, so the branch runs when the caller passes the
                // PROPERTY_SOUND_STICKERS constant itself, as onCreateView does.
                if(property == Commons.PROPERTY_SOUND_STICKERS) {
                    // Both sound sticker flags in Commons are inverted on every change, before
                    // isChecked is stored.
                    Commons.GLOBAL_SOUND_STICKER_ENABLED = !Commons.GLOBAL_SOUND_STICKER_ENABLED;
                    Commons.LOCAL_SOUND_STICKER_ENABLED = !Commons.LOCAL_SOUND_STICKER_ENABLED;
                    if(isChecked) Commons.setSraredPrefPropertyState(getActivity(), true, property);
                    else Commons.setSraredPrefPropertyState(getActivity(), false, property);
                } else {
                    if (isChecked) Commons.setSraredPrefPropertyState(getActivity(), true, property); //checked = enabled
                    else Commons.setSraredPrefPropertyState(getActivity(), false, property); //disabled
                }
            }
        });
    }

    /**
     * Passes the temp file's path to the crop activity with scaling, a circular crop and equal
     * aspect values (3 and 3, a square). The result returns under REQUEST_CODE_CROP_IMAGE.
     */
    private void startCropImage() {

        Intent intent = new Intent(getActivity(), CropImage.class);
        intent.putExtra("image-path", mFileTemp.getPath());
        intent.putExtra("scale", true);
        intent.putExtra("circleCrop", true);

        intent.putExtra("aspectX", 3);

        intent.putExtra("aspectY", 3);

        startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);

    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent imageReturnedIntent) {

        // With storage mounted, the camera was given mFileTemp as EXTRA_OUTPUT, so cropping starts
        // without a copy step.
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            startCropImage();
        }

        // A gallery result is a content URI, so its bytes are copied into mFileTemp to give the
        // crop activity a plain file path. Any exception here is swallowed, and cropping then does
        // not start.
        if (requestCode == GALLARY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {

            try {
                InputStream inputStream = getActivity().getContentResolver().openInputStream(imageReturnedIntent.getData());

                FileOutputStream fileOutputStream = new FileOutputStream(mFileTemp);

                copyStream(inputStream, fileOutputStream);

                fileOutputStream.close();

                inputStream.close();

                startCropImage();

            } catch (Exception e) {

            }
        }

        // Success from the crop activity is recognised by a non-null "image-path" extra; the
        // bitmap shown is decoded from mFileTemp.
        if (requestCode == REQUEST_CODE_CROP_IMAGE && resultCode == Activity.RESULT_OK) {

            final String path = imageReturnedIntent.getStringExtra("image-path");

            if (path == null) {
                return;
            }

            bitmap = BitmapFactory.decodeFile(mFileTemp.getPath());

            userProfileImage.setImageBitmap(bitmap);

            // The upload runs off the main thread. imgFromGallery is passed as true here, so the
            // task resolves the file URI through ImageFilePath.
            new newImageUpload(getActivity(), Uri.fromFile(mFileTemp), true).execute();
        }
        // Codes that none of the branches above match are still passed on to the superclass.
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
    }

    /**
     * Reads until read returns -1 at end of stream and writes only bytesRead bytes per pass, so a
     * short final read of, say, 300 of 1024 bytes writes no stale buffer bytes. Neither stream is
     * closed here; the caller closes both.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException
    {
        byte[] buffer = new byte[1024];

        int bytesRead;

        while ((bytesRead = input.read(buffer)) != -1)
        {
            output.write(buffer, 0, bytesRead);
        }
    }

    public void pickImage() {
        Intent i = new Intent();
        i.setType("image/*");
        i.setAction(Intent.ACTION_GET_CONTENT);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            i.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

        // The request code must stay GALLARY_REQUEST_CODE, or onActivityResult will not
        // recognise the gallery result.
        startActivityForResult(Intent.createChooser(i, "Select Picture"), GALLARY_REQUEST_CODE);
    }


    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {

        switch (menuItem.getItemId()) {

            case R.id.item_from_camera:


                // The capture intent gets an output URI: mFileTemp when external storage is
                // mounted, otherwise a content URI for this app's own authority.
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                try{

                    Uri mImageCaptureUri;

                    String state = Environment.getExternalStorageState();

                    if (Environment.MEDIA_MOUNTED.equals(state)) {
                        mImageCaptureUri = Uri.fromFile(mFileTemp);
                    } else {
                        mImageCaptureUri = Uri.parse("content://com.obberix.android");
                    }

                    intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                    intent.putExtra("return-data", true);

                    // If no camera app exists, ActivityNotFoundException is caught and ignored,
                    // and the menu item still counts as handled.
                    startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);

                } catch(ActivityNotFoundException e) {

                }

                return true;
            case R.id.item_from_gallery:

                pickImage();
                return true;
            default:
                // Returning false for unknown items leaves them unhandled.
                return false;
        }

    }

    /**
     * Background job run after a crop. It resolves a file path, compresses the image into imgDir,
     * stores the path in the database and uploads it. The result is the HTTP response code, or -1
     * on IOException.
     */
    private class newImageUpload extends AsyncTask<Void, Void, Integer> {

        private Uri fname; //file path
        private String text;
        private Context thisContext;
        private String imagePath = "";
        boolean imageFromGallery;

        public newImageUpload(Context context, Uri filename, boolean imgFromGallery) {
            fname = filename;
            thisContext = context;
            this.imageFromGallery = imgFromGallery;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            Integer retCode = 0;

            HttpHelper httpHelper = new HttpHelper();

            Map<String, String> httpPara = new HashMap<String, String>();

            httpPara.put("token", Commons.getToken(thisContext));

            // For the gallery route, ImageFilePath turns the URI into a filesystem path string;
            // otherwise the path part of the file URI is used directly.
            if(imageFromGallery) {
                fname = Uri.parse(ImageFilePath.getPath(thisContext.getApplicationContext(),fname));
                imagePath = fname.toString();
            } else {
                imagePath = fname.getPath();
            }
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
            Random r = new Random();

            String destFileName = ""; //profile pic
            destFileName = Commons.getMsisdn(thisContext) + ".jpeg";

            PictureUtils picUtil = new PictureUtils();
            // PictureUtils receives 640 and 480 as its size arguments and writes destFileName into
            // imgDir.
            boolean saveCompressedPicRet = picUtil.saveCompressedImage(imagePath, 640,480,imgDir,destFileName);
            // The file name stays the same across changes, so both image loader caches are cleared
            // to stop the old picture being served. The temp file is deleted and imagePath
            // switches to the compressed copy. If compression fails, the original path is kept for
            // the database and the upload.
            if (saveCompressedPicRet) {
                ImageLoader.getInstance().clearDiskCache();
                ImageLoader.getInstance().clearMemoryCache();
                //delete temp picture
                mFileTemp.delete();
                imagePath = imgDir + "/"+destFileName;
            }

            //update profile image
            DBHelper.getInstance(thisContext).updateMyProfileImage(imagePath, 1);

            try {
                // The multipart request goes to a URL ending in the Commons.getMsisdn value and
                // carries the token field plus the image under "uploaded_file".
                MultipartUtility multipart = new MultipartUtility("https://api.app.example/users/update/" + Commons.getMsisdn(thisContext), Commons.HTTP_CHARSET);

                multipart.addFormField("token",Commons.getToken(thisContext));

                File imgFile = new File(imagePath);
                multipart.addFilePart("uploaded_file", imgFile);

                retCode =  multipart.finish2().getHttpRespCode();

            } catch (IOException e) {
                e.printStackTrace();
                // -1 can never equal HTTP_OK, so onPostExecute treats a network failure like any
                // non-200 reply.
                retCode = -1;
            }

            return retCode;
        }


        @Override
        protected void onPostExecute(Integer retCode) {
            // Only a 200 reply notifies the feed URI; any other code, or -1, leaves observers
            // untouched.
            if (retCode == HttpURLConnection.HTTP_OK) {
                //we should notify all the posts made by this case since image is changed.
                thisContext.getContentResolver().notifyChange(Uri.parse("content://com.obberix.android/feed"),
                        null);

            }
        }
    }

    /**
     * Reads the "profile_image" column from the first row of queryContactProfileImage("") in the
     * background. It then shows that image, or the placeholder when the path is empty or the file
     * is absent.
     */
    private class getProfileImage extends AsyncTask<Void, Void, String > {

        private Context thisContext;
        private Cursor cursor;
        public getProfileImage(Context context) {
            thisContext = context;
        }

        @Override
        protected String doInBackground(Void... voids) {

            cursor = DBHelper.getInstance(thisContext).queryContactProfileImage("");
            cursor.moveToNext();

            return cursor.getString(cursor.getColumnIndex("profile_image"));
        } //end doInBackground

        @Override
        protected void onPostExecute(final String imagePath) {

            // setting profile image
            Commons.logIt("profile", "profile image = "+imagePath);

            // TextUtils.isEmpty is true for both null and "", so either case falls through to the
            // placeholder.
            if (!TextUtils.isEmpty(imagePath)) {
                File f = new File(imagePath);
                if (f.exists()) {
                    Commons.loadImage(ImageLoader.getInstance(), imagePath, userProfileImage);
                } else {
                    userProfileImage.setImageResource(R.drawable.user_big);
                }
            } else {
                userProfileImage.setImageResource(R.drawable.user_big);
            }
        } //end onPostExecute()

    }
}
