/*
 * Defines a callback for a width and height change, with a Runnable that holds the callback and
 * the pair and hands both to onSizeChanged when run, unless the callback is null.
 */
package me.lake.librestreaming.callback;

public interface IntPairCallback
{
    public void onSizeChanged(int w, int h);

    class IntPairCallbackRunnable implements Runnable {
        IntPairCallback callback;
        int x;
        int y;

        public IntPairCallbackRunnable(IntPairCallback intPairCallback, int x, int y) {
            callback = intPairCallback;
            this.x = x;
            this.y = y;
        }

        @Override
        public void run() {
            if (callback != null) {
                callback.onSizeChanged(x, y);
            }
        }
    }
}
