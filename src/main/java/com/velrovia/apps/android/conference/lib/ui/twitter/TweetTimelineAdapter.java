/*
 * Pages through one user's tweet timeline with twitter4j and feeds the results into a wrapped
 * ArrayAdapter of Session rows, acting as an EndlessAdapter. loadNextPage advances the page
 * counter, fetches up to 15 statuses through fetchPage and keeps them in items. addNewItems then
 * appends only those whose id is not yet in seenIds. The constructor seeds seenIds from the
 * adapter's existing rows, so a page that overlaps what is already shown adds no duplicates. Each
 * status becomes a Session whose title, subtitle, handle and location hold the tweet text, the
 * author's name, the screen name and the profile image URL.
 */
package com.velrovia.apps.android.conference.lib.ui.twitter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.velrovia.apps.android.conference.lib.model.Session;
import com.velrovia.apps.android.conference.lib.utils.analytics.EventLogger;
import com.velrovia.apps.android.conference.mlc.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import twitter4j.Paging;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public final class TweetTimelineAdapter extends EndlessAdapter {
  private static final String logTag = "";
  /**
   * Holds only the statuses from the latest loadNextPage call; it is cleared at the start of each
   * load and read by addNewItems.
   */
  private final List<Session> items = new ArrayList<>();
  private final Context context;
  private final String userName;
  private final Twitter twitter;
  /**
   * Ids already present in the wrapped adapter; it grows with every item added and is never
   * cleared.
   */
  private final Set<Long> seenIds = new HashSet<>();

  /**
   * Last page number fetched; loadNextPage increments it before fetching, so a constructor value
   * of 1 makes the first load request page 2.
   */
  private int page = 1;

  /**
   * @param context   The context used to inflate the end view
   * @param adapter   The wrapped adapter holding the loaded tweets
   * @param page      The current page
   * @param twitter   The twitter4j client used to load the timeline
   * @param user_name Name of the user whose timeline is loaded
   */
  public TweetTimelineAdapter(Context context, ArrayAdapter<Session> adapter, int page, String user_name, Twitter twitter) {
    super(adapter);

    this.context = context;
    this.page = page;
    this.userName = user_name;
    this.twitter = twitter;

    for (int i = 0; i < adapter.getCount(); i++) {
      seenIds.add(adapter.getItem(i).getId());
    }
  }

  public TweetAdapter getAdapter() {
    // Casts the wrapped adapter, so it throws ClassCastException unless the adapter passed to the
    // constructor is a TweetAdapter.
    return (TweetAdapter) getWrappedAdapter();
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void addNewItems() {
    if (!items.isEmpty()) {
      ArrayAdapter<Session> adapterObject = (ArrayAdapter<Session>) getWrappedAdapter();
      for (Session session : items) {
        // make sure tweet is not added twice
        if (!seenIds.contains(session.getId())) {
          seenIds.add(session.getId());
          adapterObject.add(session);
        }
      }
    }
  }

  @Override
  synchronized protected boolean loadNextPage() {
    items.clear();
    page++;
    List<Session> result = fetchPage(page);
    items.addAll(result);
    // True only for a full page of 15; a shorter or empty page gives false, including the empty
    // list that fetchPage returns after a TwitterException.
    return result.size() >= 15;
  }

  public List<Session> fetchPage(int page) {
    Paging paging = new Paging(page, 15);
    List<Session> liste = new ArrayList<Session>();
    try {
      List<Status> statuses = twitter.getUserTimeline(userName, paging);
      for (Status status : statuses) {
        Session session = new Session();
        session.setId(status.getId());
        session.setDate(status.getCreatedAt());
        session.setTitle(status.getText());
        session.setSubtitle(status.getUser().getName());
        session.setHandle(status.getUser().getScreenName());
        session.setLocation(status.getUser().getProfileImageURL());
        liste.add(session);
      }
    } catch (TwitterException e) {
      // The error is only logged, and the empty list is returned to the caller.
      EventLogger.logThrowable(logTag, e);
    }
    return liste;
  }

  @Override
  protected View createEndView(ViewGroup parent) {
    LayoutInflater layoutInflanter =
            (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Inflated without a parent, so the view is not attached here and the root's parent-dependent
    // layout attributes from XML are not applied.
    View v = layoutInflanter.inflate(R.layout.tweet_end_item, null);
    v.findViewById(R.id.tweet_end_item_root).setVisibility(View.VISIBLE);
    return v;
  }

}
