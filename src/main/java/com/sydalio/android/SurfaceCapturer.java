/*
 * Blocks the calling thread for at most one second while PixelCopy fills the caller's bitmap from
 * a SurfaceView. The copy result goes to a fresh HandlerThread, because a callback on the waiting
 * thread's own looper could not run until the wait ended. capture arms the latch field and
 * onPixelCopyFinished releases it; on timeout or failure the bitmap keeps what it held and only a
 * warning is logged.
 */
package com.sydalio.android;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.PixelCopy;
import android.view.SurfaceView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Copies a SurfaceView's content, which is not in its drawing cache, into a bitmap. The caller is
 * on the UI thread, so PixelCopy answers on a thread of its own and the caller waits a bounded
 * time for it.
 */
class SurfaceCapturer implements PixelCopy.OnPixelCopyFinishedListener {

    private static final long TIMEOUT_MS = 1000;

    private CountDownLatch latch;

    void capture(SurfaceView view, Bitmap bitmap) {
        HandlerThread thread = new HandlerThread("SydalioPixelCopy");
        thread.start();
        latch = new CountDownLatch(1);
        try {
            PixelCopy.request(view, bitmap, this, new Handler(thread.getLooper()));
            if (!latch.await(TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                ALLogger.warn("PixelCopy timed out for %s", view);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            // Ends the helper thread on every path, so each call leaves no thread behind.
            thread.quitSafely();
        }
    }

    @Override
    public void onPixelCopyFinished(int copyResult) {
        if (copyResult != PixelCopy.SUCCESS) {
            ALLogger.warn("PixelCopy failed with result %s", copyResult);
        }
        latch.countDown();
    }
}
