/*
 * Stand-in for the Lottie animation drawable, whose renderer is a native library that can't be had
 * here: a drawable that draws no frames. It keeps the animation's frame count (read from the
 * Lottie file) and its playback state.
 */
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.View;

import org.json.JSONObject;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class RLottieDrawable extends Drawable implements Animatable {

    private int width, height;
    private int framesCount = 1;
    private int currentFrame;
    private int autoRepeat = 1;
    private boolean running;
    private View masterParent;

    public RLottieDrawable() {
    }

    public RLottieDrawable(int rawRes, int width, int height) {
        this.width = width;
        this.height = height;
        try (InputStream in = ApplicationLoader.applicationContext.getResources().openRawResource(rawRes)) {
            JSONObject json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            framesCount = Math.max(1, json.optInt("op") - json.optInt("ip"));
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    /** precache and colorReplacement change nothing here, as no frames are drawn. */
    public RLottieDrawable(int rawRes, int width, int height, boolean precache, int[] colorReplacement) {
        this(rawRes, width, height);
    }

    public void setMasterParent(View parent) {
        masterParent = parent;
    }

    public void setAllowDecodeSingleFrame(boolean value) {
    }

    public void setPlayInDirectionOfCustomEndFrame(boolean value) {
    }

    /** 1 plays once, 0 repeats endlessly. */
    public void setAutoRepeat(int value) {
        autoRepeat = value;
    }

    public int getFramesCount() {
        return framesCount;
    }

    public int getCurrentFrame() {
        return currentFrame;
    }

    public void setCurrentFrame(int frame) {
        setCurrentFrame(frame, true);
    }

    /**
     * async is ignored in this stub and the frame is only clamped to 0..framesCount-1 and stored,
     * unlike the real drawable, which decodes that frame for drawing.
     */
    public void setCurrentFrame(int frame, boolean async) {
        currentFrame = Math.max(0, Math.min(framesCount - 1, frame));
        invalidateSelf();
    }

    @Override
    public void start() {
        running = true;
        invalidateSelf();
    }

    @Override
    public void stop() {
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void draw(Canvas canvas) {
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSPARENT;
    }
}
