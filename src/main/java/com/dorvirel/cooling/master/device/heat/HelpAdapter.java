/*
 * Feeds a RecyclerView with four fixed help tips followed by native express ad containers, all
 * held in one mixed list. The constructor builds the tips, appends the ads and starts loading
 * them. When an ad reports it has loaded, its row is rebound a second later. getItemViewType,
 * onCreateViewHolder and onBindViewHolder agree on three view types: 1 for an optional header row,
 * 2 for a tip and 3 for an ad. While the header is shown, every list index sits one row below its
 * adapter position.
 */
package com.dorvirel.cooling.master.device.heat;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvirel.cooling.master.device.heat.adapters.holders.NativeExpressAdViewHolder;
import com.dorvirel.cooling.master.device.heat.util.AdsUtil;
import com.dorvirel.cooling.master.device.heat.util.NativeExpressAdViewContainer;

import java.util.ArrayList;

public class HelpAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private FragmentActivity context;
    HelpListItem helpListItem;
    /**
     * Mixed raw list: HelpListItem entries first, then NativeExpressAdViewContainer entries
     * appended by addAdsToList. Any entry that is not a HelpListItem is treated as an ad.
     */
    private ArrayList list;
    private final AdsUtil adsUtil = new AdsUtil();
    /**
     * Pixel width of an ad card, measured by the caller and passed to the ad setup.
     */
    private final int nativeCardWidth;
    private LayoutInflater inflater;
    /**
     * Item last fetched in onBindViewHolder; it is read only within that call.
     */
    Object temp;
    /**
     * Adds a header row at position 0. The constructor sets it false and nothing in this class
     * sets it true, so positions map straight to list indexes.
     */
    private boolean showTopView;
    private static final int NATIVE_EXPRESS_AD_HEIGHT = 320;


    /**
     * AdsUtil calls this with the adapter position of a loaded ad. The row is rebound after 1000
     * ms through a Handler tied to the looper of the thread that received the callback.
     */
    private AdsUtil.IOnAdListener iOnAdListener = new AdsUtil.IOnAdListener() {

        @Override
        public void onAdLoadedAtPosition(final int adapterPosition) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    HelpAdapter.this.notifyItemChanged(adapterPosition);
                }
            }, 1000);
        }
    };


    public HelpAdapter(FragmentActivity context, int nativeCardWidth) {
        this.nativeCardWidth = nativeCardWidth;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        list = new ArrayList();

        // Help Tip 1
        list.add(new HelpListItem(R.drawable.tab_1, R.string.help_tip_1_heading, R.string.help_tip_1_content));
        // Help Tip 2
        list.add(new HelpListItem(R.drawable.tab_2, R.string.help_tip_2_heading, R.string.help_tip_2_content));
        // Help Tip 3
        list.add(new HelpListItem(R.drawable.tab_3, R.string.help_tip_3_heading, R.string.help_tip_3_content));

        // Help Tip 4
        list.add(new HelpListItem(R.drawable.tab_4, R.string.help_tip_4_heading, R.string.help_tip_4_content));


        addAdsToList(context, list);
        showTopView = false;

    }


    /**
     * Builds adsCount ad containers in a separate list, appends them after the tips, then starts
     * loading them. The list parameter is the same object as this.list, so the size passed to
     * setUpAndLoadNativeExpressAds counts the tips plus the appended ads.
     */
    private void addAdsToList(Activity context, ArrayList<HelpListItem> list) {
        ArrayList<NativeExpressAdViewContainer> adsList = new ArrayList<>();
        int adsCount = adsUtil.calculateAdsCount(list.size(), 10);
        adsUtil.createAndAddAdsToList(this.context, adsList, adsCount);
        // Drains a shallow copy, so adsList keeps every container for the load call below.
        ArrayList<NativeExpressAdViewContainer> temp = (ArrayList<NativeExpressAdViewContainer>) adsList.clone();
        while (temp.size() > 0) {
            NativeExpressAdViewContainer adViewContainer = temp.remove(0);
            this.list.add(adViewContainer);
        }

        adsUtil.setUpAndLoadNativeExpressAds(adsList, nativeCardWidth, NATIVE_EXPRESS_AD_HEIGHT, 10, context.getString(R.string.native_large), list.size(), iOnAdListener);
    }

    /**
     * Example: with showTopView true, position 0 is type 1 and position 3 reads list index 2.
     * Otherwise each position maps directly to the list.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0 && showTopView) {
            return 1;
        } else {
            Object item;
            if (showTopView) {
                item = list.get(position - 1);
            } else {
                item = list.get(position);
            }
            if (item instanceof HelpListItem) {
                return 2;
            } else {
                return 3;
            }
        }

    }

    /**
     * Header rows also use CpuCoolerViewHolder, and any type other than 1 or 3 inflates the tip
     * layout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            return new CpuCoolerViewHolder(inflater.inflate(R.layout.cpu_cool_finish_top_layout, null));
        } else if (viewType == 3) {
            return new NativeExpressAdViewHolder(inflater.inflate(R.layout.native_express_ad_container, null));
        } else {
            return new CpuCoolerViewHolder(inflater.inflate(R.layout.help_item, null));
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == 1) {
            return;
        } else {
            // Removes the header offset so position indexes list, matching getItemViewType.
            if (showTopView) {
                position--;
            }
            temp = list.get(position);

            // Type 3 is chosen only for non-HelpListItem entries, and the only such entries added
            // are ad containers, so the casts below match.
            if (holder.getItemViewType() == 3) {  //Ads
                NativeExpressAdViewHolder item = (NativeExpressAdViewHolder) holder;
                item.populateNativeAd((NativeExpressAdViewContainer) temp);
            } else {
                CpuCoolerViewHolder item = (CpuCoolerViewHolder) holder;
                item.populate((HelpListItem) temp);
            }
        }
    }

    @Override
    public int getItemCount() {
        if (showTopView) {
            // One extra row for the header when it is shown.
            return list.size() + 1;
        } else {
            return list.size();
        }
    }

    /**
     * Binds a tip's icon, heading and content resource ids to the three views looked up once in
     * the constructor.
     */
    static class CpuCoolerViewHolder extends RecyclerView.ViewHolder {

        ImageView imgIcon;
        TextView tvHeading, tvContent;

        CpuCoolerViewHolder(View itemView) {
            super(itemView);
            imgIcon = (ImageView) itemView.findViewById(R.id.img_icon);
            tvHeading = (TextView) itemView.findViewById(R.id.tv_heading);
            tvContent = (TextView) itemView.findViewById(R.id.tv_content);
        }

        void populate(HelpListItem item) {
            imgIcon.setImageResource(item.imgIcon);
            tvHeading.setText(item.heading);
            tvContent.setText(item.content);
        }


    }

    /**
     * Holds resource ids, not text. The three-argument constructor sets button to 0.
     */
    public static class HelpListItem {
        public int imgIcon;
        public int button;
        public int heading;
        public int content;

        HelpListItem(int imgIcon, int heading, int content) {
            this(imgIcon, heading, content, 0);
        }

        HelpListItem(int imgIcon, int heading, int content, int button) {
            this.imgIcon = imgIcon;
            this.heading = heading;
            this.content = content;
            this.button = button;
        }
    }

}
