/*
 * Turns a list of Session objects into tweet rows. Each row shows the subtitle as author, the
 * handle as account, the title as text and a formatted date, plus an image loaded from the
 * session's location. Row views are reused through a view holder kept in the tag.
 */
package com.velrovia.apps.android.conference.lib.ui.twitter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrovia.apps.android.conference.lib.model.Session;
import com.velrovia.apps.android.conference.lib.utils.image.DrawableManager;
import com.velrovia.apps.android.conference.mlc.R;

import java.util.List;

public class TweetAdapter extends ArrayAdapter<Session> {
	
	/**
	 * Used for the layout inflater and for the resources that formatDate needs.
	 */
	private final Context context;
	
	public TweetAdapter(Context context, List<Session> tweets) {
		super(context, R.layout.tweet_item, tweets);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Session tweet = getItem(position);
		TweetViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent, so the attach flag has no effect here.
			convertView = inflater.inflate(R.layout.tweet_item, null, true);
			holder = new TweetViewHolder();
			holder.author = (TextView)convertView.findViewById(R.id.tweet_author);
			holder.authorAccount = (TextView)convertView.findViewById(R.id.tweet_author_account);
			holder.text = (TextView)convertView.findViewById(R.id.tweet_text);
			holder.time = (TextView)convertView.findViewById(R.id.tweet_time);
			holder.image = (ImageView)convertView.findViewById(R.id.tweet_img);
			convertView.setTag(holder);
		} else {
			// A reused row already carries its holder, so no view lookups are repeated.
			holder = (TweetViewHolder)convertView.getTag();
		}
		holder.author.setText(tweet.getSubtitle());
		holder.authorAccount.setText(tweet.getHandle());
		holder.text.setText(tweet.getTitle());
		holder.time.setText(tweet.formatDate(context.getResources()));
		// The selected state lets a marquee-ellipsized TextView scroll; whether it does depends on
		// the row layout.
		holder.time.setSelected(true);
		// The image view's tag remembers the location last loaded into it, so a recycled row
		// showing the same image skips a reload. A tweet without an image clears the view.
		if (tweet.getLocation() == null || !tweet.getLocation().equals(holder.image.getTag())) {
			holder.image.setTag(tweet.getLocation());
			DrawableManager.getInstance().displayImageWithoutPlaceholder(tweet.getLocation(), holder.image);
		}
	   	return convertView;
	}
	
	static class TweetViewHolder {
        public ImageView image;
        public TextView author;
        public TextView authorAccount;
        public TextView text;
        public TextView time;
	}
}
