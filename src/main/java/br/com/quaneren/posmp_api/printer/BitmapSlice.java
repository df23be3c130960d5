package br.com.quaneren.posmp_api.printer;

import android.graphics.Bitmap;

/**
 * One horizontal band of a bitmap cut by {@link BitmapSplitter}, numbered from 1.
 */
class BitmapSlice {
    final int index;
    final Bitmap bitmap;

    BitmapSlice(int index, Bitmap bitmap) {
        this.index = index;
        this.bitmap = bitmap;
    }
}
