package me.lake.librestreaming.gl.filter;

/**
 * Base of the GL filters. A null vertex shader stands for the default one, which must bind
 * uCamTexture and vCamTextureCoord for the fragment shaders. The GL program setup is not written
 * yet: onInit does nothing.
 */
public class BaseGLFilter {

    private String vertexShader;
    private String fragmentShader;

    public BaseGLFilter(String vertexShader, String fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }

    public void onInit(int width, int height) {
    }
}
