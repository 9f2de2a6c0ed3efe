/*
 * Backs a grid that shows groups first and then contacts in one position range. The constructor
 * reads both from DBHelper cursors into parallel lists. Each list exists twice: the working lists
 * drive getCount, getItem and getView, while the Static copies keep the full set for the filter.
 * The filter rebuilds the working lists by case-insensitive substring match and swaps them in on
 * the main thread. Selections are kept as lists of checked ids, apart from the working lists, so
 * filtering does not clear them. refreshData reloads only the groups.
 */
package com.obberix.android;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class ContactsAdapter extends BaseAdapter implements Filterable {

	private LayoutInflater infalter;
	private Context mContext;
	ValueFilter valueFilter;
	/**
	 * groups and groupId are parallel, with index i naming the same group. The four contact lists
	 * below are parallel in the same way.
	 */
	ArrayList<String> groups = new ArrayList<String>();
	ArrayList<String> groupId = new ArrayList<String>();
	ArrayList<String> profileImages = new ArrayList<String>();
	ArrayList<String> names = new ArrayList<String>();
	ArrayList<String> msisdn = new ArrayList<String>();
	ArrayList<String> contactId = new ArrayList<String>();
	/**
	 * Checked ids are held separately from the shown lists, so a selection survives filtering and
	 * getView marks rows by looking up their id.
	 */
	ArrayList<String> groupBoxCheckedIds = new ArrayList<String>();
	ArrayList<String> contactsBoxCheckedIds = new ArrayList<String>();
	/**
	 * Full unfiltered copies, filled together with the working lists in setGroups and
	 * setProfileImages. The filter only reads them.
	 */
	ArrayList<String> groupsStatic = new ArrayList<String>();
	ArrayList<String> groupIdStatic = new ArrayList<String>();
	ArrayList<String> profileImagesStatic = new ArrayList<String>();
	ArrayList<String> namesStatic = new ArrayList<String>();
	ArrayList<String> msisdnStatic = new ArrayList<String>();
	ArrayList<String> contactIdStatic = new ArrayList<String>();

	int height;
	int width;
	/**
	 * 5 dp in pixels; getView doubles it for the group letter, so at density 3.0 the font is 30
	 * px.
	 */
	final int textSize;

	private ImageLoader imgLoader;

	Cursor groupCursor;
	Cursor contactsCursor;
	int count;

	public ContactsAdapter(Context c) {

		infalter = (LayoutInflater) c
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = c;
		height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75,
				mContext.getResources().getDisplayMetrics());

		width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75,
				mContext.getResources().getDisplayMetrics());

		textSize = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 5, mContext.getResources()
						.getDisplayMetrics());

		imgLoader = ImageLoader.getInstance();

		groupCursor = DBHelper.getInstance(mContext).queryGroups();
		contactsCursor = DBHelper.getInstance(mContext).queryAllContacts();

		setGroups();
		setProfileImages();
		// Computed again in getCount, because filtering changes the list sizes.
		count = profileImages.size() + groups.size();
		
		// Close Cursors as they are no longer needed
		groupCursor.close();
		contactsCursor.close();
	}

	class ViewHolder {
		CircularImageView image;
		ImageView checkBox;
		TextView msisdn;
		TextView name;
	}

	/**
	 * A non-null contactId selects the contact set, otherwise groupId is used. ArrayList.add keeps
	 * duplicates and remove drops only the first match, so checking the same id twice and
	 * unchecking it once leaves it checked.
	 */
	public void setCheckBox(int position, boolean checked, String contactId,
			String groupId) {
		if (contactId != null) {
			if (checked) {
				contactsBoxCheckedIds.add(contactId);
			} else
				contactsBoxCheckedIds.remove(contactId);
		} else if (checked) {
			groupBoxCheckedIds.add(groupId);
		} else {
			groupBoxCheckedIds.remove(groupId);
		}
		notifyDataSetChanged();
	}

	/**
	 * A null contactId means the lookup is made among checked group ids.
	 */
	public boolean isBoxChecked(String contactId, String groupId) {
		boolean checked = true;
		if (contactId != null) {
			if (!contactsBoxCheckedIds.contains(contactId)) {
				checked = false;
			}
		} else {
			if (!groupBoxCheckedIds.contains(groupId)) {
				checked = false;
			}
		}
		return checked;
	}

	/**
	 * Only the shown lists are searched, so an id that the current filter hides is not unchecked.
	 * Contact positions are offset by groups.size().
	 */
	public void removePassObject(PassObject object) {
		if (object.groupId != null) {
			for (int i = 0; i < groupId.size(); i++) {
				if (object.groupId.equals(groupId.get(i)))
					setCheckBox(i, false, object.contactId, object.groupId);
			}
		} else {
			for (int i = 0; i < contactId.size(); i++) {
				if (object.contactId.equals(contactId.get(i)))
					setCheckBox(groups.size() + i, false, object.contactId,
							object.groupId);
			}
		}
		notifyDataSetChanged();

	}

	/**
	 * Reloads groups only, into both the visible and the Static group lists.
	 */
	public void refreshData() {
		// Any group filter is dropped here: the shown group list becomes the full reloaded set,
		// while the contact lists keep their current filter.
		groups.clear();
		groupId.clear();
		groupsStatic.clear();
		groupIdStatic.clear();
		groupCursor = DBHelper.getInstance(mContext).queryGroups();
		setGroups();
		groupCursor.close();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {

		count = profileImages.size() + groups.size();

		return count;
	}

	/**
	 * Positions below groups.size() are groups and the rest are contacts. With 3 groups, position
	 * 5 maps to contact index 2. A group item carries only its name and id; a contact item carries
	 * msisdn, id and name.
	 */
	@Override
	public Object getItem(int pos) {

		if (pos < groups.size())
			return new PassObject(groups.get(pos), groupId.get(pos), null,
					null, null);
		else
			return new PassObject(null, null, msisdn.get(pos - groups.size()),
					contactId.get(pos - groups.size()), names.get(pos
							- groups.size()));
	}

	@Override
	public long getItemId(int pos) {
		// Every row reports id 0.
		return 0;
	}

	/**
	 * Scratch field used by setGroups for the row currently being read.
	 */
	String name;

	public void setGroups() {

		// Start before the first row so that every group is read
		groupCursor.moveToPosition(-1);
		while (groupCursor.moveToNext()) {
			// A group with an empty name is stored and shown as "No Name", so the first-letter
			// badge in getView always has a character.
			if (groupCursor.getString(groupCursor
					.getColumnIndex("group_name"))
					.length() < 1)
				name = "No Name";
			else

				name = groupCursor
						.getString(groupCursor
								.getColumnIndex("group_name"));

			groups.add(name);
			groupsStatic.add(name);

			groupId.add(groupCursor.getString(groupCursor
					.getColumnIndex("_id")));
			groupIdStatic.add(groupCursor.getString(groupCursor
					.getColumnIndex("_id")));
		}
		groupCursor.close();
	}

	/**
	 * Does not rewind the cursor; this relies on a newly queried cursor starting before the first
	 * row.
	 */
	public void setProfileImages() {

		while (contactsCursor.moveToNext()) {

			profileImages
					.add(contactsCursor.getString(contactsCursor
							.getColumnIndex("profile_image")));

			profileImagesStatic.add(contactsCursor.getString(contactsCursor
					.getColumnIndex("profile_image")));
			names.add(contactsCursor.getString(contactsCursor
					.getColumnIndex("fname")));
			namesStatic.add(contactsCursor.getString(contactsCursor
					.getColumnIndex("fname")));
			msisdn.add(contactsCursor.getString(contactsCursor
					.getColumnIndex("nmsisdn")));
			msisdnStatic.add(contactsCursor.getString(contactsCursor
					.getColumnIndex("nmsisdn")));

			contactId.add(contactsCursor.getString(contactsCursor
					.getColumnIndex("_id")));
			contactIdStatic.add(contactsCursor.getString(contactsCursor
					.getColumnIndex("_id")));
		}
		contactsCursor.close();
	}

	@Override
	public View getView(int pos, View v, ViewGroup vg) {

		ViewHolder holder;

		if (v == null) {
			v = infalter.inflate(R.layout.contacts_grid_item, null);

			holder = new ViewHolder();
			holder.image = (CircularImageView) v
					.findViewById(R.id.contacts_grid_image);
			holder.name = (TextView) v.findViewById(R.id.name);
			holder.msisdn = (TextView) v.findViewById(R.id.msisdn);
			holder.checkBox = (ImageView) v
					.findViewById(R.id.contacts_check_box);

			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		// Stops any image load still pending for a recycled row, so an earlier row's image cannot
		// land on this one.
		imgLoader.cancelDisplayTask(holder.image);

		// Grey placeholder shown until the row's real image or badge is set.
		holder.image.setImageResource(android.R.color.darker_gray);

		if (pos < groups.size()) {
			holder.name.setText(groups.get(pos));
			holder.msisdn.setVisibility(View.INVISIBLE);

			if (isBoxChecked(null, groupId.get(pos)))
				holder.checkBox.setVisibility(View.VISIBLE);
			else
				holder.checkBox.setVisibility(View.INVISIBLE);

			int color = Color.parseColor("#BAEBFF");
			TextDrawable drawable = TextDrawable.builder().beginConfig()
					.textColor(Color.BLACK).useFont(Typeface.DEFAULT)
					.fontSize(textSize * 2).bold().toUpperCase().endConfig()
					.buildRoundRect(groups.get(pos).substring(0, 1), color, 10); // corner radius
			holder.image.setImageDrawable(drawable);
			Commons.logIt("ContactsAdapter", "grouop position" + pos);
		} else {
			int current_pos = pos - groups.size();

			Commons.logIt(
					"ContactsAdapter",
					"current_pos:" + current_pos + " " + pos + " "
							+ groups.size());

			holder.msisdn.setVisibility(View.VISIBLE);

			// A contact without a name shows its msisdn in the name field as well.
			if (TextUtils.isEmpty(names.get(current_pos)))
				holder.name.setText(msisdn.get(current_pos));
			else
				holder.name.setText(names.get(current_pos));

			if (isBoxChecked(contactId.get(current_pos), null))
				holder.checkBox.setVisibility(View.VISIBLE);
			else
				holder.checkBox.setVisibility(View.INVISIBLE);

			holder.msisdn.setText(msisdn.get(current_pos));

			// The string "-1" in profile_image selects the bundled user drawable instead of
			// loading a file.
			if (profileImages.get(current_pos).equals("-1"))
				holder.image.setImageResource(R.drawable.user);
			else {
				Commons.loadImage(imgLoader, "file://"
						+ profileImages.get(current_pos), holder.image);
			}

		}

		return v;
	}

	@Override
	public Filter getFilter() {
		if (valueFilter == null) {

			valueFilter = new ValueFilter();
		}
		return valueFilter;
	}

	private class ValueFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// Matches the constraint as a case-insensitive substring of contact names and of group
			// names; msisdn is not searched. A null or empty constraint restores full copies of
			// the Static lists.
			FilterResults results = new FilterResults();
			// This runs on the filter's worker thread, so it fills new lists that publishResults
			// hands to the adapter on the main thread, where getView and getCount read them.
			ArrayList<String> groups = new ArrayList<String>(), groupId = new ArrayList<String>(),
					profileImages = new ArrayList<String>(), names = new ArrayList<String>(),
					msisdn = new ArrayList<String>(), contactId = new ArrayList<String>();
			if (constraint != null && constraint.length() > 0) {
				Commons.logIt("ContactsAdapter",
						"namesStatic.size() 2: " + namesStatic.size());
				Commons.logIt("ContactsAdapter",
						"groupIdStatic.size() 2: " + groupIdStatic.size());

				for (int i = 0; i < namesStatic.size(); i++) {
					if ((namesStatic.get(i).toUpperCase()).contains(constraint
							.toString().toUpperCase())) {
						profileImages.add(profileImagesStatic.get(i));
						names.add(namesStatic.get(i));
						msisdn.add(msisdnStatic.get(i));
						contactId.add(contactIdStatic.get(i));

						Commons.logIt("ContactsAdapter",
								"added:" + namesStatic.get(i));

					}
				}

				for (int i = 0; i < groupsStatic.size(); i++) {
					if ((groupsStatic.get(i).toUpperCase()).contains(constraint
							.toString().toUpperCase())) {
						groups.add(groupsStatic.get(i));
						groupId.add(groupIdStatic.get(i));
					}
				}

				Commons.logIt("ContactsAdapter",
						"names.size() 2: " + names.size());

				Commons.logIt("ContactsAdapter",
						"groups.size() 2: " + groups.size());

				results.count = names.size() + groups.size();
			} else {
				results.count = namesStatic.size() + groupsStatic.size();
				groups = new ArrayList<String>(groupsStatic);
				groupId = new ArrayList<String>(groupIdStatic);
				profileImages = new ArrayList<String>(profileImagesStatic);
				names = new ArrayList<String>(namesStatic);
				msisdn = new ArrayList<String>(msisdnStatic);
				contactId = new ArrayList<String>(contactIdStatic);
			}
			// The order of this array must match the indices 0 to 5 that publishResults reads.
			results.values = new ArrayList<?>[] { groups, groupId, profileImages, names, msisdn, contactId };
			return results;
		}

		@Override
		@SuppressWarnings("unchecked")
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// Swaps in the new lists as whole objects, so the Static copies are never aliased or
			// changed.
			ArrayList<String>[] lists = (ArrayList<String>[]) results.values;
			groups = lists[0];
			groupId = lists[1];
			profileImages = lists[2];
			names = lists[3];
			msisdn = lists[4];
			contactId = lists[5];

			notifyDataSetChanged();

		}

	}

}
