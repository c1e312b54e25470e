/*
 * Subclasses Canvas to log each bitmap draw and each rotation before passing the call on, so the
 * frame bitmap still receives the pixels while tests inspect the draw order, each bitmap's last
 * destination, the source offsets and the angles.
 */
package com.prisator.halloweenfireflieshdlwp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A canvas that still draws, and keeps which bitmaps it drew in order, where, and its rotations. */
class RecordingCanvas extends Canvas {
    final List<Bitmap> drawn = new ArrayList<Bitmap>();
    /**
     * Keyed by bitmap, so a bitmap drawn several times keeps only its last destination; the Rect
     * is copied in case the caller reuses its own.
     */
    final Map<Bitmap, Rect> where = new HashMap<Bitmap, Rect>();
    final List<Integer> sourceLefts = new ArrayList<Integer>();
    final List<Float> angles = new ArrayList<Float>();

    RecordingCanvas(Bitmap bitmap) {
        super(bitmap);
    }

    @Override
    public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
        drawn.add(bitmap);
        where.put(bitmap, new Rect(dst));
        sourceLefts.add(src.left);
        super.drawBitmap(bitmap, src, dst, paint);
    }

    @Override
    public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
        // Point draws are recorded in drawn only, with nothing added to where or sourceLefts.
        drawn.add(bitmap);
        super.drawBitmap(bitmap, left, top, paint);
    }

    @Override
    public void rotate(float degrees) {
        angles.add(degrees);
        super.rotate(degrees);
    }
}
