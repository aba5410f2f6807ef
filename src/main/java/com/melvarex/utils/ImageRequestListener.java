/*
 * Attached to Glide bitmap requests to observe them: the GlideException of a failed load goes to
 * AnalyticsManager's log. Both callbacks return false, so Glide still delivers the bitmap or runs
 * its own failure handling.
 */
package com.melvarex.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.melvarex.helpers.AnalyticsManager;

/**
 * Reports failed image loads through AnalyticsManager and lets Glide go on as usual.
 */
public class ImageRequestListener implements RequestListener<Bitmap> {

    public ImageRequestListener(Context context) {
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
        AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
        // Returning false leaves the failure to the target's own onLoadFailed.
        return false;
    }

    @Override
    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
        return false;
    }
}
