package Adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.kostas.iqtaxi.MapContainerFragment;

import definitions.CallDataHandler;

import dialogs.CancelTaxiDialog;

import gr.iqs.apollon.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import objects.CallResult;

/**
 * This class is used to display the details of each coming taxi of a call:
 * the taxi number, plate, type, distance and (if available) the driver's phone,
 * together with the car image and the message/cancel buttons.
 * And return a View for each row.
 */
public class ComingTaxisAdapter extends ArrayAdapter
{
    // Where the class is created.
    private final WeakReference<Activity> activity;

    // Coming Taxis Details.
    private ArrayList<CallResult> car_details;

    /**
     * Log tag for this adapter; debug() below discards its messages.
     */
    private static final String TAG = "ComingTaxisAdapter";

    /**
     * ResourceId is handed to ArrayAdapter, but getView inflates R.layout.call_results_row itself,
     * so rows always use that layout.
     */
    public ComingTaxisAdapter(Activity context, int ResourceId, ArrayList<CallResult> car_details)
    {
        super(context, ResourceId, car_details);
        // The same list reference is given to super, so items added or removed through the adapter
        // are the ones getView reads here.
        this.car_details = car_details;

        // Store the activity as a WeakReference.
        activity = new WeakReference<Activity>(context);
    }

    /**
     * Builds one row per coming taxi. Rows are recycled, so every visibility, image, layout param
     * and listener that can differ between taxis must be set on each call.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Declare the LayoutInflater.
        LayoutInflater inflater;

        // Variables.
        final String
                _car, _car_distance,
                driver_id, PhoneNumber, taxi_call_id;
        // These stay non-final because the "Unknown" checks below may blank them; the final ones
        // are captured by the click listeners.
        String
                _car_plate, _car_type,
                item = "";
        // Boxed value; the status comparisons below unbox it, so getTaxi_status must not return
        // null here.
        Integer _car_status;

        // Get the Car NO, Plate No, Car Type, Car distance, Status.
        _car          = car_details.get(position).getTaxi_no();
        // Any plate containing "Unknown" is blanked, not just an exact match. The format then
        // leaves a double space, e.g. "Taxi: 12  Sedan" if taxi_word resolves to "Taxi".
        _car_plate    = car_details.get(position).getPlate_no();
        _car_type     = car_details.get(position).getTaxi_type();
        _car_distance = car_details.get(position).getDistance();
        driver_id     = car_details.get(position).getDriver_id();

        // Get the driver's phone.
        PhoneNumber = car_details.get(position).getDriver_phone();
        // Discarded by debug(); the phone is still used for the contact layout, the dialer and the
        // third text line.
        debug("getDriver_phone: " + PhoneNumber);

        // Get the Status of the taxi (if available).
        _car_status = car_details.get(position).getTaxi_status();

        // Get the Taxi Call ID.
        taxi_call_id = car_details.get(position).getTaxi_call_id();

        // Check if plate number is unknown.
        if (_car_plate.contains("Unknown"))
            _car_plate = "";

        // Check if type is unknown.
        if (_car_type.contains("Unknown"))
            _car_type = "";

        // Construct the message for every coming taxi.
        item = String.format(Locale.US, "%s: %s %s %s",
                        getContext().getResources().getString(R.string.taxi_word),
                        _car,
                        _car_plate,
                        _car_type);

        // Store the last coming car details.
        CallDataHandler.save_call_taxi_num(getContext(), _car);

        // Check if we have a view or not.
        if(convertView == null)
        {
            // Instantiate the Inflater and row view.
            inflater = LayoutInflater.from(getContext());
            // Passing parent with attachToRoot false gives the row the parent's layout params
            // without adding it, since the ListView adds the returned view itself.
            convertView = inflater.inflate(R.layout.call_results_row, parent, false);
        }

        //region Assign Element Positions.
            /*
                Assign to a new *_pos variable the position
                of each Resource.
             */

        // Suspended big text position.
        TextView suspended_text      = (TextView) convertView.findViewById(R.id.call_res_row_details);
        TextView suspended_text_plno = (TextView) convertView.findViewById(R.id.taxi_no);

        // Car Depiction Image of one third of the row.
        ImageView car_pic = (ImageView) convertView.findViewById(R.id.call_res_row_image);
        // The tag is rewritten on each bind, so a recycled row always carries its current
        // position.
        car_pic.setTag("coming_car_image" + position);

        // Position of taxi number.
        suspended_text_plno.setText(_car);
        suspended_text_plno.setTag("coming_car_number" + position);

        // SMS/MSG text and image position.
        ImageView msgImage = (ImageView) convertView.findViewById(R.id.call_res_row_msg);
        TextView msgText   = (TextView) convertView.findViewById(R.id.call_res_row_msg_title);

        // Phone layout and image position.
        LinearLayout phoneLayout = (LinearLayout) convertView.findViewById(R.id.phoneLayout);
        ImageView phoneImage = (ImageView) convertView.findViewById(R.id.call_res_row_phone);

        // Cancel Button Position.
        LinearLayout cancel_pos = (LinearLayout) convertView.findViewById(R.id.call_res_row_cancel_linear);
        cancel_pos.setTag("coming_car_cancel" + position);
        //endregion

        //region Toggle Phone option if available.
        // Check if there is something.
        if(PhoneNumber.length() > 0) {
            // Hide the phone layout.
            phoneLayout.setVisibility(View.INVISIBLE);

            // Change resources for the MSG layout.
            msgImage.setImageResource(R.drawable.phone_message);
            // With a phone number the message button opens the call-or-message choice in its
            // listener below.
            msgText.setText(R.string.contact_word);
        }
        else {
            // Hide the phone layout.
            phoneLayout.setVisibility(View.INVISIBLE);

            // Change resources for the MSG layout.
            msgImage.setImageResource(R.drawable.contact_call);
            // Without a phone number the message button sends a message directly.
            msgText.setText(R.string.message_word);
        }

        //endregion

        // Check for taxi status to see if it has arrived.
        if (_car_status == 3 || _car_status == 254) { // Car has arrived.
            // Change picture and text to car already arrived.
            car_pic.setImageResource(R.drawable.tick_circle);

            // Resize image to fit better.
            int height = (int) getContext().getResources().getDimension(R.dimen.call_row_tick_height);
            // getDimension returns pixels as a float; the cast truncates. New params carry none of
            // the XML layout rules, in this branch and in the other.
            RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height);
            // Both branches replace the params so a recycled row never keeps the tick height of an
            // arrived taxi.
            car_pic.setLayoutParams(newParams);

            // Hide the cancel button.
            cancel_pos.setVisibility(View.INVISIBLE);

            // Hide the taxi number.
            suspended_text_plno.setVisibility(View.INVISIBLE);
        }
        else { // Car on the way to pick-up.
            // Normal image and text.
            car_pic.setImageResource(R.drawable.coming_taxi2x);

            // Fix any configured parameter by default to MATCH_PARENT.
            RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Restores full height after a row that previously showed the arrived tick.
            car_pic.setLayoutParams(newParams);

            // Show the cancel button.
            cancel_pos.setVisibility(View.VISIBLE);

            // Show the taxi number.
            suspended_text_plno.setVisibility(View.VISIBLE);
        }

        // Click listener.
        phoneImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL only opens the dialer with the number filled in; it places no call.
                Intent my_intent = new Intent();
                my_intent.setAction(Intent.ACTION_DIAL);
                my_intent.setData(Uri.parse("tel:" + PhoneNumber));
                getContext().startActivity(my_intent);
            }
        });

        // Message send listener.
        msgImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            /*
                Check if we have a phone number or not. If we have,
                show a pop-up with appropriate message and choice.
                In order to dial the number (choice 0) or send a message
                (choice 1).
             */
                if(PhoneNumber.length() > 0) {
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1);
                    // The order of these adds fixes the `which` values handled below: 0 dials, 1
                    // sends a message.
                    adapter.add(getContext().getString(R.string.call_driver));
                    adapter.add(getContext().getString(R.string.send_message));

                    // Show the alert dialog.
                    new AlertDialog.Builder(getContext())
                            .setTitle("")
                            .setAdapter(adapter, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Route based on choice.
                                    switch (which) {
                                        case 0: // Action call.
                                            Intent my_intent = new Intent();
                                            my_intent.setAction(Intent.ACTION_DIAL);
                                            // resolveActivity checks the plain intent, not the
                                            // chooser; when no app handles it, nothing is shown.
                                            my_intent.setData(Uri.parse("tel:" + PhoneNumber));

                                            // Show the Android chooser for my_intent
                                            Intent chooser = Intent.createChooser(my_intent, getContext().getString(R.string.choose_dialer));

                                            // Check if any apps are available
                                            if (my_intent.resolveActivity(getContext().getPackageManager()) != null) {
                                                // Start the dialer app
                                                getContext().startActivity(chooser);
                                            }
                                            break;

                                        case 1: // Send message.
                                            // Use send_message_to_driver of MapContainerFragment.
                                            MapContainerFragment.send_message_to_driver(_car, taxi_call_id, "0");
                                            // Same call and arguments as the direct path used when
                                            // there is no phone number.
                                            break;

                                        default:
                                            break;
                                    }
                                }
                            }).setNegativeButton(getContext().getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                                // The dialog is built non-cancelable, so this button or an item
                                // choice is the only way to close it.
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    debug("Clicked Cancel");
                                }
                            }).setCancelable(false).create().show();
                }
                else {
                    // Use send_message_to_driver of MapContainerFragment.
                    debug("Msg to " + position);
                    // position is captured by the listener, so it must stay unassigned in getView.
                    MapContainerFragment.send_message_to_driver(_car, taxi_call_id, "0");
                }
            }
        });

        // Click listener.
        cancel_pos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Values are those captured at bind time, not re-read from car_details on click.
                debug(String.format(Locale.US, "Cancel call %s at position %d", _car, position));

                // Dialog asking for the cancellation comments.
                final CancelTaxiDialog cancelTaxiDialog = new CancelTaxiDialog();

                // Send info to the custom dialog.
                Bundle data = new Bundle();
                // "carNO" is the key the taxi number travels under to CancelTaxiDialog; renaming
                // it on one side only loses the value.
                data.putString("carNO", _car);
                cancelTaxiDialog.setArguments(data);

                // Use custom style.
                cancelTaxiDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);

                // Set On Dismiss.
                cancelTaxiDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    // The dialog calls this listener only when its OK button closes it.
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Get Comments.
                        String cancelComments = cancelTaxiDialog.getComments();

                        // Print in a simple way the comments.
                        System.out.println("COMMENTS");
                        System.out.println(cancelComments);

                        // Cancel the Taxi.
                        debug("taxi_call_id: " + taxi_call_id);
                        // taxi_call_id and driver_id come from the row as it was when this
                        // listener was attached.
                        MapContainerFragment.cancel_taxi(getContext(), taxi_call_id, cancelComments, _car, driver_id);
                    }
                });

                // Show the Cancel Taxi Dialog.
                cancelTaxiDialog.show(activity.get().getFragmentManager(), "cancel_taxi_dialog_fragment");
            }
        });

        // Add distance to a string and display it.
        String a_car = String.format(Locale.US, "%s: %s",
                            getContext().getResources().getString(R.string.distance_word),
                            _car_distance);
        // Two lines, e.g. "Taxi: 12 ABC-123 Sedan\nDistance: 1.2 km" if the resources resolve to
        // those words.
        a_car = String.format(Locale.US, "%s\n%s", item, a_car);

        // Check if we are adding the contact_number.
        if(PhoneNumber.length() > 0) {
            // Dynamic layout for driver's phone.
            String driverPhone = String.format(Locale.US, "%s: %s",
                    getContext().getResources().getString(R.string.contact_us_phone),
                    PhoneNumber);
            // The phone becomes a third line only when the number is non-empty.
            a_car = String.format(Locale.US, "%s\n%s", a_car, driverPhone);
        }
        suspended_text.setText(a_car);

        // Return the convertView which contains the information.
        return convertView;
    }

    /**
    * @param message
    * Debug message, currently discarded.
    */
    private void debug(String message) {
    }
}
