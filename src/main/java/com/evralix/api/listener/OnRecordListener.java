/*
 * Callbacks that report one recording's start and end by name, a time value while it runs, and
 * errors.
 */
package com.evralix.api.listener;

/**
 * Video recording progress. Error codes are those of ErrorCode.
 */
public interface OnRecordListener {

    void onRecordStart(String name);

    void onRecording(short time);

    void onRecordEnd(String name);

    void onRecordError(int errorCode);

}
