/*
 * Supplies a new FullScreenImageFragment through the createFragment override of
 * SingleFragmentActivity.
 */
package com.obberix.android;

import android.support.v4.app.Fragment;

public class FullScreenImageActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return new FullScreenImageFragment();
    }
}
