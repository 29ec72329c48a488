/*
 * Shows a list of user captures (photos, videos, text notes, audio, favourites and events) as rows
 * in three layouts. getItemViewType maps media captures to a left or right thumbnail layout by
 * position parity and everything else to the plain layout. getView reuses or inflates the matching
 * row, then fills the title, timestamp and a Glide thumbnail whose placeholder icon comes from
 * ApplicationGlobals. Media rows get a share button that reads its capture from the view tag and
 * opens a share chooser. Favourite and event rows get a map button that calls
 * ActivityCallbackInterface.viewMap with the parent location id.
 */
package com.cyvotro.skyrail.helpers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.cyvotro.skyrail.R;
import com.cyvotro.skyrail.globals.ApplicationGlobals;
import com.cyvotro.skyrail.item_models.CaptureAudioObject;
import com.cyvotro.skyrail.item_models.CaptureEventObject;
import com.cyvotro.skyrail.item_models.CaptureFavouriteObject;
import com.cyvotro.skyrail.item_models.CaptureObject;
import com.cyvotro.skyrail.item_models.CapturePhotoObject;
import com.cyvotro.skyrail.item_models.CaptureTextObject;
import com.cyvotro.skyrail.item_models.CaptureVideoObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads rows from the files list it was given rather than from ArrayAdapter's own storage, so
 * getCount and getView are overridden to use that list.
 */
public class MyCollectionListAdapter extends ArrayAdapter
{
    Context context;
    /**
     * Caller-owned list of captures, read on every getCount and getView call. It must be non-null.
     */
    ArrayList<CaptureObject> files;
    private ApplicationGlobals appglobals;

    List<String> whitelist = new ArrayList<>(Arrays.asList(
            "com.facebook.katana", "com.google.android.gm", "com.instagram.android", "com.twitter.android", "com.android.email"));
    List<String> videoBlacklist = new ArrayList<>(Arrays.asList(
            "com.google.android.youtube"));
    /**
     * Packages left out of the chooser for text shares, passed to
     * CustomChooserIntent.createWithBlacklist.
     */
    List<String> textBlacklist = new ArrayList<>(Arrays.asList(
            "com.facebook.katana"));

    public MyCollectionListAdapter(Context context, ActivityCallbackInterface listener, ArrayList<CaptureObject> files)
    {
        // The base class gets only a layout id and no items, so its own item storage stays empty.
        super(context, R.layout.collection_list_item);
        this.context = context;
        activityListener = listener;
        // The cast requires the application object to be an ApplicationGlobals. Otherwise it
        // throws ClassCastException.
        appglobals = (ApplicationGlobals) context.getApplicationContext();
        this.files = files;
    }

    @Override
    public int getCount()
    {
        return files.size();
    }

    /**
     * Three row layouts: left thumb for media at even positions, right thumb for media at odd
     * positions, and the plain layout for the rest. The list then recycles a row only into a
     * position of the same layout.
     */
    @Override
    public int getViewTypeCount()
    {
        return 3;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Media captures return 0 or 1 from position parity, and all other captures return 2. For
        // example, a photo at position 3 gets type 1 and an event gets type 2, which keeps every
        // value below the count of 3.
        CaptureObject capture = files.get(position);
        if (capture instanceof CapturePhotoObject || capture instanceof CaptureVideoObject || capture instanceof CaptureTextObject || capture instanceof CaptureAudioObject)
        {
            return position % 2;
        }
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ImageView imagePreview = null;
        TextView textCollectionTitle = null;
        ImageView imageCaptureTypeIcon = null;
        TextView textCollectionTimestamp = null;
        ImageView imageShareType = null;

        // With an empty list nothing is bound, and the method returns null at the end.
        if (!files.isEmpty())
        {
            CaptureObject capture = files.get(position);
            // Photo, video, text and audio captures get thumbnail layouts with a share icon. All
            // other types use the plain collection layout (getItemViewType).
            if (getItemViewType(position) != 2)
            {

                //Even positions get 'left thumb' layouts, odd positions 'right thumb' layouts

                if (convertView == null)
                {
                    // Parity chooses the layout. For example, position 4 gets left_thumb and
                    // position 5 gets right_thumb. A recycled convertView already has the
                    // layout of this position (getItemViewType).
                    if (position % 2 == 0)
                        convertView = inflater.inflate(R.layout.collection_list_item_left_thumb, parent, false);
                    else
                        convertView = inflater.inflate(R.layout.collection_list_item_right_thumb, parent, false);
                }

                // Both thumbnail layouts must define these ids, because the same lookups serve
                // even and odd rows.
                textCollectionTitle = convertView.findViewById(R.id.textCollectionTitle);
                textCollectionTimestamp = convertView.findViewById(R.id.textCollectionTimestamp);
                imagePreview = convertView.findViewById(R.id.imagePreview);
                imageShareType = convertView.findViewById(R.id.imageShare);

                // Set on every bind so that a media row always shows its share button.
                imageShareType.setVisibility(View.VISIBLE);


                imageCaptureTypeIcon = convertView.findViewById(R.id.imageCaptureTypeIcon);

                if (capture instanceof CapturePhotoObject)
                {
                    // The capture is stored as the tag so that the click handler reads the item
                    // bound at click time, not the one first bound to a recycled view.
                    imageShareType.setTag(capture);
                    textCollectionTitle.setTag(capture);
                    imageCaptureTypeIcon.setImageResource(R.drawable.skyrail_capture_type_icon_photo);
                    CapturePhotoObject photo = (CapturePhotoObject) capture;
                    textCollectionTitle.setText(photo.getTitle());
                    textCollectionTimestamp.setText(photo.getTimestamp());
                    if (textCollectionTitle.getText().toString().isEmpty())
                    {
                        textCollectionTitle.setText(photo.getPhotoName());
                    }
                    // The placeholder icon is picked from the file name while Glide loads the
                    // local file and center-crops it into the preview.
                    Glide.with(context).load(new File(photo.getPhotoPath()))
                            .apply(new RequestOptions()
                                    .placeholder(appglobals.getIconTypeResourceID(photo.getPhotoName()))
                                    .centerCrop())
                            .into(imagePreview);

                    // The listener is replaced on each bind, so a recycled row does not keep an
                    // older handler.
                    imageShareType.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            CapturePhotoObject tag = (CapturePhotoObject) view.getTag();
                            Intent share = new Intent(Intent.ACTION_SEND);
                            // The authority string must match a FileProvider declared for the app.
                            // getUriForFile throws IllegalArgumentException for a path outside
                            // that provider's configured roots.
                            share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "com.cyvotro.skyrail.provider", new File(tag.getPhotoPath())));
                            share.setType("image/jpeg");
                            // The chooser title comes from a string resource, and the system lists
                            // apps that accept a JPEG stream.
                            context.startActivity(Intent.createChooser(share, context.getString(R.string.share_using)));
                        }
                    });

                } else if (capture instanceof CaptureVideoObject)
                {

                    imageShareType.setTag(capture);
                    textCollectionTitle.setTag(capture);

                    imageCaptureTypeIcon.setImageResource(R.drawable.skyrail_capture_type_icon_video);
                    CaptureVideoObject video = (CaptureVideoObject) capture;
                    textCollectionTitle.setText(video.getTitle());
                    textCollectionTimestamp.setText(video.getTimestamp());
                    if (textCollectionTitle.getText().toString().isEmpty())
                    {
                        textCollectionTitle.setText(video.getVideoName());
                    }
                    // Loads from the path string itself, while the photo, text and audio branches
                    // wrap their paths in File.
                    Glide.with(context).load(video.getVideoPath())
                            .apply(new RequestOptions()
                                    .placeholder(appglobals.getIconTypeResourceID(video.getVideoName()))
                                    .centerCrop())
                            .into(imagePreview);


                    imageShareType.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            CaptureVideoObject tag = (CaptureVideoObject) view.getTag();
                            Intent share = new Intent();
                            share.setAction(Intent.ACTION_SEND);
                            share.setType("video/*");
                            // The video is sent as a content URI stream with a wildcard video
                            // type, so any video-capable target can be chosen.
                            share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "com.cyvotro.skyrail.provider", new File(tag.getVideoPath())));
                            context.startActivity(Intent.createChooser(share, context.getString(R.string.share_using)));
                        }
                    });

                }
                else if (capture instanceof CaptureTextObject)
                {
                    imageShareType.setTag(capture);
                    textCollectionTitle.setTag(capture);
                    imageCaptureTypeIcon.setImageResource(R.drawable.skyrail_capture_type_icon_text);
                    CaptureTextObject text = (CaptureTextObject) capture;
                    textCollectionTitle.setText(text.getTitle());
                    textCollectionTimestamp.setText(text.getTimestamp());
                    if (textCollectionTitle.getText().toString().isEmpty())
                    {
                        textCollectionTitle.setText(text.getTextfileName());
                    }
                    Glide.with(context).load(new File(text.getTextfilePath()))
                            .apply(new RequestOptions()
                                    .placeholder(appglobals.getIconTypeResourceID(text.getTextfileName()))
                                    .centerCrop())
                            .into(imagePreview);


                    imageShareType.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            CaptureTextObject tag = (CaptureTextObject) view.getTag();

                            // A text capture is shared as content, not as a file: the title
                            // becomes the subject and the description becomes the body.
                            Intent share = new Intent(Intent.ACTION_SEND);
                            share.putExtra(Intent.EXTRA_SUBJECT, tag.getTitle());
                            share.putExtra(Intent.EXTRA_TEXT, tag.getDescription());
                            share.setType("text/plain");

                            // Builds the chooser without the packages in textBlacklist instead of
                            // using the plain system chooser.
                            Intent chooserIntent = CustomChooserIntent.createWithBlacklist(
                                    context.getPackageManager(), share, context.getString(R.string.share_using), textBlacklist);
                            context.startActivity(chooserIntent);
                        }
                    });
                }

                else if (capture instanceof CaptureAudioObject)
                {
                    imageShareType.setTag(capture);
                    textCollectionTitle.setTag(capture);

                    imageCaptureTypeIcon.setImageResource(R.drawable.skyrail_capture_type_icon_audio);
                    CaptureAudioObject audio = (CaptureAudioObject) capture;
                    textCollectionTitle.setText(audio.getTitle());
                    textCollectionTimestamp.setText(audio.getTimestamp());
                    if (textCollectionTitle.getText().toString().isEmpty())
                    {
                        textCollectionTitle.setText(audio.getAudioName());
                    }
                    Glide.with(context).load(new File(audio.getAudioPath()))
                            .apply(new RequestOptions()
                                    .placeholder(appglobals.getIconTypeResourceID(audio.getAudioPath()))
                                    .centerCrop())
                            .into(imagePreview);


                    imageShareType.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            CaptureAudioObject tag = (CaptureAudioObject) view.getTag();
                            Intent share = new Intent();
                            share.setAction(Intent.ACTION_SEND);
                            // The audio file is shared through the same provider authority as
                            // photos and videos.
                            share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "com.cyvotro.skyrail.provider", new File(tag.getAudioPath())));
                            share.setType("audio/*");
                            context.startActivity(Intent.createChooser(share, context.getString(R.string.share_using)));
                        }
                    });

                }
            }
            else
            {
                // Plain layout for type 2 rows. A recycled convertView here already has this
                // layout because the view type matches.
                if (convertView == null)
                {
                    convertView = inflater.inflate(R.layout.collection_list_item, parent, false);
                }
                textCollectionTitle = convertView.findViewById(R.id.textCollectionTitle);
                imagePreview = convertView.findViewById(R.id.imagePreview);

                if (capture instanceof CaptureFavouriteObject)
                {
                    textCollectionTitle.setTag(capture);
                    CaptureFavouriteObject favourite = (CaptureFavouriteObject) capture;
                    textCollectionTitle.setText(favourite.getTitle());
                    // A favourite without a thumbnail path gets no Glide load.
                    if (favourite.getThumbPath() != null)
                    {
                        Glide.with(context).load(favourite.getThumbPath())
                                .apply(new RequestOptions()
                                        .placeholder(appglobals.getIconTypeResourceID(favourite.getFavouriteName()))
                                        .centerCrop())
                                .into(imagePreview);
                    } else
                    {
                        // A recycled row drops the previous item's image and any load still on
                        // its way.
                        Glide.with(context).clear(imagePreview);
                        imagePreview.setImageDrawable(null);
                    }
                    //set view map listener if the include view is present
                    View viewMap = convertView.findViewById(R.id.includeViewMap);
                    if (favourite.hasLocationId())
                    {
                        // Visibility is set in both branches because a recycled row may still show
                        // the button from a favourite that had a location.
                        viewMap.setVisibility(View.VISIBLE);
                        // The id is copied into a final local at bind time, so the click reports
                        // the location of the item bound when the listener was set.
                        final int parentLocation = favourite.getParentLocationId();
                        viewMap.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                // Hands navigation to the hosting activity through the callback
                                // given in the constructor.
                                activityListener.viewMap(parentLocation);
                            }
                        });
                    } else
                    {
                        viewMap.setVisibility(View.GONE);
                    }

                } else if (capture instanceof CaptureEventObject)
                {
                    textCollectionTitle.setTag(capture);
                    CaptureEventObject event = (CaptureEventObject) capture;
                    textCollectionTitle.setText(event.getTitle());
                    // An event without a thumbnail path falls to the clearing branch below.
                    if (event.getThumbPath() != null)
                    {
                        Glide.with(context).load(event.getThumbPath())
                                .apply(new RequestOptions()
                                        .placeholder(appglobals.getIconTypeResourceID(event.getFavouriteName()))
                                        .centerCrop())
                                .into(imagePreview);
                    } else
                    {
                        // A recycled row drops the previous item's image and any load still on
                        // its way.
                        Glide.with(context).clear(imagePreview);
                        imagePreview.setImageDrawable(null);
                    }
                    //set view map listener if the include view is present
                    View viewMap = convertView.findViewById(R.id.includeViewMap);
                    if (event.hasLocationId())
                    {
                        // Shown only for events with a location. The id passed to viewMap is the
                        // parent location, not the event's own id.
                        viewMap.setVisibility(View.VISIBLE);
                        final int parentLocation = event.getParentLocationId();
                        viewMap.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                activityListener.viewMap(parentLocation);
                            }
                        });
                    } else
                    {
                        viewMap.setVisibility(View.GONE);
                    }
                }
            }


        }

        // Returns null for an empty list. Otherwise it returns the bound row, whether recycled or
        // newly inflated.
        return files.isEmpty() ? null : convertView;
    }

    /**
     * Set once in the constructor and used by every map button.
     */
    private ActivityCallbackInterface activityListener;

    /**
     * Implemented by the hosting activity to open the map at a given location id.
     */
    public interface ActivityCallbackInterface
    {
        void viewMap(int id);
    }
}
