/*
 * Holds the same public EGL fields as EglContextSnapshot: display, context, surface, config, size,
 * framebuffer id and texture id.
 */
package me.lake.librestreaming.model;

import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

public class EglContextState {
    public EGLDisplay display;
    public EGLContext context;
    public EGLSurface surface;
    public int width;
    public int height;
    public EGLConfig config;
    public int frameBuffer;
    public int texture;
}
