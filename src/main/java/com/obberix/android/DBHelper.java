/*
 * Keeps the app's local SQLite store of feed posts, comments, address-book contacts, contact
 * groups and group membership, behind one shared helper. Callers get the single instance from
 * getInstance, then write through methods that call getWriteableDataWithException and quietly
 * return 0, false or nothing when the database is locked. Reads return cursors the caller must
 * close; FeedCursor, ContactCursor, CommentsCursor and groupChildrenCursor turn the current row
 * into a model object, so the column names each query selects must match those the wrapper reads.
 * Posts and comments are linked by cid, and contacts are matched to posts and comments through
 * nmsisdn; group membership lives in the grouping table.
 */
package com.obberix.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteOpenHelper;

import com.obberix.android.exp.ChildrenContacts;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.List;

public class DBHelper extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper compares this with the version stored in the database file and calls
     * onUpgrade with the old number when it is higher, so a schema change needs both a bump here
     * and a matching case in onUpgrade.
     */
    private static final int VERSION = 7;
    private static final String DB_NAME = "shekos.sqlite";
    private static final String TAG ="DB Sheko";

    /**
     * Holds the one shared helper; it is created lazily and only inside the synchronized
     * getInstance, so two threads cannot each build one.
     */
    private static DBHelper sInstance;

    private static final String COLUMN_FEED_MSISDN = "msisdn";
    private static final String TABLE_FEED = "feed";
    private static final String TABLE_COMMENTS = "comments";
    private static final String TABLE_CONTACTS = "contacts";
    private static final String TABLE_GROUPS = "groups";
    private static final String TABLE_GROUPING = "grouping";


    /**
     * Wrapping the application context means the singleton does not keep alive whatever Activity
     * or Service happened to call first; later calls ignore their context argument.
     */
    public static synchronized DBHelper getInstance(Context context){
        if (sInstance == null){
            sInstance = new DBHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    private DBHelper(Context context) {
        super(context, DB_NAME, null, VERSION );
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Timestamps ts and comment_ts are stored in seconds and converted to milliseconds only
        // when read back through the cursors; cid is unique, so a second post with the same
        // non-null cid is rejected while any number of posts may have a NULL cid.
        db.execSQL("create table feed (_id integer primary key autoincrement, "
                + " msisdn UNSIGNED BIG INT, caption text, "
                + " img_url text, thumbnail text, ts integer, json_permission text, waiting int, "
                + "comment_ts integer, "
                + " cid UNSIGNED BIG INT unique, not_sent_yet int, "
                + " media_type INTEGER DEFAULT -1, uuid text )");

        db.execSQL("create index feed_idx on feed( cid , comment_ts)");

        // comments has no foreign key to feed; it points at a post only through the shared cid
        // value, and bid is unique in the same way cid is in feed.
        db.execSQL("create table comments ( _id integer primary key  , cid UNSIGNED BIG INT, bid UNSIGNED BIG INT unique, comment_msisdn UNSIGNED BIG INT,  " +
                "  comment text, img_url text, " +
                "ts int , not_sent_yet int, uuid text, media_type INTEGER DEFAULT -1)");

        db.execSQL("create index comments_idx on comments(cid)");
        // UNIQUE(msisdn) makes inserting or updating to an msisdn that another row already has
        // fail, which insertContact and updateNameAndLocalMsisdn each handle in their own way.
        db.execSQL("create table contacts (_id integer primary key  autoincrement , raw_contact_id int, data_table_id int, msisdn UNSIGNED big int, " +
                "nmsisdn UNSIGNED big int, fname text, sname text, lname text, profile_image text, hasApp int, ischecked int, not_sent_yet int, UNIQUE(msisdn)  ) ");
        db.execSQL("create index contacts_idx on contacts(msisdn, nmsisdn)");
        db.execSQL("create table groups (_id integer primary key  autoincrement , group_name text, popularity int) ");
        db.execSQL("create table grouping (_id integer primary key  autoincrement , group_id int, contact_id int,  "  +
                "  FOREIGN KEY(contact_id) REFERENCES contacts(_id) ON DELETE CASCADE" +
                " FOREIGN KEY(group_id) REFERENCES groups(_id) ON DELETE CASCADE )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Cases without a break fall through: an old version of 1 or 2 runs the case 3 steps, and
        // 4 runs its own insert and then the case 5 steps; an old version of 6 only adds the
        // comment media_type column.
        switch (oldVersion) {
            case 1:

            case 2:

            case 3:
                // The database handed to onUpgrade is passed along, because getWritableDatabase
                // cannot be called again while the helper is still opening it. These rows use
                // raw_contact_id -1, which queryStaleContacts filters out, and hasApp 2, which the
                // hasApp == 1 filters in queryJsonPermission and queryGroupChildren exclude.
                insertReservedContacts(db, -1, -1, "1", "Friend Request", "", "", "",2, "1");
                insertReservedContacts(db, -1, -1, "2", "Announcement", "", "", "",2,"2");
                insertReservedContacts(db, -1, -1, "3", "Ads", "", "", "",2,"3");
                insertReservedContacts(db, -1, -1, "4", "Invite a friend", "", "", "",2,"4");
                Commons.logIt("DB", "Updating - DB oldVersion " + oldVersion + "-newVersion " + newVersion);
                db.execSQL("ALTER TABLE feed ADD COLUMN uuid text");
                db.execSQL("ALTER TABLE comments ADD COLUMN uuid text");
                db.execSQL("ALTER TABLE comments ADD COLUMN media_type INTEGER DEFAULT -1");
                break;
            case 4:

                // db.insert reports a clash on the unique msisdn by returning -1 instead of
                // throwing, so if this reserved row is already present the upgrade carries on.
                insertReservedContacts(db, -1, -1, "4", "Invite a friend", "", "", "",2,"4");

                Commons.logIt("DB oldVersion " + oldVersion + "  newVersion "
                        + newVersion);
            case 5:
                Commons.logIt("DB", "Updating - DB oldVersion " + oldVersion + "-newVersion " +newVersion);
                db.execSQL("ALTER TABLE feed ADD COLUMN uuid text");
                db.execSQL("ALTER TABLE comments ADD COLUMN uuid text");
                db.execSQL("ALTER TABLE comments ADD COLUMN media_type INTEGER DEFAULT -1");
                break;

            case 6:
                Commons.logIt("DB", "Updating - DB oldVersion " + oldVersion + "-newVersion " +newVersion);

                db.execSQL("ALTER TABLE comments ADD COLUMN media_type INTEGER DEFAULT -1");
                break;

        }
    }

    /**
     * Wraps the cursor from queryFeed; getFeed reads by column name, so every name it asks for has
     * to appear in that query's select list.
     */
    public static class FeedCursor extends CursorWrapper {

        public FeedCursor(Cursor c) {
            super(c);
        }

        public Feed getFeed() {
            // Returns null when the cursor is not on a row, such as before the first moveToNext or
            // on an empty result.
            if (isBeforeFirst() || isAfterLast()){
                return null;
            }
            Feed feed = new Feed();
            feed.setId(getInt(getColumnIndex("_id")));
            feed.setMsisdn(getLong(getColumnIndex(COLUMN_FEED_MSISDN)));
            feed.setMediaURL(getString(getColumnIndex("img_url")));
            feed.setText(getString(getColumnIndex("caption")));
            // Seconds in the table become milliseconds on the model, so a stored ts of 1500 comes
            // back as 1500000.
            feed.setTs(getLong(getColumnIndex("ts")) * 1000);
            feed.setCommentTs(getLong(getColumnIndex("comment_ts")) * 1000);
            // These name and image columns come from the LEFT OUTER JOIN in queryFeed and are null
            // for a post whose msisdn matches no contact's nmsisdn.
            feed.setFirstName(getString(getColumnIndex("fname")));
            feed.setSecondtName(getString(getColumnIndex("sname")));
            feed.setLastName(getString(getColumnIndex("lname")));
            feed.setProfileImage(getString(getColumnIndex("profile_image")));
            // cid is stored as an integer but read as text; SQLite converts it, and a NULL cid
            // comes back as null.
            feed.setCid(getString(getColumnIndex("cid")));
            feed.setWaiting(getInt(getColumnIndex("waiting")));
            feed.setNotSentYet(getInt(getColumnIndex("not_sent_yet")));
            feed.setMediaType(getInt(getColumnIndex("media_type")));
            feed.setThumbnail(getString(getColumnIndex("thumbnail")));
            feed.setJsonPermission(getString(getColumnIndex("json_permission")));
            feed.setUuid(getString(getColumnIndex("uuid")));
            return feed;
        }
    }

    /**
     * Used for the select * results of queryWhosInThisGroup, queryStaleContacts and
     * queryRawContact, which all include every column read here.
     */
    public static class ContactCursor extends CursorWrapper {

        public ContactCursor(Cursor c) {
            super(c);
        }

        public Contacts getContact() {
            if (isBeforeFirst() || isAfterLast()){
                return null;
            }
            Contacts contacts = new Contacts();
            contacts.setId(getInt(getColumnIndex("_id")));
            // Both numbers are stored as integers and handed to the model as strings through
            // SQLite's conversion.
            contacts.setNmsisdn(getString(getColumnIndex("nmsisdn")));
            contacts.setMsisdn(getString(getColumnIndex("msisdn")));
            contacts.setDataTableId(getInt(getColumnIndex("data_table_id")));
            contacts.setFirstName(getString(getColumnIndex("fname")));
            contacts.setRawid(getInt(getColumnIndex("raw_contact_id")));

            return contacts;
        }
    }

    /**
     * Wraps the cursor from enhancedQueryComment, whose joined profile_image and fname columns
     * supply the commenter's picture and name.
     */
    public static class CommentsCursor extends CursorWrapper {

        public CommentsCursor(Cursor c) {
            super(c);
        }

        public Comment getComment() {
            if (isBeforeFirst() || isAfterLast()){
                return null;
            }
            Comment comment = new Comment();
            // Reads the comment's own _id; the query renames the joined contact id to contacts_id
            // so this lookup does not meet two columns called _id.
            comment.setId(getInt(getColumnIndex("_id")));
            comment.setCommentMsisdn(getLong(getColumnIndex("comment_msisdn")));
            comment.setComment(getString(getColumnIndex("comment")));
            comment.setImgURL(getString(getColumnIndex("img_url")));
            // Seconds to milliseconds, as in FeedCursor.
            comment.setTs(getLong(getColumnIndex("ts")) * 1000);
            comment.setContactProfileImg(getString(getColumnIndex("profile_image")));
            comment.setDisplayName(getString(getColumnIndex("fname")));
            comment.setMediaType(getInt(getColumnIndex("media_type")));
            comment.setNotSentYet(getInt(getColumnIndex("not_sent_yet")));

            return comment;
        }

    }

    /**
     * queryGroupChildren returns a plain Cursor that is already positioned on its first row, so
     * callers wrap it with this class themselves.
     */
    public static class groupChildrenCursor extends CursorWrapper {

        public groupChildrenCursor(Cursor c) {

            super(c);
        }

        /**
         * This reads the columns "grouping_id", "group_name" and "msisdn", as queryGroupChildren
         * names them.
         */
        public ChildrenContacts queryGrouping() {
            if (isBeforeFirst() || isAfterLast()) {
                return null;
            }
            ChildrenContacts chContacts = new ChildrenContacts();


            chContacts.setId(getInt(getColumnIndex("grouping_id")));
            chContacts.setGroupName(getString(getColumnIndex("group_name")));
            chContacts.setMsisdn(getString(getColumnIndex("msisdn")));


            return chContacts;

        }
    }

    /**
     * Performs the same insert as insertContact but on a database passed in by the caller, which
     * lets onUpgrade use it while the database is still opening. A null nmsisdn leaves that column
     * NULL, and a duplicate msisdn makes db.insert return -1 without throwing.
     */
    public void insertReservedContacts(SQLiteDatabase db, int raw_contact_id, int data_table_id, String msisdn, String fname, String sname, String lname, String profile_image, int hasApp, String nmsisdn) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("raw_contact_id", raw_contact_id);
        initialValues.put("data_table_id", data_table_id);
        initialValues.put("msisdn", msisdn);
        initialValues.put("fname", fname);
        initialValues.put("sname", sname);
        initialValues.put("lname", lname);
        initialValues.put("profile_image", profile_image);
        initialValues.put("hasApp", hasApp);
        initialValues.put("ischecked", 0);
        if (nmsisdn != null) {
            initialValues.put("nmsisdn", nmsisdn);
        }
        db.insert(TABLE_CONTACTS, null, initialValues);
    }

    /**
     * Returns the new row id, -1 when the insert fails (for example a duplicate msisdn), or 0 when
     * the database is locked, so callers can tell a locked store from a rejected row.
     */
    public long insertContact(int raw_contact_id, int data_table_id, String msisdn, String fname, String sname, String lname, String profile_image, int hasApp, String nmsisdn) {
        ContentValues initialValues = new ContentValues();
        Commons.logIt("New contacts added", "insertContact");
        initialValues.put("raw_contact_id", raw_contact_id);
        initialValues.put("data_table_id", data_table_id);
        initialValues.put("msisdn", msisdn);
        initialValues.put("fname", fname);
        initialValues.put("sname", sname);
        initialValues.put("lname", lname);
        initialValues.put("profile_image", profile_image);
        initialValues.put("hasApp", hasApp);
        initialValues.put("ischecked", 0);
        if (nmsisdn != null) {
            initialValues.put("nmsisdn", nmsisdn);
        }
        SQLiteDatabase db = getWriteableDataWithException();
        if(db == null) return 0;
        return db.insert(TABLE_CONTACTS, null, initialValues);
    }



    /**
     * Takes the contact's _id as text and returns true when a row was removed; a missing id gives
     * false.
     */
    public boolean deleteContactFromContacts(String id) {
        int i = 0;
        boolean isDeleted = false;

        SQLiteDatabase db = getWriteableDataWithException();
        if(db != null) {
            // Turning foreign keys on for this connection makes the cascade in grouping remove the
            // contact's group memberships along with the contact.
            db.execSQL("PRAGMA foreign_keys=ON;");
            String whereClause = "_id = ?";

            String[] whereArgs = {id};

            i = db.delete(TABLE_CONTACTS, whereClause, whereArgs);
            if (i > 0) {

                isDeleted = true;

            }
        }
        return isDeleted;
    }

    /**
     * Removes only the feed row; comments that share its cid are left for deleteComments, which
     * works on the cid rather than this _id.
     */
    public boolean deleteFeedPost(int feedId) {
        int i;
        boolean isDeleted = false;

        SQLiteDatabase db = getWriteableDataWithException();
        if(db != null) {
            String feedwhereClause = "_id = ?";

            String[] whereArgs = {String.valueOf(feedId)};

            i = db.delete(TABLE_FEED, feedwhereClause, whereArgs);
            if (i > 0) {

                isDeleted = true;

            }
        }
        return isDeleted;
    }

    /**
     * Removes every comment with this cid; a post that had no comments gives false even though
     * nothing went wrong.
     */
    public boolean deleteComments(String cid) {
        int i = 0;
        boolean isDeleted = false;

        SQLiteDatabase db = getWriteableDataWithException();
        if(db != null) {
            String whereClause = "cid = ?";

            String[] whereArgs = {cid};

            i = db.delete(TABLE_COMMENTS, whereClause, whereArgs);
            if (i > 0) {

                isDeleted = true;

            }
        }
        return isDeleted;
    }

    /*******************************************************************************
     * delete contact using raw_id
     ******************************************************************************/
    public boolean deleteContactRawFromContacts(String raw_contact_id) {
        // One raw contact id can match several rows, and all of them are deleted; true means at
        // least one was.
        int i = 0;
        boolean isDeleted = false;

        SQLiteDatabase db = getWriteableDataWithException();
        if(db != null) {

            // As in deleteContactFromContacts, this lets the cascade clear grouping rows for the
            // deleted contacts.
            db.execSQL("PRAGMA foreign_keys=ON;");

            //specifing (the condition) which row
            String whereClause = "raw_contact_id = ?";

            String[] whereArgs = {raw_contact_id};

            i = db.delete(TABLE_CONTACTS, whereClause, whereArgs);
            if (i > 0) {

                isDeleted = true;
            }

        }
        return isDeleted;

    }

    /**
     * Rewrites the name and msisdn of the contact with this _id and returns true only when a row
     * changed.
     */
    public boolean updateNameAndLocalMsisdn(String _id, String fname, String msisdn){

        boolean isUpdated = false;
        int i = 0;

        SQLiteDatabase db = getWriteableDataWithException();
        if(db != null) {
            ContentValues cv = new ContentValues();
            cv.put("msisdn", msisdn);
            cv.put("fname", fname);
            try {
                i = db.update(TABLE_CONTACTS, cv, "_id = ?", new String[]{_id});
            } catch (SQLiteConstraintException e) {
                // The new msisdn already belongs to another contact, so the UNIQUE(msisdn)
                // constraint rejects the update; this is reported as false instead of throwing.
                return isUpdated;
            }
            if (i > 0) {

                isUpdated = true;
            }
        }
        return isUpdated;
    }


    /*******************************************************************************
     * update contact after receiving a new profile image, has app and an nmsisdn
     ******************************************************************************/
    public int updateContactUsingMsisdn(String profileImg, String msisdn,
                                        String nmsisdn) {
        // Applies to every contact row whose msisdn matches and returns how many rows changed, 0
        // when none match or the database is locked.
        int i = 0;
        SQLiteDatabase db = getWriteableDataWithException();
        if(db != null) {
            ContentValues cv = new ContentValues();
            cv.put("profile_image", profileImg);
            // Marks the contact as having the app, the same value queryAllContacts and
            // userHasFriends filter on.
            cv.put("hasApp", Commons.CONTACT_HAS_APP);
            cv.put("nmsisdn", nmsisdn);

            i = db.update(TABLE_CONTACTS, cv, "msisdn = ?",
                    new String[]{msisdn});
        }
        return i;
    }

    /**
     * Returns the number of comment rows changed, at most one because _id is the key, or 0 when
     * locked.
     */
    public int updateCommentMediaFile(long _id, String image, int notSentYet) {
        int i = 0;
        SQLiteDatabase db = getWriteableDataWithException();
        if(db != null) {
            ContentValues cv = new ContentValues();
            cv.put("img_url", image);
            cv.put("not_sent_yet", notSentYet);

            i = db.update(TABLE_COMMENTS, cv, "_id = ?", new String[]{String.valueOf(_id)});
        }
        return i;
    }

    /**
     * hasApp arrives as text and is stored in an int column, where SQLite keeps numeric text as an
     * integer.
     */
    public boolean updateContactHasAppImg(String id, String hasApp, String imgApp, int not_sent_yet, String nmsisdn){
        boolean isUpdated = false;

        SQLiteDatabase db = getWriteableDataWithException();
        if(db != null) {
            ContentValues cv = new ContentValues();

            cv.put("hasApp", hasApp);
            cv.put("profile_image", imgApp);
            cv.put("not_sent_yet", not_sent_yet);
            cv.put("nmsisdn", nmsisdn);

            int i = db.update(TABLE_CONTACTS, cv, "_id = ?", new String[]{id});

            if (i > 0) {
                isUpdated = true;
            }
        }
        return isUpdated;
    }

    //reset the post's waiting counter to 0
    public boolean resetPostWaiting(String id){
        // With waiting back at 0, updateWaitingPosts no longer moves this post's comment_ts
        // forward.
        boolean isUpdated = false;

        SQLiteDatabase db = getWriteableDataWithException();
        if(db != null) {
            ContentValues cv = new ContentValues();

            cv.put("waiting", 0);
            int i = db.update(TABLE_FEED, cv, "_id = ?", new String[]{id});

            if (i > 0) {
                isUpdated = true;
            }
        }
        return isUpdated;
    }

    public long insertGroup(String groupName, int populartiy) {

        // The name logged as methodName is taken from index 2 of the current thread's stack trace.
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        String currentMethodName = stackTraceElements[2].getMethodName();
        Commons.logIt("insertGroup", "groupName " + groupName + " methodName " + currentMethodName);
        ContentValues initialValues = new ContentValues();
        initialValues.put("group_name", groupName);
        initialValues.put("popularity", populartiy);
        SQLiteDatabase db = getWriteableDataWithException();
        if(db == null) return 0;
        // Returns the new group id, -1 when the insert fails, or 0 when the database is locked.
        return db.insert(TABLE_GROUPS, null, initialValues);
    }

    /**
     * Adds a grouping row linking a contact _id to a group _id; false covers both a locked
     * database and a failed insert.
     */
    public boolean addContactToGroup(long id, int gid) {
        ContentValues initialValues = new ContentValues();
        Commons.logIt("addContactToGroup", "contactId " + id + " gid " + gid);
        initialValues.put("contact_id", id);
        initialValues.put("group_id", gid);
        SQLiteDatabase db = getWriteableDataWithException();
        if(db == null) return false;
        boolean isInserted = false;
        long rowId = db.insert(TABLE_GROUPING, null, initialValues);
        if (rowId != -1) {
            isInserted = true;
        }
        return isInserted;
    }

    public long newSaveFeed(String uid, String msisdn, String caption, String imgUrl, long ts, String permission, String cid, int notSentYet,int media_type, String thumbnail, String uuid) {

        ContentValues initialValues = new ContentValues();
        // The msisdn text is parsed as a BigInteger and cut to a Java long, so non-numeric text
        // throws NumberFormatException and a value above Long.MAX_VALUE keeps only its low 64
        // bits, making 18446744073709551615 become -1.
        long msisdnValue = new BigInteger(msisdn).longValue();
        // The caller supplies _id, so an id already in the table makes the insert return -1.
        initialValues.put("_id", uid);
        initialValues.put("msisdn", msisdnValue);
        initialValues.put("caption", caption);
        initialValues.put("img_url", imgUrl);
        initialValues.put("ts", ts);
        // comment_ts starts equal to ts, placing a new post in queryFeed's order by its own time
        // until comments or updateWaitingPosts move it.
        initialValues.put("comment_ts", ts);
        initialValues.put("json_permission", permission);
        // A new post starts with no waiting count, which increasePostWaitingByOne raises.
        initialValues.put("waiting", 0);
        initialValues.put("media_type", media_type);
        initialValues.put("thumbnail", thumbnail);
        initialValues.put("uuid", uuid);
        if (cid == null) {
            initialValues.putNull("cid ");
        } else {
            initialValues.put("cid ", cid);
        }

        initialValues.put("not_sent_yet", notSentYet);
        SQLiteDatabase db = getWriteableDataWithException();
        if(db == null) return 0;
        return db.insert(TABLE_FEED, null, initialValues);
    }
    /**
     * Stores the same columns as newSaveFeed.
     */
    public long newSaveFeed1(String uid, String msisdn, String caption, String imgUrl, long ts, String permission, String cid, int notSentYet,int media_type, String thumbnail, String uuid) {

        ContentValues initialValues = new ContentValues();
        long msisdnValue = new BigInteger(msisdn).longValue();
        initialValues.put("_id", uid);
        initialValues.put("msisdn", msisdnValue);
        initialValues.put("caption", caption);
        // 6 is the audio post media type
        if(media_type == Commons.AUDIO_POST)
        {
            // Both branches store imgUrl the same way; an audio post only adds this log line.
            Commons.logIt("gcm", "AUDIO_POST " + imgUrl);
            initialValues.put("img_url", imgUrl);
        }
        else {
            initialValues.put("img_url", imgUrl);
        }
        initialValues.put("ts", ts);
        initialValues.put("ts", ts);
        initialValues.put("comment_ts", ts);
        initialValues.put("json_permission", permission);
        initialValues.put("waiting", 0);
        initialValues.put("media_type", media_type);
        initialValues.put("thumbnail", thumbnail);
        initialValues.put("uuid", uuid);
        if (cid == null) {
            initialValues.putNull("cid ");
        } else {
            initialValues.put("cid ", cid);
        }

        initialValues.put("not_sent_yet", notSentYet);
        SQLiteDatabase db = getWriteableDataWithException();
        if(db == null) return 0;
        return db.insert(TABLE_FEED, null, initialValues);
    }


    /**
     * Returns true when at least one feed row carries this cid; the cursor is closed on both paths
     * before returning.
     */
    public boolean postExist(String cid){
        String whereClause = "cid = ?";
        String[] whereArgs = {cid};
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor result = db.query(TABLE_FEED, null, whereClause, whereArgs, null, null, null);
        Commons.logIt(String.valueOf(result.getCount()));
        if (result.getCount() > 0){
            result.close();
            return true;
        } else {
            result.close();
            return false;
        }
    }

    /**
     * Moves ts and comment_ts together, so the post's place in queryFeed follows the new time.
     */
    public boolean updatePostNotSentYetAndTs(long id, int cid , int notSentYet, long ts){

        boolean isUpdated = false;

        SQLiteDatabase db = getWriteableDataWithException();
        if(db != null) {
            ContentValues cv = new ContentValues();

            cv.put("not_sent_yet", notSentYet);
            cv.put("ts", ts);
            cv.put("comment_ts", ts);
            // A cid of 0 or below is stored as NULL, which the unique constraint on cid allows for
            // any number of posts, while a positive cid already held by another post makes
            // db.update throw.
            if(cid > 0) {
                cv.put("cid", cid);
            } else {
                cv.putNull("cid");
            }
            int i = db.update(TABLE_FEED, cv, "_id = ?", new String[]{String.valueOf(id)});

            if (i > 0) {
                isUpdated = true;
            }
        }
        return isUpdated;
    }
    /**
     * Rewrites caption, img_url and media_type of the post with this _id and returns true when
     * that row exists.
     */
    public boolean updateTextPostWithLinkPreivew(long id, String caption ,String imgUrl,String title, String description, int MediaType){

        boolean isUpdated = false;

        SQLiteDatabase db = getWriteableDataWithException();
        if(db != null) {
            ContentValues cv = new ContentValues();

            cv.put("img_url", imgUrl);
            cv.put("caption", caption);
            cv.put("media_type", MediaType);
            int i = db.update(TABLE_FEED, cv, "_id = ?", new String[]{String.valueOf(id)});

            if (i > 0) {
                isUpdated = true;
            }
        }
        return isUpdated;
    }

    /**
     * Same update as updatePostNotSentYetAndTs, also pointing img_url at the given file path.
     */
    public boolean updatePostNotSentYetAndTsWithFilePath(long id, int cid , int notSentYet, long ts, String filePath){

        boolean isUpdated = false;

        SQLiteDatabase db = getWriteableDataWithException();
        if(db != null) {
            ContentValues cv = new ContentValues();

            cv.put("not_sent_yet", notSentYet);
            cv.put("ts", ts);
            cv.put("comment_ts", ts);
            if(cid > 0) {
                cv.put("cid", cid);
            } else {
                cv.putNull("cid");
            }
            cv.put("img_url", filePath);
            int i = db.update(TABLE_FEED, cv, "_id = ?", new String[]{String.valueOf(id)});

            if (i > 0) {
                isUpdated = true;
            }
        }
        return isUpdated;
    }

    /**
     * Replaces the media and thumbnail URLs along with the send state, matching by the post's
     * local _id.
     */
    public boolean updateFiledPostMediaUrl(String mediaUrl, String thumbnailUrl ,int not_sent_yet, long id){
        boolean isUpdated = false;

        SQLiteDatabase db = getWriteableDataWithException();
        if(db != null) {
            ContentValues cv = new ContentValues();
            cv.put("not_sent_yet", not_sent_yet);
            cv.put("img_url", mediaUrl);
            cv.put("thumbnail", thumbnailUrl);
            int i = db.update(TABLE_FEED, cv, "_id = ?", new String[]{String.valueOf(id)});

            if (i > 0) {
                isUpdated = true;
            }
        }
        return isUpdated;
    }
    /**
     * Changes only the send state, leaving the timestamps and cid as they are.
     */
    public boolean updatePostNotSentYet(int notSentYet, long id){

        boolean isUpdated = false;

        SQLiteDatabase db = getWriteableDataWithException();
        if(db != null) {
            ContentValues cv = new ContentValues();

            cv.put("not_sent_yet", notSentYet);

            int i = db.update(TABLE_FEED, cv, "_id = ?", new String[]{String.valueOf(id)});

            if (i > 0) {
                isUpdated = true;
            }
        }
        return isUpdated;
    }

    public void increasePostWaitingByOne(String cid){
        SQLiteDatabase db = getWriteableDataWithException();
        if(db != null) {
            // The increment runs inside SQLite as one statement, so no read of the old value is
            // needed; a cid that matches no post changes nothing.
            db.execSQL("update " + TABLE_FEED + " set waiting = waiting + 1  where cid = ?", new Object[]{cid});
        }
    }

    /**
     * Only comment_ts changes, so the post moves in queryFeed's order while its ts stays the same.
     */
    public void updatePostTs(String cid, long ts){

        SQLiteDatabase db = getWriteableDataWithException();
        if (db != null) {

            ContentValues cv = new ContentValues();

            cv.put("comment_ts", ts);

            db.update(TABLE_FEED, cv, "cid = ?", new String[]{String.valueOf(cid)});
        }
    }

    public boolean updateWaitingPosts(){

        SQLiteDatabase db = getWriteableDataWithException();
        if(db != null) {
            ContentValues cv = new ContentValues();

            // Current time in seconds, the same unit as the stored timestamps, so a post updated
            // at 1500000 ms gets 1500.
            long unixTime = System.currentTimeMillis() / 1000L;

            cv.put("comment_ts", unixTime);
            int i;

            // Every post with a waiting count above zero is moved to now, putting those posts
            // first in queryFeed's comment_ts desc order.
            i = db.update(TABLE_FEED, cv, "waiting > 0", null);

            // Clearing the values does not affect the result; any changed row means true.
            if (i > 0) {
                //update rows successfully
                cv.clear();
            } else {
                //nothing to be updaed
                return false;
            }
            return true;
        }else return false;

    }

    /**
     ***********************************************************************************
     * deleting group from two tables
     ***********************************************************************************/
    public boolean deleteGroup(String gr) {
        // Returns true only when both deletes remove rows, so a group with no members is still
        // deleted from groups but reported as false.
        int i;
        boolean isDeleted = false;
        SQLiteDatabase db = getWriteableDataWithException();
        if(db != null) {
            String groupwhereClause = "_id=?";
            String groupingwhereClause = "group_id=?";

            String[] whereArgs = {gr};

            i = db.delete(TABLE_GROUPS, groupwhereClause, whereArgs);
            if (i > 0) {

                // Member rows are deleted explicitly here; the grouping delete is only attempted
                // after the groups row is gone.
                i = db.delete(TABLE_GROUPING, groupingwhereClause, whereArgs);
                if (i > 0) {
                    isDeleted = true;
                }
            }
        }
        return isDeleted;
    }

    /**
     ***********************************************************************************
     * deleting contact from grouping
     ***********************************************************************************/
    public boolean deleteContactFromGrouping(String groupingId) {

        // The id is grouping's own _id, exposed as grouping_id by queryGroupChildren, not the
        // contact id.
        int i;
        boolean isDeleted = false;
        SQLiteDatabase db = getWriteableDataWithException();
        if(db != null) {
            String groupingwhereClause = "_id=?";

            String[] whereArgs = {groupingId};

            i = db.delete(TABLE_GROUPING, groupingwhereClause, whereArgs);
            if (i > 0) {

                isDeleted = true;
            }
        }
        return isDeleted;
    }

    /**
     * This form omits media_type, so the new comment gets the column default of -1.
     */
    public long newSaveComment(String cid, String bid, String commentMSISDN, String comment, String image, long ts, int notSentYet, String uuid) {

        ContentValues initialValues = new ContentValues();

        initialValues.put("cid", cid);
        initialValues.put("comment_msisdn", commentMSISDN);
        initialValues.put("comment", comment);
        initialValues.put("img_url", image);
        initialValues.put("ts", ts);
        // A null bid is stored as NULL, which the unique constraint on bid allows for many
        // comments; a repeated non-null bid makes insert return -1.
        if (bid != null) {
            initialValues.put("bid", bid);
        } else {
            initialValues.putNull("bid");
        }
        initialValues.put("not_sent_yet", notSentYet);
        initialValues.put("uuid", uuid);

        SQLiteDatabase db = getWriteableDataWithException();
        if(db == null) return 0;
        return db.insert(TABLE_COMMENTS, null, initialValues);
    }

    /**
     * Same insert as the form above, also storing the given media type.
     */
    public long newSaveComment(String cid, String bid, String commentMSISDN, String comment, String image, long ts, int notSentYet, String uuid, int mediaType) {

        ContentValues initialValues = new ContentValues();

        initialValues.put("cid", cid);
        initialValues.put("comment_msisdn", commentMSISDN);
        initialValues.put("comment", comment);
        initialValues.put("img_url", image);
        initialValues.put("ts", ts);
        if (bid != null) {
            initialValues.put("bid", bid);
        } else {
            initialValues.putNull("bid");
        }
        initialValues.put("not_sent_yet", notSentYet);
        initialValues.put("uuid", uuid);
        initialValues.put("media_type", mediaType);

        SQLiteDatabase db = getWriteableDataWithException();
        if(db == null) return 0;
        return db.insert(TABLE_COMMENTS, null, initialValues);
    }
    /**
     * Marks the comment sent with Commons.SENT_SUCCESSFULLY and replaces its ts with the given
     * time; returns rows changed or 0 when locked.
     */
    public int updateCommentNotSentYet(long id, long ts) {
        int i = 0;
        SQLiteDatabase db = getWriteableDataWithException();
        if(db != null) {
            ContentValues cv = new ContentValues();
            cv.put("not_sent_yet", Commons.SENT_SUCCESSFULLY);
            cv.put("ts", ts);
            i = db.update(TABLE_COMMENTS, cv, "_id = ?", new String[]{String.valueOf(id)});
        }
        return i;
    }

    //get writeable database, or null if the database is locked
    public SQLiteDatabase getWriteableDataWithException(){
        // Only the locked case is caught; any other failure to open the database still propagates
        // to the caller.
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
        } catch (SQLiteDatabaseLockedException e) {
            //db will be returned as null in case this happens, so it's okay to just do nothing here
        }
        return db;
    }

    /**
     * Sets profile_image on the contact row with this _id and returns how many rows changed.
     */
    public int updateMyProfileImage(String profileImg, int contactDatabaseId) {
        int i = 0;
        SQLiteDatabase db = getWriteableDataWithException();
        if(db != null) {
            ContentValues cv = new ContentValues();
            cv.put("profile_image", profileImg);
            i = db.update(TABLE_CONTACTS, cv, "_id = ?",
                    new String[]{String.valueOf(contactDatabaseId)});
        }
        return i;
    }

    /**
     ***********************************************************************************
     * Quering all groups
     ***********************************************************************************/
    public Cursor queryGroups() {

        // Returns every group in no set order; the caller owns and closes the cursor.
        return getReadableDatabase().query(TABLE_GROUPS, null, null,
                null, null, null, null);

    }

    /**
     ***********************************************************************************
     * count how many childeren a parent group has
     * sne me the groups id
     ***********************************************************************************/
    public int queryGroupChildrenCount(String id) {
        // Counts all membership rows, with no hasApp filter, so a group with three members, one of
        // whom lacks the app, counts 3 here while queryGroupChildren returns 2 rows.
        String whereClause = "group_id=? ";
        String[] whereArgs = {id};
        Cursor wrapped = getReadableDatabase().query(TABLE_GROUPING, null, whereClause,
                whereArgs, null, null, null);

        int cnt = wrapped.getCount();
        wrapped.close();
        return cnt;
    }

    /**
     ***********************************************************************************
     * query the children of a group
     ***********************************************************************************/
    public Cursor queryGroupChildrenById(String id) {
        // Returns the raw grouping rows of a group without joining in contact details.
        String whereClause = "group_id=? ";
        String[] whereArgs = {id};
        return getReadableDatabase().query(TABLE_GROUPING, null, whereClause,
                whereArgs, null, null, null);
    }

    /**
     ***********************************************************************************
     * query feed posts with not_sent_yet = 0
     ***********************************************************************************/
    public Cursor queryNotSentYetFeed() {
        // Every column of each matching feed row is returned; the caller closes the cursor.
        String whereClause = "not_sent_yet = ? ";
        String[] whereArgs = {String.valueOf(Commons.NOT_SENT_YET)};
        return getReadableDatabase().query(TABLE_FEED, null, whereClause,
                whereArgs, null, null, null);
    }

    /**
     * ***********************************************************************************
     * query comments with not_sent_yet = 0, together with their post's msisdn
     * ***********************************************************************************
     */
    public Cursor queryNotSentYetComments() {

        // The inner join on cid leaves out comments whose cid matches no post, including comments
        // with a NULL cid, and postMsisdn names the post author's number so it cannot be mistaken
        // for a comment column.
        String query = "select " + TABLE_FEED  + ".msisdn as postMsisdn, "
                + TABLE_COMMENTS + "._id, "
                + TABLE_COMMENTS + ".cid, "
                + TABLE_COMMENTS + ".comment, "
                + TABLE_COMMENTS + ".img_url, "
                + TABLE_COMMENTS + ".uuid from "
                + TABLE_FEED + ", " +  TABLE_COMMENTS + " where "
                + TABLE_FEED + ".cid = " + TABLE_COMMENTS + ".cid and "
                + TABLE_COMMENTS + ".not_sent_yet = ?;";
        String[] whereArgs = {String.valueOf(Commons.NOT_SENT_YET)};
        return getReadableDatabase().rawQuery(query, whereArgs);
    }

    /**
     ***********************************************************************************
     * query groups with _id greater than 1
     ***********************************************************************************/
    public Cursor queryGroupsForAdd() {
        // The text "1" is compared with the integer key using SQLite's integer affinity, so this
        // keeps groups from _id 2 upward, in ascending id order.
        String whereClause = "_id>? ";
        String[] whereArgs = {"1"};
        return getReadableDatabase().query(TABLE_GROUPS, null, whereClause,
                whereArgs, null, null, "_id asc");

    }

    /**
     ***********************************************************************************
     * retrive comment images
     ***********************************************************************************/
    public Cursor queryCommentImages(String cid) {
        // A NULL img_url is also excluded, because NULL != '' is not true in SQL. Audio comments
        // (media type 6) keep their recording in img_url and are left out.
        String whereClause = "cid = ? and img_url != '' and media_type != 6 ";
        // Only _id and img_url are selected, and images come back oldest first.
        String[] whereArgs = {cid};
        String[] columns = {"_id", "img_url"};
        return getReadableDatabase().query(TABLE_COMMENTS, columns,
                whereClause, whereArgs, null, null, "ts asc");
    }

    /**
     ******************************************************************************
     * retrive user profile image
     *****************************************************************************
     */
    public Cursor queryContactProfileImage(String msisdn) {
        String whereClause = "_id=? ";
        String[] whereArgs = {"1"};
        return getReadableDatabase().query(TABLE_CONTACTS, null,
                whereClause, whereArgs, null, null, null);
    }

    /**
     * ******************************************************************************
     * query the db to see which contacts are allowed to view a specific post
     * the output is a cursor for list of nmsisdn of contacts with the app
     * that belong to the given groups
     * *****************************************************************************
     */
    public Cursor queryJsonPermission(HashSet<String> groupIds) {
        // An empty set makes makePlaceholders throw a RuntimeException, so callers need at least
        // one group id.
        String[] strAr = groupIds.toArray(new String[groupIds.size()]);

        // Group by msisdn gives each contact once even when it sits in several of the groups; for
        // ids {"2","5"} the list becomes "?,?" and a contact in both appears once.
        String query = "select nmsisdn from contacts where _id in (select contact_id from grouping where group_id in (" + makePlaceholders(strAr.length) + ")) and hasApp == 1 group by msisdn";
        return getReadableDatabase().rawQuery(query, strAr);
    }



    /**
     * Builds a comma-separated list of len question marks for an IN clause, so 3 gives "?,?,?",
     * exactly 3 * 2 - 1 = 5 characters as sized; len below 1 throws.
     */
    String makePlaceholders(int len) {
        if (len < 1) {
            throw new RuntimeException("No placeholders");
        } else {
            StringBuilder sb = new StringBuilder(len * 2 - 1);
            sb.append("?");
            for (int i = 1; i < len; i++) {
                sb.append(",?");
            }
            return sb.toString();
        }
    }

    public Cursor queryGroupChildren(String groupId) {

        // Joins groups, contacts and grouping through the where clause and keeps only contacts
        // with hasApp 1; the aliases grouping_id and group_id keep the grouping and group ids
        // apart from the contact's own _id.
        String query = "select grouping._id as grouping_id, " + TABLE_CONTACTS + ".*, " +
                TABLE_GROUPS + "._id as group_id, "
                + TABLE_GROUPS + ".group_name "
                + " from " + TABLE_GROUPS
                + ", " + TABLE_CONTACTS + ", " + TABLE_GROUPING + " "
                + "  where  contacts._id = grouping.contact_id " +
                "and groups._id = grouping.group_id and hasApp == 1 and grouping.group_id = ?;";
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor wrapped = db.rawQuery(query, new String[]{groupId});
        // The cursor is returned already on its first row, so a caller must read that row before
        // advancing or it will be skipped.
        wrapped.moveToFirst();
        return wrapped;

    }

    public FeedCursor queryFeed() {
        // The left join keeps posts whose author is not a contact, with null names; group by
        // feed._id gives each post one row when several contacts share an nmsisdn, taking the
        // contact columns from one of them, and posts come newest comment_ts first.
        Cursor wrapped = getReadableDatabase().rawQuery("select " + TABLE_FEED + "._id,"+ TABLE_FEED + ".msisdn," + TABLE_FEED
                        + ".caption," + TABLE_FEED + ".img_url," + TABLE_FEED + ".thumbnail," + TABLE_FEED + ".ts," + TABLE_FEED +
                        ".json_permission," + TABLE_FEED + ".waiting ," + TABLE_FEED + ".comment_ts ," + TABLE_FEED + ".cid," + TABLE_FEED + ".not_sent_yet," +
                        TABLE_FEED + ".media_type, " + TABLE_FEED + ".uuid, " +
                        TABLE_CONTACTS + ".fname, " + TABLE_CONTACTS + ".sname, " + TABLE_CONTACTS +
                        ".lname, " + TABLE_CONTACTS + ".profile_image "
                        + " from " + TABLE_FEED + "  " +
                " LEFT OUTER JOIN " + TABLE_CONTACTS + " "
                + " on " + TABLE_CONTACTS
                + ".nmsisdn = " + TABLE_FEED + ".msisdn "
                + " group by " + TABLE_FEED + "._id order by " + TABLE_FEED + ".comment_ts desc;",
                null);

        return new FeedCursor(wrapped);
    }

    /**
     * Returns every contact whose nmsisdn is in the list; an empty list throws from
     * makePlaceholders.
     */
    public ContactCursor queryWhosInThisGroup(List<String> nmsisdns) {
        String[] strAr=new String[nmsisdns.size()];
        strAr = nmsisdns.toArray(strAr);
        String query = "select * from " + TABLE_CONTACTS + " where nmsisdn in ( " + makePlaceholders(strAr.length) + ")  ";
        Cursor wrapped = getReadableDatabase().rawQuery(query, strAr);
        return new ContactCursor(wrapped);
    }

    /**
     * Returns contacts marked with Commons.CONTACT_HAS_APP, passed as a bound string argument.
     */
    public Cursor queryAllContacts() {
        String selection = "hasApp = ?";
        String[] selectionArgs = {Commons.CONTACT_HAS_APP};
        return getReadableDatabase().query("contacts", null, selection, selectionArgs,
                null, null, null);
    }

    /**
     * Returns contacts whose msisdn is not in the given list, leaving out rows with raw_contact_id
     * -1 such as the reserved contacts; an empty list throws from makePlaceholders.
     */
    public ContactCursor queryStaleContacts(List<String> msisdns) {

        String[] strAr=new String[msisdns.size()];
        strAr = msisdns.toArray(strAr);
        String query = "select * from " + TABLE_CONTACTS + " where raw_contact_id != -1 and msisdn not in ( " + makePlaceholders(strAr.length) + ")  ";
        Cursor wrapped = getReadableDatabase().rawQuery(query, strAr);
        return new ContactCursor(wrapped);
    }

    //check if user has any friends yey
    public int userHasFriends() {
        // Returns the number of contacts with the app rather than a boolean, so 0 means none.
        String selection = "hasApp = ?";
        String[] selectionArgs = {Commons.CONTACT_HAS_APP};
        Cursor result = getReadableDatabase().query("contacts", null, selection,
                selectionArgs, null, null, null);
        int count = result.getCount();
        result.close();
        return count;
    }

    /**
     * *****************************************************************************
     * Queries contacts table using raw contact id
     * and returns a wrapped contact cursor
     * *****************************************************************************
     */
    public ContactCursor queryRawContact(String raw_contact_id) {
        // Several contacts can share a raw contact id, and all of them are returned.
        String whereClause = "raw_contact_id=? ";
        String[] whereArgs = {raw_contact_id};
        Cursor wrapped = getReadableDatabase().query(TABLE_CONTACTS, null,
                whereClause, whereArgs, null, null, null);
        return new ContactCursor(wrapped);
    }


    /**
     * *****************************************************************************
     * Enter a nmsisdn and receive the contact's first name,
     * or the nmsisdn itself if no contact matches
     * *****************************************************************************
     */
    public String getMeTheDisplayName(String nmsisdn) {
        String whereClause = "nmsisdn=? ";
        String[] whereArgs = {nmsisdn};
        Cursor cursor = getReadableDatabase().query(TABLE_CONTACTS, null,
                whereClause, whereArgs, null, null, null);
        if (cursor.moveToFirst()) {
            // When several contacts share this nmsisdn, the first row's fname is returned.
            String fname = cursor.getString(cursor.getColumnIndex("fname"));
            // A stored NULL fname is returned as null, not replaced by the nmsisdn.
            cursor.close();
            return fname;
        } else {
            cursor.close();
            return nmsisdn;
        }
    }


    /**
     * *****************************************************************************
     * Enhanced Query Comments Method
     * *****************************************************************************
     */
    public CommentsCursor enhancedQueryComment(String postId) {
        String params[] = {postId};
        // The left join keeps comments from non-contacts with null name and picture; grouping by
        // comments._id keeps one row per comment when several contacts share an nmsisdn, and
        // comments come in ascending ts order.
        Cursor wrapped = getReadableDatabase().rawQuery("select " + TABLE_COMMENTS  + "._id, "
                        + TABLE_COMMENTS + ".cid ,"
                        + TABLE_COMMENTS + ".comment_msisdn  , "
                        + TABLE_COMMENTS + ".comment  , "
                        + TABLE_COMMENTS + ".img_url  , "
                        + TABLE_COMMENTS + ".ts , "
                        + TABLE_COMMENTS + ".not_sent_yet, "
                        + TABLE_COMMENTS + ".media_type  , "
                        + TABLE_CONTACTS + "._id as contacts_id, " + TABLE_CONTACTS
                        + ".profile_image, " + TABLE_CONTACTS + ".fname from  "
                        + TABLE_COMMENTS + " LEFT OUTER JOIN  " +
                        TABLE_CONTACTS + "  on " + TABLE_CONTACTS + ".nmsisdn = "
                        + TABLE_COMMENTS + ".comment_msisdn where " +
                        TABLE_COMMENTS + ".cid = ? group by " + TABLE_COMMENTS +
                        "._id order by " + TABLE_COMMENTS + ".ts", params
        );

        return new CommentsCursor(wrapped);
    }

}
