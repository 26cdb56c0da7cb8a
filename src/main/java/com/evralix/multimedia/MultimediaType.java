/*
 * Tells picture files apart from video files.
 */
package com.evralix.multimedia;

public enum MultimediaType {
    PICTURE,
    VIDEO
}
