/*
 * Feeds WebRTC video frames into a PiP TextureView through a private EglRenderer built on the
 * capturer's shared EGL context. The EGL surface is created when the view's SurfaceTexture exists,
 * either right away in the constructor or later through the listener. After release(), frames and
 * late surface callbacks are dropped, and further release() calls do nothing.
 */
package org.telegram.ui.Components.voip;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import androidx.annotation.Nullable;

import org.telegram.messenger.voip.VideoCapturerDevice;
import org.telegram.utils.pip.PipTextureView;
import org.webrtc.EglBase;
import org.webrtc.EglRenderer;
import org.webrtc.GlRectDrawer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * A {@link VideoSink} that renders incoming frames into a PiP {@link TextureView}
 * through its own {@link EglRenderer}, sharing the capturer's EGL context.
 */
public final class PipEglRenderer implements VideoSink {

    private final EglRenderer renderer;
    @Nullable
    private SurfaceTexture surface;
    private boolean released;

    public PipEglRenderer(PipTextureView view) {
        renderer = new EglRenderer("pip-egl");
        renderer.init(VideoCapturerDevice.getEglBase().getEglBaseContext(), EglBase.CONFIG_PLAIN, new GlRectDrawer());
        view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                attach(surface, width, height);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                setLayout(width, height);
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
        SurfaceTexture existing = view.getSurfaceTexture();
        // Covers a view whose texture became available before this listener was set, since
        // onSurfaceTextureAvailable would not fire again for it.
        if (existing != null && view.hasSurfaceTexture()) {
            attach(existing, view.getWidth(), view.getHeight());
        }
    }

    private void attach(SurfaceTexture texture, int width, int height) {
        // Skips a repeat attach of the same texture, for example when both the constructor path
        // and the listener deliver it.
        if (released || surface == texture) {
            return;
        }
        surface = texture;
        setLayout(width, height);
        renderer.createEglSurface(texture);
    }

    private void setLayout(int width, int height) {
        // Zero sizes, as before layout, are ignored to avoid a zero or undefined ratio; 320x180
        // gives about 1.78.
        if (width > 0 && height > 0) {
            renderer.setLayoutAspectRatio((float) width / height);
        }
    }

    @Override
    public void onFrame(VideoFrame frame) {
        if (released) {
            return;
        }
        renderer.onFrame(frame);
    }

    public void release() {
        if (released) {
            return;
        }
        // Set first so onFrame and attach stop forwarding before the renderer is torn down.
        released = true;
        renderer.release();
        surface = null;
    }
}
