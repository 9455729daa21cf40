package com.velrovia.apps.android.conference.lib.cursor;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Subclasses supply the query in buildCursor; this class owns the current cursor and closes each
 * cursor it replaces or drops.
 */
public abstract class CursorBaseAdapter extends AsyncTaskLoader<Cursor> {

    private Cursor cursor;


    public CursorBaseAdapter(Context context) {
        super(context);
    }

    // a result that arrives after cancellation is closed
    @Override
    public void onCanceled(Cursor result) {
        closeCursor(result);
    }

    // delivering a result swaps it in as the current cursor
    @Override
    public void deliverResult(Cursor result) {
        swapCursor(result);
    }

    // background load
    @Override
    public Cursor loadInBackground() {
        return buildCursor();
    }

    public abstract Cursor buildCursor();


    /**
     * Replace the current Cursor with the new one.  If a current Cursor exists then
     * we issue {@link Cursor#close()}.
     */
    public void swapCursor(Cursor newCursor) {
        // When isReset() is true the new cursor is closed and never stored, so no one holds it
        // afterwards.
        if (isReset()) {
            // if it was cancelled, then close it since there is no one listening
            if (newCursor != null) {
                newCursor.close();
            }

            return;
        }

        // The old cursor stays open until the new one has been handed on, so a listener never sees
        // a closed cursor in between.
        Cursor prevCursor = cursor;
        this.cursor = newCursor;

        // if the load is started, then deliver a new cursor
        if (isStarted()) {
            super.deliverResult(newCursor);
        }

        // if we deliver the previous cursor and it isn't the same as the one we just delivered
        if (prevCursor != null && prevCursor != newCursor && !prevCursor.isClosed()) {
            prevCursor.close();
        }
    }

    /**
     * If we currently have a cursor then deliver it and if we have been changed
     * since the last load or are contentChanged then force a new query
     * so the observer can deliver new results if necessary.
     */
    @Override
    protected void onStartLoading() {

        if (cursor != null) {
            // first deliver the current cursor
            swapCursor(cursor);
        }
        // if the first time or data has changed then load the new cursor
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // attempt to cancel the current load task if possible
        cancelLoad();
    }

    /**
     * Null and already closed cursors are ignored, so repeated calls do nothing.
     */
    public void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * When we reset it is also important to close any associated resource.
     */
    @Override
    protected void onReset() {
        super.onReset();

        // ensure the loader is stopped
        onStopLoading();

        // close the cursor
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        // Cleared after closing so a later onStartLoading() sees null and starts a fresh load
        // through forceLoad().
        cursor = null;
    }


}
