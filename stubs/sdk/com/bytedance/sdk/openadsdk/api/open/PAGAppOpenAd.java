// Stand-in for the Pangle SDK's app-open ad (an ad service that is not served here). A load
// answers on the main looper, a short while later, with an ad for the slot asked; show puts a
// plain full-screen view over the activity, reports it shown, and reports it dismissed a few
// seconds later, as when its viewer closes it.
package com.bytedance.sdk.openadsdk.api.open;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public final class PAGAppOpenAd {
    static final long LOAD_MILLIS = 300;
    static final long SHOW_MILLIS = 3000;

    /** A test sets this to have the next load answer with an error. */
    public static boolean failNextLoad;

    private final String slotId;
    private PAGAppOpenAdInteractionCallback callback;

    private PAGAppOpenAd(String slotId) {
        this.slotId = slotId;
    }

    public static void loadAd(String slotId, PAGAppOpenRequest request, PAGAppOpenAdLoadListener listener) {
        final boolean fail = failNextLoad;
        failNextLoad = false;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (fail) {
                listener.onError(20001, "no ad for slot " + slotId);
            } else {
                listener.onAdLoaded(new PAGAppOpenAd(slotId));
            }
        }, LOAD_MILLIS);
    }

    public void setAdInteractionListener(PAGAppOpenAdInteractionCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        TextView ad = new TextView(activity);
        ad.setText("Pangle app-open ad\n" + slotId);
        ad.setGravity(Gravity.CENTER);
        ad.setTextColor(Color.WHITE);
        ad.setBackgroundColor(Color.rgb(0x1a, 0x3c, 0x6e));
        activity.addContentView(ad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        callback.onAdShowed();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            ((ViewGroup) ad.getParent()).removeView(ad);
            callback.onAdDismissed();
        }, SHOW_MILLIS);
    }
}
