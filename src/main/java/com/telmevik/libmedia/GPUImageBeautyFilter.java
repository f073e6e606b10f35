package com.telmevik.libmedia;

import android.content.Context;
import android.opengl.GLES20;

/**
 * Skin smoothing. Twelve taps around each pixel are averaged with weights that fall off with their
 * colour distance to the centre, so edges stay sharp. The smoothed colour replaces more of the
 * original where the pixel has a skin tone and its neighbourhood is flat.
 */
class GPUImageBeautyFilter extends GPUImageFilter {
    private static final String BEAUTY_FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform highp vec2 texelSize;\n" +
            "const float SMOOTH_STRENGTH = 0.85;\n" +
            // Higher values make the weights drop faster with colour difference.
            "const float COLOR_SIGMA = 40.0;\n" +
            "vec4 tap(vec2 offset, vec3 centre, float spatial) {\n" +
            "    vec3 c = texture2D(inputImageTexture, textureCoordinate + offset * texelSize).rgb;\n" +
            "    vec3 d = c - centre;\n" +
            "    float w = spatial * exp(-dot(d, d) * COLOR_SIGMA);\n" +
            "    return vec4(c * w, w);\n" +
            "}\n" +
            "void main() {\n" +
            "    vec4 original = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    vec3 centre = original.rgb;\n" +
            "    vec4 sum = vec4(centre, 1.0);\n" +
            "    sum += tap(vec2( 2.5,  0.0), centre, 1.0);\n" +
            "    sum += tap(vec2(-2.5,  0.0), centre, 1.0);\n" +
            "    sum += tap(vec2( 0.0,  2.5), centre, 1.0);\n" +
            "    sum += tap(vec2( 0.0, -2.5), centre, 1.0);\n" +
            "    sum += tap(vec2( 1.8,  1.8), centre, 1.0);\n" +
            "    sum += tap(vec2(-1.8,  1.8), centre, 1.0);\n" +
            "    sum += tap(vec2( 1.8, -1.8), centre, 1.0);\n" +
            "    sum += tap(vec2(-1.8, -1.8), centre, 1.0);\n" +
            "    sum += tap(vec2( 3.5,  3.5), centre, 0.6);\n" +
            "    sum += tap(vec2(-3.5,  3.5), centre, 0.6);\n" +
            "    sum += tap(vec2( 3.5, -3.5), centre, 0.6);\n" +
            "    sum += tap(vec2(-3.5, -3.5), centre, 0.6);\n" +
            "    vec3 smoothed = sum.rgb / sum.a;\n" +
            // The neighbour weights reach 10.4 when all taps match the centre colour.
            "    float flatness = smoothstep(0.3, 0.8, (sum.a - 1.0) / 10.4);\n" +
            "    float cb = 0.5 - 0.1687 * centre.r - 0.3313 * centre.g + 0.5 * centre.b;\n" +
            "    float cr = 0.5 + 0.5 * centre.r - 0.4187 * centre.g - 0.0813 * centre.b;\n" +
            "    float skin = smoothstep(0.28, 0.32, cb) * (1.0 - smoothstep(0.48, 0.52, cb))\n" +
            "               * smoothstep(0.50, 0.54, cr) * (1.0 - smoothstep(0.66, 0.70, cr));\n" +
            "    float amount = SMOOTH_STRENGTH * (0.3 + 0.7 * skin) * (0.5 + 0.5 * flatness);\n" +
            "    gl_FragColor = vec4(mix(centre, smoothed, amount), original.a);\n" +
            "}\n";

    // GL ignores uniform location -1, so nothing is set before onInit.
    private int mTexelSizeLocation = -1;

    public GPUImageBeautyFilter(Context context) {
        super(NO_FILTER_VERTEX_SHADER, BEAUTY_FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        mTexelSizeLocation = GLES20.glGetUniformLocation(getProgram(), "texelSize");
        // The output size may have been set before the program existed.
        setTexelSize(getOutputWidth(), getOutputHeight());
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        setTexelSize(width, height);
    }

    private void setTexelSize(int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        setFloatVec2(mTexelSizeLocation, new float[] { 1.0f / width, 1.0f / height });
    }
}
