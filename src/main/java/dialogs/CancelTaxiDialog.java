/*
 * Copies the comment text into a field so it outlives the dialog's view, and records in ok_pressed
 * whether OK closed the dialog. OK sets the flag and calls dismiss(); onDismiss then copies the
 * text and forwards to the listener only when the flag is set. The listener must be set before the
 * dialog closes, and getComments() has the typed text only after onDismiss has run.
 */
package dialogs;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import gr.iqs.apollon.R;

/**
 * Asks for the comments of a taxi cancellation. It shows the taxi number ("carNO"); closing it
 * with OK calls the listener set with setOnDismissListener, which reads getComments(). Back or a
 * tap outside closes it and calls nothing.
 */
public class CancelTaxiDialog extends DialogFragment {

    private DialogInterface.OnDismissListener on_dismiss_listener;
    private EditText comments_text;
    /**
     * Starts empty, so getComments() returns "" until onDismiss has copied the text.
     */
    private String comments = "";
    /**
     * Only the OK button's click sets this.
     */
    private boolean ok_pressed = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_cancel_taxi, container, false);
        TextView car_no = (TextView) rootView.findViewById(R.id.cancel_taxi_car_no);
        comments_text = (EditText) rootView.findViewById(R.id.cancel_taxi_comments);
        Button ok_button = (Button) rootView.findViewById(R.id.cancel_taxi_ok);

        // With no arguments, or no carNO, the label shows an empty car number rather than failing.
        String car = getArguments() != null ? getArguments().getString("carNO", "") : "";
        // cancel_taxi_car_no is a format string, and car fills its placeholder.
        car_no.setText(getString(R.string.cancel_taxi_car_no, car));

        ok_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before dismiss(), because dismiss() leads to onDismiss, which reads this
                // flag.
                ok_pressed = true;
                dismiss();
            }
        });
        return rootView;
    }

    public String getComments() {
        return comments;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        // Kept in a field rather than given to the Dialog, so onDismiss can decide whether to call
        // it.
        on_dismiss_listener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The text is read here, while the view still exists, for the listener's getComments().
        if (comments_text != null) {
            comments = comments_text.getText().toString();
        }
        super.onDismiss(dialog);
        // Only OK cancels the taxi.
        if (on_dismiss_listener != null && ok_pressed) {
            on_dismiss_listener.onDismiss(dialog);
        }
    }
}
