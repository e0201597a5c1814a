/*
 * Shows a paged tutorial: a ViewPager with a page indicator, whose adapter builds every page from
 * one layout and fills in icon, colours and text by position. Each way of finishing does the same
 * thing: a next button marks the tutorial viewed through AppPreferences and then calls the
 * activity's onBackPressed. The fragment's own next button is wired in onCreateView, and each
 * page's next button is wired again in instantiateItem. The screen is reported to the tracker on
 * creation and again on every resume.
 */
package com.dorvirel.cooling.master.device.heat;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.viewpagerindicator.PageIndicator;

public class TutorialFragment extends CircleFragment implements View.OnClickListener {

    private static final String TAG = TutorialFragment.class.getSimpleName();
    private ViewPager viewPager;
    private SharedPreferences preferences;
    private ViewGroup rootView;
    private PageIndicator pageIndicator;
    private String fragmentTag = "TutorialFragment";

    @Override
    public void onClick(View v) {
        // Marks the tutorial viewed and leaves, as the page buttons in the adapter do.
        switch (v.getId()) {
            case R.id.btn_next:
                AppPreferences.getInstance(getActivity()).setTutorialViewed();
                getActivity().onBackPressed();
                break;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated against the container without attaching it, so the container's layout
        // parameters apply and the fragment host adds the view itself.
        View vgContainer = inflater.inflate(R.layout.tutorial_fragment_layout, container, false);
        rootView = (ViewGroup) vgContainer;
        getApp().getTracker().setScreenName(fragmentTag);

        viewPager = (ViewPager) vgContainer.findViewById(R.id.pager);
        pageIndicator = (PageIndicator) vgContainer.findViewById(R.id.page_indicator);
        viewPager.setAdapter(new TutorialPagerAdapter());
        // setViewPager needs the pager to have its adapter already, so the adapter must be set
        // first.
        pageIndicator.setViewPager(viewPager);
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // This is the btn_next in the fragment's own layout, separate from the btn_next inside
        // each page.
        vgContainer.findViewById(R.id.btn_next).setOnClickListener(this);

        return vgContainer;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Tracked on every resume, not only on creation, so returning to the tutorial counts as a
        // new screen view.
        getApp().trackScreen(fragmentTag);
    }

    @Override
    public final void onBackPressed() {
        // Only delegates to CircleFragment; being final, it cannot be overridden further.
        super.onBackPressed();
    }

    /**
     * Each page is inflated fresh in instantiateItem, added to the container and returned as its
     * own key. destroyItem removes that view, and isViewFromObject matches a view against that
     * key.
     */
    private final class TutorialPagerAdapter extends android.support.v4.view.PagerAdapter {

        private LayoutInflater inflater;
        /**
         * Returned by getCount(). Every position below this value needs a case in the switch.
         */
        private int pageCount = 4;

        /**
         * The inflater comes from the hosting activity when one is attached, and instantiateItem
         * uses it for every page.
         */
        TutorialPagerAdapter() {
            if (getActivity() != null) {
                inflater = getActivity().getLayoutInflater();
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // A fresh page view is inflated for each position, and no views are reused between
            // positions.
            View vgContainer = inflater.inflate(R.layout.tutorial, container, false);

            ViewGroup background = (ViewGroup) vgContainer.findViewById(R.id.vgBackground);
            ViewGroup top = (ViewGroup) vgContainer.findViewById(R.id.vgTop);
            ViewGroup bottom = (ViewGroup) vgContainer.findViewById(R.id.vgBottom);
            ImageView icon = (ImageView) vgContainer.findViewById(R.id.ivIcon);
            ImageView line = (ImageView) vgContainer.findViewById(R.id.ivLine);
            TextView heading = (TextView) vgContainer.findViewById(R.id.tv_heading);
            TextView detail = (TextView) vgContainer.findViewById(R.id.tv_detail);
            final TextView btnNext = (TextView) vgContainer.findViewById(R.id.btn_next);
            ViewGroup playContainer = (ViewGroup) vgContainer.findViewById(R.id.vgPlay);
            // btnNext and play are the same btn_next view of the page, looked up twice, so setting
            // play's visibility decides whether the next button shows.
            final View play = vgContainer.findViewById(R.id.btn_next);
            // Each page's button finishes the tutorial, not only the last page's.
            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppPreferences.getInstance(getActivity()).setTutorialViewed();
                    getActivity().onBackPressed();
                }
            });
            switch (position) {
                case 0:
                    icon.setVisibility(View.VISIBLE);
                    line.setVisibility(View.VISIBLE);
                    heading.setVisibility(View.VISIBLE);
                    detail.setVisibility(View.VISIBLE);
                    playContainer.setVisibility(View.GONE);
                    top.setVisibility(View.VISIBLE);
                    bottom.setVisibility(View.VISIBLE);
                    // Pages 0 to 2 keep the next button invisible but still taking up space, so
                    // the page layout does not shift when the button appears on the last page.
                    play.setVisibility(View.INVISIBLE);

                    background.setBackgroundColor(getResources().getColor(R.color.green));
                    icon.setImageResource(R.drawable.power_plan_2);
                    heading.setText(getString(R.string.power_plan));
                    detail.setText(getString(R.string.tutorial_power_plan_detail));
                    break;
                case 1:
                    icon.setVisibility(View.VISIBLE);
                    line.setVisibility(View.VISIBLE);
                    heading.setVisibility(View.VISIBLE);
                    detail.setVisibility(View.VISIBLE);
                    playContainer.setVisibility(View.GONE);
                    top.setVisibility(View.VISIBLE);
                    bottom.setVisibility(View.VISIBLE);
                    play.setVisibility(View.INVISIBLE);

                    background.setBackgroundColor(getResources().getColor(R.color.red));
                    icon.setImageResource(R.drawable.battery_screen);
                    heading.setText(getString(R.string.battery));
                    detail.setText(getString(R.string.tutorial_battery_detail));
                    break;
                case 2:
                    icon.setVisibility(View.VISIBLE);
                    line.setVisibility(View.VISIBLE);
                    heading.setVisibility(View.VISIBLE);
                    detail.setVisibility(View.VISIBLE);
                    playContainer.setVisibility(View.GONE);

                    top.setVisibility(View.VISIBLE);
                    bottom.setVisibility(View.VISIBLE);
                    play.setVisibility(View.INVISIBLE);

                    background.setBackgroundColor(getResources().getColor(R.color.blue));
                    icon.setImageResource(R.drawable.over_heating);
                    heading.setText(getString(R.string.over_heating_apps));
                    detail.setText(getString(R.string.tutorial_over_heating_apps_detail));
                    break;
                case 3:
                    icon.setVisibility(View.VISIBLE);
                    line.setVisibility(View.VISIBLE);
                    heading.setVisibility(View.VISIBLE);
                    detail.setVisibility(View.VISIBLE);
                    playContainer.setVisibility(View.GONE);
                    top.setVisibility(View.VISIBLE);
                    bottom.setVisibility(View.VISIBLE);
                    // Only this page shows the next button, which gives the way out of the
                    // tutorial from inside the pager.
                    play.setVisibility(View.VISIBLE);


                    background.setBackgroundColor(getResources().getColor(R.color.parrot_green));
                    icon.setImageResource(R.drawable.cpu_cool);
                    heading.setText(getString(R.string.cpu_cool));
                    detail.setText(getString(R.string.tutorial_cpu_cool_detail));
                    break;
                case 4:
                    icon.setVisibility(View.VISIBLE);
                    line.setVisibility(View.VISIBLE);
                    heading.setVisibility(View.VISIBLE);
                    detail.setVisibility(View.VISIBLE);
                    playContainer.setVisibility(View.VISIBLE);

                    top.setVisibility(View.GONE);
                    bottom.setVisibility(View.GONE);
                    btnNext.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppPreferences.getInstance(getActivity()).setTutorialViewed();
                            getActivity().onBackPressed();
                        }
                    });

                    background.setBackgroundColor(getResources().getColor(R.color.red));
                    icon.setImageResource(R.drawable.cpu_cool);
                    heading.setText(getString(R.string.cpu_cool));
                    detail.setText(getString(R.string.tutorial_cpu_cool_detail));
                    break;
            }

            // PagerAdapter requires instantiateItem to add the page to the container itself before
            // returning it as the key.
            container.addView(vgContainer, 0);

            return vgContainer;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            // Removes exactly the view returned for this position, since that view is its own key.
            container.removeView(view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public final int getCount() {
            return pageCount;
        }
    }
}
