/*
 * Mutable record for one media file; its size is kept as text, and its modification time is kept
 * both as a number and as a string.
 */
package com.evralix.multimedia;

/**
 * One media file on the drone, as listed by GduMultimediaManager.
 */
public class MultiMediaItemBean {
    public String path;
    public long lastModified;
    public String lastModified_Str;
    public int type;
    public String coverPath;
    public String name;
    public String size;
}
