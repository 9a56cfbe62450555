package com.foxit.gsdk.pdf;

import android.graphics.Matrix;

/**
 * Stand-in for the Foxit PDF SDK's RenderContext (com.foxit.gsdk.pdf), which no registry serves:
 * holds the page-to-bitmap matrix. The render flags change nothing in the stand-in's plain page.
 */
public class RenderContext {
    Matrix matrix = new Matrix();

    public static RenderContext create() {
        return new RenderContext();
    }

    public void setMatrix(Matrix matrix) {
        this.matrix = matrix;
    }

    public void setFlags(int flags) {
    }

    public void release() {
    }
}
