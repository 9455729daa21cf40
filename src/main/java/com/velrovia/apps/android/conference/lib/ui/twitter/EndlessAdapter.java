/*
 * Presents the wrapped adapter's rows, followed by one end row while paging continues. Rendering
 * the end row starts an AsyncTask: it calls loadNextPage in the background, then on the UI thread
 * records whether more pages follow, calls addNewItems and refreshes. The loading flag lets only
 * one task run at a time. A registered observer forwards the wrapped adapter's changes, so
 * subclasses add items to the wrapped adapter and the list follows.
 */
package com.velrovia.apps.android.conference.lib.ui.twitter;

import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Wraps an adapter and adds an end row. Showing the end row loads the next page off the UI
 * thread and appends it; paging stops once a page comes back short.
 */
public abstract class EndlessAdapter extends BaseAdapter {

	private final ListAdapter wrapped;
	private boolean keepOnAppending = true;
	private boolean loading = false;
	private View endView;

	public EndlessAdapter(ListAdapter wrapped) {
		this.wrapped = wrapped;
		// Forwarding keeps this adapter's count in step with the wrapped adapter, including
		// changes made outside the paging cycle.
		wrapped.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		});
	}

	protected ListAdapter getWrappedAdapter() {
		return wrapped;
	}

	/**
	 * Runs off the UI thread.
	 *
	 * @return true while more pages may follow
	 */
	protected abstract boolean loadNextPage();

	/**
	 * Runs on the UI thread after loadNextPage, to put the loaded items into the wrapped adapter.
	 */
	protected abstract void addNewItems();

	protected abstract View createEndView(ViewGroup parent);

	@Override
	public int getCount() {
		// The extra position is the end row. Once loadNextPage returns false, the count equals the
		// wrapped count and the end row is never rendered again.
		return wrapped.getCount() + (keepOnAppending ? 1 : 0);
	}

	@Override
	public Object getItem(int position) {
		return position < wrapped.getCount() ? wrapped.getItem(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position < wrapped.getCount() ? wrapped.getItemId(position) : -1;
	}

	@Override
	public int getViewTypeCount() {
		return wrapped.getViewTypeCount() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		// IGNORE_ITEM_VIEW_TYPE keeps the list from recycling the end view into a wrapped row, or
		// a wrapped row's view into the end row.
		return position < wrapped.getCount() ? wrapped.getItemViewType(position) : IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Positions past the wrapped rows, that is the end row, can never be clicked.
		return position < wrapped.getCount() && wrapped.isEnabled(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position < wrapped.getCount()) {
			return wrapped.getView(position, convertView, parent);
		}
		// The end view is created once and every later render returns the same instance.
		if (endView == null) {
			endView = createEndView(parent);
		}
		// Only a render while no task is running starts a load; renders during a load just return
		// the view.
		if (!loading) {
			loading = true;
			new AppendTask().execute();
		}
		return endView;
	}

	private class AppendTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			return loadNextPage();
		}

		@Override
		protected void onPostExecute(Boolean morePages) {
			// Set before the refresh, so the updated count already drops the end row when no pages
			// remain.
			keepOnAppending = morePages;
			// Cleared before addNewItems and the refresh, so the next time the end row is rendered
			// it can start the following page.
			loading = false;
			addNewItems();
			notifyDataSetChanged();
		}
	}
}
