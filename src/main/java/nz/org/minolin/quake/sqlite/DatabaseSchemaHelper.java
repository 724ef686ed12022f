/*
 * Holds the table names, column names and create statements that AppDB uses for its two SQLite
 * tables, so queries and schema share the same string constants.
 */
package nz.org.minolin.quake.sqlite;

/**
 *  Schema definitions.
 */
public class DatabaseSchemaHelper {

    public DatabaseSchemaHelper() {}

   //tables

    public final static String QUAKES_TABLE = "quakes";
    public final static String LOCATION_TABLE="rulelocation";

    //columns
    public final static String LOCATION_NAME="location_name";
    public final static String LOCATION_TAG ="location_tag";

    /**
     * The quakes create statement has no "if not exists", so it suits only onCreate, which runs
     * once per new database file.
     */
    public final static String QUAKES_COLUMN__ID = "_id";
    public final static String QUAKES_COLUMN__PUBLIC_ID = "public_id";
    /**
     * AppDB writes the epoch milliseconds from Date.getTime() here and sorts by this column.
     */
    public final static String QUAKES_COLUMN__NOTIFIED_AT = "notified_at";

    // queries
    public static final String SQL_CREATE_TABLE__QUAKES =
            "create table " + QUAKES_TABLE + " ( "
                    + QUAKES_COLUMN__ID + " integer primary key autoincrement, "
                    + QUAKES_COLUMN__PUBLIC_ID + " text not null, "
                    + QUAKES_COLUMN__NOTIFIED_AT + " integer not null "
                    + " ) ";

    /**
     * With "if not exists" this can run on every AppDB construction. Because location_name is the
     * primary key, inserting a duplicate name fails.
     */
    public static final String SQL_CREATE_TABLE_LOCATION =
            "create table if not exists " + LOCATION_TABLE + " ( "
                    + LOCATION_NAME + " text primary key, "
                    + LOCATION_TAG + " text not null "
                    + " ) ";
}
