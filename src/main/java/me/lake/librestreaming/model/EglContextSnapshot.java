/*
 * Plain holder for an EGL display, context, surface and config, together with a size, a
 * framebuffer id and a texture id.
 */
package me.lake.librestreaming.model;

import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

public class EglContextSnapshot {
    public EGLDisplay display;
    public EGLContext context;
    public EGLSurface surface;
    public int width;
    public int height;
    public EGLConfig config;
    public int frameBuffer;
    public int texture;
}
