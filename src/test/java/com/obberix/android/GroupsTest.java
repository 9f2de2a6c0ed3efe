/*
 * Drives ExpActivity through Robolectric. The test creates a group from the menu, adds the single
 * phone-book contact to it, removes that contact, deletes the group, and then closes the screen
 * with RESULT_OK. The helpers dialog, yes and row idle the main looper before they touch views,
 * because dialogs and list rows appear only after posted work has run.
 */
package com.obberix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.obberix.android.exp.ExpActivity;

/** Groups of contacts in ExpActivity. */
public class GroupsTest extends PhoneTestBase {

	/**
	 * Runs pending main-looper work so that a dialog requested by a click is shown, then returns
	 * the newest one.
	 */
	private AlertDialog dialog() {
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/**
	 * Clicks the positive button and idles again so that the work behind the button finishes
	 * before the next assertion.
	 */
	private void yes() {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Expands the group so its children are laid out, then turns a group/child pair into the
	 * visible child view. A negative child picks the group's header row.
	 */
	private View row(ExpandableListView list, int group, int child) {
		list.expandGroup(group);
		shadowOf(Looper.getMainLooper()).idle();
		return list.getChildAt(list.getFlatListPosition(child < 0 ? ExpandableListView.getPackedPositionForGroup(group)
				: ExpandableListView.getPackedPositionForChild(group, child)) - list.getFirstVisiblePosition());
	}

	@Test
	public void createFillEmptyAndDeleteAGroup() throws Exception {
		new Peer("15122222222");
		contacts.put(1, "Ann", "0151 22222222");
		activate(CC, ME.substring(2));
		DBHelper db = DBHelper.getInstance(app);
		ExpActivity activity = Robolectric.buildActivity(ExpActivity.class).setup().get();
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.explistview);

		shadowOf(activity).clickMenuItem(R.id.menu_item_new_group);
		((EditText) dialog().findViewById(R.id.name)).setText("Family");
		yes();
		// The new group is expected to bring the total to two groups.
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());

		// Choosing item 0 in the contact dialog is expected to put the one contact into the group
		// that the database knows as "2".
		row(list, 0, 0).findViewById(R.id.addContact).performClick();
		shadowOf(dialog()).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, db.queryGroupChildrenCount("2"));

		// The contact is removed again through group 1's first child row, which leaves that group
		// empty.
		row(list, 1, 0).findViewById(R.id.deleteContact).performClick();
		yes();
		assertEquals(0, db.queryGroupChildrenCount("2"));

		// Child -1 selects the header row of group 1, which holds the group's delete button.
		row(list, 1, -1).findViewById(R.id.delete).performClick();
		yes();
		assertEquals(1, list.getExpandableListAdapter().getGroupCount());

		activity.findViewById(R.id.done).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}
}
