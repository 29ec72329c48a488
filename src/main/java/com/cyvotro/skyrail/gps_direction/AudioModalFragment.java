/*
 * Shows a modal for a discovered map item: its heading, a centre-cropped preview image, and an
 * embedded audio player when the item has an audio commentary. The item arrives as a serializable
 * argument read in onCreateView. onActivityCreated then fills views looked up through the host
 * activity and swaps an AudioPlayerFragment into the modal's container, passing the audio file URI
 * and an optional caption path.
 */
package com.cyvotro.skyrail.gps_direction;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.cyvotro.skyrail.AudioPlayerFragment;
import com.cyvotro.skyrail.R;
import com.cyvotro.skyrail.globals.ApplicationGlobals;
import com.cyvotro.skyrail.item_models.ElockerItem;

public class AudioModalFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "AudioModalFrag";

    private ElockerItem discoveredGeoLocation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.modal_audio_fragment, container, false);
        // The fragment must be created with a "discoveredGeoLocation" argument; without arguments
        // getArguments is null and this line throws.
        discoveredGeoLocation = (ElockerItem) this.getArguments().getSerializable("discoveredGeoLocation");
        // Registering a listener makes the root view clickable, so taps on the modal are consumed
        // instead of reaching views behind it; onClick itself does nothing.
        view.setOnClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are found through the activity rather than the fragment's own view, so these IDs
        // must be unique in the activity's current hierarchy.
        final TextView textAudioModalHeading = getActivity().findViewById(R.id.audioModalHeading);
        textAudioModalHeading.setText(discoveredGeoLocation.getName(true));

        final ImageView imageAudioModalPreview = getActivity().findViewById(R.id.imageAudioModalPreview);
        Glide.with(ApplicationGlobals.getContext()).load(discoveredGeoLocation.getLocalPreviewLocation(ApplicationGlobals.getContext())).apply(new RequestOptions().centerCrop()).into(imageAudioModalPreview);

        String audioURLString = "";
        // get audio
        for (int o = 1; o <= discoveredGeoLocation.getStripItemsList().size(); o++) {
            if (discoveredGeoLocation.getStripItemsList().get(o - 1).getName().contentEquals("Audio Commentary")) {
                Uri audioURI = Uri.fromFile(discoveredGeoLocation.getStripItemsList().get(o - 1).getChildItems().get(0).getLocalFileViewLocation(ApplicationGlobals.getContext()));
                audioURLString = audioURI.toString();
                break;
            }
        }

        // When no commentary is found, the container is left INVISIBLE, which keeps its space in
        // the layout.
        if (!audioURLString.isEmpty()) {
            Fragment audioPlayerFragment = new AudioPlayerFragment();

            Bundle bundle = new Bundle();
            bundle.putString("audioUrl", audioURLString);

            // The caption path is optional, and the player receives it only when an .srt caption
            // exists.
            if (discoveredGeoLocation.getCaptionPath(".srt") != null) {
                bundle.putString("captionPath", String.valueOf(discoveredGeoLocation.getCaptionPath(".srt")));
            }
            //set the arguments for your to-be replaced fragment
            audioPlayerFragment.setArguments(bundle);

            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.modal_audio_fragment_container, audioPlayerFragment);
            fragmentTransaction.commit();
            getActivity().findViewById(R.id.modal_audio_fragment_container).setVisibility(View.VISIBLE);
        } else {
            getActivity().findViewById(R.id.modal_audio_fragment_container).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }


}
