/*
 * Feeds the speaker list from a cursor, binding each row to a speaker_item view and grouping rows
 * under sticky headers keyed by the first character of the last name. An AlphabetIndexer built on
 * the lastName column answers the section and position queries used for fast scrolling.
 * changeCursor passes every new cursor on to the indexer so that sections follow the data. Each
 * row view carries a SpeakerViewHolder in its plain tag and the speaker's id under
 * R.id.TAG_SPEAKERID, which list click handlers read back.
 */
package com.velrovia.apps.android.conference.lib.ui.speakers;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.velrovia.apps.android.conference.lib.constants.Letters;
import com.velrovia.apps.android.conference.lib.cursor.ConferenceDao;
import com.velrovia.apps.android.conference.lib.model.Speaker;
import com.velrovia.apps.android.conference.lib.utils.image.DrawableManager;
import com.velrovia.apps.android.conference.lib.utils.analytics.EventLogger;
import com.velrovia.apps.android.conference.mlc.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class SpeakerAdapter extends CursorAdapter implements SectionIndexer, StickyListHeadersAdapter {

    private static final String TAG = "a";

    /**
     * Maps list positions to sections of Letters.ALPHABET by reading the lastName column, so it
     * has to follow the adapter's current cursor.
     */
    private AlphabetIndexer indexer;
    private LayoutInflater inflater;
    /**
     * Cursor passed to the constructor; getHeaderView and getHeaderId take the lastName column
     * index from it while reading values from getCursor().
     */
    private Cursor cursor;

    public SpeakerAdapter(Context context, Cursor dc) {
        super(context, dc, false);
        this.cursor = dc;
        // getColumnIndex returns -1 when the cursor has no lastName column.
        int sortedColumnIndex = dc.getColumnIndex("lastName");
        // Initialize the indexer using the last name column
        indexer = new AlphabetIndexer(dc, sortedColumnIndex, Letters.ALPHABET);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);

        // indexer is assigned only in the constructor body after super returns, so a call made
        // before that point finds it unset.
        if (indexer != null) {
            indexer.setCursor(cursor);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when the list offers one, otherwise newView builds a row together
        // with its holder; the cursor is then moved to position so that bindView reads that row.
        View v = convertView;
        if (convertView == null) {
            v = newView(parent.getContext(), getCursor(), parent);
        }
        getCursor().moveToPosition(position);
        bindView(v, parent.getContext(), getCursor());
        return v;
    }

    /**
     * Expects a view made by newView, since the holder comes from its plain tag; the speaker id
     * goes under a keyed tag, which leaves the holder tag intact.
     */
    public void bindView(View view, Context context, Cursor cursor) {
        SpeakerViewHolder holder = (SpeakerViewHolder) view.getTag();

        // Extract properties from cursor
        Speaker speaker = ConferenceDao.readSpeaker(cursor);
        view.setTag(R.id.TAG_SPEAKERID, speaker.getUniqueId());
        holder.nameView.setText(speaker.getFullName());
        holder.companyView.setText(speaker.getCompany());
        DrawableManager.getInstance().displaySpeakerImage(speaker.getImageUrl(), holder.imageView);
    }

    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.speaker_item, null, true);

        // Initialize ViewHolder
        SpeakerViewHolder holder = new SpeakerViewHolder();
        holder.nameView = (TextView) view.findViewById(R.id.sessionSpeakerName);
        holder.companyView = (TextView) view.findViewById(R.id.sessionSpeakerCompany);
        holder.imageView = (ImageView) view.findViewById(R.id.sessionSpeakerImg);
        // Kept on the view so bindView reaches the three child views without calling findViewById
        // on every bind.
        view.setTag(holder);

        return view;
    }

    public int getPositionForSection(int section) {
        return indexer.getPositionForSection(section);
    }

    public int getSectionForPosition(int position) {
        // If the indexer reads past the cursor's rows, the error is logged and the row is placed
        // in section 0, the first section.
        try {
            return indexer.getSectionForPosition(position);
        } catch (CursorIndexOutOfBoundsException e) {
            EventLogger.logThrowable(TAG, e);
            EventLogger.logThrowable(TAG, e);
            EventLogger.logSevereException(TAG, e);
            EventLogger.logThrowable(TAG, e);
            return 0;
        }
    }

    public Object[] getSections() {
        return indexer.getSections();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        final HeaderViewHolder holder;
        // Header rows are recycled like item rows, and the holder keeps a reference to their text
        // view.
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.item_drawer_list_header, parent, false);

            holder.headerView = (TextView) convertView.findViewById(R.id.item_drawer_list_header_textview);

            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        Cursor c = getCursor();
        c.moveToPosition(position);
        // The header shows the first character of the last name. An empty or null last name goes
        // under the blank header, the indexer's first section.
        String lastName = c.getString(cursor.getColumnIndex("lastName"));
        String headerText = TextUtils.isEmpty(lastName) ? " " : String.valueOf(lastName.charAt(0));
        holder.headerView.setText(headerText);

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        Cursor c = getCursor();
        c.moveToPosition(position);
        String lastName = c.getString(cursor.getColumnIndex("lastName"));
        // Rows with the same first character share an id, which is how the sticky list groups them
        // under one header: "Smith" and "Stone" both give 'S' (83), and an empty name gives ' '
        // (32). Matching is by exact char, so "smith" (115) falls in a different group from
        // "Smith".
        return (long) (TextUtils.isEmpty(lastName) ? ' ' : lastName.charAt(0));
    }

    //==== VIEW HOLDER ====//

    static class SpeakerViewHolder {

        TextView nameView;
        TextView companyView;
        ImageView imageView;

    }

    static class HeaderViewHolder {

        TextView headerView;

    }

}
