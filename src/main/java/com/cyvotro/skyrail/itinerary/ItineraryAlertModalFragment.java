/*
 * Shows one departure alert as a modal. onCreate copies five strings from the arguments bundle
 * into fields; the keys match the bundle that ItineraryMonitoringService builds for its local
 * alert broadcast. onActivityCreated then writes them into the layout's text views and picks a
 * coloured gradient from the alert text. Lookups go through the hosting activity, so this needs to
 * run after onCreateView has inflated the layout.
 */
package com.cyvotro.skyrail.itinerary;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvotro.skyrail.R;

public class ItineraryAlertModalFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "ItinAlrtModalFrag";
    private String heading      = "";
    private String title        = "";
    private String minutes      = "";
    private String alertCodeText= "";
    private String alertCode    = "";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set before the fragment is created, because getArguments returns null
        // without them. A key absent from the bundle gives null here and replaces the empty-string
        // default.
        Bundle fragmentProperties = getArguments();
        this.heading = fragmentProperties.getString("alertHeading");
        this.title = fragmentProperties.getString("itemTitle");
        this.minutes = fragmentProperties.getString("alertMinutesLeft");
        this.alertCodeText = fragmentProperties.getString("alertCodeText");
        this.alertCode = fragmentProperties.getString("alertCode");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.modal_itinerary_alert_fragment, container, false);
        // Setting a listener makes the root view clickable, so taps on the modal are taken by it
        // and do not reach views behind it, even though onClick does nothing.
        view.setOnClickListener(this);
        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // These views are looked up in the activity's whole view hierarchy, not in the fragment's
        // own view.
        TextView modalItineraryAlertHeading = getActivity().findViewById(R.id.itineraryAlertModalHeading);
        TextView modalItineraryAlertItemTitle = getActivity().findViewById(R.id.itineraryAlertModalItemTitle);
        TextView modalItineraryAlertItemMinutestLeft = getActivity().findViewById(R.id.itineraryAlertModalItemMinutestLeft);
        TextView modalItineraryAlertItemAlertCodeText = getActivity().findViewById(R.id.itineraryAlertModalItemAlertCodeText);
        ImageView gradient = getActivity().findViewById(R.id.imageAlertCodeGradient);

        modalItineraryAlertHeading.setText(heading);
        modalItineraryAlertItemTitle.setText(title);
        modalItineraryAlertItemMinutestLeft.setText(minutes);
        modalItineraryAlertItemAlertCodeText.setText(alertCodeText);
        // The gradient is chosen by comparing the displayed, localised alert text with each
        // colour's string resource. If none match, the layout's own image stays.
        if(alertCodeText.contentEquals(getString(R.string.departure_alert_green))) {
            gradient.setImageResource(R.drawable.skyrail_itinerary_alert_gradient_green);
        }
        if(alertCodeText.contentEquals(getString(R.string.departure_alert_yellow))) {
            gradient.setImageResource(R.drawable.skyrail_itinerary_alert_gradient_yellow);
        }
        if(alertCodeText.contentEquals(getString(R.string.departure_alert_red))) {
            gradient.setImageResource(R.drawable.skyrail_itinerary_alert_gradient_red);
        }

    }

    @Override
    public void onClick(View view) {
    }
}
