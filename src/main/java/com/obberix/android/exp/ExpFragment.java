/*
 * Lets the user pick contacts for a Group from an expandable list and return the chosen group to
 * the calling activity. onCreate loads the group and dialog cursors from DBHelper and takes the
 * starting Group from the intent. onActivityCreated then binds both cursors to a ContactsAdapter.
 * Child taps in the first list group toggle contacts in the static groupData, and Done sends it
 * back as RESULT_OK. The menu opens a GroupDialog whose result inserts a new group and refreshes
 * the adapter.
 */
package com.obberix.android.exp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;

import com.obberix.android.Commons;
import com.obberix.android.DBHelper;
import com.obberix.android.Group;
import com.obberix.android.R;
import com.obberix.android.treeadapter.ContactsAdapter;

public class ExpFragment extends Fragment {
	public static String EXTRA_GROUP = "ExpFragment.GROUP";
	public ContactsAdapter cadapter;
	Cursor gcursor;
	Cursor dialogCursor;
	ExpandableListView explview;
	Cursor tmpCursor;
	/**
	 * Static, so it is shared across instances. It is set in onCreate, changed by child clicks,
	 * read by Done and reset to null in onDestroy.
	 */
	public static Group groupData = null;
	private static final String DIALOG_GROUP = "group";
	private static final int REQUEST_GROUP = 0;

	@SuppressLint("NewApi") @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActivity().setRequestedOrientation(
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		DBHelper dbhelper = DBHelper.getInstance(getActivity());
		gcursor = dbhelper.queryGroups();
		// tmpCursor is the same object as gcursor, so this moveToNext advances the cursor that is
		// later handed to the adapter.
		tmpCursor = gcursor;
		tmpCursor.moveToNext();
		dialogCursor = dbhelper.queryGroupsForAdd();
		setHasOptionsMenu(true);

		// Starts from the Group passed under EXTRA_GROUP when present, otherwise from a fresh
		// empty Group.
		if(getActivity().getIntent().getSerializableExtra(EXTRA_GROUP) != null)
			groupData = (Group) getActivity().getIntent().getSerializableExtra(EXTRA_GROUP);
		else
		{
			groupData = new Group();
			Commons.logIt("group is null");
		}

		// getActionBar only exists from Honeycomb on, hence the version guard.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActivity().getActionBar().setTitle("Contacts");
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {

		final View v = inflater.inflate(R.layout.exp_lview, parent, false);
		explview = (ExpandableListView) v.findViewById(R.id.explistview);
		Button done = (Button) v.findViewById(R.id.done);
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The result has to be set before finish() for the caller to receive it.
				sendResult(groupData);
				getActivity().finish();
				getActivity().overridePendingTransition(R.anim.dont_move,
						R.anim.top_to_bottom);
			}
		});

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		cadapter = new ContactsAdapter(gcursor, getActivity(), dialogCursor);

		explview.setAdapter(cadapter);

		explview.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				String msisdn, firstName;
				// Only children of list group 0 are toggled. For example, tapping the same contact
				// twice first adds its msisdn and name, then removes both.
				if (groupPosition == 0) {
					final Cursor cursor = cadapter.getChild(groupPosition,childPosition);
					msisdn = cursor.getString(cursor.getColumnIndex("nmsisdn"));
					firstName = cursor.getString(cursor.getColumnIndex("fname"));
					
					Commons.logIt("onChildClick groupPosition = " + v);
		            if(groupData.msisdnIds.contains(msisdn))
		            {
		            	// These calls are List.remove(Object), so each removes the first entry
		            	// equal to the given string.
		            	groupData.msisdnIds.remove(String.valueOf(msisdn));
		            	groupData.msisdnName.remove(String.valueOf(firstName));
		            }
		            else
		            {
		            	groupData.msisdnIds.add(String.valueOf(msisdn));
		            	groupData.msisdnName.add(String.valueOf(firstName));
		            }
				}
				
				// Returning false leaves the list view's default child-click handling in place.
				return false;
			}
		});

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.new_group, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_item_new_group:
			FragmentManager fm = getActivity().getSupportFragmentManager();
			GroupDialog dialog = new GroupDialog();
			// Targeting this fragment with REQUEST_GROUP routes the dialog's result to
			// onActivityResult below.
			dialog.setTargetFragment(ExpFragment.this, REQUEST_GROUP);
			dialog.show(fm, DIALOG_GROUP);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK opens a new GroupDialog again instead of dropping the
		// request.
		if (resultCode != Activity.RESULT_OK) {
			FragmentManager fm = getActivity().getSupportFragmentManager();
			GroupDialog dialog = new GroupDialog();
			dialog.setTargetFragment(ExpFragment.this, REQUEST_GROUP);
			dialog.show(fm, DIALOG_GROUP);
			return;
		} else {

			if (requestCode == REQUEST_GROUP) {
				// A confirmed dialog supplies the name under "exp.NAME". The group is inserted
				// with 0, and the adapter is refreshed so the new group shows up.
				String groupName = data.getStringExtra("exp.NAME");
				DBHelper dbhelper = DBHelper.getInstance(getActivity());
				dbhelper.insertGroup(groupName, 0);
				cadapter.refreshData();
			}

		}
	}
	
	/**
	 * Packs the group as a Serializable under EXTRA_GROUP and sets RESULT_OK. It does not finish
	 * the activity, so the caller does that.
	 */
	private void sendResult(Group group) {

		Commons.logIt("msisdnName  " + group.msisdnName.toString());
		Commons.logIt("groupName " + group.groupName.toString());
			
		Intent i = new Intent();
		Bundle args = new Bundle();
		args.putSerializable(EXTRA_GROUP, group);
		i.putExtras(args);

		getActivity().setResult(Activity.RESULT_OK, i);
	}

	private void sendCancelResult() {
		Intent i = new Intent();
		getActivity().setResult(Activity.RESULT_CANCELED, i);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Commons.logIt("on onDestroy");
		// Clearing the static group means the next creation starts again from the intent or an
		// empty Group.
		groupData = null;
	}
}
