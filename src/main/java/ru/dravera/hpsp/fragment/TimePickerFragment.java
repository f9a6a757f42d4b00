/*
 * Shows a time picker dialog preset to the current hour and minute, in 24-hour or 12-hour form
 * following the device setting. The chosen time goes to the hosting activity, which must implement
 * OnTimeSetListener.
 */
package ru.dravera.hpsp.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment {
    private TimePickerDialog.OnTimeSetListener mTimeSetListener;

    /**
     * Attaching to any other activity throws at once. The listener is cleared in onDetach, so no
     * reference to a detached activity is kept.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof   TimePickerDialog.OnTimeSetListener) {
            mTimeSetListener =   (TimePickerDialog.OnTimeSetListener) activity;
        } else {
            throw new RuntimeException(activity.toString()+" must implement TimePickerDialog.OnTimeSetListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        return new   TimePickerDialog(getActivity(), mTimeSetListener, hour, minute,   DateFormat.is24HourFormat(getActivity()));
    }
    public void onDetach() {
        super.onDetach();
        mTimeSetListener = null;
    }
}
