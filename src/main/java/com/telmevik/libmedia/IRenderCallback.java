/*
 * Callbacks for a render surface's creation, its format or size changes and its destruction, each
 * given the ISurfaceHolder.
 */
package com.telmevik.libmedia;

import android.support.annotation.NonNull;

interface IRenderCallback {
    void onSurfaceCreated(@NonNull ISurfaceHolder holder, int width, int height);
    void onSurfaceChanged(@NonNull ISurfaceHolder holder, int format, int width, int height);
    void onSurfaceDestroyed(@NonNull ISurfaceHolder holder);
}
