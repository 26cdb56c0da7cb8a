/*
 * Compiles and links a two-shader GL program for drawing a camera texture. onInit builds the
 * program, binds the attributes to fixed locations, makes the program current, points the texture
 * sampler at unit 0 and sets the viewport. It must run on a thread with a current GL context.
 * Compile and link failures are logged, and onInit carries on.
 */
package me.lake.librestreaming.gl.filter;

import android.opengl.GLES20;
import android.util.Log;

/**
 * Base of the GL filters. A null vertex shader stands for the default one, which passes the
 * camera texture coordinate to the fragment shaders as vCamTextureCoord; they sample uCamTexture,
 * bound to texture unit 0.
 */
public class BaseGLFilter {
    private static final String TAG = "BaseGLFilter";

    /**
     * Passes positions through unchanged, so callers must supply them already in clip space.
     */
    private static final String DEFAULT_VERTEX_SHADER =
            "attribute vec4 aCamPosition;\n" +
            "attribute vec2 aCamTextureCoord;\n" +
            "varying vec2 vCamTextureCoord;\n" +
            "void main(){\n" +
            "    gl_Position = aCamPosition;\n" +
            "    vCamTextureCoord = aCamTextureCoord;\n" +
            "}";

    /**
     * Fixed locations let drawing code use attributes 0 and 1 without querying the program.
     */
    private static final int POSITION_LOCATION = 0;
    private static final int TEXTURE_COORD_LOCATION = 1;

    private String vertexShader;
    private String fragmentShader;

    public BaseGLFilter(String vertexShader, String fragmentShader) {
        // Only the vertex shader has a fallback; the fragment shader is used as given.
        this.vertexShader = vertexShader == null ? DEFAULT_VERTEX_SHADER : vertexShader;
        this.fragmentShader = fragmentShader;
    }

    /**
     * Builds the GL program on the current GL context and sets the viewport to the frame size.
     */
    public void onInit(int width, int height) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, vertexShader));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader));
        // Attribute bindings take effect only at link time, so they must come before
        // glLinkProgram.
        GLES20.glBindAttribLocation(program, POSITION_LOCATION, "aCamPosition");
        GLES20.glBindAttribLocation(program, TEXTURE_COORD_LOCATION, "aCamTextureCoord");
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e(TAG, "link failed: " + GLES20.glGetProgramInfoLog(program));
        }
        GLES20.glUseProgram(program);
        // glUniform applies to the current program, so this must follow glUseProgram.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uCamTexture"), 0);
        GLES20.glViewport(0, 0, width, height);
    }

    /**
     * Returns the shader handle even when compilation fails, so the caller attaches it either way.
     */
    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e(TAG, "compile failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }
}
