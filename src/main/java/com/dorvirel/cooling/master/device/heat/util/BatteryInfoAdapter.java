/*
 * Shows battery details taken from a battery status Intent as a list of heading and value rows.
 * The constructor builds a fixed list of Item objects in display order, and updateBatteryIntent
 * rewrites each item's value and visibility from the Intent extras before asking the list to
 * redraw. getCount and getItem look only at visible items, so an adapter position means the n-th
 * visible item, and getView alternates two row styles by position parity. Every item starts
 * hidden, because the boolean defaults to false, until the first update shows it.
 */
package com.dorvirel.cooling.master.device.heat.util;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorvirel.cooling.master.device.heat.R;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BatteryInfoAdapter extends BaseAdapter {
    /**
     * Raw list whose entries are all Item; its order is the display order of the rows.
     */
    private List list = new ArrayList();
    private LayoutInflater inflater;
    private final int paddingLarge, paddingSmall;
    /**
     * Scratch fields overwritten on each getView call; they carry no state between calls.
     */
    private ViewHolder viewHolder;
    private Item item;
    private Item batteryStatusItem;
    private Item pluggedItem;
    private Item levelItem;
    private Item voltageItem;
    private Item healthItem;
    private Item temperatureItem;
    private Item technologyItem;
    private Item batteryCapacityItem;

    /**
     * Int constants passed as the tag of each Item.
     */
    private interface TAGS {
        int BATTERY_STATUS = 0,
                PLUGGED = 1,
                BATTERY_CAPACITY = 2,
                LEVEL = 3,
                VOLTAGE = 4,
                HEALTH = 5,
                TEMPERATURE = 6,
                TECHNOLOGY = 7;
    }

    /**
     * Paddings are resolved to pixels once. populateList must run here because every update method
     * dereferences the item fields it assigns.
     */
    public BatteryInfoAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        paddingLarge = context.getResources().getDimensionPixelSize(R.dimen.dp16);
        paddingSmall = context.getResources().getDimensionPixelSize(R.dimen.dp8);
        populateList();
    }

    /**
     * Only visible items are rows; position counts visible items in list order.
     */
    @Override
    public int getCount() {
        int count = 0;
        for (Object item : list) {
            if (((Item) item).isVisible) {
                count++;
            }
        }
        return count;
    }

    /**
     * Decrements position only on visible items. Example with visibility [yes, no, yes] and
     * position 1: the first item turns 1 into 0, the hidden one is skipped by short-circuiting,
     * and the third matches. A position at or past getCount returns null.
     */
    @Override
    public Object getItem(int position) {
        for (Object item : list) {
            if (((Item) item).isVisible && position-- == 0) {
                return item;
            }
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Padding and colour are set only when a row is inflated; recycled rows keep theirs, which
        // stays right because ListView reuses a view only for the same view type.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.battery_info_list_item, parent, false);
            // The holder is stored under the R.id.vgParent key so later getView calls can reuse
            // the found TextViews.
            convertView.setTag(R.id.vgParent, new ViewHolder((ViewGroup) convertView));
            switch (getItemViewType(position)) {
                case 0:
                    convertView.setPadding(convertView.getPaddingLeft(), paddingSmall, convertView.getPaddingRight(), paddingSmall);
                    convertView.setBackgroundColor(convertView.getResources().getColor(R.color.red_dark));
                    break;
                case 1:
                    convertView.setPadding(convertView.getPaddingLeft(), paddingLarge, convertView.getPaddingRight(), paddingLarge);
                    convertView.setBackgroundColor(convertView.getResources().getColor(R.color.red));
                    break;
            }
        }

        viewHolder = (ViewHolder) convertView.getTag(R.id.vgParent);
        item = (Item) getItem(position);

        viewHolder.tvHeading.setText(convertView.getContext().getString(item.headingId) + ":");
        viewHolder.tvDetail.setText(item.value);

        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        // Even positions get type 0, the small padding and dark red background, and odd positions
        // type 1; together with getViewTypeCount of 2 this keeps the two recycle pools apart.
        return position % 2;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    public void updateBatteryIntent(Intent intent) {
        updateChargingStatus(intent);
        updatePluggedState(intent);
        updateLevel(intent);
        updateVoltage(intent);
        updateBatteryHealth(intent);
        updateTemperature(intent);
        updateTechnology(intent);

        // One notification after all updates, since visibility changes alter getCount and the
        // position-to-item mapping.
        notifyDataSetChanged();
    }

    private void updateLevel(Intent batteryStatus) {
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Example: level 45 and scale 100 give 45.0. The float concatenation keeps the decimal, so
        // the row reads "45.0".
        float levelPercentage = (level / (float) scale) * 100;


        levelItem.value = "" + levelPercentage;
        // The level row is shown after every update, whatever the extras held.
        levelItem.isVisible = true;


    }

    private void updateBatteryHealth(Intent batteryStatus) {
        boolean present = batteryStatus.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
        if (present) {
            int health = batteryStatus.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
            int healthStringId = -1;
            switch (health) {
                case BatteryManager.BATTERY_HEALTH_COLD:
                    healthStringId = R.string.battery_health_cold;
                    break;
                case BatteryManager.BATTERY_HEALTH_DEAD:
                    healthStringId = R.string.battery_health_dead;
                    break;
                case BatteryManager.BATTERY_HEALTH_GOOD:
                    healthStringId = R.string.battery_health_good;
                    break;
                case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                    healthStringId = R.string.battery_health_overheat;
                    break;
                case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                    healthStringId = R.string.battery_health_over_voltage;
                    break;
                case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                    healthStringId = R.string.battery_health_unspecified_failure;
                    break;
            }

            // Health codes that match no case, such as unknown, leave -1 and hide the row, as does
            // a missing battery.
            if (healthStringId > -1) {
                healthItem.value = inflater.getContext().getString(healthStringId);
                healthItem.isVisible = true;
            } else {
                healthItem.isVisible = false;
            }
        } else {
            healthItem.isVisible = false;
        }

    }

    private void updatePluggedState(Intent batteryStatus) {
        int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        int pluggedStringId = -1;

        switch (plugged) {
            case BatteryManager.BATTERY_PLUGGED_AC:
                pluggedStringId = R.string.battery_plugged_ac;
                break;
            case BatteryManager.BATTERY_PLUGGED_USB:
                pluggedStringId = R.string.battery_plugged_usb;
                break;
            case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                pluggedStringId = R.string.battery_plugged_wireless;
                break;
            default:
                // A zero value, meaning no power source, and any unrecognised code both read as
                // none; the row is always shown.
                pluggedStringId = R.string.battery_plugged_none;
        }

        pluggedItem.value = inflater.getContext().getString(pluggedStringId);
        pluggedItem.isVisible = true;
    }

    private void updateChargingStatus(Intent batteryStatus) {
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        int chargingStatusStringId = -1;

        switch (status) {
            case BatteryManager.BATTERY_STATUS_UNKNOWN:
                chargingStatusStringId = -1;
                break;
            case BatteryManager.BATTERY_STATUS_CHARGING:
                chargingStatusStringId = R.string.battery_status_charging;
                break;
            case BatteryManager.BATTERY_STATUS_FULL:
                chargingStatusStringId = R.string.battery_status_full;
                break;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
            // A missing status extra defaults to -1, falls into default and shows as discharging;
            // only the unknown status hides the row.
            default:
                chargingStatusStringId = R.string.battery_status_discharging;
                break;
        }

        if (chargingStatusStringId > -1) {
            batteryStatusItem.value = inflater.getContext().getString(chargingStatusStringId);
            batteryStatusItem.isVisible = true;
        } else {
            batteryStatusItem.isVisible = false;
        }
    }

    private void updateTechnology(Intent batteryStatus) {
        // Without extras the row keeps its previous value and visibility.
        if (batteryStatus.getExtras() != null) {
            String technology = batteryStatus.getExtras().getString(BatteryManager.EXTRA_TECHNOLOGY);
            // An empty technology string hides the row.
            if (!"".equals(technology)) {
                technologyItem.value = technology;
                technologyItem.isVisible = true;
            } else {
                technologyItem.isVisible = false;
            }
        }
    }

    private void updateTemperature(Intent batteryStatus) {
        int temperature = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
        if (temperature > 0) {
            // The extra is in tenths of a degree Celsius, e.g. 312 becomes 31.2°C; zero or
            // negative readings hide the row.
            float temp = temperature / 10.f;
            temperatureItem.value = temp + "\u00b0C";
            temperatureItem.isVisible = true;
        } else {
            temperatureItem.isVisible = false;
        }
    }

    private void updateVoltage(Intent batteryStatus) {
        int voltage = batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
        if (voltage > 0) {

            // The extra is in millivolts, e.g. 4123 becomes 4.123V, while 3800 prints as 3.8V
            // because trailing zero digits are dropped. Locale.US fixes the dot as the decimal
            // separator.
            float vol = voltage / 1000.f;
            NumberFormat fmt = NumberFormat.getInstance(Locale.US);
            fmt.setMaximumFractionDigits(3);
            fmt.setMinimumFractionDigits(0);
            fmt.setRoundingMode(RoundingMode.HALF_UP);
            String val = fmt.format(vol) + "V";
            voltageItem.value = val;
            voltageItem.isVisible = true;
        } else {
            voltageItem.isVisible = false;
        }
    }


    /**
     * Picks the reading method by SDK level and shows the row only when the string is non-empty
     * and not "-1", the value both readers return on failure.
     */
    private void updateCapacity(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            batteryCapacityItem.value = "" + capacityForLollipopAndAbove(context);
        } else {
            batteryCapacityItem.value = "" + capacityForLollipopBelow(context);
        }
        batteryCapacityItem.isVisible = batteryCapacityItem.value != null && !batteryCapacityItem.value.equals("") && !batteryCapacityItem.value.equals("-1");
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private long capacityForLollipopAndAbove(Context context) {
        BatteryManager mBatteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        Long chargeCounter = mBatteryManager.getLongProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
        Long capacity = mBatteryManager.getLongProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        if (chargeCounter != null && capacity != null) {
            // The charge counter divided by the capacity property, times 100, e.g. 1500000 / 50 *
            // 100 = 3000000, truncated to a long.
            long value = (long) (((float) chargeCounter / capacity) * 100f);
            return value;
        }
        return -1;
    }

    private long capacityForLollipopBelow(Context context) {
        // Reflectively constructs the internal PowerProfile and asks getAveragePower for
        // "battery.capacity"; any exception is printed and -1 is returned.
        Object powerProfile = null;
        try {
            powerProfile = Class
                    .forName("com.android.internal.os.PowerProfile")
                    .getConstructor(Context.class)
                    .newInstance(context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            return (Long) Class
                    .forName("com.android.internal.os.PowerProfile")
                    .getMethod("getAveragePower", java.lang.String.class)
                    .invoke(powerProfile, "battery.capacity");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * The order of these calls sets the row order. Assigning inside add makes each field refer to
     * the same object the list holds, so updates through the field change the displayed row.
     */
    private void populateList() {
        list.add(batteryStatusItem = new Item(TAGS.BATTERY_STATUS, R.string.battery_status, ""));
        list.add(pluggedItem = new Item(TAGS.PLUGGED, R.string.plugged, ""));
        list.add(levelItem = new Item(TAGS.LEVEL, R.string.level, ""));
        list.add(voltageItem = new Item(TAGS.VOLTAGE, R.string.voltage, ""));
        list.add(healthItem = new Item(TAGS.HEALTH, R.string.health, ""));
        list.add(temperatureItem = new Item(TAGS.TEMPERATURE, R.string.temperature, ""));
        list.add(technologyItem = new Item(TAGS.TECHNOLOGY, R.string.technology, ""));
    }

    /**
     * One row: headingId is a string resource shown with a trailing colon, value is the detail
     * text, and isVisible decides whether the row counts at all.
     */
    private class Item {
        int tag, headingId;
        String value;
        boolean isVisible;

        Item(int tag, int headingId, String value) {
            this.tag = tag;
            this.headingId = headingId;
            this.value = value;
        }
    }

    /**
     * Caches the heading and detail TextViews so findViewById runs only once per inflated row.
     */
    private class ViewHolder {
        TextView tvHeading, tvDetail;
        ViewGroup vgParent;

        ViewHolder(ViewGroup vgParent) {
            this.vgParent = vgParent;
            tvHeading = (TextView) this.vgParent.findViewById(R.id.tv_heading);
            tvDetail = (TextView) this.vgParent.findViewById(R.id.tv_detail);
        }
    }
}
