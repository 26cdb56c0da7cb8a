/*
 * Defines a callback that receives a Bitmap, plus a Runnable that holds one callback and bitmap so
 * onBitmap can be invoked later on whichever thread runs it, skipping a null callback.
 */
package me.lake.librestreaming.callback;

import android.graphics.Bitmap;

public interface BitmapCallback
{
    public void onBitmap(Bitmap bitmap);

    class BitmapCallbackRunnable implements Runnable {
        BitmapCallback callback;
        Bitmap bitmap;

        public BitmapCallbackRunnable(BitmapCallback bitmapCallback, Bitmap bitmap) {
            callback = bitmapCallback;
            this.bitmap = bitmap;
        }

        @Override
        public void run() {
            if (callback != null) {
                callback.onBitmap(bitmap);
            }
        }
    }
}
