/*
 * Builds a chooser Intent that offers only selected apps for handling an Intent. Both methods
 * query the activities that match the input's action and MIME type, keep those whose package
 * passes a whitelist or a blacklist, sort them by their visible label, and turn each into a copy
 * of the input aimed at that exact activity. The first copy becomes the chooser's target and the
 * rest go in as EXTRA_INITIAL_INTENTS. When nothing passes the filter, the chooser instead wraps a
 * copy aimed at a fixed package and class name.
 */
package com.cyvotro.skyrail.helpers;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class CustomChooserIntent {

    /**
     * Keeps only resolved activities whose package appears in packageWhitelist; a package with
     * several matching activities yields one entry per activity.
     */
    public static Intent createWithWhitelist(final PackageManager packageManager, Intent inIntent, final String chooserText, final List<String> packageWhitelist) {
        List<HashMap<String, String>> filteredAppMapList = new ArrayList<>();

        // The query intent carries only action and type, so the data, extras and categories of
        // inIntent don't narrow which activities are found.
        Intent dummyIntent = new Intent(inIntent.getAction());
        dummyIntent.setType(inIntent.getType());
        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(dummyIntent, 0);

        for(ResolveInfo resolveInfo : resolveInfoList){
            // Entries without activityInfo are skipped, since the package, class and label all
            // come from it.
            if(resolveInfo.activityInfo == null || !packageWhitelist.contains(resolveInfo.activityInfo.packageName)) continue;

            HashMap<String, String> infoMap = new HashMap<String, String>();
            infoMap.put("packageName", resolveInfo.activityInfo.packageName);
            infoMap.put("className", resolveInfo.activityInfo.name);
            infoMap.put("simpleName", String.valueOf(resolveInfo.activityInfo.loadLabel(packageManager)));

            filteredAppMapList.add(infoMap);
        }

        // An empty list would make get(0) below throw, so this branch returns early with a chooser
        // around a copy of inIntent aimed at a fixed package and class.
        if(filteredAppMapList.isEmpty()){
            Intent errorIntent = (Intent)inIntent.clone();
            errorIntent.setPackage("com.cyvotro.museum_app");
            errorIntent.setClassName("com.cyvotro.museum_app", "NonExistingActivity");

            return Intent.createChooser(errorIntent,chooserText);
        }

        // Sorts by loaded label with String.compareTo, which is case-sensitive: "Zebra" sorts
        // before "apple".
        Collections.sort(filteredAppMapList, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> map1, HashMap<String, String> map2) {
                return (map1.get("simpleName")).compareTo(map2.get("simpleName"));
            }
        });

        List<Intent> targetedIntents = new ArrayList<>();

        for(HashMap<String, String> mapObj : filteredAppMapList){
            // Each target is a clone, so the extras and data of inIntent are kept, while
            // setClassName pins it to one activity.
            Intent intent = (Intent)inIntent.clone();
            intent.setPackage(mapObj.get("packageName"));
            intent.setClassName(mapObj.get("packageName"), mapObj.get("className"));
            targetedIntents.add(intent);
        }

        // Example: three sorted targets A, B, C give a chooser for A with B and C as initial
        // intents; removing index 0 keeps A from being listed twice.
        Intent chooserIntent = Intent.createChooser(targetedIntents.get(0), chooserText);
        targetedIntents.remove(0);

        Parcelable[] parcelables = targetedIntents.toArray(new Parcelable[targetedIntents.size()]);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, parcelables);

        return chooserIntent;
    }

    /**
     * Same flow as createWithWhitelist, except an activity is dropped when its package is in
     * packageBlacklist, so an empty blacklist keeps every resolved activity.
     */
    public static Intent createWithBlacklist(final PackageManager packageManager, Intent inIntent, final String chooserText, final List<String> packageBlacklist) {
        List<HashMap<String, String>> filteredAppMapList = new ArrayList<>();

        Intent dummyIntent = new Intent(inIntent.getAction());
        dummyIntent.setType(inIntent.getType());
        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(dummyIntent, 0);

        for(ResolveInfo resolveInfo : resolveInfoList){
            if(resolveInfo.activityInfo == null || packageBlacklist.contains(resolveInfo.activityInfo.packageName)) continue;

            HashMap<String, String> infoMap = new HashMap<String, String>();
            infoMap.put("packageName", resolveInfo.activityInfo.packageName);
            infoMap.put("className", resolveInfo.activityInfo.name);
            infoMap.put("simpleName", String.valueOf(resolveInfo.activityInfo.loadLabel(packageManager)));

            filteredAppMapList.add(infoMap);
        }

        if(filteredAppMapList.isEmpty()){
            Intent errorIntent = (Intent)inIntent.clone();
            errorIntent.setPackage("com.cyvotro.museum_app");
            errorIntent.setClassName("com.cyvotro.museum_app", "NonExistingActivity");

            return Intent.createChooser(errorIntent,chooserText);
        }

        Collections.sort(filteredAppMapList, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> map1, HashMap<String, String> map2) {
                return (map1.get("simpleName")).compareTo(map2.get("simpleName"));
            }
        });

        List<Intent> targetedIntents = new ArrayList<>();

        for(HashMap<String, String> mapObj : filteredAppMapList){
            Intent intent = (Intent)inIntent.clone();
            intent.setPackage(mapObj.get("packageName"));
            intent.setClassName(mapObj.get("packageName"), mapObj.get("className"));
            targetedIntents.add(intent);
        }

        Intent chooserIntent = Intent.createChooser(targetedIntents.get(0), chooserText);
        targetedIntents.remove(0);

        Parcelable[] parcelables = targetedIntents.toArray(new Parcelable[targetedIntents.size()]);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, parcelables);

        return chooserIntent;
    }

}
