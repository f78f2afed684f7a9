// Stand-in for the Mintegral SDK's splash ad (an ad service that is not served here). preLoad
// answers on the main looper, a short while later, with an ad for the placement asked; show puts a
// plain full-screen view into the given layout, reports it shown, and reports it dismissed a few
// seconds later, as when its viewer closes it.
package com.mbridge.msdk.out;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class MBSplashHandler {
    static final long LOAD_MILLIS = 300;
    static final long SHOW_MILLIS = 3000;

    /** A test sets this to have the next load answer with an error. */
    public static boolean failNextLoad;

    private final MBridgeIds ids;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MBSplashLoadListener loadListener;
    private MBSplashShowListener showListener;
    private View logoView;
    private int logoWidth;
    private int logoHeight;
    private boolean ready;

    public MBSplashHandler(String placementId, String unitId) {
        ids = new MBridgeIds(placementId, unitId);
    }

    public void setOrientation(int orientation) {
    }

    public void setSplashLoadListener(MBSplashLoadListener listener) {
        loadListener = listener;
    }

    public void setSplashShowListener(MBSplashShowListener listener) {
        showListener = listener;
    }

    public void setLogoView(View view, int width, int height) {
        logoView = view;
        logoWidth = width;
        logoHeight = height;
    }

    public void preLoad() {
        final boolean fail = failNextLoad;
        failNextLoad = false;
        mainHandler.postDelayed(() -> {
            if (loadListener == null) {
                return;
            }
            if (fail) {
                loadListener.onLoadFailed(ids, "no ad for unit " + ids.getUnitId(), 3);
            } else {
                ready = true;
                loadListener.onLoadSuccessed(ids, 1);
            }
        }, LOAD_MILLIS);
    }

    public boolean isReady() {
        return ready;
    }

    public void show(ViewGroup group) {
        if (!ready) {
            showListener.onShowFailed(ids, "no ad loaded", 4);
            return;
        }
        ready = false;
        LinearLayout ad = new LinearLayout(group.getContext());
        ad.setOrientation(LinearLayout.VERTICAL);
        ad.setGravity(Gravity.CENTER);
        ad.setBackgroundColor(Color.rgb(0x6e, 0x1a, 0x3c));
        TextView text = new TextView(group.getContext());
        text.setText("Mintegral splash ad\n" + ids.getUnitId());
        text.setTextColor(Color.WHITE);
        ad.addView(text);
        if (logoView != null) {
            ad.addView(logoView, new LinearLayout.LayoutParams(logoWidth, logoHeight));
        }
        group.addView(ad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        showListener.onShowSuccessed(ids);
        mainHandler.postDelayed(() -> {
            group.removeView(ad);
            showListener.onDismiss(ids);
        }, SHOW_MILLIS);
    }

    public void onDestroy() {
        mainHandler.removeCallbacksAndMessages(null);
        loadListener = null;
        ready = false;
    }
}
