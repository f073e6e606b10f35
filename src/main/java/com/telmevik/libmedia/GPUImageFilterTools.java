/*
 * Maps a filter type to a GPU image filter: 0 gives the plain filter, 1 the beauty filter, which
 * needs a Context, and any other value throws.
 */
package com.telmevik.libmedia;

import android.content.Context;

class GPUImageFilterTools {

    public static GPUImageFilter createFilterForType(final Context context, final int type) {
        switch (type) {
            case 0:
                return new GPUImageFilter();
            case 1:
                return new GPUImageBeautyFilter(context);
            default:
                throw new IllegalStateException("No filter of that type!");
        }
    }
}
