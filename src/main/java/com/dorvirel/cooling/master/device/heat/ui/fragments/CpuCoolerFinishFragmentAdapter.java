/*
 * Feeds the finish screen's RecyclerView: while showTopView is true, position 0 is a result header
 * of view type 1, followed by the four fixed help tips built in the constructor as view type 2.
 * The header text is chosen from the CoolerStatus passed in. Each tip row's read-more button adds
 * a HelpFragment for its tip index, opened from the point given to setAnimationStartPoint. That
 * call must come before holders are created, because each holder copies cx and cy once.
 */
package com.dorvirel.cooling.master.device.heat.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvirel.cooling.master.device.heat.BaseActivity;
import com.dorvirel.cooling.master.device.heat.CoolerStatus;
import com.dorvirel.cooling.master.device.heat.HelpFragment;
import com.dorvirel.cooling.master.device.heat.R;
import com.dorvirel.cooling.master.device.heat.Utils;

import java.util.ArrayList;

public class CpuCoolerFinishFragmentAdapter extends RecyclerView.Adapter<CpuCoolerFinishFragmentAdapter.CpuCoolerViewHolder> {

    /**
     * Holds resource ids only: a drawable for the icon and string ids for heading and content,
     * resolved when a row is bound.
     */
    static class HelpListItem {
        int imgIcon, heading, content;

        public HelpListItem(int imgIcon, int heading, int content) {
            this.imgIcon = imgIcon;
            this.heading = heading;
            this.content = content;
        }
    }


    /**
     * Which views are looked up depends on viewType: type 1 holders leave btnReadMore and
     * img_icon_turbo_boost null, type 2 holders leave tvCount and vgContainer null.
     */
    static class CpuCoolerViewHolder extends RecyclerView.ViewHolder {

        /**
         * Set on bind to the tip index, 0 to 3, and read only when the button is clicked, so a
         * recycled holder opens the tip it currently shows.
         */
        int position;
        TextView tvCount, tvHeading, tvContent;
        ImageView imgIcon, img_icon_turbo_boost;
        Button btnReadMore;
        ViewGroup vgContainer;

        public CpuCoolerViewHolder(View itemView, int viewType, final int cx, final int cy) {
            super(itemView);
            if (viewType == 1) {
                imgIcon = (ImageView) itemView.findViewById(R.id.img_fan);
                tvCount = (TextView) itemView.findViewById(R.id.tv_removed_apps_count);
                tvHeading = (TextView) itemView.findViewById(R.id.tv_device_cool_done);
                tvContent = (TextView) itemView.findViewById(R.id.tv_effective_cool);
                vgContainer = (ViewGroup) itemView.findViewById(R.id.ll_cool_tv_container);

            } else {
                imgIcon = (ImageView) itemView.findViewById(R.id.img_icon);
                img_icon_turbo_boost = (ImageView) itemView.findViewById(R.id.img_icon_turbo_boost);
                tvHeading = (TextView) itemView.findViewById(R.id.tv_heading);
                tvContent = (TextView) itemView.findViewById(R.id.tv_content);
                btnReadMore = (Button) itemView.findViewById(R.id.btn_read_more);
                // The turbo boost icon is hidden in every tip row.
                img_icon_turbo_boost.setVisibility(View.GONE);
                btnReadMore.setOnClickListener(new View.OnClickListener() {
                    public Activity act;

                    @Override
                    public void onClick(View v) {

                        act = Utils.getActFromCxt(v.getContext());
                        if (act != null && act instanceof BaseActivity) {
                            // cx and cy are the values copied when this holder was created; a
                            // later setAnimationStartPoint call does not reach existing holders.
                            Utils.fragmentAdd((BaseActivity) act, R.id.container, HelpFragment.getInstance(position, cx, cy), HelpFragment.TAG);
                        }
                    }
                });
            }
        }
    }

    private ArrayList<HelpListItem> helpList;
    private LayoutInflater inflater;
    private Context context;
    /**
     * showTopView is set to true in the constructor and never changed here; isAnimationDone limits
     * the done animation to one run per adapter.
     */
    private boolean showTopView, isAnimationDone;
    private CoolerStatus mCoolerStatus;
    private int cx, cy;

    public CpuCoolerFinishFragmentAdapter(Context context, CoolerStatus mCoolerStatus) {
        this.context = context;
        this.mCoolerStatus = mCoolerStatus;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        helpList = new ArrayList<HelpListItem>();
        helpList.add(new HelpListItem(R.drawable.tab_1, R.string.help_tip_1_heading, R.string.help_tip_1_content));
        helpList.add(new HelpListItem(R.drawable.tab_2, R.string.help_tip_2_heading, R.string.help_tip_2_content));
        helpList.add(new HelpListItem(R.drawable.tab_3, R.string.help_tip_3_heading, R.string.help_tip_3_content));
        helpList.add(new HelpListItem(R.drawable.tab_4, R.string.help_tip_4_heading, R.string.help_tip_4_content));
        showTopView = true;
    }

    @Override
    public int getItemViewType(int position) {
        // With the header shown, positions 0 to 4 give types 1, 2, 2, 2, 2.
        if (position == 0 && showTopView) {
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    public CpuCoolerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == 1) {
            return new CpuCoolerViewHolder(inflater.inflate(R.layout.cpu_cool_finish_top_layout, parent, false), viewType, cx, cy);
        } else {
            return new CpuCoolerViewHolder(inflater.inflate(R.layout.help_tips_layout, parent, false), viewType, cx, cy);
        }

    }

    @Override
    public void onBindViewHolder(CpuCoolerViewHolder holder, int position) {


        if (holder.getItemViewType() == 1) {
            // The first matching case wins: several killed apps give the plural text with the
            // count, one gives the singular, none with a temperature above 45 gives the
            // high-temperature heading, and otherwise only the done icon shows. For example, 3
            // killed apps show "3" with apps_closed.
            if(mCoolerStatus.getKilledApps() > 1) {
                holder.imgIcon.setVisibility(View.GONE);
                holder.tvCount.setVisibility(View.VISIBLE);
                holder.vgContainer.setVisibility(View.VISIBLE);
                // Appending "" passes a string; setText with a bare int would treat the count as a
                // resource id.
                holder.tvCount.setText(mCoolerStatus.getKilledApps() + "");
                holder.tvHeading.setText(context.getString(R.string.apps_closed));
                holder.tvContent.setVisibility(View.VISIBLE);
                holder.tvContent.setText(context.getString(R.string.cool_screen_lock_msg));

            } else if(mCoolerStatus.getKilledApps()  > 0){
                holder.imgIcon.setVisibility(View.GONE);
                holder.tvCount.setVisibility(View.VISIBLE);
                holder.vgContainer.setVisibility(View.VISIBLE);
                holder.tvCount.setText(mCoolerStatus.getKilledApps()  + "");
                holder.tvHeading.setText(context.getString(R.string.app_closed));
                holder.tvContent.setVisibility(View.VISIBLE);
                holder.tvContent.setText(context.getString(R.string.cool_screen_lock_msg));
            } else if(mCoolerStatus.getTemperature() > 45){
                holder.imgIcon.setVisibility(View.GONE);
                holder.tvCount.setVisibility(View.GONE);
                holder.vgContainer.setVisibility(View.VISIBLE);
                holder.tvHeading.setText(context.getString(R.string.device_temp_is_high));
                // The total is the sum of both list counts: above 1 uses running_apps, exactly 1
                // uses running_app, and 0 hides the content. The format arguments are total,
                // running and ignored, so 2 running and 1 ignored give "3", "2", "1".
                if(( mCoolerStatus.getRunningApplicationList()
                        +  mCoolerStatus.getRunningApplicationIgnoredList()) >  1) {
                    holder.tvContent.setVisibility(View.VISIBLE);
                    holder.tvContent.setText(context.getString(R.string.running_apps,(mCoolerStatus.getRunningApplicationList()
                            +  mCoolerStatus.getRunningApplicationIgnoredList()) + "",
                            mCoolerStatus.getRunningApplicationList() + "",
                            mCoolerStatus.getRunningApplicationIgnoredList() + ""));
                } else if( (mCoolerStatus.getRunningApplicationList()
                        +  mCoolerStatus.getRunningApplicationIgnoredList()) > 0) {
                    holder.tvContent.setVisibility(View.VISIBLE);
                    holder.tvContent.setText(context.getString(R.string.running_app,(mCoolerStatus.getRunningApplicationList()
                            +  mCoolerStatus.getRunningApplicationIgnoredList()) + "",
                            mCoolerStatus.getRunningApplicationList() + "",
                            mCoolerStatus.getRunningApplicationIgnoredList() + ""));
                } else {
                    holder.tvContent.setVisibility(View.GONE);
                }
            } else {
                holder.imgIcon.setVisibility(View.VISIBLE);
                holder.vgContainer.setVisibility(View.GONE);
                // Later rebinds of the header, such as after scrolling, do not replay the
                // animation.
                if(!isAnimationDone) {
                    isAnimationDone=true;
                    Animation animation = AnimationUtils.loadAnimation(context, R.anim.done_animation);
                    holder.imgIcon.startAnimation(animation);
                }
            }
        } else {
            // Skips the header slot: position 1 maps to tip index 0 and position 4 to index 3.
            if (showTopView)
                position = position - 1;
            HelpListItem item = helpList.get(position);
            holder.position = position;
            holder.imgIcon.setVisibility(View.VISIBLE);
            holder.tvContent.setVisibility(View.VISIBLE);
            holder.imgIcon.setImageResource(item.imgIcon);
            // These setText calls take string resource ids, so heading and content are resolved
            // from resources.
            holder.tvHeading.setText(item.heading);
            holder.tvContent.setText(item.content);
        }
    }

    @Override
    public int getItemCount() {
        // Five rows with the header, four without.
        return showTopView ? helpList.size() + 1 : helpList.size();
    }

    /**
     * Must be called before the RecyclerView creates holders, since each holder copies these
     * values when it is built.
     */
    public void setAnimationStartPoint(int cx, int cy) {
        this.cx = cx;
        this.cy = cy;
    }
}
