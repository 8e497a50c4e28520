package org.telegram.utils.pip;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

/**
 * The TextureView a PiP session renders into. It keeps its SurfaceTexture while it is moved
 * between the floating window and the system PiP layout, so the renderer feeding it keeps going;
 * the texture is released only by releaseSurfaceTexture() or handed out by takeSurfaceTexture().
 */
public class PipTextureView extends TextureView {

    private SurfaceTexture surfaceTexture;
    private SurfaceTextureListener listener;
    private Runnable firstFrameCallback;

    public PipTextureView(Context context) {
        super(context);
        super.setSurfaceTextureListener(new SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                surfaceTexture = surface;
                if (listener != null) {
                    listener.onSurfaceTextureAvailable(surface, width, height);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                if (listener != null) {
                    listener.onSurfaceTextureSizeChanged(surface, width, height);
                }
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Detaching from a window must not end the texture: it is set again on re-attach.
                return surface != surfaceTexture;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                Runnable callback = firstFrameCallback;
                if (callback != null) {
                    firstFrameCallback = null;
                    callback.run();
                }
                if (listener != null) {
                    listener.onSurfaceTextureUpdated(surface);
                }
            }
        });
    }

    @Override
    public void setSurfaceTextureListener(SurfaceTextureListener listener) {
        this.listener = listener;
    }

    public void setFirstFrameCallback(Runnable callback) {
        firstFrameCallback = callback;
    }

    @Override
    protected void onAttachedToWindow() {
        if (surfaceTexture != null && getSurfaceTexture() != surfaceTexture && !surfaceTexture.isReleased()) {
            setSurfaceTexture(surfaceTexture);
        }
        super.onAttachedToWindow();
    }

    public boolean hasSurfaceTexture() {
        return surfaceTexture != null;
    }

    /**
     * Hands the texture over to the caller, who releases it; null if there is none.
     */
    public SurfaceTexture takeSurfaceTexture() {
        SurfaceTexture texture = surfaceTexture;
        surfaceTexture = null;
        return texture;
    }

    public void releaseSurfaceTexture() {
        SurfaceTexture texture = takeSurfaceTexture();
        if (texture != null) {
            texture.release();
        }
    }
}
