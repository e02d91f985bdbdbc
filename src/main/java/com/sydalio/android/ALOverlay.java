/*
 * A frame that inflates the overlay layout into itself when built, so the overlay's buttons,
 * spinner and fields are found through its own findViewById.
 */
package com.sydalio.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

/**
 * The draft-mode overlay: a screen tag spinner, the Screenshot, Save and Close buttons, and the
 * key and value fields. Screen captures leave it out.
 */
class ALOverlay extends FrameLayout {

    ALOverlay(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.sydalio_overlay, this, true);
    }
}
