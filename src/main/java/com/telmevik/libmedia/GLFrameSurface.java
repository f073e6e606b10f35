package com.telmevik.libmedia;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * Surface that shows decoded remote video. The caller sets the GL version and a GLFrameRenderer.
 */
class GLFrameSurface extends GLSurfaceView {

    public GLFrameSurface(Context context) {
        super(context);
    }
}
