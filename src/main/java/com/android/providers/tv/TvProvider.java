/*
 * Keeps channels in one SQLite table and maps the channel and channel/# URIs onto it. A row URI
 * adds an _ID = ? clause and its last path segment to the caller's selection, so query, update and
 * delete all go through the same two helpers. Every write that changes something passes the
 * affected URI to changed, which notifies observers and then hands that URI to
 * ChannelHealthSnapshot.
 */
package com.android.providers.tv;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.tv.TvContract;
import android.media.tv.TvContract.Channels;
import android.net.Uri;
import android.os.CancellationSignal;

/**
 * Serves the channel table on the android.media.tv authority. Every change is notified and
 * requests a channel-health snapshot.
 */
public class TvProvider extends ContentProvider {
    private static final String CHANNELS_TABLE = "channels";
    private static final int MATCH_CHANNEL = 1;
    private static final int MATCH_CHANNEL_ID = 2;
    /**
     * Only the two channel paths are registered, so program URIs and every other URI get NO_MATCH
     * and make isRow throw, as TvProviderTest checks with Programs.CONTENT_URI.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(TvContract.AUTHORITY, "channel", MATCH_CHANNEL);
        MATCHER.addURI(TvContract.AUTHORITY, "channel/#", MATCH_CHANNEL_ID);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // The database is tv.db at version 1; SQLiteOpenHelper opens or creates the file only on
        // the first getReadableDatabase or getWritableDatabase call, so this onCreate does no disk
        // work.
        helper = new SQLiteOpenHelper(getContext(), "tv.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Defaults are the ones TvContract documents for these columns.
                db.execSQL("CREATE TABLE " + CHANNELS_TABLE + " ("
                        + Channels._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + Channels.COLUMN_PACKAGE_NAME + " TEXT,"
                        + Channels.COLUMN_TYPE + " TEXT NOT NULL DEFAULT '" + Channels.TYPE_OTHER + "',"
                        + Channels.COLUMN_BROWSABLE + " INTEGER NOT NULL DEFAULT 0,"
                        + Channels.COLUMN_SEARCHABLE + " INTEGER NOT NULL DEFAULT 1,"
                        + Channels.COLUMN_TRANSIENT + " INTEGER NOT NULL DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
        };
        // Runs on every provider start, so reaching the provider brings disabled receivers back,
        // which the receivers test relies on.
        TvProviderReceiverRepair.ensureEnabled(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return isRow(uri) ? Channels.CONTENT_ITEM_TYPE : Channels.CONTENT_TYPE;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return query(uri, projection, selection, selectionArgs, sortOrder, null);
    }

    /**
     * The signal is handed on to SQLite, so cancelling it stops a running query.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder,
            CancellationSignal cancellationSignal) {
        boolean row = isRow(uri);
        Cursor cursor = helper.getReadableDatabase().query(false, CHANNELS_TABLE, projection,
                selection(row, selection), selectionArgs(row, uri, selectionArgs), null, null, sortOrder, null,
                cancellationSignal);
        // Registering the request URI lets this cursor's observers hear the notifyChange that
        // changed sends after a write.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Copying leaves the caller's ContentValues unchanged when the _ID from a channel/# URI is
        // added below.
        ContentValues row = new ContentValues(values);
        if (isRow(uri)) {
            // For channel/# the URI's id overrides any _ID in the values; inserting onto an id
            // that already exists makes insertOrThrow throw instead of returning.
            row.put(Channels._ID, ContentUris.parseId(uri));
        }
        Uri inserted = TvContract.buildChannelUri(helper.getWritableDatabase().insertOrThrow(CHANNELS_TABLE, null, row));
        changed(inserted);
        return inserted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        boolean row = isRow(uri);
        int count = helper.getWritableDatabase().update(CHANNELS_TABLE, values, selection(row, selection),
                selectionArgs(row, uri, selectionArgs));
        // An update or delete that matches no row notifies nobody and requests no snapshot.
        if (count > 0) {
            changed(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        boolean row = isRow(uri);
        int count = helper.getWritableDatabase().delete(CHANNELS_TABLE, selection(row, selection),
                selectionArgs(row, uri, selectionArgs));
        if (count > 0) {
            changed(uri);
        }
        return count;
    }

    /**
     * Returns true for channel/# and false for channel. Any other URI throws.
     */
    private static boolean isRow(Uri uri) {
        switch (MATCHER.match(uri)) {
            case MATCH_CHANNEL:
                return false;
            case MATCH_CHANNEL_ID:
                return true;
            default:
                throw new IllegalArgumentException("unknown_uri " + uri);
        }
    }

    private static String selection(boolean row, String selection) {
        // Example: channel/4 with selection browsable = ? and args {1} becomes (browsable = ?) AND
        // (_id = ?) with args {1, 4}; the id argument is appended last because its placeholder is
        // last. A null selection becomes just _id = ?.
        return row ? DatabaseUtils.concatenateWhere(selection, Channels._ID + " = ?") : selection;
    }

    private static String[] selectionArgs(boolean row, Uri uri, String[] selectionArgs) {
        return row ? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {uri.getLastPathSegment()})
                : selectionArgs;
    }

    private void changed(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
        // The URI itself is passed on; TvProviderTest shows that program URIs and URIs on another
        // authority request no capture.
        ChannelHealthSnapshot.requestForChannel(getContext(), uri);
    }
}
