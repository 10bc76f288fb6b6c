/*
 * Shows the input form for the hose-line calculation and keeps its values in the default
 * SharedPreferences between visits. On creation it loads the stored spinner position, input and
 * output pressure and tube length over built-in defaults, then fills the spinner and text fields.
 * The getters parse the fields and return 0 for unparsable text; reading the input pressure also
 * writes all current values back. A spinner listener turns the selected row into flow_pressure,
 * and showDetails opens a details fragment in a container chosen by orientation.
 */
package at.jst.fireyak.hydrocalculate.Fragments;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import at.jst.fireyak.R;

public class CalculateFragment extends Fragment {

    /**
     * Flow loss for the selected spinner row; 1.1 matches the default row 4.
     */
    public double flow_pressure = 1.1;
    Spinner spinner;
    int default_spinner_selection = 4;
    double default_input_pressure = 1.5;
    double default_output_pressure = 10;
    double default_tube_length = 20;

    EditText inputpressure;
    EditText outputpressure;
    EditText tubelength;
    SharedPreferences preferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
            // Without a stored selection the spinner starts at position 4.
            if (preferences.contains("CALCULATE_SPINNER_SELECTION")) {
                default_spinner_selection = preferences.getInt("CALCULATE_SPINNER_SELECTION", 0);
            }
            // A missing entry parses "" and throws NumberFormatException, which skips every
            // remaining preference in this block, so a missing input pressure also leaves the
            // stored output pressure and tube length unused. A stored 0 keeps the default.
            if (Double.parseDouble(preferences.getString("CALCULATE_INPUT_PRESSURE","")) != 0) {
                // The check parses the raw text, while the assignment first turns a comma into a
                // dot; storeValues writes through string concatenation, which uses a dot.
                default_input_pressure = Double.parseDouble(preferences.getString("CALCULATE_INPUT_PRESSURE", "").replace(",", "."));
            }
            if (Double.parseDouble(preferences.getString("CALCULATE_OUTPUT_PRESSURE","")) != 0) {
                default_output_pressure = Double.parseDouble(preferences.getString("CALCULATE_OUTPUT_PRESSURE", "").replace(",", "."));
            }
            // Tube length is stored as a long, so a fractional length comes back truncated, e.g.
            // 20.5 is saved as 20.
            if (preferences.getLong("CALCULATE_TUBE_LENGTH", 0) != 0) {
                default_tube_length = preferences.getLong("CALCULATE_TUBE_LENGTH", 0);
            }
        }catch (NumberFormatException e){
            // no stored values yet: keep the defaults
        }
        View rootView = inflater.inflate(R.layout.layout_hydrocalculate, container, false);
        setSpinner(rootView);
        setEdittext(rootView);
        getActivity().setTitle("Löschleitungsberechnung");
        return rootView;
    }

    private void setSpinner(View rootView){
        spinner = (Spinner) rootView.findViewById(R.id.flow_spinner);
        spinner.setOnItemSelectedListener(new YourItemSelectedListener());
        spinner.setSelection(default_spinner_selection);
    }

    private void setEdittext(View rootView) {
        inputpressure = (EditText) rootView.findViewById(R.id.inputpressure);
        // Shows a whole number when the first two decimals are zero: 10.0 gives "10", 1.5 gives
        // (int)(0.5*100) = 50 and so "1.5", and 1.004 is shown as "1".
        if ((int) ((default_input_pressure - (int) default_input_pressure) * 100) == 0) {
            inputpressure.setText("" + (int) default_input_pressure, TextView.BufferType.EDITABLE);
        }else {
            inputpressure.setText("" + default_input_pressure, TextView.BufferType.EDITABLE);
        }

        outputpressure = (EditText) rootView.findViewById(R.id.outputpressure);
        if ((int) ((default_output_pressure - (int) default_output_pressure) * 100) == 0) {
            outputpressure.setText("" + (int)default_output_pressure, TextView.BufferType.EDITABLE);
        }else {
            outputpressure.setText("" + default_output_pressure, TextView.BufferType.EDITABLE);
        }

        tubelength = (EditText) rootView.findViewById(R.id.tube);
        if ((int) ((default_tube_length - (int) default_tube_length) * 100) == 0) {
            tubelength.setText("" + (int)default_tube_length, TextView.BufferType.EDITABLE);
        }else {
            tubelength.setText("" + default_tube_length, TextView.BufferType.EDITABLE);
        }
    }

    /**
     * Accepts a comma as decimal separator and returns 0 for unparsable text. As a side effect it
     * saves every current input through storeValues, so calling it saves the form.
     */
    public double getinputpressure() {
        double result = 0;
        String pressure = inputpressure.getText().toString();
        if (pressure != null) {
            try {
                result = Double.parseDouble(pressure.toString().replace(',', '.'));
            } catch (NumberFormatException e) {
            }
        }
        storeValues(result);
        return result;
    }

    /**
     * Parses the same way as the input pressure but stores nothing. storeValues calls this getter
     * and gettube, so neither may call storeValues back without endless recursion.
     */
    public double getoutputpressure() {
        double result = 0;
        String pressure = outputpressure.getText().toString();
        if (pressure != null) {
            try {
                result = Double.parseDouble(pressure.toString().replace(',', '.'));
            } catch (NumberFormatException e) {
            }
        }
        return result;
    }


    /**
     * Returns the typed length, or 0 when the text does not parse.
     */
    public double gettube() {
        double length = 0;
        String lengthstring = tubelength.getText().toString();
        if (lengthstring != null) {
            try {
                length = Double.parseDouble(lengthstring.toString().replace(',', '.'));
            } catch (NumberFormatException e) {}
        }
        return length;
    }


    /**
     * Passes the integer results as the arguments "tube", "distance" and "elevation" to a new
     * CalculationDetailsFragment, replacing any earlier one tagged "Calculationdetails".
     */
    public void showDetails(int tube, int distance, int elevation) {


        Bundle details = new Bundle();
        details.putInt("tube", tube);
        details.putInt("distance", distance);
        details.putInt("elevation", elevation);

        Fragment f = new CalculationDetailsFragment();
        f.setArguments(details);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Portrait uses the slide-up container; any other orientation uses the villages container.
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            transaction.replace(R.id.content_slideup, f, "Calculationdetails");
        }else {
            transaction.replace(R.id.villages, f, "Calculationdetails");
        }

        transaction.commit();
    }

    /**
     * Maps spinner rows 0 to 7 to fixed flow values; a position outside that range leaves
     * flow_pressure unchanged.
     */
    public class YourItemSelectedListener implements AdapterView.OnItemSelectedListener {

        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            switch (pos) {
                case 0:
                    flow_pressure = 0;
                    break;
                case 1:
                    flow_pressure = 0.1;
                    break;
                case 2:
                    flow_pressure = 0.2;
                    break;
                case 3:
                    flow_pressure = 0.7;
                    break;
                case 4:
                    flow_pressure = 1.1;
                    break;
                case 5:
                    flow_pressure = 1.7;
                    break;
                case 6:
                    flow_pressure = 2.5;
                    break;
                case 7:
                    flow_pressure = 4.5;
                    break;
            }
            Log.d("Spinner", parent.getItemAtPosition(pos).toString());
        }

        public void onNothingSelected(AdapterView parent) {
            // Do nothing.
        }
    }

    /**
     * Saves the spinner position, the passed input pressure, the re-parsed output pressure and the
     * truncated tube length; commit writes synchronously.
     */
    public void storeValues(double inputpressure){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("CALCULATE_SPINNER_SELECTION", spinner.getSelectedItemPosition());
        editor.putString("CALCULATE_INPUT_PRESSURE", inputpressure + "");
        editor.putString("CALCULATE_OUTPUT_PRESSURE", getoutputpressure() + "");
        editor.putLong("CALCULATE_TUBE_LENGTH", (long) gettube());
        editor.commit();
    }
}
