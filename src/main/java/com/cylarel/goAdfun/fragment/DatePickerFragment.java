/*
 * Shows a themed date picker dialog that opens on today's date and passes the chosen date to a
 * registered listener as zero-padded year, month and day strings.
 */
package com.cylarel.goAdfun.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private DatePickerFragmentListener datePickerFragmentListener;

    public void setDatePickerFragmentListener(DatePickerFragmentListener listener) {
        this.datePickerFragmentListener = listener;
    }

    public interface DatePickerFragmentListener {
        void onDateSet(DatePicker view, String year, String month, String day);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        final DatePickerDialog datePicker = new DatePickerDialog(
                getActivity(), //-> 테마를 적용.
                android.R.style.Theme_Holo_Light_Dialog_NoActionBar,
                this, year, month, day);
        // A transparent window background leaves only the themed picker content visible.
        datePicker.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return datePicker;

    }


    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        String y = String.valueOf(year);
        // Calendar months are zero-based, so March arrives as 2 and becomes "3", then "03" after
        // padding.
        String m = String.valueOf(monthOfYear+1);
        String d = String.valueOf(dayOfMonth);
        // Only single-digit values get a leading zero, so a four-digit year passes through
        // unchanged.
        if (y.length() == 1) {
            y = "0" + y;
        }
        if (m.length() == 1) {
            m = "0" + m;
        }
        if (d.length() == 1) {
            d = "0" + d;
        }
        // With no listener set, the selection is dropped.
        if(datePickerFragmentListener != null)
            datePickerFragmentListener.onDateSet(view, y, m, d);
    }

}
