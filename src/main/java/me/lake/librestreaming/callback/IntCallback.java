/*
 * Defines a callback for status, error-code and progress integers; the nested Runnable stores one
 * callback and value and, when run, passes the value to onErrorCode only, doing nothing for a null
 * callback.
 */
package me.lake.librestreaming.callback;

public interface IntCallback
{
    public void onStatusChanged(int status);

    public void onErrorCode(int code);

    public void onProgress(int value);

    class IntCallbackRunnable implements Runnable {
        IntCallback callback;
        int value;

        public IntCallbackRunnable(IntCallback intCallback, int i) {
            callback = intCallback;
            value = i;
        }

        @Override
        public void run() {
            if (callback != null) {
                callback.onErrorCode(value);
            }
        }
    }
}
