/*
 * Stand-in for the Cocos2d-x engine's helper (the engine is the host and is not rebuilt here):
 * only the activity-result listeners that the project's code adds.
 */
package org.cocos2dx.lib;

import android.preference.PreferenceManager;

import java.util.LinkedHashSet;
import java.util.Set;

public class Cocos2dxHelper {

    private static final Set<PreferenceManager.OnActivityResultListener> onActivityResultListeners =
            new LinkedHashSet<PreferenceManager.OnActivityResultListener>();

    /** A new engine activity starts with no listeners: those of an earlier one went with it. */
    static void init() {
        onActivityResultListeners.clear();
    }

    public static void addOnActivityResultListener(PreferenceManager.OnActivityResultListener listener) {
        onActivityResultListeners.add(listener);
    }

    public static Set<PreferenceManager.OnActivityResultListener> getOnActivityResultListeners() {
        return onActivityResultListeners;
    }
}
