/*
 * Shows the license text in portrait with tappable links and moves on to LoginFragment when the
 * user agrees. If a temporary number of at least nine characters is already stored, it moves on at
 * once without waiting for the button.
 */
package com.obberix.android;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class LicenseFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {

		getActivity().setRequestedOrientation(
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		View v = inflater
				.inflate(R.layout.license_fragment, parent, false);
		TextView tv = (TextView)v.findViewById(R.id.linkTextView);
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		TextView textView = (TextView)v.findViewById(R.id.readCarefullyText);
		textView.setMovementMethod(LinkMovementMethod.getInstance());

		// The view is still inflated and returned in this case; the replace takes effect when the
		// transaction runs.
		if(Commons.getTempMsisdn(getActivity()).length() >= 9){
			Fragment newFragment = new LoginFragment();
			// commitAllowingStateLoss does not throw when the activity has already saved its
			// state, but the change may then be lost on restore.
			getFragmentManager()
					.beginTransaction()
					.replace(
							R.id.fragmentContainer,
							newFragment).commitAllowingStateLoss();
		}
		Button agreeButton = (Button)v.findViewById(R.id.iAgreeButton);
		agreeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment newFragment = new LoginFragment();
				getFragmentManager()
						.beginTransaction()
						.replace(
								R.id.fragmentContainer,
								newFragment).commitAllowingStateLoss();
				// Releases the portrait lock set at the top once the user agrees.
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
		});
		return v;
	}
	
	
	
	
}
