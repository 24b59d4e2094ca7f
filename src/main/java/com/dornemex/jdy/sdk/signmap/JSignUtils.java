package com.dornemex.jdy.sdk.signmap;

import android.app.Activity;
import android.content.Intent;

import com.dornemex.jdy.sdk.signmap.listener.KSignListener;

/**
 * Opens and closes the sign-in map screen and keeps the listener that the screen reports to.
 */
public final class JSignUtils {
    private static volatile JSignUtils instance;
    private KSignListener signListener;

    public static synchronized JSignUtils getInstance() {
        if (instance == null) {
            instance = new JSignUtils();
        }
        return instance;
    }

    public KSignListener getSignListener() {
        return signListener;
    }

    public void setSignListener(KSignListener signListener) {
        this.signListener = signListener;
    }

    /**
     * The values travel as text extras; KSignInActivity parses them and keeps its defaults for
     * blank ones.
     */
    public static void startActivity(Activity activity, String longitude, String latitude, String distance,
                                     String title, KSignListener listener) {
        getInstance().setSignListener(listener);
        Intent intent = new Intent(activity, KSignInActivity.class);
        intent.putExtra("SIGNIN_LONGITUDE", longitude);
        intent.putExtra("SIGNIN_LATITUDE", latitude);
        intent.putExtra("SIGNIN_DISTANCE", distance);
        intent.putExtra("SIGNIN_TITLE_CONTENT", title);
        activity.startActivity(intent);
    }

    /**
     * An open screen receives this through onNewIntent (singleTop) and closes itself.
     */
    public static void exitActivity(Activity activity) {
        Intent intent = new Intent(activity, KSignInActivity.class);
        intent.putExtra("KEY_EXIT", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }
}
