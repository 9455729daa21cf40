/*
 * Renders rows of a session cursor as schedule list rows with title, room label, speaker names,
 * language and type icons, and a favourite toggle. buildTimeLabels walks the whole cursor and
 * stores a time-range header in timeLabels, keyed by row position. getView then shows or hides
 * each row's header from that map before handing the row to bindView. So buildTimeLabels must be
 * rerun whenever the cursor's rows change, or headers land on the wrong positions. Speakers and
 * session types are looked up per row through the ConferenceDao. Each row carries a ViewHolder tag
 * created in newView.
 */
package com.velrovia.apps.android.conference.lib.ui.schedule;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velrovia.apps.android.conference.lib.cursor.ConferenceDao;
import com.velrovia.apps.android.conference.lib.model.ScheduleEntry;
import com.velrovia.apps.android.conference.lib.model.Speaker;
import com.velrovia.apps.android.conference.lib.utils.StringUtil;
import com.velrovia.apps.android.conference.lib.utils.TimeUtil;
import com.velrovia.apps.android.conference.lib.utils.analytics.EventLogger;
import com.velrovia.apps.android.conference.lib.utils.image.DrawableManager;
import com.velrovia.apps.android.conference.lib.utils.plist.ConfAppPlistReader;
import com.velrovia.apps.android.conference.mlc.R;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Adapter for selecting schedule items from the local sessions database. 
 * Supports loading, rendering and handling any custom events (Favorites, etc) 
 * inside a ListView
 */
public class ScheduleListAdapter extends CursorAdapter {

    /**
     * This listener is attached to every favourite toggle. It can identify the session because
     * bindView sets the toggle's tag to the session's uniqueId.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener;

    /**
     * Mapping of all items that time labels need to be displayed.
     * <p/>
     * This is required as two or more sessions may start or end at exactly the
     * same time.
     * <p/>
     * The key in this mapping is the LIST ROW NUMBER.
     */
    private TreeMap<Integer, String> timeLabels = new TreeMap<Integer, String>();

    private final ConferenceDao sessionRepository;

    /**
     * The false flag turns off automatic requery, so callers must supply a fresh cursor
     * themselves.
     */
    public ScheduleListAdapter(ConferenceDao sessionRepository, Context context, Cursor cursor) {
        super(context, cursor, false);
        this.sessionRepository = sessionRepository;
    }

    public void setCheckedChangeListener(CompoundButton.OnCheckedChangeListener checkedChangeListener) {
        this.checkedChangeListener = checkedChangeListener;
    }

    /**
     * Rebuilds the headers from scratch by clearing the map and visiting every row from the first.
     * An empty cursor is already after last, so it yields no headers. The cursor is left past the
     * last row, which is harmless because getView repositions it before every bind.
     */
    public void buildTimeLabels() {
        if (timeLabels == null)
            timeLabels = new TreeMap<Integer, String>();

        timeLabels.clear();

        getCursor().moveToFirst();


        while (!getCursor().isAfterLast()) {
            int position = getCursor().getPosition();

            String timeLabel = TimeUtil.formatTimeRange(
                    getCursor().getString(getCursor().getColumnIndex("startDate")),
                    getCursor().getString(getCursor().getColumnIndex("endDate")));

            if (shouldShowTimeLabel(position, timeLabel)) {
                putTimeLabel(position, timeLabel);
            }
            getCursor().moveToNext();
        }
    }

    public void clearTimeLabels() {
        if (timeLabels == null)
            timeLabels = new TreeMap<Integer, String>();

        timeLabels.clear();
    }

    @Override
    public View getView(final int position, View row, final ViewGroup parent) {
        // A recycled row must have come from newView, because its tag is cast to ViewHolder below.
        if (row == null) {
            // Need to build the row view
            row = newView(parent.getContext(), getCursor(), parent);
        }

        // Setup data for view
        getCursor().moveToPosition(position);

        ViewHolder holder = (ViewHolder) row.getTag();

        // Both branches set visibility because a recycled row may still show the previous row's
        // header.
        if (hasTimeLabel(position)) {
            holder.timeText.setText(getTimeLabel(position));
            holder.timeText.setVisibility(View.VISIBLE);
            holder.timeDivider.setVisibility(View.VISIBLE);
        } else {
            holder.timeText.setVisibility(View.GONE);
            holder.timeDivider.setVisibility(View.GONE);
        }

        bindView(row, parent.getContext(), getCursor());

        return row;
    }

    /**
     * Event that handles binding a session to a particular row in the list.
     */
    @Override
    public void bindView(View row, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) row.getTag();

        // The id is stored under its own tag key so the ViewHolder tag stays in place.
        String sessionId = cursor.getString(cursor.getColumnIndex("uniqueId"));
        row.setTag(R.id.TAG_SESSIONID, sessionId);

        // Populate the title
        String title = cursor.getString(cursor.getColumnIndex("name"));
        holder.titleText.setText(title.trim());

        holder.areaText.setText(buildRoomLabel(context, cursor));

        String areaColor = cursor.getString(cursor.getColumnIndex("areaColor"));
        // Color.parseColor throws IllegalArgumentException for strings it cannot parse. In that
        // case a debug line is logged and the text colour is left as it was.
        if (StringUtil.isPresent(areaColor)) {
            try {
                Integer areaColourInt = Color.parseColor(areaColor);
                holder.areaText.setTextColor(areaColourInt);
            } catch (IllegalArgumentException iae) {
                EventLogger.logDebug("ScheduleListAdapter", "Invalid area colour found!");
            }
        }

        // Setup the fav toggle and listeners
        boolean starred = ConferenceDao.isFavorite(cursor);
        // The previous session's listener and tag must not see this row's setChecked.
        holder.favToggle.setOnCheckedChangeListener(null);
        holder.favToggle.setChecked(starred);
        // The checked listener reads this tag to tell which session was toggled.
        holder.favToggle.setTag(sessionId);
        holder.favToggle.setOnCheckedChangeListener(checkedChangeListener);
        // Resolve the language icon drawable by name; a session without one shows none
        holder.languageImage.setImageResource(0);
        String language = cursor.getString(cursor.getColumnIndex("language"));
        if (language != null) {
            String lang2 = ConfAppPlistReader.getLanguageIcon2(context.getResources(), language);
            if (lang2 != null) {
                // getIdentifier returns 0 when no drawable has that name, which leaves the icon
                // cleared as after the reset above.
                int resId = context.getResources().getIdentifier(lang2, "drawable", context.getPackageName());
                holder.languageImage.setImageResource(resId);
            }
        }

        // Add speakers to list
        List<String> names = new ArrayList<String>();
        // This runs one query per bound row. The names are joined with ", ", so two speakers give
        // "A, B" and none gives an empty string.
        for (Speaker speaker : sessionRepository.getSessionSpeakers(sessionId)) {
            names.add(speaker.getFullName());
        }
        String nameList = TextUtils.join(", ", names);
        holder.roomText.setText(nameList);

        // Get session type and display session icon
        String sessionType = cursor.getString(cursor.getColumnIndex("type"));
        // The entry may be null for an unknown type. Such a session is treated as not a break.
        ScheduleEntry scheduleEntry = sessionRepository.getSessionType(sessionType);
        DrawableManager.getInstance().displaySessionIcon(holder.sessionImage, scheduleEntry, sessionType);

        boolean isBreak = (scheduleEntry != null && scheduleEntry.isBreak());
        applySessionState(holder, isBreak);
    }

    /**
     * Worked cases: area "Main", room "Hall 1", floor "2" gives "Main: Hall 1 (2)". With no area,
     * the room text is passed through the string resource format instead. With no room, the result
     * is "" whatever the area and floor are. A floor without a room is never shown.
     */
    public static String buildRoomLabel(Context context, Cursor cursor) {
        String areaName = cursor.getString(cursor.getColumnIndex("areaName"));
        String roomName = cursor.getString(cursor.getColumnIndex("roomName"));
        String roomFloor = cursor.getString(cursor.getColumnIndex("roomFloor"));

        if (StringUtil.isPresent(roomName) && StringUtil.isPresent(roomFloor)) {
            roomName += " (" + roomFloor + ")";
        }

        if (!StringUtil.isPresent(roomName))
            return "";

        if (StringUtil.isPresent(areaName)) {
            return String.format("%s: %s", areaName, roomName);
        } else {
            return String.format(context.getString(R.string.sessionDetail_formatString_room), roomName);
        }
    }

    private void putTimeLabel(int position, String timeLabel) {
        timeLabels.put(position, timeLabel);
    }

    private boolean hasTimeLabel(int position) {
        // Positions with no stored label, including every row after clearTimeLabels, show no
        // header.
        return timeLabels.get(position) != null;
    }

    private String getTimeLabel(int position) {
        return timeLabels.get(position);
    }

    // Prevent dupes
    private boolean shouldShowTimeLabel(int position, String timeLabel) {
        // During a rebuild the current position is never stored yet, so a label already held by an
        // earlier row is refused. For rows with ranges A, A, B, A, only rows 0 and 2 get headers.
        // The check covers the whole map, not just the previous row.
        if (timeLabels.containsValue(timeLabel)) {
            return timeLabels.get(position) != null
                    && timeLabels.get(position).equals(timeLabel);
        } else {
            return true;
        }
    }

    /**
     * Every bind sets all of these properties both ways, so recycled rows never keep a break row's
     * state or the reverse.
     */
    private static void applySessionState(ViewHolder holder, boolean isBreak) {
        if (isBreak) {
            // INVISIBLE keeps the toggle's space in the layout, while GONE collapses the speaker
            // area.
            holder.favToggle.setVisibility(View.INVISIBLE);
            holder.speakerLayout.setVisibility(View.GONE);
        } else {
            holder.favToggle.setVisibility(View.VISIBLE);
            holder.speakerLayout.setVisibility(View.VISIBLE);
        }
        // This cast requires the toggle to sit two levels below a RelativeLayout in schedule_item.
        RelativeLayout favToggleLines = (RelativeLayout) holder.favToggle.getParent().getParent();
        favToggleLines.setEnabled(!isBreak);
        // Break titles may wrap onto several lines; session titles stay on one line.
        holder.titleText.setSingleLine(!isBreak);
        favToggleLines.setClickable(isBreak);
    }

    /**
     * Callback via CursorAdapter.getView(...)
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        // With a null root, attachToRoot is ignored and the inflated layout itself is returned.
        View row = inflater.inflate(R.layout.schedule_item, null, true);

        ViewHolder holder = new ViewHolder();
        holder.titleText = (TextView) row.findViewById(R.id.scheduleItemSessionTitle);
        holder.timeText = (TextView) row.findViewById(R.id.scheduleItemTimeRow);
        holder.favToggle = (ToggleButton) row.findViewById(R.id.scheduleItemFav);
        holder.sessionImage = (ImageView) row.findViewById(R.id.scheduleItemSessionImg);
        holder.timeDivider = row.findViewById(R.id.scheduleItemTimeDivider);
        holder.areaText = (TextView) row.findViewById(R.id.row2text);
        holder.speakerLayout = (LinearLayout) row.findViewById(R.id.scheduleItemSpeakerLayout);
        holder.languageImage = (ImageView) row.findViewById(R.id.scheduleItemLanguageImg);
        holder.roomText = (TextView) row.findViewById(R.id.row1text);

        // getView and bindView both read this tag back as a ViewHolder.
        row.setTag(holder);

        return row;
    }

    /**
     * Holds the row's child views so each findViewById lookup happens once per inflated row, not
     * on every bind.
     */
    protected static class ViewHolder {
        protected TextView timeText;
        protected View timeDivider;
        protected TextView titleText;
        protected TextView areaText;
        protected ToggleButton favToggle;
        protected ImageView sessionImage;
        protected LinearLayout speakerLayout;
        protected ImageView languageImage;
        protected TextView roomText;


    }


}
