package com.foxit.gsdk.pdf;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.foxit.gsdk.utils.SizeF;

/**
 * Stand-in for the Foxit PDF SDK's PDFPage (com.foxit.gsdk.pdf), which no registry serves. It
 * renders no PDF content: it paints a plain page, white with a grey border and diagonals, where
 * the page falls in the bitmap.
 */
public class PDFPage {
    /** The MediaBox, in PDF points with y pointing up. */
    private final RectF box;

    PDFPage(float x0, float y0, float x1, float y1) {
        box = new RectF(Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1), Math.max(y0, y1));
    }

    /** The size was read when the page was opened, so there is nothing left to parse. */
    public Progress startParse(int flags) {
        return new Progress(null);
    }

    public SizeF getSize() {
        return new SizeF(box.width(), box.height());
    }

    /**
     * Maps the page onto the device rectangle (x, y, width, height), turning PDF's upward y axis
     * downward. The stand-in applies no rotation.
     */
    public Matrix getDisplayMatrix(int x, int y, int width, int height, int rotate) {
        Matrix matrix = new Matrix();
        matrix.setTranslate(-box.left, -box.bottom);
        matrix.postScale(width / box.width(), -height / box.height());
        matrix.postTranslate(x, y);
        return matrix;
    }

    public Progress startRender(final RenderContext context, final Renderer renderer, int flags) {
        return new Progress(new Runnable() {
            @Override
            public void run() {
                Canvas canvas = new Canvas(renderer.bitmap);
                canvas.concat(context.matrix);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(Color.WHITE);
                canvas.drawRect(box, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(Math.min(box.width(), box.height()) / 100);
                paint.setColor(Color.LTGRAY);
                canvas.drawLine(box.left, box.top, box.right, box.bottom, paint);
                canvas.drawLine(box.left, box.bottom, box.right, box.top, paint);
                paint.setColor(Color.DKGRAY);
                canvas.drawRect(box, paint);
            }
        });
    }
}
