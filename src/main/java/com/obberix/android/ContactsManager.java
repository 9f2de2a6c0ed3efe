/*
 * Keeps a local contact table, reached through DBHelper, in step with the phone's contacts
 * provider and with a remote contacts service. Phone numbers are reduced to digits and used as the
 * key both locally and on the server. New local rows are put in group 1 and posted to the create
 * endpoint, whose JSON reply fills in the has-app flag, the normalized number and the profile
 * image. reSyncContact deletes stale rows and then adds missing ones, while hanldeMyUpdatedContact
 * works only on changed raw contacts, comparing phone data row ids with stored ones.
 * fetchContacts2 seeds the table with a group and fixed pseudo-contacts for a first import.
 */
package com.obberix.android;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsManager {
	
	/**
	 * Log tag passed to Commons.logIt by every method here.
	 */
	String TAG = ContactsManager.class.getSimpleName();
	/**
	 * Used for the content resolver, the DBHelper singleton and the Commons lookups of the user's
	 * own number and token.
	 */
	Context mContext;
	public ContactsManager(Context context) {
		mContext = context;
	}
	
	/**
	 * Both passes read the whole contacts provider again, so a full resync costs two scans plus
	 * one phone query per contact in each scan.
	 */
	public void reSyncContact(){
		deleteStaleContacts();
		addMissingContacts();
	}
	
	/**
	 * Reads every phone row of every contact that has a number and stores it with its raw contact
	 * id and data row id. Group membership and the backend create call happen only when
	 * insertContact returns a positive row id, so a number is posted to the server only when a
	 * local row was actually written.
	 */
	public void addMissingContacts(){
		
		DBHelper dbhelper = DBHelper.getInstance(mContext);
		Commons.logIt(TAG,"Entering addMissingContacts");			
       ContentResolver contResv = mContext.getContentResolver();                
       // Only contacts flagged as having a number are listed; their numbers come from a second
       // query on the phone table by contact id.
       Cursor cursor = contResv.query(ContactsContract.Contacts.CONTENT_URI, null, ContactsContract.Contacts.HAS_PHONE_NUMBER + ">0", null, null);               
       while (cursor != null && cursor.moveToNext()) {
           String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
           // The display name is read once per contact and shared by all of its numbers. A
           // nameless contact with "555 0100" and "555 0199" gets the name "5550100" for both
           // rows, because after the first number the name is no longer empty.
           String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));               
           Cursor pCur = contResv.query(
           		ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
                   null,
                   ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",        
                   new String[]{id}, null);               
           while (pCur != null && pCur.moveToNext()) {
           	
           	String contactNumber = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
           	String rawId = (pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID)));
           	String DataId = (pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID)));
           	
           	// Keeps digits only, so "+1 (555) 010-0100" becomes "15550100100".
           	contactNumber = contactNumber.replaceAll("[^0-9]", "");
           	if(name != null){
           		if(name.trim().equals("")){
           			name = contactNumber;
           		}
           	}else{
           		name = contactNumber;
           	}
        	Commons.logIt(TAG,"adding missing contact1 - " + contactNumber + " name " + name);
           	// The raw and data ids are parsed as int, so a non-numeric value throws
           	// NumberFormatException and ends the whole pass.
           	long rowId = dbhelper.insertContact(Integer.parseInt(rawId), Integer.parseInt(DataId), contactNumber, name, "", "", "", 0, null);
           	if(rowId > 0){
           		Commons.logIt(TAG,"adding missing contact2");
           		dbhelper.addContactToGroup(rowId, 1);
           		createContacOnTheBackend(rowId, contactNumber);
           	}
           }
           // Each per-contact phone cursor is closed before the next contact, so at most two
           // cursors are open at once.
           if (pCur != null) {
           	pCur.close();
           }    
       }
       if (cursor != null) {
       	cursor.close();
       }
	}
	
	/**
	 * Collects every phone number on the device as digits, asks DBHelper for stored contacts whose
	 * number is not in that list, and deletes each of them locally and on the server.
	 */
	public void deleteStaleContacts(){
		Commons.logIt(TAG,"Entering deleteStaleContacts");
		 List<String> msisdnsList = new ArrayList<String>();
		 DBHelper dbHelper = DBHelper.getInstance(mContext);
	    ContentResolver contResv = mContext.getContentResolver();                
	    Cursor cursor = contResv.query(ContactsContract.Contacts.CONTENT_URI, null, ContactsContract.Contacts.HAS_PHONE_NUMBER + ">0", null, null);               
	    while (cursor != null && cursor.moveToNext()) {
	        String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));                
	        Cursor pCur = contResv.query(
	        		ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
	                null,
	                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",        
	                new String[]{id}, null);
	        while (pCur != null && pCur.moveToNext()) {
	            String contactNumber = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
	            contactNumber = contactNumber.replaceAll("[^0-9]", "");
	            Commons.logIt(TAG,"cleanedContactNumber " + contactNumber);
	            // The same number held by several contacts is added more than once; the list only
	            // has to name the numbers to keep.
	            msisdnsList.add(contactNumber);
	        }
	        if (pCur != null) {
	        	pCur.close();
	        }    
	    }
	    if (cursor != null) {
	    	cursor.close();
	    }
	    
	    // The stale check runs only for 1 to 999 numbers. With none, for example when the provider
	    // query returns null, nothing is deleted, so an empty read cannot clear the table, and at
	    // 1000 or more the step is skipped.
	    if(msisdnsList.size() > 0 && msisdnsList.size() < 1000){
	    	 DBHelper.ContactCursor contactCursor = dbHelper.queryStaleContacts(msisdnsList);
	         while (contactCursor.moveToNext()) {
	             Contacts contact = contactCursor.getContact();                
	             
	             // The local row is deleted before the server call, so it is gone even if the
	             // server delete fails.
	             dbHelper.deleteContactFromContacts(String.valueOf(contact.getId()));
	             deleteContactFromTheBackend(String.valueOf(contact.getMsisdn()));
	             
	             Commons.logIt(TAG,"getFirstName " + contact.getFirstName() 
	             		+ " getMsisdn " + contact.getMsisdn()
	             		+ " getNmsisdn " + contact.getNmsisdn()
	             		+ " getDataTableId " + contact.getDataTableId()
	             		+ " getRawid " + contact.getRawid());
	         }
	         contactCursor.close();
	    }
	}
	
	/**
	 * Posts the session token and the contact's number as form fields, with the user's own number
	 * in the path. On HTTP 200 the body gives has_app, img_profile and nmsisdn, and the row gets
	 * the flag, the downloaded image result, status 1 and the normalized number. With no response
	 * at all, after an IOException, the row gets "0", an empty image, status 0 and the number as
	 * sent. A response with any other code changes nothing locally.
	 */
	public void createContacOnTheBackend(long contactId, String msisdn){		
		Commons.logIt(TAG,"Entering createContacOnTheBackend contactId " + contactId + " msisdn: " + msisdn);
		DBHelper dbh = DBHelper.getInstance(mContext);
		
		HttpResponseObj response = null;
		try {
			MultipartUtility multipart = new MultipartUtility("https://api.sample-service.example/contacts/create/"+ Commons.getMsisdn(mContext), Commons.HTTP_CHARSET);
			multipart.addFormField("token", Commons.getToken(mContext));
			multipart.addFormField("contact_msisdn",msisdn);
			// finish2 gives the status code and body text; an IOException leaves response null.
			response = multipart.finish2();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		  if(response != null){
				if(response.getHttpRespCode() == HttpURLConnection.HTTP_OK){
					try {
						JSONObject jObj = new JSONObject(response.gethttpRespText());
						// The image is downloaded before the row is updated. A missing key throws
						// JSONException, which is printed and leaves the row as it was.
						dbh.updateContactHasAppImg(String.valueOf(contactId), jObj.getString("has_app"), new HttpHelper().DownloadProfileImage(jObj.getString("img_profile"), jObj.getString("nmsisdn")), 1, jObj.getString("nmsisdn"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					Commons.logIt(TAG,"response.getHttpRespCode() == 200");
				}
			}else{
				Commons.logIt(TAG,"other than 200");
				dbh.updateContactHasAppImg(String.valueOf(contactId), "0", "", 0, msisdn);
			}
	}
	
	/**
	 * Sends the same form as the create call to the delete endpoint; the reply does not change any
	 * local state, and an IOException is only printed.
	 */
	public void deleteContactFromTheBackend(String msisdn){
		Commons.logIt(TAG,"deleteContactFromTheBackend msisdn " + msisdn);
		HttpResponseObj response = null;
		try {
			MultipartUtility multipart = new MultipartUtility("https://api.sample-service.example/contacts/delete/"+ Commons.getMsisdn(mContext), Commons.HTTP_CHARSET);
			multipart.addFormField("token", Commons.getToken(mContext));
			multipart.addFormField("contact_msisdn", msisdn);
			response = multipart.finish2();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		  if(response != null){
				if(response.getHttpRespCode() == HttpURLConnection.HTTP_OK){
				}
			}
	}
	
	/**
	 * Reports to the server that one stored number changed from oldMsisdn to newMsisdn, both
	 * trimmed, so neither may be null. On HTTP 200 the row with id conactId is refreshed from the
	 * reply exactly as in createContacOnTheBackend; otherwise it keeps the values
	 * updateNameAndLocalMsisdn wrote.
	 */
	public void updateBackEndContact(String conactId, String oldMsisdn, String newMsisdn){
		Commons.logIt(TAG,"Entering updateBackEndContact conactId" + conactId +  " oldMsisdn " + oldMsisdn + " newMsisdn " + newMsisdn);
		DBHelper dbh = DBHelper.getInstance(mContext);
		HttpResponseObj response = null;
		try {
			MultipartUtility multipart = new MultipartUtility("https://api.sample-service.example/contacts/update/"+ Commons.getMsisdn(mContext), Commons.HTTP_CHARSET);
			multipart.addFormField("token", Commons.getToken(mContext));
			multipart.addFormField("omsisdn", oldMsisdn.trim());
			multipart.addFormField("nmsisdn", newMsisdn.trim());
			response = multipart.finish2();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		  if(response != null){
				if(response.getHttpRespCode() == HttpURLConnection.HTTP_OK){
					try {
						JSONObject jObj = new JSONObject(response.gethttpRespText());
						dbh.updateContactHasAppImg(conactId, jObj.getString("has_app"), new HttpHelper().DownloadProfileImage(jObj.getString("img_profile"), jObj.getString("nmsisdn")), 1, jObj.getString("nmsisdn"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
	}
	
	/**
	 * Goes through the raw contacts the selection returns and acts on the dirty ones. A dirty
	 * deleted raw contact has its stored numbers deleted on the server and its local rows dropped
	 * by raw id. A dirty live one is compared, by phone data row id, with the local rows that
	 * carry the same raw id. The sets and maps are cleared at the top of each row, so they only
	 * ever hold one raw contact's data.
	 */
	public void hanldeMyUpdatedContact(){
		
		Commons.logIt(TAG,"Entering hanldeMyUpdatedContact");
		ContentResolver contResv = mContext.getContentResolver();
		
		HashSet<String> phoneDataTableIds = new HashSet<String>();
		HashSet<String> dbDataTableIds = new HashSet<String>();
		HashMap <Integer,Integer> dbDataTableIdToDbIdMap = new HashMap <Integer,Integer>();
		HashMap <Integer,String> dbDataIdsToMsisdn = new HashMap <Integer,String>();
		HashMap <Integer,String> dbDataIdsToDispayNameMap = new HashMap <Integer,String>();
		HashMap <String,String> phoneCleanedContactNumber = new HashMap <String,String>();
		
		Cursor cursor = contResv.query(
				ContactsContract.RawContacts.CONTENT_URI, 
                null,
                ContactsContract.RawContacts.DIRTY + " = ? and " + 
                ContactsContract.RawContacts.ACCOUNT_TYPE + " = ? or " + 
                ContactsContract.RawContacts.ACCOUNT_TYPE + " = ? or " + 
                ContactsContract.RawContacts.ACCOUNT_TYPE + " = ? or " + 
                ContactsContract.RawContacts.ACCOUNT_TYPE + " = ? or " + 
                ContactsContract.RawContacts.ACCOUNT_TYPE + " = ? "
                ,     
                 new String[]{"1","com.google","vnd.sec.contact.phone","vnd.sec.contact.sim","com.anddroid.contacts.sim", "USIM Account"}, 
                 null);
		
		if(cursor != null){
			
			while (cursor.moveToNext()) {
				dbDataTableIdToDbIdMap.clear();
				dbDataIdsToMsisdn.clear();
				dbDataIdsToDispayNameMap.clear();
				String phonedisplayName="";
				phoneDataTableIds.clear();
				dbDataTableIds.clear();
				phoneCleanedContactNumber.clear();
				
					int deleted = cursor.getInt(cursor.getColumnIndex(ContactsContract.RawContacts.DELETED));
					int dirty = cursor.getInt(cursor.getColumnIndex(ContactsContract.RawContacts.DIRTY));
					int phoneRawContactId = cursor.getInt(cursor.getColumnIndex(ContactsContract.RawContacts._ID));
	
					// Rows with dirty other than 1 match neither branch and are skipped.
					if(deleted == 1 && dirty == 1) {
	
						Commons.logIt(TAG,"Account deleted" );
						DBHelper.ContactCursor dbContactCursor = DBHelper.getInstance(mContext).queryRawContact(String.valueOf(phoneRawContactId));
						 while (dbContactCursor.moveToNext()) {
							
							Contacts contacts = dbContactCursor.getContact();								
							deleteContactFromTheBackend(contacts.getMsisdn());
						}
						dbContactCursor.close();
						// Local rows are dropped only after the loop, because the cursor over them
						// supplies each number for the backend call.
						DBHelper.getInstance(mContext).deleteContactRawFromContacts(String.valueOf(phoneRawContactId));
						
					}else if(deleted == 0 && dirty == 1 ) {
						
						DBHelper.ContactCursor dbContactCursor = DBHelper.getInstance(mContext).queryRawContact(String.valueOf(phoneRawContactId));
						
						// No local row for this raw id means the raw contact is new, so all of its
						// phone rows are inserted. Phone rows are read by raw id, so rows of other raw
						// contacts linked into the same contact stay with their own raw id.
						if(dbContactCursor.getCount() == 0){
							
							Commons.logIt(TAG,"New contacts added" );							
						
							DBHelper dbHelper = DBHelper.getInstance(mContext);	
							Cursor phoneCursor = contResv.query(
					                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
					                null,
					                ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID + " = ? and " + ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + " > 0",      
					                new String[]{String.valueOf(phoneRawContactId)}, null);
	
							if(phoneCursor != null){
								while (phoneCursor.moveToNext()) {
									Commons.logIt(TAG,"in phoneCursor != null" );
									String phonecontactNumber = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
									String phoneDataId = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
									String phonedisplayName1 = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));								
									String cleanedNumber = phonecontactNumber.replaceAll("[^0-9]", "");
	
									long rowId = dbHelper.insertContact(phoneRawContactId, Integer.valueOf(phoneDataId), cleanedNumber, phonedisplayName1, "", "", "", 0, null);
									if(rowId > 0){
										dbHelper.addContactToGroup(rowId, 1);
										createContacOnTheBackend(rowId, cleanedNumber);
						       	}
						       }
						       phoneCursor.close();
						    } 
	
						}else{
							
							Cursor phoneCursor = contResv.query(
					                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
					                null,
					                ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID + " = ? and " + ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + " > 0",      
					                new String[]{String.valueOf(phoneRawContactId)}, null);
							
							
							
							if(phoneCursor != null){
								   while (phoneCursor.moveToNext()) {
										
									   String phonecontactNumber = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
									   String phoneDataId = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
									   phoneDataTableIds.add(phoneDataId);
									   // After the loop this holds the name from the last phone
									   // row, and that name is used for every update and insert
									   // below.
									   phonedisplayName = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
									   // Here leading zeros are also removed, so "0 (555) 0100"
									   // becomes "5550100", whereas the insert paths above only
									   // strip non-digits; the stored numbers are compared against
									   // this form.
									   phoneCleanedContactNumber.put(phoneDataId, phonecontactNumber.replaceAll("[^0-9]", "").replaceFirst("^0+", ""));									   
								   }
								   phoneCursor.close();
						    }
						    
							// The maps are keyed by the data row id as an Integer while the sets
							// hold it as a String, so each lookup below converts with
							// Integer.valueOf.
							while (dbContactCursor.moveToNext()) {
								
								Contacts contacts = dbContactCursor.getContact();								
								dbDataTableIds.add(String.valueOf(contacts.getDataTableId()));
								dbDataTableIdToDbIdMap.put(contacts.getDataTableId(), contacts.getId());
								dbDataIdsToMsisdn.put(contacts.getDataTableId(), contacts.getMsisdn());
								dbDataIdsToDispayNameMap.put(contacts.getDataTableId(), contacts.getFirstName());
							}
							dbContactCursor.close();
		
							DBHelper dbHelper = DBHelper.getInstance(mContext);
		
							// For ids both on the phone and stored, a changed number updates the
							// row and the server, and a changed name (ignoring case and outer
							// spaces) updates only the row. Stored "5550100" against phone
							// "5550199" triggers both updateNameAndLocalMsisdn and
							// updateBackEndContact.
							HashSet<String> updateIds = new HashSet<String>(phoneDataTableIds);
							updateIds.retainAll(dbDataTableIds);
							
							for (String s : updateIds) {
								
								Commons.logIt(TAG,"phoneCleanedContactNumber " + phoneCleanedContactNumber + " Taza number " + dbDataIdsToMsisdn.get(Integer.valueOf(s)));
								
								if(!dbDataIdsToMsisdn.get(Integer.valueOf(s)).equalsIgnoreCase(phoneCleanedContactNumber.get(s))) {
									dbHelper.updateNameAndLocalMsisdn(String.valueOf(dbDataTableIdToDbIdMap.get(Integer.valueOf(s))), phonedisplayName, phoneCleanedContactNumber.get(s));
									updateBackEndContact(String.valueOf(dbDataTableIdToDbIdMap.get(Integer.valueOf(s))), dbDataIdsToMsisdn.get(Integer.valueOf(s)), phoneCleanedContactNumber.get(s));
									
								}
								if(!dbDataIdsToDispayNameMap.get(Integer.valueOf(s)).equalsIgnoreCase(phonedisplayName.trim())) {
									dbHelper.updateNameAndLocalMsisdn(String.valueOf(dbDataTableIdToDbIdMap.get(Integer.valueOf(s))), phonedisplayName, phoneCleanedContactNumber.get(s));
									
								}
							}
							updateIds.clear();
			
							// Ids that are only stored were removed from the phone, so each row is
							// deleted and its stored number is deleted on the server.
							HashSet<String> deleteIds = new HashSet<String>(dbDataTableIds);
							deleteIds.removeAll(phoneDataTableIds);
			
							for (String s : deleteIds) {							
								dbHelper.deleteContactFromContacts(String.valueOf(dbDataTableIdToDbIdMap.get(Integer.valueOf(s))));								
								deleteContactFromTheBackend(dbDataIdsToMsisdn.get(Integer.valueOf(s)));
							}
							deleteIds.clear();
							// Ids only on the phone are new numbers; each is inserted under this
							// raw id, put in group 1 and created on the server as in
							// addMissingContacts.
							HashSet<String> addIds = new HashSet<String>(phoneDataTableIds);
							addIds.removeAll(dbDataTableIds);
									
							for (String s : addIds) {
		
								long rowId = dbHelper.insertContact(phoneRawContactId, Integer.valueOf(s), phoneCleanedContactNumber.get(s), phonedisplayName , "", "", "", 0, null);
								if (rowId > 0) {
									dbHelper.addContactToGroup(rowId, 1);
									createContacOnTheBackend(rowId, phoneCleanedContactNumber.get(s));
								}
							}
							addIds.clear();
						}
					}
			}
		}
		if(cursor != null)
			cursor.close();
	}
	
	 /**
	  * Runs only when userHasFriends returns 0 or less. It takes up to three contacts with a
	  * number, ordered by times contacted descending with the limit appended to the sort order,
	  * and saves a type "4" feed entry per display name stamped with the current Unix time in
	  * seconds. The feed URI is notified even when the query returns null, so observers reload
	  * either way.
	  */
	 public void getMostPopular(){
		 
		if(DBHelper.getInstance(mContext).userHasFriends() <= 0){
			
			ContentResolver cr = mContext.getContentResolver();
	        
			Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, 
				null, 
				ContactsContract.Contacts.HAS_PHONE_NUMBER + " > 0 ", 
				null, ContactsContract.Data.TIMES_CONTACTED +" desc limit 3");
			 
				if(cursor != null){
					cursor.moveToFirst();
					// On an empty cursor getCount is 0 and the loop body never runs.
					for(int i=0; i<cursor.getCount(); i++) {
						String name = cursor.getString(cursor.getColumnIndex("DISPLAY_NAME"));
						DBHelper.getInstance(mContext).newSaveFeed(null, "4", name, "", System.currentTimeMillis()/1000, "json_permission\":\"{\"msisdns\":[]}", null,2,2,"","");
						cursor.moveToNext();
					}
			      cursor.close();
				}
				mContext.getContentResolver().notifyChange(Uri.parse("content://com.obberix.android/feed"), null);
		}
	}	
	 
	/**
	 * First-import routine. It creates the "All contacts" group and fixed rows with raw and data
	 * id -1 and status 2 for the user's own number and four numbered pseudo-contacts. It then
	 * imports every phone number as addMissingContacts does, but without backend calls. The
	 * returned array holds one digits-only number per phone row, duplicates included, whether or
	 * not its insert succeeded.
	 */
	public JSONArray fetchContacts2(){
		JSONArray list = new JSONArray();
		DBHelper dbhelper = DBHelper.getInstance(mContext);
		int i = (int) dbhelper.insertGroup("All contacts", 0);
		dbhelper.insertContact(-1, -1, String.valueOf(Commons.getMsisdn(mContext)), "Me", "", "", "", 2, String.valueOf(Commons.getMsisdn(mContext)));
		dbhelper.insertContact(-1, -1, "1", "Friend Request", "", "", "", 2, "1");
		dbhelper.insertContact(-1, -1, "2", "Announcement", "", "", "", 2, "2");
		dbhelper.insertContact(-1, -1, "3", "Ads", "", "", "", 2, "3");
		dbhelper.insertContact(-1, -1, "4", "Invite a friend", "", "", "", 2, "4");		
		ContentResolver contResv = mContext.getContentResolver(); 
		               
        Cursor cursor = contResv.query(ContactsContract.Contacts.CONTENT_URI, null, ContactsContract.Contacts.HAS_PHONE_NUMBER + ">0", null, null);               
        while (cursor != null && cursor.moveToNext()) {
            String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));               
            Cursor pCur = contResv.query(
            		ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
                    null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",        
                    new String[]{id}, null);               
            while (pCur != null && pCur.moveToNext()) {
            	String contactNumber = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            	String rawId = (pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID)));
            	String DataId = (pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID)));
            	pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
            	
            	contactNumber = contactNumber.replaceAll("[^0-9]", "");
            	if(name != null){
            		if(name.trim().equals("")){
            			name = contactNumber;
            		}
            	}else{
            		name = contactNumber;
            	}
            	
            	list.put(contactNumber);
            	long rowId = dbhelper.insertContact(Integer.parseInt(rawId), Integer.parseInt(DataId), contactNumber, name, "", "", "", 0, null);
            	if(rowId > 0){
            		dbhelper.addContactToGroup(rowId, 1);
            	}
            }
            if (pCur != null) {
            	pCur.close();
            }    
        }
        if (cursor != null) {
        	cursor.close();
        }
		return list;
	}
}
