/*
 * Feeds an expandable list of contact groups from the app database, with each group's contacts as
 * its children. The group cursor comes from the constructor or from refreshData, and
 * getChildrenCursor queries each group's members by that group's _id. Group rows get a delete icon
 * except at position 0. Child rows show a display name, an optional profile picture that opens a
 * full-screen viewer, and either an add-to-group or a remove icon chosen by group_id. Each change
 * confirmed in a dialog writes through DBHelper and then calls refreshData, which re-queries both
 * cursors and swaps the new group cursor in.
 */
package com.obberix.android.treeadapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obberix.android.Commons;
import com.obberix.android.DBHelper;
import com.obberix.android.R;
import com.obberix.android.ViewPagerActivity;

import java.io.File;

public class ContactsAdapter extends CursorTreeAdapter {
	/**
	 * Current group cursor, replaced by refreshData and captured by each remove-contact listener
	 * when its row is bound.
	 */
	Cursor gcursor;
	/**
	 * Groups offered in the add-to-group dialog; column 0 is read as the group id and group_name
	 * is shown as the label.
	 */
	Cursor dialogCuror;
	Context Appcontext;
	ImageLoader imageLoader ;
	/**
	 * cursor supplies the group rows and dgCursor the groups to pick from when adding a contact;
	 * context is kept for dialogs and DBHelper calls.
	 */
	public ContactsAdapter(Cursor cursor, Context context, Cursor dgCursor) {
		
		super(cursor, context);
		this.Appcontext=context;
		this.gcursor=cursor;
		this.dialogCuror=dgCursor;
		imageLoader = ImageLoader.getInstance();

	}


	
	/**
	 * Re-queries both cursors, then changeCursor rebinds the list from the new group cursor so
	 * every row and listener picks up fresh data.
	 */
	public void refreshData(){
		gcursor = DBHelper.getInstance(Appcontext).queryGroups();
		dialogCuror = DBHelper.getInstance(Appcontext).queryGroupsForAdd();

		
		this.changeCursor(gcursor);
	}

	@SuppressLint("NewApi")
	protected void bindChildView(View view, final Context context, Cursor cursor, boolean isLastChild) {
		TextView nameTextView = (TextView) view.findViewById(R.id.contactName);
		 
		//assign values to variables
		String fname = cursor.getString(cursor.getColumnIndex("fname"));
		String sname = cursor.getString(cursor.getColumnIndex("sname"));
		String lname = cursor.getString(cursor.getColumnIndex("lname"));
		String nmsisdn = cursor.getString(cursor.getColumnIndex("nmsisdn"));
		final String cid = cursor.getString(cursor.getColumnIndex("_id"));
		// Parsed as an int because the value 1 decides which action icon the row shows;
		// Integer.valueOf throws NumberFormatException on non-numeric text.
		int gid =  Integer.valueOf(cursor.getString(cursor.getColumnIndex("group_id")));
		final String groupingId = cursor.getString(cursor.getColumnIndex("grouping_id"));
		
		
		//prepare display name
		String tmpName= (fname == null ? "" : fname)+" "+(sname == null ? "" : sname)+" "+(lname == null ? "" : lname);
		final String finalDislpayName;
		// If all three name parts are empty, blank or null, the number is shown instead.
		if(tmpName.trim().isEmpty()){
			finalDislpayName=nmsisdn;
			
		}else{
			finalDislpayName=tmpName;
		}
		
		//display the contact name
		nameTextView.setText(finalDislpayName);
		
		ImageView ivContactProfile = (ImageView) view.findViewById(R.id.expContactProfile);
		// The value "-1" marks a contact with no picture; a path whose file no longer exists falls
		// back to the same placeholder below.
		final String imagePath = cursor.getString(cursor.getColumnIndex("profile_image"));
		
		if(!imagePath.equals("-1"))
		{
			File image=new File(imagePath);
			if(image.exists()){
				
				Commons.loadImage(imageLoader, "file://"+imagePath, ivContactProfile);	
				

				ivContactProfile.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						Intent i = new Intent(context, ViewPagerActivity.class);
						Bundle extras = new Bundle();
						extras.putString("filePath", imagePath);
						extras.putBoolean("multiImages", false);
						i.putExtras(extras);

						context.startActivity(i);

					}
				});
			}else{
				// List rows are recycled, so the placeholder and the non-clickable state are set
				// again here to keep a previous contact's picture from showing.
				ivContactProfile.setClickable(false);
				ivContactProfile.setImageResource(R.drawable.user);
			}
		}else{
			
			ivContactProfile.setClickable(false);
			ivContactProfile.setImageResource(R.drawable.user);
			
		}
		
		
		
		ImageView addContactButton = (ImageView) view.findViewById(R.id.addContact);

		ImageView deleteContactButton = (ImageView) view.findViewById(R.id.deleteContact);
		
		// Contacts in group 1 can only be added to another group, contacts in any other group can
		// only be removed; INVISIBLE keeps both icons' space in the layout.
		if(gid==1){
			deleteContactButton.setVisibility(View.INVISIBLE);
			addContactButton.setVisibility(View.VISIBLE);
		}else{
			deleteContactButton.setVisibility(View.VISIBLE);
			addContactButton.setVisibility(View.INVISIBLE);
			
		}
		
		
		addContactButton.setOnClickListener(new View.OnClickListener() {
			// The dialog cursor and contact id are copied when the listener is created, so a tap
			// uses the values current when the row was bound.
			Cursor dialogCursor = dialogCuror;
			String contactId = cid;
			@Override
			public void onClick(View v) {
				
				// advance the group cursor before showing the list
				dialogCursor.moveToNext();


				AlertDialog.Builder builder = new AlertDialog.Builder(Appcontext);
				builder.setTitle("Select group");
				// The dialog lists dialogCursor rows labelled by group_name; indexPosition is the
				// tapped row, and the handler moves the cursor there to read the group id.
				builder.setCursor(dialogCursor,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int indexPosition) {

						dialogCursor.moveToPosition(indexPosition);

						int gid = Integer.valueOf(dialogCursor.getString(0));
						int cid = Integer.valueOf(contactId);

						// Group id 1 is refused with a message closed by OK; any other id inserts
						// the contact into that group and reloads the list.
						if(gid==1){

							AlertDialog.Builder builder = new AlertDialog.Builder(Appcontext);
							builder.setMessage("You can't add to All Contacts, Please choose another group")
							.setCancelable(false)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									
								}
							});

							AlertDialog alert = builder.create();

							alert.show();

						}else{

							DBHelper.getInstance(Appcontext).addContactToGroup(cid, gid);
							refreshData();
						}



					}
				}, "group_name");

				AlertDialog alert = builder.create();

				alert.show();



			}
		});

		deleteContactButton.setOnClickListener(new View.OnClickListener() {
			// The grouping_id names this contact's membership row, which is what gets deleted, and
			// the display name fills the prompt.
			Cursor gcursor1 = gcursor;
			String groupingId1 = groupingId;
			String displayName1 = finalDislpayName;
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(Appcontext);
				builder.setMessage("Do you want to remove "+displayName1+"?");
				// Add the buttons
				builder.setCancelable(false);
				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int indexPosition) {
						// User clicked Yes button
						gcursor1.moveToPosition(indexPosition);

						// Removes only the membership identified by grouping_id, leaving the
						// contact itself, then reloads.
						DBHelper.getInstance(Appcontext).deleteContactFromGrouping(groupingId1);
						refreshData();
						

					}
				});
				builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// User cancelled the dialog
						dialog.cancel();

					}
				});

				AlertDialog alertDialog = builder.create();

				// Display the alert dialog on interface
				alertDialog.show();


			}
		});
	}

	@Override
	protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded)
	{


		// data is bound to the view        
		String groupName = cursor.getString(cursor.getColumnIndex("group_name")); //get group name
		String groupId = cursor.getString(cursor.getColumnIndex("_id")); //get group id

		String gname = cursor.getString(cursor.getColumnIndex("group_name")); //get group name

		TextView nameTextView = (TextView) view.findViewById(R.id.name);
		nameTextView.setText(groupName);
		ImageView delete = (ImageView) view.findViewById(R.id.delete);
				
		if(cursor.getPosition()==0){// the first group (All contacts group) cannot be deleted, so hide the delete button for this group
			
			delete.setVisibility(View.INVISIBLE);
    		
		}else{
			delete.setVisibility(View.VISIBLE);
			
		}

		delete.setOnClickListener(new View.OnClickListener(){

			// Position, name and _id are read when the listener is created, because by the time of
			// the tap the shared cursor has moved on to other rows.
			int gpos = cursor.getPosition();
			public String groupName = cursor.getString(cursor.getColumnIndex("group_name")); //get group name
			public String gid = cursor.getString(cursor.getColumnIndex("_id"));
			@Override
			public void onClick(View v) {

				AlertDialog.Builder builder = new AlertDialog.Builder(Appcontext);
				builder.setMessage("Do you want to remove group "+groupName+"?");
				// Add the buttons
				builder.setCancelable(false);
				// Yes deletes the group by its _id through DBHelper and reloads the list.
				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// User clicked Yes button
						DBHelper.getInstance(Appcontext).deleteGroup(gid);

						refreshData();

					}
				});
				builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// User cancelled the dialog
						dialog.cancel();
					}
				});

				AlertDialog alertDialog = builder.create();

				alertDialog.show();
			}});

	}

	@Override
	protected Cursor getChildrenCursor(Cursor groupCursor)
	{
		// get the groupId for the group
		Cursor c =getGroup(groupCursor.getPosition());
		String groupId = c.getString(c.getColumnIndex("_id"));
	
		return DBHelper.getInstance(Appcontext).queryGroupChildren(groupId);       
	
	
	}

	@Override
	protected View newChildView(Context context, Cursor cursor, boolean isLastChild, final ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated without attaching to parent because the list attaches it itself; data is filled
		// in later by bindChildView.
		return inflater.inflate(R.layout.exp_child_item, parent, false);
	}

	@Override
	protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
		return inflater.inflate(R.layout.exp_group_item, parent, false);
	}



}
