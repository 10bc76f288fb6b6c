package at.jst.fireyak.addhydrant;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import at.jst.fireyak.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * Picks the survey date of a water point. The date is written as yyyy-MM-dd (the form of the
 * survey:date tag) into AddWaterPoi's poisurvey, and button_clear is shown to remove it again.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar c = Calendar.getInstance();
        return new DatePickerDialog(getActivity(), this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        ((TextView) getActivity().findViewById(R.id.poisurvey)).setText(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day));
        getActivity().findViewById(R.id.button_clear).setVisibility(View.VISIBLE);
    }
}
