/*
 * Keeps references to open activities so they can be looked up or finished together. Activities
 * sit in two collections: a list filled by addPersonActivity and a tag-keyed map filled by
 * addActivity. exit finishes every non-null entry in both, clears the list and ends the process.
 * getInstance lazily creates one instance with new and returns it on later calls, so this state is
 * shared only through that instance.
 */
package com.valdatec.app.ui.support;

import android.app.Activity;
import android.app.Application;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 *关闭activity
 */
public class ExitActivity extends Application {
	private List<Activity> listactivity = new LinkedList<Activity>();
	private HashMap<String, Activity> mapActivity = new HashMap<String, Activity>();
	private static ExitActivity instance;
	private Activity topActivity;

	public Activity getTopActivity() {
		return topActivity;
	}

	public void setTopActivity(Activity topActivity) {
		this.topActivity = topActivity;
	}

	public Activity getMapActivity(String key) {
		return mapActivity.get(key);
	}

	/**
	 * Counts only the tag map, not the list.
	 */
	public int getAcitvityListSize() {
		return mapActivity.size();
	}

	public static ExitActivity getInstance() {
		if (null == instance) {
			instance = new ExitActivity();
		}
		return instance;
	}

	public void addPersonActivity(Activity activity) {
		listactivity.add(activity);
	}

	public int getPersonActivityCount() {
		return listactivity.size();
	}

	public Activity getPersonActivity(int index) {
		return listactivity.get(index);
	}

	public Activity getFirstPersonActivity() {
		// Throws IndexOutOfBoundsException when the list is empty; getLastPersonActivity does the
		// same.
		return listactivity.get(0);
	}

	public Activity getLastPersonActivity() {
		return listactivity.get(listactivity.size() - 1);
	}

	public void addActivity(Activity activity, String tag) {
		// A repeated tag replaces the earlier activity, which then can no longer be reached
		// through the map.
		mapActivity.put(tag, activity);
	}

	public void removeActivity(String tag) {
		// Finishes the tagged activity but leaves it in the map.
		if (null != mapActivity.get(tag)) {
			mapActivity.get(tag).finish();
		}

	}

	public Activity getActivity(String tag) {
		return mapActivity.get(tag);
	}

	public void exit() {

		for (Activity activity : listactivity) {
			if (null != activity) {
				activity.finish();
			}
		}
		for (Activity activity : mapActivity.values()) {
			if (null != activity) {
				activity.finish();
			}
		}
		listactivity.clear();
		// Ends the process with status 0 right after finish() has been requested on each activity.
		System.exit(0);
	}
}
