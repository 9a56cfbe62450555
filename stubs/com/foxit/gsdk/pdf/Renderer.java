package com.foxit.gsdk.pdf;

import android.graphics.Bitmap;

/**
 * Stand-in for the Foxit PDF SDK's Renderer (com.foxit.gsdk.pdf), which no registry serves: the
 * bitmap that PDFPage.startRender paints into.
 */
public class Renderer {
    final Bitmap bitmap;

    private Renderer(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static Renderer create(Bitmap bitmap) {
        return new Renderer(bitmap);
    }

    public void release() {
    }
}
