/*
 * Inflates the log in layout, publishes its language flag and phone prefix views through static
 * fields, and sends taps to one country dialog whose who_called argument tells it which part
 * asked. The static view fields are set again on every onCreateView, so they point at the views of
 * the screen inflated last. telephone_iso is never set in this class.
 */
package com.example.kostas.iqtaxi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * The log in screen: the language flag (ChooseCountryDialogFragment who_called 4, which saves the
 * language and restarts the activity) and the phone country prefix and flag (who_called 5). The
 * dialog writes the static fields below.
 */
public class LogInFragment extends Fragment {

    /**
     * Null until the first onCreateView, since static fields start as null. Any code that writes
     * these fields can only reach views after this screen has been inflated once.
     */
    public static ImageView language_flag_image;
    public static String telephone_iso;
    public static TextView telephone_prefix;
    public static ImageView telephone_flag;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_log_in, container, false);
        language_flag_image = (ImageView) rootView.findViewById(R.id.login_language_flag);
        telephone_prefix = (TextView) rootView.findViewById(R.id.login_telephone_prefix);
        telephone_flag = (ImageView) rootView.findViewById(R.id.login_telephone_flag);

        language_flag_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choose_country(4);
            }
        });

        // One listener is shared by the prefix text and the phone flag, so a tap on either opens
        // the dialog with who_called 5.
        View.OnClickListener choose_prefix = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choose_country(5);
            }
        };
        telephone_prefix.setOnClickListener(choose_prefix);
        telephone_flag.setOnClickListener(choose_prefix);
        return rootView;
    }

    /**
     * who_called travels in the dialog's argument bundle under the key "who_called". The dialog is
     * shown with the activity's framework fragment manager, not this fragment's child manager,
     * under the tag "choose_country".
     */
    private void choose_country(int who_called) {
        ChooseCountryDialogFragment dialog = new ChooseCountryDialogFragment();
        Bundle args = new Bundle();
        args.putInt("who_called", who_called);
        dialog.setArguments(args);
        dialog.show(getActivity().getFragmentManager(), "choose_country");
    }
}
