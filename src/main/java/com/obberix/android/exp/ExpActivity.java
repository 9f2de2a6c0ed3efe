/*
 * Hosts ExpFragment as its only fragment. On back it plays the same dont_move and top_to_bottom
 * transition that the fragment's Done button uses.
 */
package com.obberix.android.exp;

import android.support.v4.app.Fragment;

import com.obberix.android.R;
import com.obberix.android.SingleFragmentActivity;

public class ExpActivity extends SingleFragmentActivity {

	@Override
	protected Fragment createFragment() {
		return new ExpFragment();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.dont_move, R.anim.top_to_bottom);
	}

}
