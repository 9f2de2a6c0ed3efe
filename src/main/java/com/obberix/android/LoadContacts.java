/*
 * Background task that reads a JSON object whose msisdns array lists group members and looks them
 * up in the local contacts database. On the main thread it then shows a dialog naming each member:
 * saved contacts by first name, the rest as raw numbers. The cursor is opened in doInBackground
 * and closed in onPostExecute, so both must run in that order.
 */
package com.obberix.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class LoadContacts extends AsyncTask<Void, Void, Boolean> {

  private String jsonString;
  /**
   * Used for the database and the dialog, so it needs to be an Activity, since an AlertDialog
   * cannot be shown from an application context.
   */
  Context context;
  List<String> msisdnsList = new ArrayList<String>();
  DBHelper.ContactCursor contactsC;
  
  public LoadContacts(String jsonString, Context context) {
    this.jsonString = jsonString;
    this.context = context;
  }
  
  
  @Override
  protected Boolean doInBackground(Void... params) {
    JSONArray loadContactsJsonArray = null;
			try {
				// A parse failure or a missing msisdns key shows no dialog.
				loadContactsJsonArray = new JSONObject(jsonString).getJSONArray("msisdns");
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
			
			for(int i=0; i<loadContactsJsonArray.length(); i++) {
				try {
					// An entry that cannot be read as a string is skipped, and the rest are still
					// collected.
					msisdnsList.add(loadContactsJsonArray.getString(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
      DBHelper dbh = DBHelper.getInstance(context);
      contactsC = dbh.queryWhosInThisGroup(msisdnsList);  
      // Members that are not saved contacts are listed by number, so any member shows the dialog.
      return !msisdnsList.isEmpty();
    }

  @Override
  protected void onPostExecute(Boolean contactsExist) {
	  if(contactsExist) {
		  List<String> names = new ArrayList<String>();
		  while(contactsC.moveToNext()) {
			  Contacts contact = contactsC.getContact();
			  // Removing a matched number keeps it out of the raw list below; remove drops one
			  // copy for each matching row.
			  if(msisdnsList.contains(contact.getNmsisdn())) {
				  names.add(contact.getFirstName());
				  msisdnsList.remove(contact.getNmsisdn());
			  }
		  }
		  // The below shows the msisdns for users not in the device address book
		  for (String msisdn : msisdnsList) {
			  names.add(msisdn);
		  }
		  AlertDialog.Builder builder = new AlertDialog.Builder(context);
		  builder.setTitle("Who's in this group");
		  builder.setPositiveButton(android.R.string.ok, new OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {

			    }
			}).create();
		  // Tapping a name only closes the dialog.
		  builder.setItems(names.toArray(new CharSequence[names.size()]), new OnClickListener() {
 					
			    @Override
			    public void onClick(DialogInterface dialog, int position) {
			    }
			});	
		  
		  
		  AlertDialog alertDialog = builder.create();
		  alertDialog.show();
	  }
	  // contactsC is null when parsing failed, because the query never ran.
	  if (contactsC != null)
		  contactsC.close();
  }
}
