/*
 * Manages the app's SQLite file with two tables. One records the public IDs of quakes with the
 * time each was saved, and the other records location names, each with a tag. getSingleton lazily
 * creates one shared instance from the App context, although the public constructor lets others be
 * made. SQLiteOpenHelper runs onCreate, which makes the quakes table, only when the file is new.
 * The constructor creates the location table on every construction. Most methods open the
 * database, run one statement and close it in a finally block. listQuakesPublicIds keeps an
 * in-memory copy of the IDs and the time it last queried them.
 */
package nz.org.minolin.quake.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nz.org.minolin.quake.App;
import nz.org.minolin.quake.domain.RuleLocation;

public class AppDB extends SQLiteOpenHelper {
    private static final String TAG ="AppDB";
    private final static String DATABASE_NAME = "minolin_quake_db";
    private static final int DATABASE_VERSION = 1;
    /**
     * This in-memory copy of the last queried public IDs is only replaced by listQuakesPublicIds.
     */
    private final List<String> publicIdsCache = new ArrayList<>();
    private static AppDB sInstance;
    /**
     * The epoch milliseconds of the last quake ID query, or null before the first query on this
     * instance.
     */
    private Long publicIdsLastFetchTime;


    /**
     * Creation happens under the class lock, so concurrent first calls build only one instance.
     */
    public static AppDB getSingleton() {
        synchronized (AppDB.class) {
            if (sInstance == null) {
                final App application = App.getInstance();
                sInstance = new AppDB(application.getApplicationContext());
            }
        }
        return sInstance;
    }

    public AppDB(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        // This runs on every construction with "if not exists", so the table exists even in a file
        // created before onCreate could make it.
        initLocationTable();
    }


    private void initLocationTable(){
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.execSQL(DatabaseSchemaHelper.SQL_CREATE_TABLE_LOCATION);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * This returns false on any failure. For example, inserting a name that already exists breaks
     * the location_name primary key, insertOrThrow throws, and the method logs and returns false.
     */
    public boolean saveRuleLocation(RuleLocation location){
        final ContentValues values = new ContentValues();
        values.put(DatabaseSchemaHelper.LOCATION_NAME, location.getLocationName());
        values.put(DatabaseSchemaHelper.LOCATION_TAG, location.getRuleTag());
        final SQLiteDatabase db = getWritableDatabase();
        try {
            db.insertOrThrow(DatabaseSchemaHelper.LOCATION_TABLE,
                    null, values);
            return true;
        }catch (Exception e){
            Log.e(TAG, "error saveRuleLocation "+e);
            return false;
        }finally {
            db.close();
        }
    }

    /**
     * Rows are matched by location name, so only the tag of an existing name can change. A missing
     * name updates no rows, and the caller is not told.
     */
    public void updateRuleLocation(RuleLocation location){
        final SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(DatabaseSchemaHelper.LOCATION_NAME, location.getLocationName());
        values.put(DatabaseSchemaHelper.LOCATION_TAG, location.getRuleTag());

        try{
            db.update(DatabaseSchemaHelper.LOCATION_TABLE,
                    values,DatabaseSchemaHelper.LOCATION_NAME+"=?",
                    new String[]{location.getLocationName()});
        }catch (Exception e) {
            Log.e(TAG, "error update location " + e);
        }finally {
            db.close();
        }
    }

    public void deleteRuleLocation(final RuleLocation location) {
        final SQLiteDatabase db = getWritableDatabase();
        try {
            // A null location passes a null where clause, which deletes every row in the table.
            db.delete(DatabaseSchemaHelper.LOCATION_TABLE,
                    location == null ? null : DatabaseSchemaHelper.LOCATION_NAME + "=?",
                    location == null ? null : new String[]{location.getLocationName()});


        } catch(Exception e) {
            Log.e(TAG, "error deleteRuleLocation "+e);
        } finally {
            db.close();
        }
    }

    /**
     * A null tag counts all rows, and any other tag counts only rows with that tag. Unlike the
     * methods that write, this does not close the database.
     */
    public long getNumRuleLocations(String ruleTag) {
        if(ruleTag!=null){
            String sql="select count(*) from "+ DatabaseSchemaHelper.LOCATION_TABLE +
                    " where " + DatabaseSchemaHelper.LOCATION_TAG+"=?";
            long count = DatabaseUtils.longForQuery(this.getReadableDatabase(), sql, new String[]{ruleTag});
            return count;
        }else {
            StringBuilder builder=new StringBuilder("select count(*) from ");
            builder.append(DatabaseSchemaHelper.LOCATION_TABLE);
            String sql=builder.toString();
            long count = DatabaseUtils.longForQuery(this.getReadableDatabase(), sql, null);
            return count;
        }
    }

    /**
     * Because location_name is the primary key, the result is 0 or 1.
     */
    public  long getNumRuleLocations4Name(String name){
        StringBuilder builder=new StringBuilder("select count(*) from ");
        builder.append(DatabaseSchemaHelper.LOCATION_TABLE);
        builder.append(" where ");
        builder.append(DatabaseSchemaHelper.LOCATION_NAME);
        builder.append("=?");
        String sql=builder.toString();
        long count = DatabaseUtils.longForQuery(this.getReadableDatabase(), sql, new String[]{name});
        return count;
    }

    /**
     * This returns the names whose tag matches, or all names when tag is null. The list is empty
     * when nothing matches, and the result is null if the query throws.
     */
    public List<String> getRuleLocationNames(String tag){
        String[] COLUMNS ={DatabaseSchemaHelper.LOCATION_NAME, DatabaseSchemaHelper.LOCATION_TAG };
        String selection=null;
        String[] selectionArgs=null;
        if(tag!=null){
            selection=DatabaseSchemaHelper.LOCATION_TAG+"=?";
            selectionArgs=new String[]{tag};
        }
        SQLiteDatabase db=getReadableDatabase();
        List<String> locationNames=new ArrayList<>();
        try{
            Cursor cursor = db.query(DatabaseSchemaHelper.LOCATION_TABLE, COLUMNS, selection, selectionArgs, null, null, null);
            if(cursor!=null){
                while(cursor.moveToNext()){
                    String locationName=cursor.getString(cursor.getColumnIndex(DatabaseSchemaHelper.LOCATION_NAME));
                    locationNames.add(locationName);
                }
                cursor.close();

            }
        }catch (Exception e){
            Log.e(TAG, "error getRuleLocations "+e);
            return null;
        }finally {
            db.close();
        }
        return  locationNames;
    }



    /**
     * This works like getRuleLocationNames but builds full objects. Note that RuleLocation takes
     * the tag first and the name second.
     */
    public List<RuleLocation> getRuleLocations(String tag){
        String[] COLUMNS ={DatabaseSchemaHelper.LOCATION_NAME, DatabaseSchemaHelper.LOCATION_TAG };
        String selection=null;
        String[] selectionArgs=null;
        if(tag!=null){
            selection=DatabaseSchemaHelper.LOCATION_TAG+"=?";
            selectionArgs=new String[]{tag};
        }
        SQLiteDatabase db=getReadableDatabase();
        List<RuleLocation> ruleLocations=new ArrayList<>();
        try{
            Cursor cursor = db.query(DatabaseSchemaHelper.LOCATION_TABLE, COLUMNS, selection, selectionArgs, null, null, null);
            if(cursor!=null){
                while(cursor.moveToNext()){
                    String locationName=cursor.getString(cursor.getColumnIndex(DatabaseSchemaHelper.LOCATION_NAME));
                    String locationTag=cursor.getString(cursor.getColumnIndex(DatabaseSchemaHelper.LOCATION_TAG));
                    RuleLocation location=new RuleLocation(locationTag, locationName);
                    ruleLocations.add(location);
                }
                cursor.close();

            }
        }catch (Exception e){
            Log.e(TAG, "error getRuleLocations "+e);
            return null;
        }finally {
            db.close();
        }
        return  ruleLocations;
    }

    public List<String> listQuakesPublicIds() {
        final boolean listIsNotEmpty = publicIdsLastFetchTime != null
                && (publicIdsLastFetchTime * 1000) <= 10;
        if(listIsNotEmpty){
            // This returns a copy, so callers cannot change the cached list.
            return new ArrayList<>(publicIdsCache);
        }
        final String[] COLUMNS = {
                DatabaseSchemaHelper.QUAKES_COLUMN__PUBLIC_ID,
                DatabaseSchemaHelper.QUAKES_COLUMN__NOTIFIED_AT,
        };
        // Sorting by notified_at descending puts the most recently saved IDs first.
        final String sort = DatabaseSchemaHelper.QUAKES_COLUMN__NOTIFIED_AT + " desc";
        final SQLiteDatabase db = getReadableDatabase();
        final List<String> publicIds = new ArrayList<>();
        try {
            final Cursor c = db.query(DatabaseSchemaHelper.QUAKES_TABLE, COLUMNS, null, null, null, null, sort);
            while (c.moveToNext()) {
                final String id = c.getString(c.getColumnIndex(DatabaseSchemaHelper.QUAKES_COLUMN__PUBLIC_ID));
                publicIds.add(id);
            }
            c.close();
        } catch (IllegalStateException ex) {
            Log.w(TAG, "db error: " + ex);
        } finally {
            db.close();
        }

        // After each query the cache is replaced and the fetch time is set to the current epoch
        // milliseconds.
        publicIdsCache.clear();
        publicIdsCache.addAll(publicIds);
        publicIdsLastFetchTime = new Date().getTime();
        return publicIds;
    }

    /**
     * This stores the ID with the current epoch milliseconds. Duplicate IDs are accepted because
     * public_id is not unique. Insert failures propagate to the caller, unlike in
     * saveRuleLocation. The in-memory cache is not updated here.
     */
    public void saveQuakePublicId(final String publicId) {
        final ContentValues values = new ContentValues();
        values.put(DatabaseSchemaHelper.QUAKES_COLUMN__PUBLIC_ID, publicId);
        values.put(DatabaseSchemaHelper.QUAKES_COLUMN__NOTIFIED_AT, new Date().getTime());
        final SQLiteDatabase db = getWritableDatabase();
        try {
            db.insertOrThrow(DatabaseSchemaHelper.QUAKES_TABLE,
                    null, values);
        } finally {
            db.close();
        }
    }

    /**
     * This removes every location row whatever its tag.
     */
    public void purgeRuleLocation() {
        final SQLiteDatabase db = getWritableDatabase();
        try {
            db.delete(DatabaseSchemaHelper.LOCATION_TABLE,
                    null,null);


        } catch(Exception e) {
            Log.e(TAG, "error deleteRuleLocation "+e);
        } finally {
            db.close();
        }

    }

    /**
     * This empties the quakes table. publicIdsCache is left as it was until listQuakesPublicIds
     * queries again.
     */
    public void purgePublicIds() {
        final SQLiteDatabase db = getWritableDatabase();
        try {
            db.delete(DatabaseSchemaHelper.QUAKES_TABLE,
                    null,null);


        } catch(Exception e) {
            Log.e(TAG, "error deleteRuleLocation "+e);
        } finally {
            db.close();
        }
    }

    /**
     * SQLiteOpenHelper calls this only when the database file does not exist yet, and the
     * transaction makes sure the quakes table is either fully created or not at all.
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        db.beginTransaction();
        try {
            db.execSQL(DatabaseSchemaHelper.SQL_CREATE_TABLE__QUAKES);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {

    }


}
