package Adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import gr.iqs.apollon.R;

import java.util.ArrayList;

/*
    This class is used to create the return view for each row
    element of the contact ListView on the "Contact Us" activity.

 */
public class ContactUsAdapter extends ArrayAdapter {
    /**
     * 1 phone, 2 website, 3 email; any other value sets neither text nor image, and clicks do
     * nothing.
     */
    private int type;
    private ArrayList<String> text_array;

    /**
     * The list is shared with ArrayAdapter, and the type applies to every row alike.
     */
    public ContactUsAdapter(Context context, int ResourceId, ArrayList<String> text_array, int _type)
    {
        super(context, ResourceId, text_array);
        this.text_array = text_array;
        this.type = _type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Declare the LayoutInflater.
        LayoutInflater inflater;

        final String
                text = this.text_array.get(position);

        // Check if we have a view or not.
        if (convertView == null)
        {
            // Instantiate the Inflater and row view.
            inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.contact_us_row, parent, false);
        }

        TextView row_text = (TextView) convertView.findViewById(R.id.contact_us_row_text);
        ImageView row_image = (ImageView) convertView.findViewById(R.id.contact_us_row_photo);

        // Check the type to set the appropriate resources for each one.
        switch (this.type) {
            // Phone
            case 1:
                String formatted_number = "";
                // Display only. "00302101234567" is shown as "+302101234567"; dialing still uses
                // the raw text. replaceFirst removes the leading pair because it sits at index 0.
                if (text.indexOf("00") == 0) // Leading "00" shown as "+"
                    formatted_number = "+" + text.replaceFirst("00", "");
                else
                    formatted_number = text;
                row_text.setText(formatted_number);
                row_image.setImageResource(R.drawable.contact_us_phone_icon_d);
                break;

            // Website
            case 2:
                row_text.setText(text);
                row_image.setImageResource(R.drawable.contact_us_website_icon_d);
                break;

            // Email
            case 3:
                row_text.setText(text);
                row_image.setImageResource(R.drawable.contact_us_email_icon_d);
                break;
        }

        // The listener is set on each bind so a recycled row acts on its current text.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (type)
                {
                    // Phone
                    case 1:
                        Log.i("IQTaxi","Call: " + text);
                        Intent my_intent = new Intent();
                        my_intent.setAction(Intent.ACTION_DIAL);
                        // ACTION_DIAL opens the dialer with the number filled in; the user still
                        // has to place the call.
                        my_intent.setData(Uri.parse("tel:" + text));

                        // Show the Android chooser for my_intent
                        Intent chooser = Intent.createChooser(my_intent, getContext().getString(R.string.choose_dialer));

                        // Check if any apps are available
                        if(my_intent.resolveActivity(getContext().getPackageManager())!= null) {
                            // Start the dialer app
                            getContext().startActivity(chooser);
                        }
                        break;

                    // Website
                    case 2:
                        Log.i("IQTaxi","Website: " + text);
                        // The text is parsed as given, so it needs its own scheme for a browser to
                        // resolve it.
                        my_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(text));

                        // The chooser is started only if some app handles the plain intent;
                        // otherwise the click does nothing.
                        chooser = Intent.createChooser(my_intent, getContext().getString(R.string.choose_browser));

                        // Check if any apps are available
                        if(my_intent.resolveActivity(getContext().getPackageManager())!= null) {
                            // Start the browser app
                            getContext().startActivity(chooser);
                        }
                        break;

                    // Email
                    case 3:
                        // ACTION_SENDTO with a mailto: URI limits the resolved apps to mail
                        // clients.
                        Log.i("IQTaxi","Email: " + text);

                        // Create email intent.
                        Intent intent = new Intent(Intent.ACTION_SENDTO);

                        // Set email address data in intent data.
                        intent.setData(Uri.parse("mailto:" + text));

                        // Show the Android chooser for the intent
                        chooser = Intent.createChooser(intent, getContext().getString(R.string.choose_mail_client));

                        // Check if any apps are available
                        if(intent.resolveActivity(getContext().getPackageManager())!= null) {
                            // Start the mail app
                            getContext().startActivity(chooser);
                        }
                        break;
                }
            }
        });

        Log.i("IQTaxi","phone: " + text);

        return convertView;
    }
}
