/*
 * Stand-in for the Godot engine's OpenGL render view: an empty SurfaceView whose holder hands out
 * a valid Surface (over a SurfaceTexture), since no engine draws here and the host's own holder
 * may have none.
 */
package org.godotengine.godot;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Unlike Godot's render view, which extends GLSurfaceView and runs the engine renderer, this is a
 * plain SurfaceView that draws nothing.
 */
public class GodotGLRenderView extends SurfaceView {
    private final SurfaceHolder base = super.getHolder();
    private final Surface surface = new Surface(new SurfaceTexture(0));
    private final SurfaceHolder holder = new SurfaceHolder() {
        @Override public void addCallback(Callback callback) { base.addCallback(callback); }
        @Override public void removeCallback(Callback callback) { base.removeCallback(callback); }
        @Override public boolean isCreating() { return base.isCreating(); }
        @Override public void setType(int type) { base.setType(type); }
        @Override public void setFixedSize(int width, int height) { base.setFixedSize(width, height); }
        @Override public void setSizeFromLayout() { base.setSizeFromLayout(); }
        @Override public void setFormat(int format) { base.setFormat(format); }
        @Override public void setKeepScreenOn(boolean screenOn) { base.setKeepScreenOn(screenOn); }
        // Canvases come from the private SurfaceTexture surface, not from the view's own holder.
        @Override public Canvas lockCanvas() { return surface.lockCanvas(null); }
        @Override public Canvas lockCanvas(Rect dirty) { return surface.lockCanvas(dirty); }
        @Override public void unlockCanvasAndPost(Canvas canvas) { surface.unlockCanvasAndPost(canvas); }
        @Override public Rect getSurfaceFrame() { return base.getSurfaceFrame(); }
        @Override public Surface getSurface() { return surface; }
    };

    public GodotGLRenderView(Context context) {
        super(context);
    }

    @Override
    public SurfaceHolder getHolder() {
        return holder;
    }
}
