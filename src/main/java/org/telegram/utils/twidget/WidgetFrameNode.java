/*
 * Draws one frame of a widget layer, fixed at bounds in its parent's coordinates. The caller
 * records into the frame with beginRecording and endRecording, then draws it at an alpha. Frames
 * come from create, which always builds the RenderNode-backed Node. On a hardware canvas that node
 * is drawn directly. On a software canvas it is rasterized once off-screen through a
 * HardwareRenderer and an ImageReader, and the resulting bitmap is kept and reused. PictureNode
 * records into a Picture and composites the alpha through a save layer.
 */
package org.telegram.utils.twidget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorSpace;
import android.graphics.HardwareRenderer;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PixelFormat;
import android.graphics.RecordingCanvas;
import android.graphics.Rect;
import android.graphics.RenderNode;
import android.hardware.HardwareBuffer;
import android.media.Image;
import android.media.ImageReader;

import org.telegram.messenger.FileLog;

/**
 * Retained render node for one frame of a widget layer, positioned at fixed bounds. The caller
 * records into it and draws it at an alpha on hardware or software canvases.
 */
public abstract class WidgetFrameNode {

	/**
	 * Bounds in the parent's coordinates; subclasses record at right - left by bottom - top and
	 * draw back at left, top.
	 */
	final int left, top, right, bottom;

	WidgetFrameNode(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	/**
	 * Hint to back the node with a compositing layer. Implementations that do not support it
	 * ignore it.
	 */
	public void setLayered(boolean layered) {}

	static WidgetFrameNode create(String name, int left, int top, int right, int bottom) {
		return new Node(name, left, top, right, bottom);
	}

	/** Starts a recording the caller draws into, finished by {@link #endRecording}. */
	abstract Canvas beginRecording();

	abstract void endRecording();

	abstract void discard();

	public abstract boolean recorded();

	/** Draws the recorded content at the given alpha. */
	public abstract void draw(Canvas canvas, float alpha);

	public abstract boolean canDraw(Canvas canvas);

	private static final class Node extends WidgetFrameNode {
		private static final long MAX_LAYERED_PIXELS = 8388608L;
		private static final int MAX_LAYERED_SIDE = 4096;

		private final RenderNode node;

		@Override
		public void setLayered(boolean layered) {
			// Widened to long so the subtraction and the width * height product cannot overflow
			// int.
			long width = (long) right - left;
			long height = (long) bottom - top;
			// Empty or oversized nodes never get a compositing layer.
			boolean fits = width > 0 && height > 0 && width <= MAX_LAYERED_SIDE && height <= MAX_LAYERED_SIDE
			        && width * height <= MAX_LAYERED_PIXELS;
			// Passing false also clears a layer set earlier. For example, 4096x2048 is exactly
			// 8388608 pixels and fits, while 4096x4096 exceeds the pixel cap and gets no layer.
			node.setUseCompositingLayer(layered && fits, null);
		}

		Node(String name, int left, int top, int right, int bottom) {
			super(left, top, right, bottom);
			node = new RenderNode(name);
			node.setPosition(left, top, right, bottom);
		}

		@Override
		public boolean canDraw(Canvas canvas) {
			return true;
		}

		@Override
		Canvas beginRecording() {
			// Recording is in local coordinates starting at 0,0; setPosition in the constructor
			// places the result at left, top.
			return node.beginRecording(right - left, bottom - top);
		}

		@Override
		void endRecording() {
			node.endRecording();
			if (software != null) {
				software.recycle();
				software = null;
			}
		}

		@Override
		public boolean recorded() {
			return node.hasDisplayList();
		}

		@Override
		void discard() {
			node.discardDisplayList();
			if (software != null) {
				software.recycle();
				software = null;
			}
		}

		/**
		 * Hardware canvases draw the node directly; software canvases get a bitmap that is
		 * rasterized off-screen once and then cached.
		 */
		@Override
		public void draw(Canvas canvas, float alpha) {
			if (!node.hasDisplayList()) return;
			if (!canvas.isHardwareAccelerated()) {
				drawSoftware(canvas, alpha);
				return;
			}
			// Alpha is set on the node before every hardware draw, which also undoes the 1f that
			// render leaves on it.
			node.setAlpha(alpha);
			canvas.drawRenderNode(node);
		}

		private static final long MAX_SOFTWARE_PIXELS = 16777216L;
		private static final int MAX_SOFTWARE_SIDE = 8192;

		private Bitmap software;
		private Rect softwareRect;
		private Paint softwarePaint;

		private void drawSoftware(Canvas canvas, float alpha) {
			// A fully transparent frame needs no raster, so nothing is rendered or cached for it.
			if (alpha <= 0f) return;
			long width = (long) right - left, height = (long) bottom - top;
			if (width <= 0 || height <= 0 || width > Integer.MAX_VALUE || height > Integer.MAX_VALUE) return;
			if (software == null) {
				// The scale keeps the bitmap within both the pixel cap and the side cap and never
				// upscales. For 5000x4000 (20M pixels): sqrt(16777216/20000000) ≈ 0.916 and
				// 8192/5000 ≈ 1.64, so the scale is 0.916 and the bitmap is 4579x3663.
				double scale = Math.min(1d, Math.min(Math.sqrt((double) MAX_SOFTWARE_PIXELS / ((double) width * height)),
				        MAX_SOFTWARE_SIDE / (double) Math.max(width, height)));
				int textureWidth = (int) Math.max(1, Math.floor(width * scale));
				int textureHeight = (int) Math.max(1, Math.floor(height * scale));
				software = render(node, left, top, textureWidth, textureHeight,
				        (float) textureWidth / width, (float) textureHeight / height);
				// On failure the field stays null, so the next software draw tries rendering
				// again.
				if (software == null) return;
			}
			Paint paint = softwarePaint;
			if (paint == null) {
				paint = softwarePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
			}
			// Alpha above 1 is clamped, and 0.5 rounds to 128.
			paint.setAlpha(Math.round(Math.min(1f, alpha) * 255f));
			// An unscaled bitmap is drawn at its position as is; a downscaled one is stretched
			// back to the full bounds below, filtered by the paint's FILTER_BITMAP_FLAG.
			if (software.getWidth() == width && software.getHeight() == height) {
				canvas.drawBitmap(software, left, top, paint);
				return;
			}
			Rect rect = softwareRect;
			if (rect == null) rect = softwareRect = new Rect();
			rect.set(left, top, right, bottom);
			canvas.drawBitmap(software, null, rect, paint);
		}

		/**
		 * Rasterizes {@code node} into a fresh ARGB_8888 bitmap off-screen via a one-shot
		 * {@code HardwareRenderer} drawing into an {@code ImageReader}; returns null on failure.
		 */
		private static Bitmap render(RenderNode node, int originX, int originY,
		                             int imageWidth, int imageHeight, float scaleX, float scaleY) {
			if (imageWidth <= 0 || imageHeight <= 0) return null;
			ImageReader reader = null;
			android.graphics.HardwareRenderer renderer = null;
			try {
				// One image is enough because exactly one frame is rendered and then acquired.
				reader = ImageReader.newInstance(imageWidth, imageHeight, PixelFormat.RGBA_8888, 1,
				        HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE | HardwareBuffer.USAGE_GPU_COLOR_OUTPUT);
				renderer = new android.graphics.HardwareRenderer();
				renderer.setOpaque(false);
				renderer.setSurface(reader.getSurface());
				RenderNode output = new RenderNode("widget-sandbox-software");
				output.setPosition(0, 0, imageWidth, imageHeight);
				RecordingCanvas canvas = output.beginRecording(imageWidth, imageHeight);
				// Scaling first keeps the translation in unscaled units. It cancels the node's
				// left, top position, so the content lands at the bitmap's origin.
				canvas.scale(scaleX, scaleY);
				canvas.translate(-originX, -originY);
				// Rasterized at full opacity; the caller's alpha is applied later through the
				// paint.
				node.setAlpha(1f);
				canvas.drawRenderNode(node);
				output.endRecording();
				renderer.setContentRoot(output);
				// Waiting for present ensures the frame has reached the reader before
				// acquireNextImage is called.
				renderer.createRenderRequest().setWaitForPresent(true).syncAndDraw();
				Image image = reader.acquireNextImage();
				if (image == null) return null;
				Bitmap bitmap;
				try {
					android.hardware.HardwareBuffer hardwareBuffer = image.getHardwareBuffer();
					if (hardwareBuffer == null) return null;
					try {
						Bitmap hardware = Bitmap.wrapHardwareBuffer(hardwareBuffer,
						        ColorSpace.get(ColorSpace.Named.SRGB));
						// The hardware bitmap only wraps the buffer that is closed just below, so
						// it is copied into a software ARGB_8888 bitmap that a software canvas can
						// draw.
						bitmap = hardware == null ? null : hardware.copy(Bitmap.Config.ARGB_8888, false);
					} finally {
						hardwareBuffer.close();
					}
				} finally {
					image.close();
				}
				return bitmap;
			} catch (Throwable e) {
				FileLog.e(e);
				return null;
			} finally {
				// Runs on every path, including the early null returns, so the renderer and reader
				// never outlive the call.
				if (renderer != null) renderer.destroy();
				if (reader != null) reader.close();
			}
		}
	}

	private static final class PictureNode extends WidgetFrameNode {

		private final Picture picture;
		private boolean recording;

		PictureNode(int left, int top, int right, int bottom) {
			super(left, top, right, bottom);
			picture = new Picture();
		}

		@Override
		public boolean canDraw(Canvas canvas) {
			return true;
		}

		@Override
		Canvas beginRecording() {
			recording = true;
			// Each side is at least 1, so empty bounds still produce a valid recording.
			return picture.beginRecording(Math.max(1, right - left), Math.max(1, bottom - top));
		}

		@Override
		void endRecording() {
			picture.endRecording();
			recording = false;
		}

		@Override
		public boolean recorded() { return true; }

		@Override
		void discard() {
			if (recording) endRecording();
		}

		@Override
		public void draw(Canvas canvas, float alpha) {
			// Drawing is skipped while a recording is open or the alpha is zero or below.
			if (recording || alpha <= 0f) return;
			// Only partial alpha pays for an offscreen layer; full or higher alpha uses a plain
			// save.
			int saved = alpha < 1f
			        ? canvas.saveLayerAlpha(left, top, right, bottom, Math.round(alpha * 255f))
			        : canvas.save();
			// The picture was recorded at the origin, so it is shifted to the frame's bounds;
			// restoreToCount undoes both the shift and the layer.
			canvas.translate(left, top);
			canvas.drawPicture(picture);
			canvas.restoreToCount(saved);
		}
	}
}
