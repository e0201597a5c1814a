/*
 * Shows the running apps that can be stopped to cool the phone, lets the user pick them, kills
 * their background processes, and then opens a finish screen with the result. On resume,
 * onForeground starts LoadAppsTask, which clears the two lists, scans recent apps or processes off
 * the main thread, and hands the active and ignored apps back in onPostExecute. A tap toggles a
 * row, a long press moves an active app into the ignore list, and the next button starts
 * CoolingTask behind a fan and water animation. CoolingTask removes the killed rows and adds
 * CpuCoolFinishFragment with a CoolerStatus. When instance state has already been saved, the
 * status goes into SharedPreferences instead, and restoreState adds the finish fragment later.
 * listReady blocks clicks and back presses while cooling runs, and onSaveStateCalled blocks
 * fragment transactions after state is saved.
 */
package com.dorvirel.cooling.master.device.heat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvirel.cooling.master.device.heat.fragments.finish.CpuCoolFinishFragment;
import com.dorvirel.cooling.master.device.heat.memory.MemoryInfo;
import com.google.gson.GsonBuilder;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Random;

@SuppressWarnings({ "ConstantConditions", "MismatchedQueryAndUpdateOfCollection", "SameParameterValue", "UnusedParameters", "unchecked", "ResultOfMethodCallIgnored", "deprecation", "NullableProblems" })
public class ApplicationListFragment extends CircleFragment implements View.OnClickListener, IAttachAd, IOnForeground
{
    // Sound handle returned when the cooler sound starts in CoolingTask.onPreExecute; stopSound is
    // only called with it when it is non-zero.
    int                    coolDownHandle;
    private String         fragmentTag = "ApplicationListFragment";
    public ViewGroup       mainLayout;
    private Button         nextButton;
    private TextView       cpuTempText, cpuOkText, ramUsageText, ramOkText;
    private ViewGroup      cpuReadingLayout, ramReadingLayout, listContainer;
    private ViewGroup      coolerContainer, finishContainer;
    private TextView       heatingAppsMessage;
    private ImageView      fanImage, waterImage;
    private RecyclerViewEmptySupport appList;
    private TextView       emptyText;
    private TextView       cpuUnitText;
    // Raised and lowered by the tap handler and by the long-press move, and set by LoadAppsTask to
    // the number of loaded active apps. A value of zero or less makes the next button read "next"
    // and clears cleanEnabled.
    private int            selectedCount; // checked list count
    private ViewGroup      rootView;
    private ViewGroup      bannerContainer;
    private TextView       showHideText;
    private TextView       ignoreListDesc;
    private TextView       addText;
    private AppListAdapter listAdapter;
    // Rows for the ignore list; the adapter places them after every active app, and counts them
    // only when comboListEnabled is true. Each one is loaded with selected set, so it draws with a
    // gray background.
    public List<AppItem>   ignoredApps = new ArrayList<>();
    // Rows that may be killed; they take adapter positions 0 to size-1. They start out checked
    // after a load.
    public List<AppItem>   activeApps  = new ArrayList<>();
    private CoolingTask    coolingTask;
    private LoadAppsTask   loadTask;
    private Handler        handler     = new Handler();
    // Set by computeCenter just before use; they are passed to registerAnimation and to the next
    // fragment's newInstance.
    int                    centerX, centerY;
    // Battery temperature in degrees Celsius, as converted by batteryReceiver from the tenths the
    // system reports.
    public float           temperature;
    // Together with cleaningStarted and coolerStatusJson, lets a cooling result that finished
    // after onSaveInstanceState be shown when the fragment comes back; resetCleaningState clears
    // all three.
    boolean                cleaningComplete;
    private boolean        cleaningStarted;
    private View           bannerAdView;
    private Animation      fanRotateAnim;
    private Animation      waterFadeAnim;
    public boolean         cleanEnabled;
    public int             cooledAppCount;
    private boolean        helpShown;
    private boolean        comboListEnabled;
    // JSON of the CoolerStatus built by CoolingTask when the finish fragment could not be added;
    // read back from the "coolerStatus" preference in restoreState.
    String                 coolerStatusJson;
    // Bundle from onCreateView, replaced by the outState given to onSaveInstanceState, so that
    // restoreState can read the "isCleaningTaskStarted" flag.
    private Bundle         savedState;
    // False from the moment the next button starts cooling until CoolingTask's delayed runnable
    // finishes. While it is false, onClick does nothing, back shows a wait toast, and
    // onSaveInstanceState records that cleaning had started.
    boolean                listReady;
    // True after onSaveInstanceState until onResume or restoreState clears it. While it is true,
    // the delayed runnables skip fragmentAdd, because a transaction after state loss would throw.
    boolean                onSaveStateCalled;

    // Cancels a load still in progress so that its callbacks stop touching this fragment. It also
    // unregisters the battery receiver, and any exception from that call is swallowed, such as the
    // one thrown when the receiver is not registered.
    @Override
    public void onDetach ()
    {
        super.onDetach();
        if (!AppUtils.isTaskFinished(loadTask))
        {
            loadTask.cancel(true);
        }
        try
        {
            getActivity().unregisterReceiver(batteryReceiver);
        }
        catch (Exception e)
        {
        }
    }

    // Views of the help layout that onCreateView adds straight to the window's decor view, so they
    // draw above the whole list. runningItemHolder is a copy of a list row that the second help
    // step binds to a real app and places over that row.
    public final class HelpOverlay
    {
        View         helpView;
        ViewGroup    helpBackground;
        TextView     helpText;
        ImageView    pointerImage;
        ImageView    checkBoxImage;
        AppViewHolder runningItemHolder;

        public HelpOverlay (View view)
        {
            helpView = view;
            helpBackground = (ViewGroup) view.findViewById(R.id.vgHelpBackground);
            helpText = (TextView) view.findViewById(R.id.tvHelp);
            pointerImage = (ImageView) view.findViewById(R.id.ivHelpPointer);
            checkBoxImage = (ImageView) view.findViewById(R.id.ivHelpCheckBox);
            runningItemHolder = new AppViewHolder(view.findViewById(R.id.vgRunningItem));
        }
    }

    // Adapter over activeApps followed by ignoredApps. It reads both help-viewed flags once when
    // built, and the click handlers inside onBindViewHolder update them, so the help runs only
    // until each step has been dismissed.
    public final class AppListAdapter extends RecyclerView.Adapter
    {
        LayoutInflater inflater;
        boolean        addToIgnoreHelpViewed;
        boolean        checkAppHelpViewed;

        AppListAdapter ()
        {
            super();
            inflater = getActivity().getLayoutInflater();
            addToIgnoreHelpViewed = AppPreferences.getInstance(getActivity()).isAddToIgnoreListHelpViewed();
            checkAppHelpViewed = AppPreferences.getInstance(getActivity()).isCheckAppToCoolHelpViewed();
        }

        /**
         * With comboListEnabled set, 3 active and 2 ignored apps give 5 rows; with it cleared they
         * give 3, and the ignored rows are never bound.
         */
        @Override
        public final int getItemCount ()
        {
            return comboListEnabled ? activeApps.size() + ignoredApps.size() : activeApps.size();
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder (ViewGroup parent, int viewType)
        {
            return new AppViewHolder(inflater.inflate(R.layout.running_item, null));
        }

        private ApplicationListFragment outer ()
        {
            return ApplicationListFragment.this;
        }

        /**
         * Fills a row from an AppItem; the help overlay also uses it to draw its copy of a row. A
         * null icon, left when the package manager lookup failed, falls back to a fixed drawable,
         * and selected (ignored) items get the gray background.
         */
        private void bindAppItem (final AppViewHolder viewHolder, final AppItem item)
        {
            viewHolder.titleText.setText(item.getLabel());
            if (item.icon != null)
            {
                viewHolder.iconImage.setImageDrawable(item.icon);
            }
            else
            {
                viewHolder.iconImage.setImageResource(R.drawable.battery_level_0);
            }
            viewHolder.checkBox.setChecked(item.checked);

            if (item.selected)
            {
                viewHolder.parentLayout.setBackgroundColor(getResources().getColor(R.color.gray));
            }
            else
            {
                viewHolder.parentLayout.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        /**
         * Maps the position onto the two lists. With 3 active apps, position 4 binds
         * ignoredApps.get(1).
         */
        @Override
        public final void onBindViewHolder (RecyclerView.ViewHolder holder, final int position)
        {
            final AppViewHolder viewHolder = (AppViewHolder) holder;
            final AppItem item;
            if (position < activeApps.size())
            {
                item = activeApps.get(position);
            }
            else
            {
                item = ignoredApps.get(position - activeApps.size());
            }

            // Only the first bind after the fragment starts, or after the overlay was hidden in
            // onPause or onBackPressed, hooks the help. helpShown keeps later binds from adding
            // more layout listeners.
            if ((!checkAppHelpViewed || !addToIgnoreHelpViewed) && !helpShown)
            {
                helpShown = true;
                // Waits for layout, because the screen positions and widths read below are only
                // valid once the row has been laid out.
                viewHolder.parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @SuppressWarnings("deprecation")
                    @Override
                    public final void onGlobalLayout ()
                    {
                        // Removes itself first so that the overlay is placed once and not again on
                        // every later layout pass.
                        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                        {
                            viewHolder.parentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                        else
                        {
                            viewHolder.parentLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                        // First help step: points at the row's check box. The long-press step
                        // follows when the user taps the overlay.
                        if (!checkAppHelpViewed)
                        {
                            int[] loc1 = new int[2];
                            viewHolder.checkBox.getLocationOnScreen(loc1);

                            int[] loc2 = new int[2];
                            viewHolder.parentLayout.getLocationOnScreen(loc2);

                            outer().helpOverlay.helpText.setText(outer().getString(R.string.check_box_to_cool_phone));
                            outer().helpOverlay.runningItemHolder.itemView.setVisibility(View.INVISIBLE);
                            outer().helpOverlay.checkBoxImage.setVisibility(View.VISIBLE);
                            outer().helpOverlay.helpView.setVisibility(View.VISIBLE);

                            // Centers the check-box picture over the real check box. For example,
                            // a box at x 100 that is 48 wide, with a 32-wide picture, gives 100 +
                            // (48 - 32) / 2 = 108.
                            outer().helpOverlay.checkBoxImage
                                    .setX(loc1[0] + (viewHolder.checkBox.getWidth() - outer().helpOverlay.checkBoxImage.getWidth()) / 2.0f);
                            outer().helpOverlay.checkBoxImage
                                    .setY(loc1[1] + (viewHolder.checkBox.getHeight() - outer().helpOverlay.checkBoxImage.getHeight()) / 2.0f);
                            outer().helpOverlay.pointerImage
                                    .setX(loc1[0] + (viewHolder.checkBox.getWidth() - outer().helpOverlay.pointerImage.getWidth()) / 2.0f);
                            // Stacks the pointer right above the row's top edge and the text
                            // background right above the pointer.
                            outer().helpOverlay.pointerImage.setY(loc2[1] - outer().helpOverlay.pointerImage.getHeight());
                            outer().helpOverlay.helpBackground
                                    .setY(loc2[1] - outer().helpOverlay.pointerImage.getHeight() - outer().helpOverlay.helpBackground.getHeight());

                            // Tapping anywhere on the overlay ends this step. It then either moves
                            // on to the long-press step for the same row or removes the overlay
                            // from the decor view.
                            outer().helpOverlay.helpView.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick (View view)
                                {
                                    checkAppHelpViewed = true;
                                    // Written under the same key name the preferences getter is
                                    // named after, with commit, so the flag is stored before the
                                    // next step appears.
                                    AppPreferences.getInstance(view.getContext()).prefs.edit().putBoolean("isCheckAppToCoolHelpViewed", true)
                                            .commit();

                                    // Second step: hides the check-box picture and shows a copy of
                                    // the row, bound to the same item and drawn at the row's
                                    // screen position, with the pointer centered above it.
                                    if (!addToIgnoreHelpViewed)
                                    {
                                        int[] loc3 = new int[2];
                                        viewHolder.parentLayout.getLocationOnScreen(loc3);
                                        int[] loc4 = new int[2];
                                        viewHolder.itemView.getLocationOnScreen(loc4);


                                        outer().helpOverlay.helpText.setText(outer().getString(R.string.long_press_to_ignore_apps));
                                        outer().helpOverlay.checkBoxImage.setVisibility(View.GONE);
                                        outer().helpOverlay.runningItemHolder.itemView.setVisibility(View.VISIBLE);
                                        outer().helpOverlay.helpView.setVisibility(View.VISIBLE);

                                        bindAppItem(outer().helpOverlay.runningItemHolder, item);

                                        // Puts the copied row at the real row's screen
                                        // coordinates, so that it covers the row it describes.
                                        outer().helpOverlay.runningItemHolder.itemView.setX(loc4[0]);
                                        outer().helpOverlay.runningItemHolder.itemView.setY(loc4[1]);
                                        outer().helpOverlay.pointerImage
                                                .setX(loc3[0] + (viewHolder.parentLayout.getWidth() - outer().helpOverlay.pointerImage.getWidth()) / 2.0f);
                                        outer().helpOverlay.pointerImage.setY(loc3[1] - outer().helpOverlay.pointerImage.getHeight());
                                        outer().helpOverlay.helpBackground
                                                .setY(loc3[1] - outer().helpOverlay.pointerImage.getHeight() - outer().helpOverlay.helpBackground.getHeight());

                                        // The last tap stores the long-press flag and removes the
                                        // overlay view. The helpOverlay field keeps pointing to
                                        // the detached view.
                                        outer().helpOverlay.helpView.setOnClickListener(new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick (View view)
                                            {
                                                addToIgnoreHelpViewed = true;
                                                AppPreferences.getInstance(view.getContext()).prefs.edit()
                                                        .putBoolean("isAddToIgnoreListHelpViewed", true).commit();

                                                ((ViewGroup) outer().helpOverlay.helpView.getParent()).removeView(outer().helpOverlay.helpView);
                                            }
                                        });
                                    }
                                    else
                                    {
                                        ((ViewGroup) outer().helpOverlay.helpView.getParent()).removeView(outer().helpOverlay.helpView);
                                    }
                                }
                            });
                        }
                        else if (!addToIgnoreHelpViewed)
                        {
                            // Reached when the check-box step was seen earlier but the long-press
                            // step was not; it runs the same placement as the nested branch above.
                            int[] loc3 = new int[2];
                            viewHolder.parentLayout.getLocationOnScreen(loc3);

                            int[] loc4 = new int[2];
                            viewHolder.itemView.getLocationOnScreen(loc4);


                            outer().helpOverlay.helpText.setText(outer().getString(R.string.long_press_to_ignore_apps));
                            outer().helpOverlay.checkBoxImage.setVisibility(View.GONE);
                            outer().helpOverlay.runningItemHolder.itemView.setVisibility(View.VISIBLE);
                            outer().helpOverlay.helpView.setVisibility(View.VISIBLE);

                            bindAppItem(outer().helpOverlay.runningItemHolder, item);

                            outer().helpOverlay.runningItemHolder.itemView.setX(loc4[0]);
                            outer().helpOverlay.runningItemHolder.itemView.setY(loc4[1]);
                            outer().helpOverlay.pointerImage
                                    .setX(loc3[0] + (viewHolder.parentLayout.getWidth() - outer().helpOverlay.pointerImage.getWidth()) / 2.0f);
                            outer().helpOverlay.pointerImage.setY(loc3[1] - outer().helpOverlay.pointerImage.getHeight());
                            outer().helpOverlay.helpBackground
                                    .setY(loc3[1] - outer().helpOverlay.pointerImage.getHeight() - outer().helpOverlay.helpBackground.getHeight());

                            outer().helpOverlay.helpView.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick (View view)
                                {
                                    addToIgnoreHelpViewed = true;
                                    AppPreferences.getInstance(view.getContext()).prefs.edit().putBoolean("isAddToIgnoreListHelpViewed", true)
                                            .commit();

                                    ((ViewGroup) outer().helpOverlay.helpView.getParent()).removeView(outer().helpOverlay.helpView);
                                }
                            });
                        }
                    }
                });
            }

            // Binding happens on every call, whether or not the help was hooked, so the help never
            // takes the place of the row's own content.
            bindAppItem(viewHolder, item);
        }

    }

    // Scans running apps and builds the active and ignored lists. onPreExecute shows a dialog that
    // cannot be dismissed, hides the readings and empties the fragment's lists. doInBackground
    // fills the task's own lists, and onPostExecute copies them across and either shows the list
    // or goes straight to the finish screen when nothing is checked.
    public final class LoadAppsTask extends AsyncTask<String, String, String>
    {
        ProgressDialog progressDialog;
        /**
         * Each callback reads the fragment through this reference and stops when it has been
         * collected.
         */
        WeakReference<ApplicationListFragment>
                       fragmentRef;
        /**
         * Percentage of RAM in use, computed in doInBackground and shown as plain text in
         * onPostExecute.
         */
        int            percentUsed;
        // Filled off the main thread and handed to the fragment's lists in onPostExecute, so the
        // lists never change under the adapter and a cancelled scan hands on nothing.
        final List<AppItem> loadedActiveApps = new ArrayList<>(), loadedIgnoredApps = new ArrayList<>();

        LoadAppsTask (ApplicationListFragment fragment)
        {
            super();
            fragmentRef = new WeakReference<>(fragment);
        }

        /**
         * Deletes from the ignore-list table every stored package that is no longer installed. For
         * example, with stored [a, b] and installed [a, c], only b is deleted. The loop keeps
         * scanning after a match, so the cost is stored times installed.
         */
        private void removeMissingPackages (List<AppItem> installedApps,
                                                   List<String> ignoredPackages)
        {
            for (String ignoredPackage : ignoredPackages)
            {
                boolean isMissed = true;

                for (int i = 0; i < installedApps.size(); i++)
                {
                    if (ignoredPackage.equals(installedApps.get(i).packageName))
                    {
                        isMissed = false;
                    }
                }

                if (isMissed)
                {
                    CM.getDatabase(getActivity()).getIgnoreListTable().deleteApp(ignoredPackage);
                }
            }
        }

        /**
         * Runs on the main thread in place of onPostExecute once cancel was called, so the loaded
         * lists are never copied and the fragment's lists stay empty.
         */
        @Override
        protected void onCancelled ()
        {
            super.onCancelled();
            // The user cannot close the dialog, so it is dismissed even when the fragment has
            // detached; once the system has removed its window, dismiss throws and is ignored.
            if (progressDialog != null && progressDialog.isShowing())
            {
                try
                {
                    progressDialog.dismiss();
                }
                catch (Exception e)
                {
                }
            }
        }

        @Override
        protected void onPostExecute (String result)
        {
            super.onPostExecute(result);
            ApplicationListFragment fragment = fragmentRef.get();
            // A cancelled task or a collected fragment leaves the lists as onPreExecute emptied
            // them.
            if (fragment == null || isCancelled())
            {
                return;
            }
            try
            {
                if (progressDialog != null && progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                }
                // Appends rather than replaces, which relies on onPreExecute having cleared both
                // lists for this run.
                fragment.activeApps.addAll(loadedActiveApps);
                fragment.ignoredApps.addAll(loadedIgnoredApps);
                // With nothing checked (no active apps found, or the delay window has not passed),
                // goes straight to the finish screen with an empty CoolerStatus after 50 ms. The
                // saved-state flag is checked both when posting and when the runnable runs,
                // because state can be saved in between.
                if (fragment.selectedCount <= 0)
                {
                    if (!onSaveStateCalled)
                    {
                        new Handler().postDelayed(new Runnable()
                        {
                            @Override
                            public void run ()
                            {
                                if (!onSaveStateCalled)
                                {
                                    computeCenter();
                                    Log.i(TAG, "Loading task: onPostExecute: run: Activity not finishing. fragment added");
                                    Utils.fragmentAdd((BaseActivity) getActivity(), R.id.container,
                                            CpuCoolFinishFragment.newInstance(new CoolerStatus(), centerX, centerY),
                                            CpuCoolFinishFragment.TAG);

                                }
                            }
                        }, 50);
                    }
                }
                else
                {
                    // Apps to clean were found: drops any stale restore state, shows the readings
                    // and the list again, and sets the button to "clean" while the count is
                    // positive.
                    resetCleaningState();
                    fragment.ramUsageText.setText("" + percentUsed);
                    fragment.cpuReadingLayout.setVisibility(View.VISIBLE);
                    fragment.heatingAppsMessage.setVisibility(View.VISIBLE);
                    fragment.listContainer.setVisibility(View.VISIBLE);
                    fragment.cpuOkText.setVisibility(View.VISIBLE);
                    fragment.ramReadingLayout.setVisibility(View.VISIBLE);
                    fragment.ramOkText.setVisibility(View.VISIBLE);

                    if (fragment.selectedCount <= 0)
                    {
                        fragment.cleanEnabled = false;
                        fragment.nextButton.setText(R.string.next);
                    }
                    else
                    {
                        fragment.cleanEnabled = true;
                        fragment.nextButton.setText(R.string.clean);
                    }

                    // One full refresh after both lists have been filled, since onPreExecute left
                    // the adapter reporting an empty list.
                    fragment.listAdapter.notifyDataSetChanged();
                }
            }
            catch (Exception e)
            {
            }
        }

        /**
         * Cancels itself when the fragment is gone. Otherwise the lists and count are cleared and
         * the adapter is told at once, so it never binds a position that no longer exists while
         * the scan runs.
         */
        @Override
        protected void onPreExecute ()
        {
            super.onPreExecute();

            ApplicationListFragment fragment = fragmentRef.get();
            if (fragment == null)
            {
                cancel(true);
                return;
            }
            progressDialog = new ProgressDialog(fragment.getActivity());
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(fragment.getString(R.string.msg_wait_scanning_apps));
            progressDialog.show();

            fragment.cpuReadingLayout.setVisibility(View.INVISIBLE);
            fragment.heatingAppsMessage.setVisibility(View.INVISIBLE);
            fragment.listContainer.setVisibility(View.INVISIBLE);
            fragment.cpuOkText.setVisibility(View.INVISIBLE);
            fragment.ramReadingLayout.setVisibility(View.INVISIBLE);
            fragment.ramOkText.setVisibility(View.INVISIBLE);

            fragment.selectedCount = 0;
            fragment.ignoredApps.clear();
            fragment.activeApps.clear();
            fragment.listAdapter.notifyDataSetChanged();
        }

        /**
         * Reads the fragment once, and works only while it is still attached to an activity;
         * otherwise it cancels itself and returns null.
         */
        @Override
        protected String doInBackground (String... params)
        {
            ApplicationListFragment fragment = fragmentRef.get();

            if (fragment != null && fragment.getActivity() != null)
            {
                Context context = fragment.getContext();

                long t1 = System.currentTimeMillis();
                Log.d(TAG, "doInBackground: load application task started " + t1);

                AppUtils appUtils = new AppUtils();
                List<AppItem> installedApps = appUtils.getInstalledApps(context);
                String packageName = fragment.getActivity().getPackageName();


                Collection<AppItem> topApps = new ArrayList<>();
                int delayTime;
                Calendar lastCooledDateTime = Calendar.getInstance();

                // DELAY_TIME is a number of minutes: either 1 or 2 (nextInt(2) + 1), picked at
                // random. A negative stored value, which CoolingTask writes after killing apps,
                // makes it pick a new one.
                if (fragment.prefs.contains("DELAY_TIME"))
                {
                    delayTime = prefs.getInt("DELAY_TIME", 1);
                    if (delayTime < 0)
                    {
                        delayTime = new Random(System.currentTimeMillis()).nextInt(2) + 1;
                        fragment.prefs.edit().putInt("DELAY_TIME", delayTime).commit();
                    }
                }
                else
                {
                    delayTime = new Random(System.currentTimeMillis()).nextInt(2) + 1;
                    fragment.prefs.edit().putInt("DELAY_TIME", delayTime).commit();
                }

                // The scan runs only once lastCoolDownTime plus the delay is in the past. For
                // example, a cool at 10:00 with a delay of 2 blocks the scan until 10:02, which
                // leaves topApps empty and leads onPostExecute to the finish screen. With no
                // stored time, the default of 0 means the window has always passed.
                lastCooledDateTime.setTimeInMillis(fragment.prefs.getLong("lastCoolDownTime", 0));
                lastCooledDateTime.add(Calendar.MINUTE, delayTime);

                if (lastCooledDateTime.getTimeInMillis() < System.currentTimeMillis())
                {
                    // From Android N on, recent apps come from RecentAppsHelper; older versions
                    // read the process list.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    {
                        topApps = RecentAppsHelper.getRecentApps(getActivity());
                    }
                    else
                    {
                        topApps = ProcessListReader.listProcesses().values();
                    }
                }
                Log.d(TAG, "" + new SimpleDateFormat("hh:mm:ss").format(lastCooledDateTime.getTimeInMillis()));
                Log.d(TAG, "doInBackground: " + delayTime);

                // Read before the pruning below, so this in-memory list still holds the entries
                // that removeMissingPackages deletes from the table.
                List<String> ignoredPackages = CM.getDatabase(context).getIgnoreListTable().getIgnoredApps();
                removeMissingPackages(installedApps, ignoredPackages);


                // Each entry's name is built from its command-line pieces joined without
                // separators, or taken from its package name when there is no command line.
                // Entries with no name are skipped.
                for (AppItem appMemData : topApps)
                {
                    String queriedPkgName = "";
                    if (appMemData.cmdline != null)
                    {
                        for (int i = 0; i < appMemData.cmdline.size(); i++)
                        {
                            queriedPkgName += appMemData.cmdline.get(i);
                        }
                    }
                    else if (appMemData.packageName != null)
                    {
                        queriedPkgName = appMemData.packageName;
                    }
                    if (!queriedPkgName.equals(""))
                    {
                        // Any name containing a slash is skipped, so only names that can equal a
                        // package name go on to matching.
                        if (queriedPkgName.contains("/"))
                        {
                            continue;
                        }
                        queriedPkgName = queriedPkgName.trim();

                        // Keeps an entry only when it equals an installed package and is not this
                        // app's own package. A name matching several installed entries is added
                        // once per match, and removeDuplicates later takes the copies out.
                        for (int i = 0; i < installedApps.size(); i++)
                        {
                            if (queriedPkgName.equals(installedApps.get(i).packageName) && !queriedPkgName.equals(packageName))
                            {
                                boolean isIgnored = false;
                                for (int j = 0; j < ignoredPackages.size(); j++)
                                {
                                    if (queriedPkgName.equals(ignoredPackages.get(j)))
                                    {
                                        isIgnored = true;
                                        break;
                                    }
                                }
                                // The trimmed, joined name replaces the entry's package name, so
                                // the kill call and the icon and label lookups all use the matched
                                // name.
                                appMemData.packageName = queriedPkgName;

                                final PackageManager pm1 = fragment.getActivity().getPackageManager();
                                if (appMemData.packageName != null && !appMemData.packageName.equals(""))
                                {
                                    // The icon stays null and the label empty when the package
                                    // cannot be found; bindAppItem falls back to a fixed drawable
                                    // for the null icon.
                                    Drawable icon = null;
                                    try
                                    {
                                        icon = pm1.getApplicationIcon(pm1.getApplicationInfo(appMemData.packageName, PackageManager.GET_META_DATA));
                                    }
                                    catch (PackageManager.NameNotFoundException e)
                                    {
                                        e.printStackTrace();
                                    }
                                    appMemData.icon = icon;

                                    CharSequence label = "";
                                    try
                                    {
                                        label = pm1.getApplicationLabel(pm1.getApplicationInfo(appMemData.packageName, PackageManager.GET_META_DATA));
                                    }
                                    catch (PackageManager.NameNotFoundException e)
                                    {
                                        e.printStackTrace();
                                    }
                                    appMemData.label = label;
                                }

                                // Ignored apps start unchecked and gray, and go to the ignore
                                // list; the others start checked, so every active app is selected
                                // by default.
                                if (isIgnored)
                                {
                                    appMemData.checked = false;
                                    appMemData.selected = true;
                                    loadedIgnoredApps.add(appMemData);
                                }
                                else
                                {
                                    appMemData.checked = true;
                                    appMemData.selected = false;
                                    loadedActiveApps.add(appMemData);
                                }
                            }
                        }
                    }
                }

                // Cancelled scans leave the task's active list empty; onPostExecute does not run
                // after a cancel, so nothing reaches the fragment.
                if (isCancelled())
                {
                    loadedActiveApps.clear();
                }
                else
                {
                    AppUtils.removeDuplicates(loadedIgnoredApps);
                    AppUtils.removeDuplicates(loadedActiveApps);

                    MemoryInfo memoryInfo = new MemoryInfo(fragment.getActivity());
                    double totalMemory = MemoryInfo.getTotalMemory();

                    ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
                    ((ActivityManager) memoryInfo.context.
                            getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mem);

                    // Used share of memory in whole percent, for example total 4000 and available
                    // 1000 give (4000 - 1000) * 100 / 4000 = 75.
                    percentUsed = (int) ((totalMemory - mem.availMem) * 100 / totalMemory);

                    // Equals the number of active apps, since all of them were loaded checked.
                    fragment.selectedCount = loadedActiveApps.size();

                    Collections.sort(loadedActiveApps, new AppLabelComparator());
                    Collections.sort(loadedIgnoredApps, new AppLabelComparator());

                    // Keeps the dialog up for at least load_application_min_time. For example, a
                    // minimum of 2000 ms and a 500 ms scan sleep the remaining 1500 ms; a
                    // remainder of 10 ms or less skips the sleep.
                    long minTaskDuration = getResources().getInteger(R.integer.load_application_min_time) - (System.currentTimeMillis() - t1);
                    if (minTaskDuration > 10)
                    {
                        try
                        {
                            Thread.sleep(minTaskDuration);
                        }
                        catch (InterruptedException e)
                        {
                            Log.e(getClass().getSimpleName(), "Exception", e);
                        }
                    }

                    Log.d(TAG, "doInBackground: cooling task complete " + System.currentTimeMillis());
                }
            }
            else
            {
                cancel(true);
            }

            return null;
        }

    }

    // Kills the background processes of every checked app. onPreExecute starts the cooler sound
    // and the fan and water animations. onPostExecute takes the killed rows out of the lists,
    // stops the effects, and after 200 ms adds the finish fragment or stores its status for later.
    final class CoolingTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Filled in doInBackground and applied to activeApps and ignoredApps on the main thread in
         * onPostExecute.
         */
        ArrayList killedActiveApps = new ArrayList<>();
        ArrayList killedIgnoredApps = new ArrayList<>();

        /**
         * Leaves the screen through the activity's back handling and stops both animations, once
         * cancel has been called on the task.
         */
        @Override
        protected void onCancelled ()
        {
            super.onCancelled();

            if (getActivity() != null)
            {
                getActivity().onBackPressed();
            }
            if (fanImage != null && fanImage.getAnimation() != null)
            {
                fanImage.getAnimation().cancel();
            }
            if (waterImage != null && waterImage.getAnimation() != null)
            {
                waterImage.getAnimation().cancel();
            }
        }

        @Override
        protected void onPostExecute (Void result)
        {
            super.onPostExecute(result);

            // Removes each killed item and refreshes the adapter at i = 0, 10, 20 and so on, while
            // the task is not cancelled.
            for (int i = 0; i < killedActiveApps.size(); i++)
            {
                activeApps.remove(killedActiveApps.get(i));

                if (i % 10 == 0 && !isCancelled())
                {
                    listAdapter.notifyDataSetChanged();
                }
            }

            for (int i = 0; i < killedIgnoredApps.size(); i++)
            {
                ignoredApps.remove(killedIgnoredApps.get(i));

                if (i % 10 == 0 && !isCancelled())
                {
                    listAdapter.notifyDataSetChanged();
                }
            }

            if (!isCancelled())
            {
                if (fanImage != null && fanImage.getAnimation() != null)
                {
                    fanImage.getAnimation().cancel();
                }
                if (waterImage != null && waterImage.getAnimation() != null)
                {
                    waterImage.getAnimation().cancel();
                }
                // Stops the cooler sound on the handler, then plays the done sound 150 ms later.
                handler.post(new Runnable()
                {
                    @Override
                    public void run ()
                    {
                        if (coolDownHandle != 0)
                        {
                            Effects.getInstance(getActivity()).stopSound(coolDownHandle);
                        }
                    }
                });
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run ()
                    {
                        Effects.getInstance(getActivity()).playSound(Effects.SOUND_DONE);
                    }
                }, 150);
            }

            // Builds the result 200 ms after the effects stop. Remaining counts are taken after
            // the removals, so 5 active apps with 3 killed report 3 closed and 2 running.
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run ()
                {
                    CoolerStatus coolerStatus = new CoolerStatus();
                    coolerStatus.closedAppsCount = cooledAppCount;
                    coolerStatus.runningAppsCount = activeApps.size();
                    coolerStatus.ignoredAppsCount = ignoredApps.size();
                    coolerStatus.temperature = temperature;

                    Log.i(TAG, String
                            .format("Cooling task: onPostExecute: run: isOnSaveInstanceStateCalled(%b)", ApplicationListFragment.this
                                    .onSaveStateCalled));

                    // After state loss, fragmentAdd is skipped. The status is saved as JSON under
                    // "coolerStatus" with "isCleaningTaskComplete", and restoreState adds the
                    // finish fragment when the fragment returns.
                    if (!onSaveStateCalled)
                    {
                        Log.i(TAG, "Cooling task: onPostExecute: run: Activity not finishing. fragment added");
                        Utils.fragmentAdd((BaseActivity) getActivity(), R.id.container,
                                CpuCoolFinishFragment.newInstance(coolerStatus, centerX, centerY),
                                CpuCoolFinishFragment.TAG);
                    }
                    else
                    {
                        Log.i(TAG, "Cooling task: onPostExecute: run: Activity finshing cooler status saved");
                        cleaningComplete = true;
                        coolerStatusJson = new GsonBuilder().create().toJson(coolerStatus);
                        prefs.edit().putString("coolerStatus", coolerStatusJson).putBoolean("isCleaningTaskComplete", true).commit();
                    }

                    // Only a cool that killed something records its time and writes -1 to
                    // DELAY_TIME, so the next scan waits a new 1 or 2 minutes.
                    if (cooledAppCount > 0)
                    {
                        prefs.edit().putLong("lastCoolDownTime", System.currentTimeMillis()).putInt("DELAY_TIME", -1).commit();
                    }

                    // Re-enables clicks and back presses after the result has been handled.
                    listReady = true;
                }
            }, 200);
        }


        @Override
        protected void onPreExecute ()
        {
            super.onPreExecute();

            Log.d(TAG, "onPreExecute: CoolingTask");

            handler.post(new Runnable()
            {
                @Override
                public void run ()
                {
                    // Stores the handle so that onPostExecute can stop this sound.
                    coolDownHandle = Effects.getInstance(getActivity()).playSound(Effects.SOUND_COOLER);
                }
            });

            // From Lollipop on, the fan gets a hardware layer before its animation starts.
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            {
                fanImage.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
            fanImage.startAnimation(fanRotateAnim);
            waterImage.startAnimation(waterFadeAnim);
        }

        /**
         * Walks both lists on the worker thread; the main thread changes them only in
         * onPostExecute, after this has returned.
         */
        @Override
        protected Void doInBackground (Void... params)
        {
            long t1 = System.currentTimeMillis();
            Log.d(TAG, "doInBackground: cooling task started " + t1);

            killedActiveApps.clear();
            killedIgnoredApps.clear();

            ActivityManager activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
            // Reset for every run, and read later by the 200 ms runnable and the lastCoolDownTime
            // check.
            cooledAppCount = 0;
            for (int i = 0; i < activeApps.size(); i++)
            {
                if (activeApps.get(i).checked)
                {
                    activityManager.killBackgroundProcesses(activeApps.get(i).packageName);
                    killedActiveApps.add(activeApps.get(i));
                    cooledAppCount++;
                }
            }
            // Checked ignored apps are killed only in combo mode, the only mode where their rows
            // can be shown and tapped.
            if (comboListEnabled)
            {
                for (int i = 0; i < ignoredApps.size(); i++)
                {
                    if (ignoredApps.get(i).checked)
                    {
                        activityManager.killBackgroundProcesses(ignoredApps.get(i).packageName);
                        killedIgnoredApps.add(ignoredApps.get(i));
                        cooledAppCount++;
                    }
                }
            }

            // Pads the run to cool_down_task_duration so the animation has time to play, by the
            // same rule as in LoadAppsTask.
            long minTaskDuration = getResources().getInteger(R.integer.cool_down_task_duration) - (System.currentTimeMillis() - t1);
            if (minTaskDuration > 10)
            {
                try
                {
                    Thread.sleep(minTaskDuration);
                }
                catch (InterruptedException e)
                {
                    Log.e(getClass().getSimpleName(), "Exception", e);
                }
            }

            Log.d(TAG, "doInBackground: cooling task complete " + System.currentTimeMillis());
            return null;
        }


    }

    // Turns touches on the list into item taps and long presses. onInterceptTouchEvent always
    // returns false, so the RecyclerView goes on scrolling and its rows still get their own
    // events.
    static final class RecyclerTouchListener implements RecyclerView.OnItemTouchListener
    {
        private GestureDetector   gestureDetector;
        private ItemClickListener itemListener;
        private int lastPosition;

        public RecyclerTouchListener (Context context, final RecyclerView recyclerView, final ItemClickListener listener)
        {
            super();
            itemListener = listener;

            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
            {
                // Returning true makes the detector report a completed single tap, which is what
                // triggers onItemClick in onInterceptTouchEvent.
                @Override
                public boolean onSingleTapUp (MotionEvent e)
                {
                    return true;
                }

                @Override
                public void onLongPress (MotionEvent e)
                {
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && listener != null)
                    {
                        // Long presses come from the detector's own callback, with the adapter
                        // position of the row under the finger.
                        listener.onItemLongClick(recyclerView.getChildAdapterPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent (RecyclerView rv, MotionEvent e)
        {
            View child = rv.findChildViewUnder(e.getX(), e.getY());

            // Only events that land on a row are fed to the detector. A tap reports the row's
            // adapter position, and NO_POSITION, which a row being removed can return, is dropped.
            if (child != null && itemListener != null && gestureDetector.onTouchEvent(e))
            {
                lastPosition = rv.getChildAdapterPosition(child);
                if (lastPosition != RecyclerView.NO_POSITION)
                {
                    itemListener.onItemClick(lastPosition);
                }
            }

            return false;
        }

        @Override
        public void onTouchEvent (RecyclerView rv, MotionEvent e)
        {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent (boolean disallowIntercept)
        {
        }
    }

    // While cooling runs, back only shows a wait toast. Otherwise a visible help overlay is hidden
    // and helpShown is cleared, so the next bind can show the help again before leaving.
    @Override
    public void onBackPressed ()
    {
        if (!listReady)
        {
            Toast.makeText(getActivity(), getString(R.string.msg_wait_cooling_down), Toast.LENGTH_LONG).show();
        }
        else
        {
            if (helpOverlay != null && helpOverlay.helpView != null && helpOverlay.helpView.getVisibility() == View.VISIBLE)
            {
                helpOverlay.helpView.setVisibility(View.INVISIBLE);
                helpShown = false;
            }

            super.onBackPressed();
        }
    }

    // Stores the origin point in the fragment's arguments under "cx" and "cy".
    public static android.support.v4.app.Fragment newInstance (int cx, int cy)
    {
        ApplicationListFragment thisFragment = new ApplicationListFragment();
        Bundle args = new Bundle();
        args.putInt("cx", cx);
        args.putInt("cy", cy);
        thisFragment.setArguments(args);
        return thisFragment;
    }

    // Reads the flags that say a cooling result is waiting, and adds the finish fragment only when
    // there is no finish fragment yet and the started flag, the complete flag and the JSON are all
    // present. The preference entries are removed through one editor that is committed at the end,
    // so each is used once.
    private void restoreState (Bundle savedInstanceState)
    {
        onSaveStateCalled = false;
        SharedPreferences.Editor editor = prefs.edit();

        if (savedInstanceState != null)
        {
            if (savedInstanceState.containsKey("isCleaningTaskStarted"))
            {
                cleaningStarted = savedInstanceState.getBoolean("isCleaningTaskStarted", false);
                // Taken out of the bundle so that a later restore with the same bundle does not
                // see it again.
                savedInstanceState.remove("isCleaningTaskStarted");
            }
            else
            {
                cleaningStarted = false;
            }
        }
        else
        {
            cleaningStarted = false;
        }
        if (prefs.contains("isCleaningTaskComplete"))
        {
            cleaningComplete = prefs.getBoolean("isCleaningTaskComplete", false);
            editor.remove("isCleaningTaskComplete");
        }
        else
        {
            cleaningComplete = false;
        }
        if (prefs.contains("coolerStatus"))
        {
            coolerStatusJson = prefs.getString("coolerStatus", null);
            editor.remove("coolerStatus");
        }
        else
        {
            coolerStatusJson = null;
        }

        // Skipped when a finish fragment with this tag is already in the manager, so the result is
        // never shown twice.
        if (getFragmentManager().findFragmentByTag(CpuCoolFinishFragment.TAG) == null)
        {
            if (cleaningStarted && cleaningComplete && coolerStatusJson != null)
            {
                computeCenter();

                CoolerStatus coolerStatus = new GsonBuilder().create().fromJson(coolerStatusJson, CoolerStatus.class);
                Utils.fragmentAdd((BaseActivity) getActivity(), R.id.container,
                        CpuCoolFinishFragment.newInstance(coolerStatus, centerX, centerY), CpuCoolFinishFragment.TAG);
                resetCleaningState();
            }
            else
            {
                Log.d(TAG, String
                                .format(
                                        "executePendingActions: isCleaningTaskStarted(%s) isCleaningTaskComplete(%s) strJsonCoolerStatus(%s)",
                                        cleaningStarted, cleaningComplete, coolerStatusJson));
            }
        }

        editor.commit();
    }

    // Clears the restore state once a result has been shown, or before a fresh load.
    private void resetCleaningState ()
    {
        cleaningComplete = false;
        cleaningStarted = false;
        coolerStatusJson = null;
    }

    // Sets the origin to the right edge at mid height. A 1080 by 1920 view gives (1080, 960);
    // below Honeycomb it is (0, 0).
    void computeCenter ()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            centerX = rootView.getWidth();
            centerY = rootView.getHeight() / 2;
        }
        else
        {
            centerX = centerY = 0;
        }
    }

    // Moves the banner into the cooler screen, taking it from its old parent first, since a view
    // can have only one parent. It hides the main layout and starts a new CoolingTask only when
    // none exists or the last one has finished, so a repeated call cannot run two at once.
    public void startCoolingTask ()
    {
        if (bannerAdView != null)
        {
            if (bannerAdView.getParent() != null)
            {
                ((ViewGroup) bannerAdView.getParent()).removeView(bannerAdView);
            }
            ((ViewGroup) coolerContainer.findViewById(R.id.ccBannerAdView)).addView(bannerAdView);
        }
        mainLayout.setVisibility(View.INVISIBLE);

        if (coolingTask == null)
        {
            coolingTask = new CoolingTask();
            coolingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else
        {
            if (AppUtils.isTaskFinished(coolingTask))
            {
                coolingTask = new CoolingTask();
                coolingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    // Keeps the banner so that startCoolingTask can move it into the cooler container later.
    @Override
    public void attachAd (View view)
    {
        bannerAdView = view;
        bannerContainer.addView(view);
    }

    // Reloads the list only when the list screen itself is showing and no cooling is running;
    // otherwise it goes through restoreState. A reload first refreshes the temperature, since the
    // unit may have changed in settings, and syncs combo mode.
    @Override
    public void onForeground ()
    {
        if (finishContainer.getVisibility() != View.VISIBLE && coolerContainer.getVisibility() != View.VISIBLE && listReady)
        {
            Log.i(TAG, "onForeground: " + TAG);

            if (prefs.getBoolean("isTemperatureUnitCelsius", true))
            {
                // Shown to one decimal, rounding half up; in Fahrenheit, 35.0 becomes 35 * 1.8 +
                // 32 = 95.0.
                cpuTempText.setText(BigDecimal.valueOf(temperature).setScale(1, BigDecimal.ROUND_HALF_UP).toString());
                cpuUnitText.setText("\u00b0C");
            }
            else
            {
                cpuTempText.setText(BigDecimal.valueOf(temperature * 1.8f + 32.0f).setScale(1, BigDecimal.ROUND_HALF_UP).toString());
                cpuUnitText.setText("\u00b0F");
            }

            // Combo mode is flipped only when the stored preference differs, and the adapter is
            // refreshed so the item count changes at once.
            boolean comboListEnabledChanged = !(comboListEnabled == prefs.getBoolean("isComboListEnable", true));
            if (comboListEnabledChanged)
            {
                comboListEnabled = !comboListEnabled;
                if (appList.getAdapter() != null)
                {
                    appList.getAdapter().notifyDataSetChanged();
                }
            }

            resetCleaningState();

            loadTask = new LoadAppsTask(this);
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else
        {
            restoreState(savedState);
        }
    }

    // Does nothing while cooling runs. The origin is computed first, because both the reveal
    // animation and the fragments opened here use it.
    @Override
    public void onClick (View v)
    {
        if (listReady)
        {
            computeCenter();

            switch (v.getId())
            {
                case R.id.img_back:
                    onBackPressed();
                    break;
                case R.id.btn_next:
                    // Cleared before anything starts, so a second tap during the animation is
                    // ignored. This does not check cleanEnabled.
                    listReady = false;
                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                    {
                        // From Lollipop on, cooling starts when the cooler screen's reveal
                        // animation ends; earlier versions start it at once.
                        registerAnimation(false, coolerContainer, centerX, centerY,
                                new AnimatorListenerAdapter()
                                {
                                    @Override
                                    public void onAnimationEnd (Animator animation)
                                    {
                                        super.onAnimationEnd(animation);
                                        startCoolingTask();
                                    }
                                }, null);
                    }
                    else
                    {
                        startCoolingTask();
                    }
                    coolerContainer.setVisibility(View.VISIBLE);
                    break;

                case R.id.img_option:
                    Utils.fragmentAdd((BaseActivity) getActivity(), R.id.container,
                            SettingsFragment.newInstance(centerX, centerY),
                            SettingsFragment.class.getName());
                    break;
                case R.id.btn_finish:
                    getActivity().finish();
                    break;
            }
        }
    }

    // Inflates the layout, looks up every view, adds the help overlay when a help step is still
    // unseen, wires the list with its adapter and touch handling, and registers the battery
    // receiver. It ends with listReady set and combo mode read from preferences.
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // Kept for restoreState, which runs later from onResume or onForeground.
        savedState = savedInstanceState;

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.application_list_layout, container, false);

        rootView = view;
        bannerContainer = (ViewGroup) view.findViewById(R.id.alBannerAdView);
        bannerContainer.findViewById(R.id.ad_view).setVisibility(View.GONE);

        getApp().trackScreen(fragmentTag);

        // The overlay goes into the decor view so that it covers the whole window. It starts
        // invisible until the adapter places it over the first bound row.
        if (!AppPreferences.getInstance(getActivity()).isAddToIgnoreListHelpViewed() || !AppPreferences.getInstance(getActivity())
                .isCheckAppToCoolHelpViewed())
        {
            ViewGroup decorView = (ViewGroup) getActivity().getWindow().getDecorView();
            View helpOverlayView = inflater.inflate(R.layout.application_list_help, decorView, false);
            decorView.addView(helpOverlayView);
            helpOverlay = new HelpOverlay(helpOverlayView);
            helpOverlay.helpView.setVisibility(View.INVISIBLE);
        }

        listContainer = (ViewGroup) view.findViewById(R.id.rv_application_list_container);
        coolerContainer = (ViewGroup) view.findViewById(R.id.fl_cpu_cooler);
        finishContainer = (ViewGroup) view.findViewById(R.id.fl_cpu_cooler_finish);
        mainLayout = (ViewGroup) view.findViewById(R.id.rl_main_layout);

        fanImage = (ImageView) view.findViewById(R.id.img_fan);
        waterImage = (ImageView) view.findViewById(R.id.img_water);
        cpuTempText = (TextView) view.findViewById(R.id.tv_cpu_reading);
        cpuUnitText = (TextView) view.findViewById(R.id.tv_cpu_unit);
        cpuReadingLayout = (ViewGroup) view.findViewById(R.id.ll_cpu_reading);
        heatingAppsMessage = (TextView) view.findViewById(R.id.tvHeatingAppsMessage);

        cpuOkText = (TextView) view.findViewById(R.id.tv_cpu_ok);

        ramUsageText = (TextView) view.findViewById(R.id.tv_ram_reading);
        ramReadingLayout = (ViewGroup) view.findViewById(R.id.ll_ram_reading);
        ramOkText = (TextView) view.findViewById(R.id.tv_ram_ok);

        ignoreListDesc = (TextView) view.findViewById(R.id.tv_ignore_list_des);
        showHideText = (TextView) view.findViewById(R.id.tv_show_hide);
        addText = (TextView) view.findViewById(R.id.tv_add);

        nextButton = (Button) view.findViewById(R.id.btn_next);
        View opt = view.findViewById(R.id.img_option);
        View back = view.findViewById(R.id.img_back);

        List<View> Buttons = new ArrayList<>();
        Buttons.add(nextButton);
        Buttons.add(back);
        Buttons.add(opt);

        registerAnimation(view);

        if (prefs.getBoolean("isTemperatureUnitCelsius", true))
        {
            cpuUnitText.setText("\u00b0C");
        }
        else
        {
            cpuUnitText.setText("\u00b0F");
        }

        // Buttons click listeners configuration
        nextButton.setOnClickListener(this);
        opt.setOnClickListener(this);
        back.setOnClickListener(this);

        view.findViewById(R.id.tv_show_hide).setOnClickListener(this);
        view.findViewById(R.id.tv_add).setOnClickListener(this);
        view.findViewById(R.id.cpu_cooling_layout).setOnClickListener(this);
        appList = (RecyclerViewEmptySupport) view.findViewById(R.id.rv_application_list);
        appList.setLayoutManager(new LinearLayoutManager(getActivity()));

        emptyText = (TextView) view.findViewById(R.id.tv_empty);
        appList.setEmptyView(emptyText);

        listAdapter = new AppListAdapter();
        appList.setAdapter(listAdapter);
        // A tap toggles the checked state of the row under the finger and moves selectedCount with
        // it; positions past the active apps index into ignoredApps.
        appList.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), appList, new ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                if (position < activeApps.size()) {
                    if (activeApps.get(position).checked) {
                        activeApps.get(position).checked = false;
                        selectedCount--;
                    } else {
                        activeApps.get(position).checked = true;
                        selectedCount++;
                    }
                } else {
                    int p = position - activeApps.size();
                    if (ignoredApps.get(p).checked) {
                        ignoredApps.get(p).checked = false;
                        selectedCount--;
                    } else {
                        ignoredApps.get(p).checked = true;
                        selectedCount++;
                    }
                }

                // The count decides the button: zero or less shows "next" with cleaning disabled,
                // and more than zero shows "clean".
                if (selectedCount <= 0) {
                    cleanEnabled = false;
                    nextButton.setText(R.string.next);
                } else {
                    cleanEnabled = true;
                    nextButton.setText(R.string.clean);
                }

                listAdapter.notifyDataSetChanged();
            }

            @Override
            public void onItemLongClick(final int position) {
                // Long presses only act on active rows; pressing an ignored row does nothing.
                if (position < activeApps.size() && getActivity() != null) {
                    final AppItem app = activeApps.get(position);
                    AlertDialog.Builder alertDialogBuilder = new
                            AlertDialog.Builder(getActivity()).setTitle(app.getLabel()).setIcon(app.icon)
                            .setMessage(getString(R.string.ignore_list_move, app.getLabel())).setCancelable(true);

                    alertDialogBuilder.setPositiveButton(getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    // Saves the package in the ignore-list table, moves the item
                                    // into ignoredApps, drops it from the count if it was checked,
                                    // and re-sorts the ignored list by label before refreshing.
                                    CM.getDatabase(getActivity()).getIgnoreListTable().insertIgnoreApp(app.packageName);
                                    // The index comes from the long press; it still holds as long
                                    // as activeApps has not changed while the dialog was open.
                                    final AppItem moved = activeApps.remove(position);
                                    moved.selected = true;
                                    ignoredApps.add(moved);
                                    if (moved.checked) {
                                        moved.checked = false;
                                        selectedCount--;
                                    }
                                    Collections.sort(ignoredApps, new AppLabelComparator());
                                    listAdapter.notifyDataSetChanged();

                                    if (selectedCount <= 0) {
                                        cleanEnabled = false;
                                        nextButton.setText(R.string.next);
                                    } else {
                                        cleanEnabled = true;
                                        nextButton.setText(R.string.clean);
                                    }

                                    Toast.makeText(getActivity(), getString(R.string.moved, moved.getLabel()),
                                            Toast.LENGTH_LONG).show();
                                    dialog.dismiss();
                                }
                            });

                    // on cancel
                    alertDialogBuilder.setNegativeButton(getString(R.string.no),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    // if this button is clicked, just close
                                    // the dialog box and do nothing
                                    dialog.dismiss();
                                }
                            });

                    // create alert dialog and show it
                    alertDialogBuilder.show();
                }
            }
        }));

        // Clicks are allowed from the start; only the next button clears this.
        listReady = true;

        fanRotateAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
        waterFadeAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.water_fade_in);

        Effects.getInstance(getActivity());

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the latest value
        // right after registering, and the temperature is filled in at once.
        getActivity().registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        comboListEnabled = prefs.getBoolean("isComboListEnable", true);

        return view;
    }

    // The system reports battery temperature in tenths of a degree Celsius, so 365 becomes 36.5.
    // Only the number is redrawn here; the unit label is set in onCreateView and onForeground.
    public BroadcastReceiver batteryReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            temperature /= 10f;

            if (prefs.getBoolean("isTemperatureUnitCelsius", true))
            {
                cpuTempText.setText(BigDecimal.valueOf(temperature).setScale(1, BigDecimal.ROUND_HALF_UP).toString());
            }
            else
            {
                cpuTempText.setText(BigDecimal.valueOf(temperature * 1.8f + 32.0f).setScale(1, BigDecimal.ROUND_HALF_UP).toString());
            }
        }
    };

    // Hides a visible help overlay so it can be placed again later. A running load is cancelled,
    // which dismisses its dialog and leaves the lists empty until onResume starts a new one.
    @Override
    public void onPause ()
    {
        super.onPause();

        if (helpOverlay != null && helpOverlay.helpView != null && helpOverlay.helpView.getVisibility() == View.VISIBLE)
        {
            helpOverlay.helpView.setVisibility(View.INVISIBLE);
            helpShown = false;
        }

        if (loadTask != null)
        {
            onStopExecute(loadTask);
        }
    }

    // Cancels only a task that is running; a pending or finished task is left alone.
    public static void onStopExecute (AsyncTask task)
    {
        Log.i(TAG, "onStopExecute: stopping");
        if (task.getStatus() == AsyncTask.Status.RUNNING)
        {
            Log.i(TAG, "onStopExecute: stop");
            task.cancel(true);
        }
    }

    // Restores instead of reloading when the settings screen or the finish screen is on the back
    // stack, so coming back from them does not rescan. onSaveStateCalled is cleared last, after
    // either path has run.
    @Override
    public void onResume ()
    {
        super.onResume();

        getApp().trackScreen(fragmentTag);

        Log.d(TAG, "onResume: " + TAG);

        boolean forceForeground = true;
        for (int i = 0; i < getFragmentManager().getBackStackEntryCount(); i++)
        {
            String fragmentTag = getFragmentManager().getBackStackEntryAt(i).getName();

            if (fragmentTag != null && (fragmentTag.equals(SettingsFragment.class.getName()) || fragmentTag
                    .equals(CpuCoolFinishFragment.TAG)))
            {
                forceForeground = false;
                break;
            }
        }
        if (forceForeground)
        {
            onForeground();
        }
        else
        {
            restoreState(savedState);
        }

        onSaveStateCalled = false;
    }

    // Marks state as saved so that delayed fragment adds are held back. If cooling is under way,
    // it also stores "isCleaningTaskStarted" in the bundle and sets cleaningStarted, which
    // restoreState needs to show the stored result.
    @Override
    public void onSaveInstanceState (Bundle outState)
    {
        super.onSaveInstanceState(outState);

        savedState = outState;

        onSaveStateCalled = true;

        if (!listReady)
        {
            outState.putBoolean("isCleaningTaskStarted", true);
            Log.i(TAG, "onSaveInstanceState: isCleaningTaskStarted");
            cleaningStarted = true;
        }
    }

    // Callbacks that RecyclerTouchListener fires with adapter positions: a single tap, or a long
    // press.
    public interface ItemClickListener
    {
        public void onItemClick (int position);

        public void onItemLongClick (int position);
    }

    // Holds the views of one list row; the help overlay builds one of these for its copy of a row.
    public final class AppViewHolder extends RecyclerView.ViewHolder
    {
        ViewGroup      parentLayout;
        TextView       titleText;
        ImageView      iconImage;
        CheckBox       checkBox;
        View itemView;

        public AppViewHolder (View itemView)
        {
            super(itemView);
            this.itemView = itemView;
            parentLayout = (ViewGroup) itemView.findViewById(R.id.vg_parent);
            titleText = (TextView) itemView.findViewById(R.id.tv_title);
            iconImage = (ImageView) itemView.findViewById(R.id.img_icon);
            checkBox = (CheckBox) itemView.findViewById(R.id.chk_box);
        }
    }

    // Used as the tag for log output in the lifecycle methods and both tasks.
    public static final String TAG = ApplicationListFragment.class.getSimpleName();
    // Set only when onCreateView found a help step unseen. The adapter reads the same two flags,
    // so it uses the overlay only in that case, and onPause and onBackPressed check it for null.
    HelpOverlay            helpOverlay;
    // Default shared preferences, set in onCreateView. They hold the unit and combo settings,
    // DELAY_TIME, lastCoolDownTime, and the stored cooling result.
    SharedPreferences      prefs;
}
