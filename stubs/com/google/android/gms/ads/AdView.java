// Stand-in for Google's ad SDK, which no reachable registry serves: a plain, empty banner view.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A plain View, unlike the SDK's AdView, which is a ViewGroup.
 */
public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** No ad is ever loaded. */
    public void loadAd(AdRequest request) {
    }
}
