/*
 * Bends the camera image into a circular fisheye view using a fragment shader alone; the vertex
 * shader argument passed to BaseGLFilter is null. Fragments outside the unit circle come out
 * opaque black. Inside it, each output point is mapped to a texture point whose distance from the
 * centre grows with the angle of a point on a hemisphere.
 */
package me.lake.librestreaming.fisheye;

import me.lake.librestreaming.gl.filter.BaseGLFilter;

public class FisheyeFilter extends BaseGLFilter {

    /**
     * With aperture 180, apertureHalf is PI/2 and maxFactor is 1. Example: coord (0.75, 0.5) gives
     * pos (0.5, 0), n 0.5, z about 0.866, r = (PI/6)/PI, about 0.167, phi 0, so it samples (0.667,
     * 0.5).
     */
    private static String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "uniform sampler2D uCamTexture;\n" +
            "varying mediump vec2 vCamTextureCoord;\n" +
            "const mediump float PI = 3.1415926535;\n" +
            "const mediump float aperture = 180.0;\n" +
            "const mediump float apertureHalf = 0.5 * aperture * (PI / 180.0);\n" +
            "const mediump float maxFactor = sin(apertureHalf);\n" +
            "void main(){\n" +
            "    vec2 pos = 2.0 * vCamTextureCoord.st - 1.0;\n" +
            "    float l = length(pos);\n" +
            "    if (l > 1.0) {\n" +
            "      gl_FragColor = vec4(0.0,0.0,0.0,1);\n" +
            "    }\n" +
            "    else {\n" +
            "        float x = maxFactor * pos.x;\n" +
            "        float y = maxFactor * pos.y;\n" +
            "        float n = length(vec2(x, y));\n" +
            "        float z = sqrt(1.0 - n * n);\n" +
            "        float r = atan(n, z) / PI;\n" +
            "        float phi = atan(y, x);\n" +
            "        float u = r * cos(phi) + 0.5;\n" +
            "        float v = r * sin(phi) + 0.5;\n" +
            "       gl_FragColor = texture2D(uCamTexture,vec2(u,v));\n" +
            "    }\n" +
            "}";

    public FisheyeFilter() {
        super(null, FRAGMENT_SHADER);
    }

    @Override
    public void onInit(int width, int height) {
        super.onInit(width, height);
    }
}
