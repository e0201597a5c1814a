/*
 * Shows an acknowledgement screen whose text is built as one styled string from localized
 * resources, with a back button that calls onBackPressed. newInstance stores the given cx and cy
 * in the arguments bundle. onCreateView inflates the layout, passes it to registerAnimation and
 * reports the screen name to the app tracker before filling in the text.
 */
package com.dorvirel.cooling.master.device.heat;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SpecialThanksFragment extends CircleFragment implements View.OnClickListener {

    public static final String TAG = SpecialThanksFragment.class.getSimpleName();
    private SharedPreferences preferences;
    private ViewGroup rootView;
    private float density;
    private TextView thanksText;
    private String fragmentTag = "SpecialThanksFragment";

    public SpecialThanksFragment() {
    }

    /**
     * Values go into arguments rather than constructor parameters because the framework recreates
     * fragments through the empty constructor and restores only the bundle.
     */
    public static android.support.v4.app.Fragment newInstance(int cx, int cy) {
        android.support.v4.app.Fragment fragment = new SpecialThanksFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("cx", cx);
        bundle.putInt("cy", cy);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // One dp converted to pixels, which is the screen density factor.
        density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());

        // Inflated with no parent, so the root's layout parameters from the XML are not applied.
        View vgContainer = inflater.inflate(R.layout.fragment_special_thanks, null);
        rootView = (ViewGroup) vgContainer;

        registerAnimation(vgContainer);
        getApp().getTracker().setScreenName(fragmentTag);


        thanksText = (TextView) vgContainer.findViewById(R.id.tvThanksTo);

        vgContainer.findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Highlights the translator's name in the thanks text
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append(getString(R.string.special_gratitude_to) + " ");
        // pos marks where the highlighted part starts, so the span covers only the text appended
        // next.
        int pos = spannableStringBuilder.length();
        spannableStringBuilder.append(getString(R.string.niteesh_jangid));
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.red_special_thanks));
        // SPAN_EXCLUSIVE_EXCLUSIVE stops the colour from spreading to text inserted at either
        // edge, so the suffix appended afterwards stays uncoloured.
        spannableStringBuilder.setSpan(foregroundColorSpan, pos, spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The suffix is joined from separate strings with spaces between them, so its word order
        // follows the order of these resources, not a single translated sentence.
        spannableStringBuilder.append(" " + getString(R.string.for_) + " " + getString(R.string.hindi) + " " + getString(R.string.translation));
        thanksText.setText(spannableStringBuilder);

        return vgContainer;
    }

    @Override
    public void onClick(View view) {
    }

}
