/*
 * Shows a checkable list of installed apps that are not yet in the ignore list, and adds the
 * checked ones to it. A LoadAppsTask started from onCreateView fills the shared items list in the
 * background: it drops apps already ignored, looks up each remaining app's icon and label, and
 * sorts the result. AppListAdapter draws rows straight from items, and RecyclerTouchListener turns
 * a single tap into a flip of that row's checked flag. The next button writes every checked
 * package name to the ignore list table, tells the ignore list screen to refresh, and goes back.
 */
package com.dorvirel.cooling.master.device.heat;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AddToIgnoreListFragment extends CircleFragment implements View.OnClickListener, IAttachAd, IOnForeground {

		public static String TAG = AddToIgnoreListFragment.class.getSimpleName();
		private RecyclerViewEmptySupport recyclerView;
		private ViewGroup adContainer;
		private AppListAdapter adapter;
		/**
		 * Shared by the adapter, the load task and the click handlers; each item's checked flag is
		 * the user's selection and survives only as long as this fragment.
		 */
		private List<AppItem> items = new ArrayList<>();
		/**
		 * Key passed both to the ad store and to screen tracking.
		 */
		private String fragmentTag = "AddToIgnoreListFragment";
		
		/**
		 * Unlike BatteryFragment.newInstance, no position is taken; cx and cy are always stored as
		 * 0.
		 */
		public static android.support.v4.app.Fragment newInstance(){
			android.support.v4.app.Fragment fragment = new AddToIgnoreListFragment();
			Bundle bundle = new Bundle();
			bundle.putInt("cx", 0);
			bundle.putInt("cy", 0);
			fragment.setArguments(bundle);
			return fragment;
		}
		
		@Override
		public void attachAd(View v) {
			// adContainer is set only in onCreateView, so this needs the view to exist first.
			adContainer.addView(v);
		}
		
		@Override 
		public void onBackPressed() {
		super.onBackPressed();
		}
		
		@Override
		public void onForeground(){
		
		}
		
		@Override
		public void onClick(View v) {
		switch(v.getId()){
				case R.id.img_back:
					// Leaves without saving; checked items are discarded.
					super.onBackPressed();
					break;
				case R.id.btn_next:
					// Only checked items are inserted, by package name. With none checked, nothing
					// is written, but the ignore list fragment found by its tag is still told to
					// refresh, and the screen still closes.
					for(int i=0;i<items.size();i++){
						if(items.get(i).checked)
							CM.getDatabase(getActivity()).getIgnoreListTable().insertIgnoreApp(items.get(i).packageName);
					}
					((IOnForeground)getFragmentManager().findFragmentByTag(IgnoreListFragment.TAG)).onForeground();
					super.onBackPressed();
					break;
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
			super.onCreateView(inflater, container, savedInstanceState);
			View view = inflater.inflate(R.layout.add_to_ignore_list_layout,container,false);
			
			adContainer = (ViewGroup) view.findViewById(R.id.ad_view_container);
			
			// The layout's own ad view is hidden; the ad store call below is keyed by fragmentTag.
			adContainer.findViewById(R.id.ad_view).setVisibility(View.GONE);

			getApp().getAdStore().showAd(fragmentTag);
			
			recyclerView = (RecyclerViewEmptySupport) view.findViewById(R.id.rv_application_list);
	
			
			view.findViewById(R.id.img_back).setOnClickListener(this);
			view.findViewById(R.id.btn_next).setOnClickListener(this);
			recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
			
			// The empty view shows whenever items is empty, which includes the time while the scan
			// runs.
			recyclerView.setEmptyView(view.findViewById(R.id.tv_empty));
			// Must exist before the task starts, because onPreExecute calls
			// fragment.adapter.notifyDataSetChanged.
			adapter = new AppListAdapter();
			recyclerView.setAdapter(adapter);
			
			
			recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), recyclerView, new OnItemClickListener() {
				
				@Override
				public void onItemClick(int position) {
					
						if (items.get(position).checked) {
							items.get(position).checked = false;
						} else {
							items.get(position).checked = true;
						}

						// Checkboxes change only through this rebind, which reads the flag in
						// onBindViewHolder.
						adapter.notifyDataSetChanged();
				}
		}));
			
			
			// Runs on the thread pool instead of the serial executor, so other tasks do not queue
			// it; each new view starts a fresh scan.
			new LoadAppsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			return view;
		}

		@Override
		public void onResume() {
			super.onResume();
			getApp().trackScreen(fragmentTag);
		}

		/**
		 * Static with a weak reference so the running scan does not keep the fragment alive. The
		 * order is onPreExecute (dialog, clear list), doInBackground (build loadedItems), then
		 * onPostExecute (append and redraw).
		 */
		public final static class LoadAppsTask extends AsyncTask<Object, Object, String> {

			ProgressDialog progresDialog;
			WeakReference<AddToIgnoreListFragment> fragmentRef;
			// Filled off the main thread and handed to the adapter's list in onPostExecute, with the
			// application context taken in onPreExecute, so a screen left meanwhile breaks nothing.
			private final List<AppItem> loadedItems = new ArrayList<>();
			/**
			 * Application context taken in onPreExecute so the background thread does not touch
			 * the activity.
			 */
			private Context context;

			LoadAppsTask(AddToIgnoreListFragment fragment) {
				this.fragmentRef = new WeakReference<>(fragment);
			}

			@Override
			protected String doInBackground(Object... params) {
				AddToIgnoreListFragment fragment = fragmentRef.get();
				if (fragment == null) {
					cancel(true);
					return null;
				}
				loadedItems.clear();
				List<AppItem> items = new AppUtils().getInstalledApps(context);
				List<String> ignoreList = CM.getDatabase(context).getIgnoreListTable().getIgnoredApps();
				boolean alreadyIgnored = false;
				
				PackageManager pManager = context.getPackageManager();
				// Each installed app is compared with every ignored name. Example: ignored
				// ["a.b"], installed [a.b, c.d] keeps only c.d.
				for(int i = 0; i<items.size();i++){
					alreadyIgnored = false;
					for(int j=0;j<ignoreList.size();j++){
						
						if(ignoreList.get(j).equals(items.get(i).packageName))
							alreadyIgnored = true;
					}
					if(!alreadyIgnored) {
						AppItem app = items.get(i);
						// Items with no package name skip both lookups but are still added at the
						// end of the loop, keeping the icon and label they came with.
						if (app.packageName != null  && !app.packageName.equals("")) {
							Drawable icon = null;
							try {
								// A failed lookup leaves icon null, which the adapter shows as the
								// battery_level_0 drawable.
								icon = pManager.getApplicationIcon(pManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA));
							} catch (PackageManager.NameNotFoundException e1) {
								e1.printStackTrace();
							}
							app.icon = icon;
							// An empty label stays when the lookup fails.
							CharSequence label = "";
							try {
								label = pManager.getApplicationLabel(pManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA));
							} catch (PackageManager.NameNotFoundException e1) {
								e1.printStackTrace();
							}
							app.label = label;
						}
						loadedItems.add(items.get(i));
				
					}
				}
				// Sorted here, off the main thread, with AppLabelComparator; onPostExecute appends
				// in this order.
				Collections.sort(loadedItems, new AppLabelComparator());
				// The String result is not used; the data travels in loadedItems.
				return null;
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
				// The user cannot close the dialog, so it goes with a cancelled scan too.
				try {
					// progresDialog is still null when onPreExecute cancelled early; the catch
					// absorbs that and any failure to dismiss.
					progresDialog.dismiss();
				} catch (Exception e) {
					//do nothing
				}
			}

			@Override
			protected void onPostExecute(String s) {
				super.onPostExecute(s);
				AddToIgnoreListFragment fragment = fragmentRef.get();
				// Nothing is drawn if the fragment is gone or the task was cancelled, but the
				// dialog, which the user cannot close, still goes.
				if (fragment == null || isCancelled()) {
					onCancelled();
					return;
				}

				try {
					if (progresDialog.isShowing()) {
						progresDialog.dismiss();
					}
					// Appends to the list cleared in onPreExecute, so the screen holds exactly
					// this scan's items.
					fragment.items.addAll(loadedItems);
					fragment.adapter.notifyDataSetChanged();
				} catch (Exception e) {
					//do nothing
				}
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				AddToIgnoreListFragment fragment = fragmentRef.get();
				if (fragment == null) {
					cancel(true);
					return;
				}

				// Assumes the fragment is still attached to an activity when the task starts.
				context = fragment.getActivity().getApplicationContext();
				progresDialog = new ProgressDialog(fragment.getActivity());
				progresDialog.setCancelable(false);
				progresDialog.setIndeterminate(true);
				progresDialog.setMessage(fragment.getString(R.string.msg_wait_scanning_apps));
				progresDialog.show();
				// Clearing first stops a repeat scan from adding duplicates, and it shows the
				// empty view while loading.
				fragment.items.clear();
				fragment.adapter.notifyDataSetChanged();
			}
		}


		public interface OnItemClickListener {
			void onItemClick(int position);
		}

		/**
		 * Feeds each touch to a GestureDetector and reports a click only when the detector sees a
		 * single tap.
		 */
		final static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener{

			private OnItemClickListener listener;
			private GestureDetector gestureDetector;

			public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final OnItemClickListener listener) {
				this.listener = listener;
				gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onSingleTapUp(MotionEvent e) {
						// Returning true makes gestureDetector.onTouchEvent report true on the
						// tap's up event, which is what triggers onItemClick.
						return true;
					}

					@Override
					public void onLongPress(MotionEvent e) {
						View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
						if (child != null && listener != null) {
							// the position is resolved but long presses are not forwarded to the listener
							recyclerView.getChildAdapterPosition(child);
						}
					}
				});
			}

			@Override
			public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
				View child = rv.findChildViewUnder(e.getX(), e.getY());
				// Every event goes through the detector; scrolls and flings return false here, so
				// they do not click.
				if (child != null && listener != null && gestureDetector.onTouchEvent(e)) {
					listener.onItemClick(rv.getChildAdapterPosition(child));
				}
				// Never intercepts, so the RecyclerView still scrolls and its children still get
				// the events.
				return false;
			}

			@Override
			public void onTouchEvent(RecyclerView rv, MotionEvent e) {
			}

			@Override
			public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
			}
		}

		/**
		 * Inner class that reads the fragment's items directly; the constructor needs getActivity
		 * to be non-null.
		 */
		public final class AppListAdapter extends RecyclerView.Adapter {
			LayoutInflater inflater;

			public AppListAdapter() {
				inflater = getActivity().getLayoutInflater();
			}

			@Override
			public int getItemCount() {
				return items.size();
			}

			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
				// Inflated with no parent, so the row root's layout params from XML are not
				// applied.
				return new AppViewHolder(inflater.inflate(R.layout.running_item, null));
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
				AppViewHolder holder = (AppViewHolder) viewHolder;
				AppItem temp = items.get(position);
				holder.titleView.setText(temp.getLabel());
				if (temp.icon != null) {
					holder.iconView.setImageDrawable(temp.icon);
				} else {
					holder.iconView.setImageResource(R.drawable.battery_level_0);
				}
				// Set on every bind because holders are recycled between rows.
				holder.checkBox.setChecked(temp.checked);

			}
		}

		public final class AppViewHolder extends RecyclerView.ViewHolder {

			TextView titleView;
			ImageView iconView;
			CheckBox checkBox;

			public AppViewHolder(View v) {
				super(v);
				titleView = (TextView) v.findViewById(R.id.tv_title);
				iconView = (ImageView) v.findViewById(R.id.img_icon);
				checkBox = (CheckBox) v.findViewById(R.id.chk_box);
			}
		}
}
