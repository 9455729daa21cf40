/*
 * Backs the sponsor list. Sponsors come in as maps of string fields and are sorted by sponsor type
 * order and then by name. Each row shows the sponsor name under a section title for its type. Type
 * names and orders come from the ConferenceDao held by the adapter, so that DAO must stay open
 * while the list is displayed. Rows reuse inflated views through a view holder kept in the tag,
 * and shownSections records, across bind calls, which position shows each type's title.
 */
package com.velrovia.apps.android.conference.lib.ui.sponsors;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velrovia.apps.android.conference.lib.cursor.ConferenceDao;
import com.velrovia.apps.android.conference.mlc.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SponsorAdapter extends BaseAdapter {
    @SuppressWarnings("unused")
    private static final String TAG = "com.velrovia.apps.android.conference.lib.ui.sponsors.a";
	
	private List<Map<String, String>> sponsors;
	private ConferenceDao database;
    /**
     * Maps a list position to the type name whose title that row shows. It fills up as rows are
     * bound, so the position stored for a type is the first row of that type to be bound.
     */
    private TreeMap<Integer, String> shownSections = new TreeMap<Integer, String>();
	
	public SponsorAdapter(ConferenceDao database, List<Map<String, String>> sponsors) {
		// Must be set before sorting, since the comparator reads type orders through this field.
		this.database = database;
		// Sorts the caller's list in place, so the caller sees the new order too.
		Collections.sort(sponsors, new SponsorComparator());
		this.sponsors = sponsors;
	}
	
	@Override
	public int getCount() {
		return this.sponsors.size();
	}

	@Override
	public Object getItem(int position) {
		return this.sponsors.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0; SponsorsActivity's click handler fetches the sponsor through
		// getItemAtPosition instead.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if (view == null) {
			view = inflateItemView(parent.getContext());
		}

		bindView(view, position);
		return view;
	}

    private static View inflateItemView(Context context) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; the holder keeps the three child views so bindView avoids
        // repeating the lookups.
        View view = inflater.inflate(R.layout.sponsor_item, null);
        SponsorViewHolder viewHolder = new SponsorViewHolder();
        viewHolder.name = (TextView) view.findViewById(R.id.sponsor_item_name);
        viewHolder.sectionTitle = (TextView) view.findViewById(R.id.sponsorItemSectionTitle);
        viewHolder.divider = view.findViewById(R.id.sponsorItemDivider);
        view.setTag(viewHolder);
        return view;
    }

    private void bindView(View view, int position) {
        SponsorViewHolder holder = (SponsorViewHolder)view.getTag();
        Map<String, String> sponsor = sponsors.get(position);

        String sectionName = database.getSponsorTypeName(sponsor.get("sponsorTypeId"));

        // Reset before the branches below, since a recycled view may still carry GONE from an
        // earlier row.
        holder.name.setVisibility(View.VISIBLE);
        holder.divider.setVisibility(View.VISIBLE);
        // A sponsor whose type has no name hides all of its row content.
        if (sectionName.isEmpty()) {
            holder.name.setVisibility(View.GONE);
            holder.sectionTitle.setVisibility(View.GONE);
            holder.divider.setVisibility(View.GONE);
        } else {
            // a section title is shown only at the first position where its type appeared
            if (shownSections.containsValue(sectionName)) {
                // Example with types Gold, Gold, Silver: binding 0 records Gold and shows its
                // title. Binding 1 finds Gold already recorded but nothing at position 1, so its
                // title and divider are hidden. Binding 2 records Silver. Scrolling back to 0
                // matches the stored entry and shows the title again.
                if (shownSections.get(position) != null && shownSections.get(position).equals(sectionName)) {
                    shownSections.put(position, sectionName);
                    holder.sectionTitle.setText(sectionName);
                    holder.sectionTitle.setVisibility(View.VISIBLE);
                } else {
                    holder.sectionTitle.setVisibility(View.GONE);
                    holder.divider.setVisibility(View.GONE);
                }
            } else {
                shownSections.put(position, sectionName);
                holder.sectionTitle.setText(sectionName);
                holder.sectionTitle.setVisibility(View.VISIBLE);
            }
        }

        String sponsorName = sponsor.get("name");
        holder.name.setText(sponsorName);
    }
	
	
	private class SponsorComparator implements Comparator<Object> {
		@Override
		@SuppressWarnings("unchecked")
		public int compare(Object lhs, Object rhs) {
			return compareSponsors((Map<String, String>)lhs, (Map<String, String>)rhs);
		}
		
		public int compareSponsors(Map<String, String> first, Map<String, String> second) {
			// Sorts ascending by the type's order value from the database, then within one type by
			// name ignoring letter case, e.g. "alpha" before "Beta".
			int firstOrdering = database.getSponsorTypeOrder(first.get("sponsorTypeId"));
			int secondOrdering = database.getSponsorTypeOrder(second.get("sponsorTypeId"));
			int result = Integer.valueOf(firstOrdering).compareTo(Integer.valueOf(secondOrdering));
			if (result == 0) {
				return first.get("name").toLowerCase().compareTo(second.get("name").toLowerCase());
			}
			return result;
		}
	}
	
	static class SponsorViewHolder {
        public View divider;
        public TextView sectionTitle;
        public TextView name;
	}
}
