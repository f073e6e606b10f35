package com.telmevik.libmedia;

/**
 * Base of the project's filters. Without shaders it draws the camera image unchanged.
 */
class GPUImageFilter extends jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter {

    public GPUImageFilter() {
        super();
    }

    public GPUImageFilter(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
    }
}
