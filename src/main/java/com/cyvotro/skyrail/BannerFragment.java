/*
 * Cycles an image view through the URIs passed as "bannerList". It starts on a random image and
 * then, every 5000 ms, fades to the next one, wrapping back to the first. onCreateView reads the
 * list before onActivityCreated shows the first image. The timer is posted in onResume and removed
 * in onPause, so it runs only while the fragment is resumed.
 */
package com.cyvotro.skyrail;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Random;

public class BannerFragment extends Fragment {

    /**
     * An empty default lets the isEmpty checks pass safely when no arguments were given.
     */
    ArrayList<Uri> pics = new ArrayList<>();
    ImageView imageSwitcher;
    /**
     * Index of the shown image in pics; it starts at a random value and advances by one each tick.
     */
    private int bannerIndex;

    /*
     * This Handler switches to the next banner image every
     * updateTime milliseconds by running mUpdateTimeTask
     */
    Handler mBannerHandler = new Handler();
    Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            bannerIndex++;
            // Wraps around, e.g. with 3 pics an index of 2 becomes 3, which is past 2, so it
            // resets to 0.
            if (bannerIndex > pics.size() - 1)
                bannerIndex = 0;

            Animation in = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_not_completely);
            Animation out = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_not_completely);
            imageSwitcher.startAnimation(out);
            imageSwitcher.startAnimation(in);

            imageSwitcher.setImageURI(pics.get(bannerIndex));
            // The task reposts itself, so it repeats until onPause removes it.
            mBannerHandler.postDelayed(this, updateTime);
        }
    };
    /**
     * The banner delay in milliseconds.
     */
    private static final int updateTime = 5000;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_banner, container, false);
        Bundle bundle = getArguments();
        if (bundle != null) {
            pics = (ArrayList<Uri>)bundle.getSerializable("bannerList");
        }

        imageSwitcher = view.findViewById(R.id.imageSwitcher);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (!pics.isEmpty()) {
            Random ran = new Random();
            // nextInt(size) gives 0 to size-1, e.g. 0..3 for four images.
            bannerIndex = ran.nextInt(pics.size());
            imageSwitcher.setImageURI(pics.get(bannerIndex));
        }
    }

    @Override
    public void onResume() {
        if (!pics.isEmpty()) {
            // The first change comes 5000 ms after each resume.
            mBannerHandler.postDelayed(mUpdateTimeTask, updateTime);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        if (!pics.isEmpty()) {
            mBannerHandler.removeCallbacks(mUpdateTimeTask);
        }

        super.onPause();
    }
}
