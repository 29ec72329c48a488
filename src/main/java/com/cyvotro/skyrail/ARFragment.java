/*
 * Shows the name of an item passed in through the fragment arguments. When that name is tapped, it
 * opens UnityPlayerActivity with the same item in the intent extras and slides the new screen in
 * from the right. The item is read once in onCreateView and kept in a field, so both the click
 * listener and itemSelected send the item that was current when the view was built.
 */
package com.cyvotro.skyrail;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvotro.skyrail.item_models.ElockerItem;

/**
 * Fragment showing the AR entry for the selected item
 */
public class ARFragment extends Fragment {

    private static final String TAG = "ARFragment";

    /**
     * Set from the "selectedElockerItem" argument and stays null when no arguments are given.
     * onCreateView reads its name without a null check, so the arguments must carry it.
     */
    private ElockerItem selectedElockerItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ar_fragment_layout, container, false);


        // Get arguments passed in
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // Get the selected item
            this.selectedElockerItem = (ElockerItem) bundle.getSerializable("selectedElockerItem");
        }

        // Set item name
        TextView textName = view.findViewById(R.id.textARName);
        textName.setText(selectedElockerItem.getName(true));
        // The extra reuses the argument key "selectedElockerItem", and putSerializable means the
        // item reaches the new activity by serialization, not as the same object.
        textName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), UnityPlayerActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("selectedElockerItem", selectedElockerItem);
                intent.putExtras(bundle);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.stay_still);
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Performs the same launch as a tap on the name, but only when the clicked view has id
     * layoutItem; any other view is ignored.
     */
    public void itemSelected(View view) {
        if (view.getId() == R.id.layoutItem) {
            Intent intent = new Intent(getActivity(), UnityPlayerActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("selectedElockerItem", selectedElockerItem);
            intent.putExtras(bundle);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.stay_still);
        }
    }

}
