// Stand-in for Google Mobile Ads' AdView (an ad service; not served by any registry): a banner
// slot. No ad service is reached, so it never gets an ad, shows nothing and takes no room unless
// its layout gives it an exact size.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public final class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
    }

    /** No ad service answers, so no ad arrives. */
    public void loadAd(AdRequest request) {
    }

    /**
     * These do nothing here, while on the real AdView they pause, resume and release the ad's
     * work.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
