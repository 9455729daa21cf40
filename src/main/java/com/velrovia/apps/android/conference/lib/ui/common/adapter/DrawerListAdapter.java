/*
 * Adapts a list of FilterItem entries for a sticky-header list: each row shows an item's label,
 * and items are grouped under headers taken from each item's string resource id. Rows and headers
 * reuse recycled views through holders kept in the view tags. Static comparators give the sort
 * orders for conference, language and track filter items, each putting its "all" entry at a fixed
 * end.
 */
package com.velrovia.apps.android.conference.lib.ui.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velrovia.apps.android.conference.mlc.R;

import java.util.Comparator;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * drawer list adapter,  ex. group and items
 */
public class DrawerListAdapter extends BaseAdapter implements StickyListHeadersAdapter {
    private LayoutInflater inflater;
    /**
     * The caller's list object itself is kept, so later changes the caller makes to it show up in
     * counts and rows.
     */
    private final List<FilterItem> items;
    
    public DrawerListAdapter(Context context, List<FilterItem> items) {
        inflater = LayoutInflater.from(context);
        this.items = items;
    }
    
    @Override
    public int getCount() {
        return this.items.size();
    }
    
    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from position alone, so after the list is sorted the same id may refer to a
        // different item.
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder holder;
        // A row is inflated only when no recycled view is given; its holder is stored in the tag
        // so that recycled rows skip findViewById.
        if (convertView == null) {
            holder = new ItemViewHolder();
            convertView = inflater.inflate(R.layout.item_drawer_list, parent, false);
            holder.label = (TextView) convertView.findViewById(R.id.item_drawer_list_textview);
            convertView.setTag(holder);
        } else {
            holder = (ItemViewHolder) convertView.getTag();
        }
        
        final FilterItem item = items.get(position);
        // The shown text comes from toString, which returns the item's label.
        holder.label.setText(item.toString());

        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.item_drawer_list_header, parent, false);
            holder.headerLabel = (TextView) convertView.findViewById(R.id.item_drawer_list_header_textview);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        // The header text is looked up from the item's header string resource through the
        // inflater's context.
        final int headerId = items.get(position).headerResId;
        final String headerTxt = inflater.getContext().getString(headerId);
        holder.headerLabel.setText(headerTxt);

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Header ids are the string resource ids themselves, so neighbouring items with the same
        // header resource share one sticky header.
        return items.get(position).headerResId;
    }

    class ItemViewHolder {
        TextView label;
    }

    class HeaderViewHolder {
        TextView headerLabel;
    }

    public static class FilterItem {
        /**
         * A string resource id used both for the header text and as the header id.
         */
        private int headerResId;
        public String value;
        public String label;
        public boolean selected;
        public boolean enabled;

        public FilterItem( int headerResId, String value, String label, boolean selected, boolean enabled ) {
            this.headerResId = headerResId;
            this.value = value;
            this.label = label;
            this.selected = selected;
            this.enabled = enabled;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Sorts the item whose value equals selectedConference before all others and the
     * conference_filter_all item after all others; every other pair compares equal, so a stable
     * sort keeps their order. Example: with lhs "all" and rhs selected, the first check fails and
     * the second returns 1, so "all" follows the selected item.
     */
    public static Comparator<FilterItem> conferenceComparator(final String selectedConference) {
        return new Comparator<FilterItem>() {
            @Override
            public int compare(FilterItem lhs, FilterItem rhs) {
                if (lhs.value.equals(selectedConference)) {
                    return -1;
                }
                if (lhs.value.equals("conference_filter_all")) {
                    return 1;
                }
                if (rhs.value.equals(selectedConference)) {
                    return 1;
                }
                if (rhs.value.equals("conference_filter_all")) {
                    return -1;
                }
                return 0;
            }
        };
    }

    /**
     * Puts language_filter_all first, then orders the rest by value with both sides lowercased, so
     * "de" comes before "EN".
     */
    public static Comparator<FilterItem> languageComparator() {
        return new Comparator<FilterItem>() {
            @Override
            public int compare(FilterItem lhs, FilterItem rhs) {
                if (lhs.value.equals("language_filter_all")) {
                    return -1;
                }
                if (rhs.value.equals("language_filter_all")) {
                    return 1;
                }
                return lhs.value.toLowerCase().compareTo(rhs.value.toLowerCase());
            }
        };
    }

    /**
     * Same shape as the language order, but the items other than "all" are compared by label
     * instead of value.
     */
    public static Comparator<FilterItem> trackComparator() {
        return new Comparator<FilterItem>() {
            @Override
            public int compare(FilterItem lhs, FilterItem rhs) {
                if (lhs.value.equals("track_filter_all")) {
                    return -1;
                }
                if (rhs.value.equals("track_filter_all")) {
                    return 1;
                }
                return lhs.label.toLowerCase().compareTo(rhs.label.toLowerCase());
            }
        };
    }
}
