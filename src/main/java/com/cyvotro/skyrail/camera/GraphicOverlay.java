package com.cyvotro.skyrail.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A view laid over the camera preview that draws a graphic for each item being tracked.
 */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {

    private final List<T> graphics = new ArrayList<>();

    /**
     * One thing drawn over the preview; it asks its overlay to redraw when it changes.
     */
    public abstract static class Graphic {
        private final GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        public void postInvalidate() {
            overlay.postInvalidate();
        }
    }

    public GraphicOverlay(Context context) {
        super(context);
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public synchronized void add(T graphic) {
        if (!graphics.contains(graphic)) {
            graphics.add(graphic);
        }
        postInvalidate();
    }

    public synchronized void remove(T graphic) {
        graphics.remove(graphic);
        postInvalidate();
    }

    public synchronized List<T> getGraphics() {
        return new ArrayList<>(graphics);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (T graphic : graphics) {
            graphic.draw(canvas);
        }
    }
}
