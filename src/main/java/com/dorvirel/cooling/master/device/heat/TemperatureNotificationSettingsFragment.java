/*
 * Lets the user switch the temperature notification on or off and pick its threshold on a seek bar
 * that maps 0-100 percent to 20-60 °C. The checkbox handler stores isNotificationEnable, schedules
 * or cancels a repeating broadcast alarm and starts or stops NotificationService, and onCreateView
 * runs it once to re-apply the stored state. The seek bar is restored from temperatureThreshold
 * only after the first global layout, when widths are known, and the chosen value is saved back in
 * whole Celsius in onPause. Every progress change relabels both temperature labels and slides them
 * over the thumb.
 */
package com.dorvirel.cooling.master.device.heat;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorvirel.cooling.master.device.heat.services.NotificationService;

import java.math.BigDecimal;
import java.util.Calendar;

public class TemperatureNotificationSettingsFragment extends CircleFragment implements SeekBar.OnSeekBarChangeListener {

    public static final String TAG = TemperatureNotificationSettingsFragment.class.getSimpleName();
    SharedPreferences preferences;
    /**
     * Pixels per dp, used for the 16dp and 32dp offsets in the label positioning.
     */
    float density;
    ViewGroup temperature1Container;
    SeekBar temperatureSeekBar;
    /**
     * Set once the layout listener has run for the current view; onDestroyView clears it.
     */
    boolean layoutDone;
    RelativeLayout.LayoutParams thumbParams;
    /**
     * Pixel widths captured after layout: the seek bar track minus 32dp, the minus button, and the
     * temperature label container.
     */
    int trackWidth, minusWidth, labelWidth;
    ImageView minusButton;
    private TextView temperature1Text, temperature2Text, messageText;
    private ViewGroup checkboxContainer, temperature2Container, thresholdContainer;
    private ImageView plusButton;
    private ViewGroup rootView;
    /**
     * Last seek bar progress from 0 to 100; onPause converts it to the stored threshold.
     */
    private int currentProgress;
    private CheckBox notificationCheckBox;
    private int thresholdPadding;
    private String fragmentTag = "TemperatureNotificationSettingsFragment";

    public TemperatureNotificationSettingsFragment() {
    }

    public static android.support.v4.app.Fragment newInstance(int cx, int cy) {
        android.support.v4.app.Fragment fragment = new TemperatureNotificationSettingsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("cx", cx);
        bundle.putInt("cy", cy);
        fragment.setArguments(bundle);
        return fragment;
    }

    // Toggles the notification setting, (un)registers the repeating alarm and starts or stops the service
    final void onCheckboxClicked(View view) {
        // The state on entry is the one being left: checked means disable and unchecked means
        // enable. The preference is committed synchronously before the alarm work, and the box is
        // flipped at the end.
        boolean checked = notificationCheckBox.isChecked();

        NotificationAlarmChecker checker = new NotificationAlarmChecker(getApp());
        if (checked) {
            preferences.edit().putBoolean("isNotificationEnable", false).commit();
            if (checker.isAlarmScheduled()) {
                Intent checkNotificationAlarm = new Intent(AlarmManagerHandler.ACTION_NOTIFICATION_ALARM);
                // Built with the same action and request code 0 as when scheduling, so it matches
                // the registered PendingIntent and cancel removes that alarm. Cancelling the
                // PendingIntent itself also drops it from the system.
                PendingIntent notificationAlarmIntent = PendingIntent.getBroadcast(checker.context, 0, checkNotificationAlarm, PendingIntent.FLAG_UPDATE_CURRENT);

                AlarmManager alarmManager = (AlarmManager) checker.context.getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(notificationAlarmIntent);
                notificationAlarmIntent.cancel();

                Log.i(TAG, "unregister alarm, it was registered previously");
            } else {
                Log.i(TAG, "alarm was not registered previously");
            }
        } else {
            preferences.edit().putBoolean("isNotificationEnable", true).commit();
            if (!checker.isAlarmScheduled()) {
                Intent checkNotificationAlarm = new Intent(AlarmManagerHandler.ACTION_NOTIFICATION_ALARM);
                PendingIntent notificationAlarmIntent = PendingIntent.getBroadcast(checker.context, 0, checkNotificationAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                // The first alarm fires one minute from now and then repeats every 60000 ms, which
                // is one minute; RTC_WAKEUP wakes the device for it.
                calendar.add(Calendar.MINUTE, 1);
                AlarmManager alarmManager = (AlarmManager) checker.context.getSystemService(Context.ALARM_SERVICE);
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 60000, notificationAlarmIntent);
                Log.i(TAG, "register alarm, not registered previously");
            } else {
                Log.i(TAG, "alarm already registered");
            }
        }

        // The checkbox still holds its entry state here, so this flip mirrors the branch above.
        // Disabling hides the threshold controls and message and stops the service; enabling shows
        // them and starts it.
        if (notificationCheckBox.isChecked()) {
            notificationCheckBox.setChecked(false);
            thresholdContainer.setVisibility(ViewGroup.INVISIBLE);
            messageText.setVisibility(ViewGroup.INVISIBLE);
            view.getContext().stopService(new Intent(view.getContext(), NotificationService.class));
        } else {
            thresholdContainer.setVisibility(ViewGroup.VISIBLE);
            notificationCheckBox.setChecked(true);
            messageText.setVisibility(ViewGroup.VISIBLE);
            view.getContext().startService(new Intent(view.getContext(), NotificationService.class));
        }
    }

    /**
     * Shifts a label container so that its centre sits over the seek bar thumb at progress i,
     * assuming 0-100 progress. Example with trackWidth 600, minusWidth 48, density 2, labelWidth
     * 60 and i 50: 300, plus 48 + 32 gives 380, minus 30 gives 350.
     */
    private void positionThumb(View view, int i) {
        thumbParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        thumbParams.leftMargin = (int) ((trackWidth / 100f) * i);
        // The 16dp offset is half of the 32dp taken out of trackWidth. The compound assignment
        // truncates the float sum back to int.
        thumbParams.leftMargin += minusWidth + 16 * density;
        // Subtracting half the label width centres the label on the computed point instead of
        // starting it there.
        thumbParams.leftMargin -= labelWidth * 0.5f;
        view.setLayoutParams(thumbParams);
        view.requestLayout();
    }

    // Maps a seek bar percentage (0-100) to 20-60 degrees Celsius, optionally converted to Fahrenheit
    private static int convertTemperature(int percent, String unit) {
        // Example: percent 50 gives 20 + 0.5 * 40 = 40, and percent 33 gives 33.2, which rounds
        // half up to 33.
        BigDecimal bigDecimal = BigDecimal.valueOf(20 + (percent / 100f) * 40);
        bigDecimal = bigDecimal.setScale(0, BigDecimal.ROUND_HALF_UP);
        int temperature = 0;

        if ("Celsius".equals(unit)) {
            temperature = bigDecimal.intValue();
        } else if ("Fahrenheit".equals(unit)) {
            // Fahrenheit is derived from the already rounded Celsius value, so 33 °C becomes 32 +
            // 59.4 = 91.4 and rounds to 91 °F. Any unit string other than these two returns 0.
            BigDecimal temperatureFahr = BigDecimal.valueOf(32 + (bigDecimal.intValue() * 1.8f));
            temperatureFahr = temperatureFahr.setScale(0, BigDecimal.ROUND_HALF_UP);
            temperature = temperatureFahr.intValue();
        }

        return temperature;
    }

    /**
     * Appends the degree sign and C or F to the converted value.
     */
    private static void setTemperatureLabel(TextView textView, int percent, boolean isCelsius) {
        if (isCelsius) {
            textView.setText(convertTemperature(percent, "Celsius") + "\u00b0C");
        } else {
            textView.setText(convertTemperature(percent, "Fahrenheit") + "\u00b0F");
        }
    }

    /**
     * Both labels show the same threshold, one in Celsius and one in Fahrenheit, and both move
     * with the thumb.
     */
    private void updateLabels(int percent) {
        setTemperatureLabel(temperature1Text, percent, true);
        setTemperatureLabel(temperature2Text, percent, false);

        positionThumb(temperature1Container, percent);
        positionThumb(temperature2Container, percent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        thresholdPadding = getResources().getDimensionPixelSize(R.dimen.threshold_padding);

        // Inflated without a parent, so the root's XML layout parameters are not applied.
        ViewGroup vgContainer = (ViewGroup) inflater.inflate(R.layout.fragment_temperature_notification_settings, null);
        rootView = vgContainer;

        registerAnimation(vgContainer);
        getApp().getTracker().setScreenName(fragmentTag);

        checkboxContainer = (ViewGroup) vgContainer.findViewById(R.id.vgCheckboxNotification);
        thresholdContainer = (ViewGroup) vgContainer.findViewById(R.id.vgThresholdContainer);
        notificationCheckBox = (CheckBox) vgContainer.findViewById(R.id.cbEnableNotification);
        messageText = (TextView) vgContainer.findViewById(R.id.tvMessage);
        minusButton = (ImageView) vgContainer.findViewById(R.id.ivMinus);
        plusButton = (ImageView) vgContainer.findViewById(R.id.ivPlus);
        temperature1Text = (TextView) vgContainer.findViewById(R.id.tvTemperature1);
        temperature2Text = (TextView) vgContainer.findViewById(R.id.tvTemperature2);
        temperature1Container = (ViewGroup) vgContainer.findViewById(R.id.tvTemperature1Container);
        temperature2Container = (ViewGroup) vgContainer.findViewById(R.id.tvTemperature2Container);
        temperatureSeekBar = (SeekBar) vgContainer.findViewById(R.id.sbTemperature);

        // The thumb and the progress drawable are tinted green with SRC_IN, which keeps each
        // drawable's shape and replaces its colour.
        Drawable thumb = getResources().getDrawable(R.drawable.plus);
        thumb.setColorFilter(getResources().getColor(R.color.green), PorterDuff.Mode.SRC_IN);
        temperatureSeekBar.setThumb(thumb);
        temperatureSeekBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.green), PorterDuff.Mode.SRC_IN);

        // A tap anywhere on the checkbox row runs the toggle; the row view passed in is used only
        // for its context.
        checkboxContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCheckboxClicked(view);
            }
        });

        minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap moves 3 percent, which is 1.2 °C. SeekBar clamps progress to its range,
                // and the change triggers onProgressChanged.
                temperatureSeekBar.setProgress(temperatureSeekBar.getProgress() - 3);
            }
        });

        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                temperatureSeekBar.setProgress(temperatureSeekBar.getProgress() + 3);
            }
        });

        temperatureSeekBar.setOnSeekBarChangeListener(this);

        vgContainer.findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Widths are zero until the view is laid out, so the saved threshold and the label
        // positions are applied from a one-shot global layout listener.
        if (!layoutDone) {
            final View view = rootView;
            ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    layoutDone = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        // Removed on the first call so the restore runs once for this view; the
                        // older method name is used below API 16.
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    minusWidth = minusButton.getWidth();
                    // Taking 32dp off the seek bar width leaves the usable track, and all label
                    // offsets are computed from it.
                    trackWidth = temperatureSeekBar.getWidth() - (int) (32 * density);
                    labelWidth = temperature1Container.getWidth();

                    int threshold = preferences.getInt("temperatureThreshold", 40);
                    // Inverts the 20-60 °C mapping. The default 40 °C gives (20 / 40) * 100 = 50
                    // percent; 33 °C gives 32.5, truncated to 32, which maps back to 32.8 and
                    // rounds to 33.
                    int percent = (int) (((threshold - 20f) / 40f) * 100);
                    updateLabels(percent);
                    // setProgress fires onProgressChanged, which records currentProgress and
                    // positions the labels again.
                    temperatureSeekBar.setProgress(percent);
                }
            });
        }

        // The checkbox is set to the opposite state so that the toggle below restores the stored one
        boolean isNotificationEnable = preferences.getBoolean("isNotificationEnable", true);
        notificationCheckBox.setChecked(!isNotificationEnable);

        // Sets the alarm, the service and the visibility of the threshold controls to match the
        // stored flag.
        onCheckboxClicked(notificationCheckBox);

        return vgContainer;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A new view needs its slider set from the stored threshold again.
        layoutDone = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the threshold as whole degrees Celsius, the unit the layout listener reads it
        // back in; apply writes it in the background.
        preferences.edit().putInt("temperatureThreshold", convertTemperature(currentProgress, "Celsius")).apply();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs for user drags, button taps and the restore after layout alike, since fromUser is
        // not checked.
        currentProgress = progress;
        updateLabels(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

}
