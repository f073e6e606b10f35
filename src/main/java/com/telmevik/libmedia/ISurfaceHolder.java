package com.telmevik.libmedia;

/**
 * Render surface handed to IRenderCallback.
 */
interface ISurfaceHolder {
}
