/*
 * Supplies the finish screen's list. Position 0 is a header that summarises the CoolerStatus, and
 * positions 1–4 are four fixed help tips. View type 1 is the header and type 2 a tip.
 * TipViewHolder looks up different view IDs for each type, and each tip holder opens HelpFragment
 * for its tip index at revealX and revealY. The fragment sets those two fields before attaching
 * the adapter. The header's done animation plays at most once per adapter instance.
 */
package com.dorvirel.cooling.master.device.heat.fragments.finish;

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

public final class HelpTipsAdapter extends RecyclerView.Adapter {

  private Context context;
  private LayoutInflater inflater;
  /**
   * The order of this list gives the tip indices 0–3 that are passed to HelpFragment.getInstance.
   */
  private ArrayList<HelpTip> tips;
  private CoolerStatus coolerStatus;
  /**
   * Only the constructor sets this, always to true, so getItemCount returns 5.
   */
  private boolean showHeader;
  /**
   * Package-private so the fragment can set it. Holders copy the value at creation, so later
   * changes reach only new holders.
   */
  int revealX;
  int revealY;
  /**
   * Stops the done animation from replaying when the header is bound again, for example after
   * scrolling back to it.
   */
  private boolean animationPlayed;

  public HelpTipsAdapter(Context context, CoolerStatus coolerStatus) {
    this.context = context;
    this.coolerStatus = coolerStatus;

    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    tips = new ArrayList<>();
    tips.add(new HelpTip(R.drawable.tab_1, R.string.help_tip_1_heading, R.string.help_tip_1_content));
    tips.add(new HelpTip(R.drawable.tab_2, R.string.help_tip_2_heading, R.string.help_tip_2_content));
    tips.add(new HelpTip(R.drawable.tab_3, R.string.help_tip_3_heading, R.string.help_tip_3_content));
    tips.add(new HelpTip(R.drawable.tab_4, R.string.help_tip_4_heading, R.string.help_tip_4_content));

    showHeader = true;
  }

  @Override
  public int getItemCount() {
    return showHeader ? tips.size() + 1 : tips.size();
  }

  @Override
  public int getItemViewType(int position) {
    // Position 0 gives type 1 (header); positions 1–4 give type 2 (tips).
    return (position == 0 && showHeader) ? 1 : 2;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    if (viewType == 1) {
      return new TipViewHolder(inflater.inflate(R.layout.cpu_cool_finish_top_layout, parent, false),
          viewType, revealX, revealY);
    } else {
      return new TipViewHolder(inflater.inflate(R.layout.help_tips_layout, parent, false),
          viewType, revealX, revealY);
    }
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    TipViewHolder tipViewHolder = (TipViewHolder) holder;
    if (tipViewHolder.getItemViewType() == 1) {

      // The header shows the first case that holds. More than one app closed gives the plural
      // text, exactly one gives the singular, none closed but temperature above 45 gives the
      // high-temperature message, and otherwise the success icon appears.
      if (coolerStatus.closedAppsCount > 1) {
        tipViewHolder.icon.setVisibility(View.GONE);
        tipViewHolder.countText.setVisibility(View.VISIBLE);
        tipViewHolder.containerLayout.setVisibility(View.VISIBLE);

        // Appending "" makes a String. setText(int) would treat the count as a resource ID
        // instead.
        tipViewHolder.countText.setText(coolerStatus.closedAppsCount + "");
        tipViewHolder.headingText.setText(context.getString(R.string.apps_closed));
        tipViewHolder.contentText.setText(context.getString(R.string.cool_screen_lock_msg));
      } else if (coolerStatus.closedAppsCount > 0) {
        tipViewHolder.icon.setVisibility(View.GONE);
        tipViewHolder.countText.setVisibility(View.VISIBLE);
        tipViewHolder.containerLayout.setVisibility(View.VISIBLE);

        tipViewHolder.countText.setText(coolerStatus.closedAppsCount + "");
        tipViewHolder.headingText.setText(context.getString(R.string.app_closed));
        tipViewHolder.contentText.setText(context.getString(R.string.cool_screen_lock_msg));
      } else if (coolerStatus.temperature > 45) {
        // check for if still elevated in temperature
        tipViewHolder.icon.setVisibility(View.GONE);
        tipViewHolder.countText.setVisibility(View.GONE);
        tipViewHolder.containerLayout.setVisibility(View.VISIBLE);

        tipViewHolder.headingText.setText(context.getString(R.string.device_temp_is_high));
        // The total counts running and ignored apps together. Example: 2 running and 1 ignored
        // give total "3", running "2" and ignored "1" in the plural string.
        if (coolerStatus.runningAppsCount + coolerStatus.ignoredAppsCount > 1) {
          tipViewHolder.contentText.setVisibility(View.VISIBLE);
          tipViewHolder.contentText.setText(context.getString(R.string.running_apps,
              (coolerStatus.runningAppsCount + coolerStatus.ignoredAppsCount) + "",
              coolerStatus.runningAppsCount + "",
              coolerStatus.ignoredAppsCount + ""));
        } else if (coolerStatus.runningAppsCount + coolerStatus.ignoredAppsCount > 0) {
          tipViewHolder.contentText.setVisibility(View.VISIBLE);
          tipViewHolder.contentText.setText(context.getString(R.string.running_app,
              (coolerStatus.runningAppsCount + coolerStatus.ignoredAppsCount) + "",
              coolerStatus.runningAppsCount + "",
              coolerStatus.ignoredAppsCount + ""));
        } else {
          // With no running or ignored apps there is no detail to show, so the content line is
          // hidden.
          tipViewHolder.contentText.setVisibility(View.GONE);
        }
      } else {
        // temperature and cleaning all is default and fine
        // means cool down is effective
        tipViewHolder.icon.setVisibility(View.VISIBLE);
        tipViewHolder.containerLayout.setVisibility(View.GONE);

        // The flag is set before the animation starts, so only the first success bind animates.
        if (!animationPlayed) {
          animationPlayed = true;
          Animation doneAnimation = AnimationUtils.loadAnimation(context, R.anim.done_animation);
          tipViewHolder.icon.startAnimation(doneAnimation);
        }
      }
    } else {
      // Removes the header offset. Example: adapter position 1 becomes tip 0.
      if (showHeader) position--;
      HelpTip tip = tips.get(position);
      // Stored so the click listener, which is created once per holder, opens the tip currently
      // bound even after the holder is recycled.
      tipViewHolder.position = position;
      tipViewHolder.icon.setVisibility(View.VISIBLE);
      tipViewHolder.contentText.setVisibility(View.VISIBLE);

      tipViewHolder.icon.setImageResource(tip.iconRes);
      tipViewHolder.headingText.setText(tip.headingRes);
      tipViewHolder.contentText.setText(tip.contentRes);
    }
  }

  /**
   * Holds resource IDs, not resolved values, for one tip's icon, heading and body.
   */
  static final class HelpTip {

    int iconRes;
    int headingRes;
    int contentRes;

    public HelpTip(int iconRes, int headingRes, int contentRes) {
      this.iconRes = iconRes;
      this.headingRes = headingRes;
      this.contentRes = contentRes;
    }
  }

  /**
   * Which fields are set depends on the view type. countText and containerLayout exist only for
   * the header, and readMoreButton only for tips; the fields that do not apply stay null.
   */
  static final class TipViewHolder extends RecyclerView.ViewHolder {

    ImageView icon;
    TextView countText;
    TextView headingText;
    TextView contentText;
    Button readMoreButton;
    ViewGroup containerLayout;
    int position;

    /**
     * Binds the header views for view type 1, the help tip views otherwise.
     */
    public TipViewHolder(View view, int viewType, final int revealX, final int revealY) {
      super(view);
      if (viewType == 1) {

        icon = (ImageView) view.findViewById(R.id.img_fan);
        countText = (TextView) view.findViewById(R.id.tv_removed_apps_count);
        headingText = (TextView) view.findViewById(R.id.tv_device_cool_done);
        contentText = (TextView) view.findViewById(R.id.tv_effective_cool);
        containerLayout = (ViewGroup) view.findViewById(R.id.ll_cool_tv_container);
      } else {
        icon = (ImageView) view.findViewById(R.id.img_icon);
        headingText = (TextView) view.findViewById(R.id.tv_heading);
        contentText = (TextView) view.findViewById(R.id.tv_content);

        readMoreButton = (Button) view.findViewById(R.id.btn_read_more);
        // The listener reads position when clicked, not when created. revealX and revealY are
        // fixed at the values the holder was built with.
        readMoreButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Nothing happens unless the view's context is a BaseActivity.
            if (v.getContext() instanceof BaseActivity) {
              // launch help fragment
              Utils.fragmentAdd((BaseActivity) v.getContext(), R.id.container,
                  HelpFragment.getInstance(position, revealX, revealY), HelpFragment.TAG);
            }
          }
        });
      }
    }
  }
}
