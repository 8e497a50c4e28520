/*
 * Plays a live group-call stream by turning each part that BroadcastController delivers into one
 * in-memory ExoPlayer media item, while BroadcastNetwork fetches the parts. All player work runs
 * on a private HandlerThread: public methods post to it, and the player is built on its looper, so
 * the controller's Host callbacks and ExoPlayer events share that thread. itemTimestamps must stay
 * index-aligned with the player queue, which is why every queue change updates both. A
 * self-rescheduling 100 ms poll trims played items, switches video off when it goes unwatched, and
 * reports the stream position back to the controller. release stops the poll, frees the player and
 * quits the thread, after which posted work no longer runs.
 */
package org.telegram.messenger.broadcast;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.Surface;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.ByteArrayDataSource;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.MediaCodecAudioRenderer;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer;
import androidx.media3.exoplayer.video.VideoRendererEventListener;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.ForwardingExtractor;
import androidx.media3.extractor.ForwardingExtractorOutput;
import androidx.media3.extractor.ForwardingTrackOutput;
import androidx.media3.extractor.TrackOutput;
import androidx.media3.extractor.mp4.Mp4Extractor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.FileLog;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_phone;

public final class RtmpStreamPlayer implements BroadcastController.Host {

	/**
	 * Receives the channel list the network layer reports, and rejoin requests that the controller
	 * raises through requestRejoin.
	 */
	public interface Listener {
		void onStreamChannels( ArrayList < TL_phone.TL_groupCallStreamChannel > channels );

		void onRejoinRequested();
	}

	// Where decoded video lands. Unwatched video is switched off, so nothing is rendered
	// to a surface that is not on screen.
	public interface VideoOutput {
		Surface getSurface();

		void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees);

		boolean isWatched();
	}

	private static final String TAG = "[RtmpStream] ";
	// Maximum input size forced on every audio track format.
	private static final int AUDIO_MAX_INPUT_SIZE = 8 * 1024;
	// Buffered playback needed before starting, and again after a rebuffer.
	private static final int BUFFER_FOR_PLAYBACK_MS = 200;
	// Video that has been unwatched for this long is turned off.
	private static final long VIDEO_OFF_DELAY_MS = 1_500;
	// Right after video is switched on or off, playback that is not running is not
	// reported to the controller for this long.
	private static final long VIDEO_TOGGLE_GRACE_MS = 500;

	private final Handler handler;
	private final HandlerThread thread;
	private final BroadcastNetwork network;
	private final BroadcastController controller;
	private final Listener listener;
	/**
	 * Picks voice-communication/speech audio attributes in createPlayer instead of media/movie.
	 */
	private final boolean callAudio;

	// Everything below is touched only from the player thread.
	private ExoPlayer player;
	private float volume = 1f;
	// Stream timestamp of each queued item, in queue order, used to report the playback
	// position to the controller.
	private final ArrayDeque < Long > itemTimestamps = new ArrayDeque <>();
	/**
	 * Stream timestamp set by setUnifiedPosition, or -1 for none; the first part delivered into an
	 * empty queue consumes it as a seek offset.
	 */
	private long pendingSeekOffsetMs = -1;
	/**
	 * Used only to log quality changes; starts at -1 so the first delivery is logged.
	 */
	private int lastDeliveredQuality = -1;
	/**
	 * Mirrors STATE_ENDED, so deliver knows the player stopped at the queue end and must be moved
	 * to the new item.
	 */
	private boolean ended;
	/**
	 * Once set, the poll, scheduled controller tasks and a late start task do nothing.
	 */
	private boolean released;
	/**
	 * One shared instance, so removeCallbacks in release can cancel the pending poll.
	 */
	private final Runnable playbackPoll = this::pollPlayback;

	private VideoOutput videoOutput;
	private boolean videoEnabled = true;
	/**
	 * elapsedRealtime at which the output was first seen unwatched; -1 while watched.
	 */
	private long unwatchedSinceMs = -1;
	/**
	 * elapsedRealtime of the last video on/off switch; -1 if video never switched.
	 */
	private long videoToggledAtMs = -1;

	public RtmpStreamPlayer(
			int currentAccount,
			TLRPC.InputGroupCall call,
			int channel,
			boolean callAudio,
			Listener listener
	) {
		this.callAudio = callAudio;
		this.listener = listener;
		thread = new HandlerThread("RtmpStreamPlayer");
		thread.start();
		handler = new Handler(thread.getLooper());
		// The network gets post as its executor, so its results come back on the player thread.
		network = new BroadcastNetwork(
				currentAccount,
				call,
				channel,
				true,
				this::post,
				list -> {
					if (this.listener != null) {
						this.listener.onStreamChannels(list);
					}
				});
		controller = new BroadcastController(this);
	}

	// Any thread.
	public void start() {
		post(() -> {
			if (released) {
				return;
			}
			createPlayer();
			controller.start();
			// The first poll runs 100 ms after start, and pollPlayback reposts itself from then
			// on.
			handler.postDelayed(playbackPoll, 100);
		});
	}

	public void rejoined() {
		post(controller::rejoined);
	}

	public void setNetworkClass(boolean wifiOnly) {
		// Maps wifiOnly true to class 0 and false to class 1.
		post(() -> controller.setNetworkClass(wifiOnly ? 0 : 1));
	}

	// Any thread.
	public void setVolume(float volume) {
		post(() -> {
			this.volume = volume;
			if (player != null) {
				player.setVolume(volume);
			}
		});
	}

	// The stream video gets a render surface only while enabled. The current video size
	// is pushed to a new output for the surface layout, then the callback runs. Any thread.
	public void setVideoOutput(VideoOutput videoOutput, Runnable ready) {
		// If the thread has already quit, ready runs at once on the caller's thread and the output
		// is not installed.
		postOrRun(ready, () -> {
			if (this.videoOutput != videoOutput) {
				this.videoOutput = videoOutput;
				if (player != null) {
					player.setVideoSurface(videoEnabled && videoOutput != null ? videoOutput.getSurface() : null);
					if (videoOutput != null) {
						VideoSize size = player.getVideoSize();
						// A zero size means no video format is known yet, so nothing is pushed.
						if (size.width > 0 && size.height > 0) {
							videoOutput.onVideoSizeChanged(size.width, size.height, size.unappliedRotationDegrees);
						}
					}
				}
			}
			if (ready != null) {
				ready.run();
			}
		});
	}

	// Runs the callback either after everything is torn down on the player thread, or
	// right away when there is no player thread to tear down. Any thread.
	public void release(Runnable callback) {
		postOrRun(callback, () -> {
			// The released flag makes a repeated release only run its callback.
			if (!released) {
				released = true;
				controller.stop();
				handler.removeCallbacks(playbackPoll);
				if (player != null) {
					player.release();
					player = null;
				}
				videoOutput = null;
				// After the looper quits, Handler.post returns false, so later postOrRun calls run
				// their callbacks directly.
				thread.quitSafely();
			}
			if (callback != null) {
				callback.run();
			}
		});
	}

	private void post(Runnable runnable) {
		handler.post(runnable);
	}

	// Posts the task; if the player thread is already gone, runs the callback right away.
	private void postOrRun(Runnable callback, Runnable task) {
		// Handler.post returns false once the looper is quitting or gone, so the callback is not
		// lost.
		if (!handler.post(task) && callback != null) {
			callback.run();
		}
	}

	private void createPlayer() {
		// Arguments are min buffer 1000 ms, max buffer 30000 ms, then the two start thresholds;
		// in this media3 they also hold for parts played from memory.
		DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
				.setBufferDurationsMs(
						1000,
						30000,
						BUFFER_FOR_PLAYBACK_MS,
						BUFFER_FOR_PLAYBACK_MS)
				.build();
		player = new ExoPlayer.Builder(
				ApplicationLoader.applicationContext,
				new StreamRenderersFactory(ApplicationLoader.applicationContext))
				.setLooper(thread.getLooper())
				.setLoadControl(loadControl)
				.build();
		player.setAudioAttributes(
				new AudioAttributes.Builder()
						.setUsage(callAudio ? C.USAGE_VOICE_COMMUNICATION : C.USAGE_MEDIA)
						.setContentType(callAudio ? C.AUDIO_CONTENT_TYPE_SPEECH : C.AUDIO_CONTENT_TYPE_MOVIE)
						.build(), false);
		player.setVolume(volume);
		player.addListener(new Player.Listener() {
			@Override
			public void onVideoSizeChanged(VideoSize videoSize) {
				VideoOutput videoOutput = RtmpStreamPlayer.this.videoOutput;
				if (videoOutput != null && videoSize.width > 0 && videoSize.height > 0) {
					videoOutput.onVideoSizeChanged(videoSize.width, videoSize.height, videoSize.unappliedRotationDegrees);
				}
			}

			@Override
			public void onPlaybackStateChanged(int playbackState) {
				// Recorded before the null check, so the flag stays current even while the player
				// is being released.
				ended = playbackState == Player.STATE_ENDED;
				if (player == null) {
					return;
				}
				log("player state " + stateName(playbackState) + " at item " + player.getCurrentMediaItemIndex() + "/" + itemTimestamps.size() + " +" + player.getCurrentPosition() + " ms");
			}

			@Override
			public void onPlayerError(PlaybackException error) {
				FileLog.e(TAG + "player error", error);
				// Clearing the timestamps and the media items together keeps them aligned; the
				// next deliver then sees an empty queue and takes the first-item path.
				itemTimestamps.clear();
				if (player != null) {
					// The queue is dropped and playback restarts from the next delivery.
					player.clearMediaItems();
					player.prepare();
				}
			}
		});
		// Covers an output set before the player existed, when setVideoOutput could not attach the
		// surface.
		if (videoOutput != null && videoEnabled) {
			player.setVideoSurface(videoOutput.getSurface());
		}
		player.setPlayWhenReady(true);
	}

	private static String stateName(int playbackState) {
		switch (playbackState) {
			case Player.STATE_IDLE:
				return "idle";
			case Player.STATE_BUFFERING:
				return "buffering";
			case Player.STATE_READY:
				return "ready";
			case Player.STATE_ENDED:
				return "ended";
			default:
				return String.valueOf(playbackState);
		}
	}

	// Unwatched video is switched off after a short grace period and switched back on as
	// soon as it is watched again.
	private void updateVideoEnabled(long now) {
		boolean watched = videoOutput != null && videoOutput.isWatched();
		if (watched) {
			unwatchedSinceMs = -1;
		} else if (unwatchedSinceMs < 0) {
			unwatchedSinceMs = now;
		}
		// Example: unwatched first seen at 10000; at 11000 the gap is 1000 < 1500, so video stays
		// on; at 11500 it turns off.
		boolean enabled = watched || now - unwatchedSinceMs < VIDEO_OFF_DELAY_MS;
		if (enabled == videoEnabled) {
			return;
		}
		videoEnabled = enabled;
		videoToggledAtMs = now;
		log("video " + (enabled ? "on" : "off"));
		// A disabled video gets no surface, so no frames are rendered.
		player.setVideoSurface(enabled && videoOutput != null ? videoOutput.getSurface() : null);
		controller.setVideoWatched(enabled);
	}

	// Every 100 ms: trims played items and reports the stream position being played to
	// the controller.
	private void pollPlayback() {
		if (released || player == null) {
			return;
		}
		long now = SystemClock.elapsedRealtime();
		updateVideoEnabled(now);
		// Keeps one finished item before the current one; older ones are dropped.
		int trim = player.getCurrentMediaItemIndex();
		if (trim > 1) {
			player.removeMediaItems(0, trim - 1);
			// The same number of timestamps is popped to keep the deque aligned; the emptiness
			// check stops early if the deque is shorter.
			for (int i = 0; i < trim - 1 && !itemTimestamps.isEmpty(); i++) {
				itemTimestamps.pollFirst();
			}
		}
		int currentItem = player.getCurrentMediaItemIndex();
		long currentTimeMs = -1;
		int index = 0;
		// Example: current item at stream time 120000 played 350 ms gives 120350; a negative
		// player position counts as 0.
		for (Long timestamp : itemTimestamps) {
			if (index++ == currentItem) {
				currentTimeMs = timestamp + Math.max(0, player.getCurrentPosition());
				break;
			}
		}
		boolean playing = player.getPlaybackState() == Player.STATE_READY && player.getPlayWhenReady();
		// Within 500 ms of a video switch, a non-playing state is not reported; a playing state is
		// always reported.
		boolean recentlyToggled = videoToggledAtMs >= 0 && now - videoToggledAtMs < VIDEO_TOGGLE_GRACE_MS;
		if (currentTimeMs >= 0 && (playing || !recentlyToggled)) {
			controller.updatePlayback(currentTimeMs, playing);
		}
		// Reposted only on this path, so the early return after release ends the loop.
		handler.postDelayed(playbackPoll, 100);
	}

	@Override
	public long nowMs() {
		return SystemClock.elapsedRealtime();
	}

	@Override
	public BroadcastController.Cancellable schedule(long delayMs, Runnable runnable) {
		// The wrapper drops the task after release; the returned handle removes exactly this
		// wrapper.
		Runnable delivery = () -> {
			if (!released) {
				runnable.run();
			}
		};
		// Negative delays are clamped to run at once.
		handler.postDelayed(delivery, Math.max(0, delayMs));
		return () -> handler.removeCallbacks(delivery);
	}

	@Override
	public void requestLiveEdge(BroadcastController.LiveEdgeCallback callback) {
		network.requestLiveEdge(callback);
	}

	@Override
	public BroadcastController.Cancellable loadPart(BroadcastController.PartRequest request, BroadcastController.PartCallback callback) {
		return network.loadPart(request, callback);
	}

	@Override
	public void setUnifiedPosition(long timestampMs) {
		// Everything still sitting in the queue is dropped; the next delivered part is
		// sought to the new position.
		if (player == null) {
			return;
		}
		// With the deque empty, the next deliver takes the first-item path and applies
		// pendingSeekOffsetMs.
		itemTimestamps.clear();
		player.clearMediaItems();
		pendingSeekOffsetMs = timestampMs;
	}

	// Cuts the media slice out of the part and appends it to the player queue as one more
	// media item.
	@Override
	public void deliver(BroadcastController.Segment segment) {
		if (player == null) {
			return;
		}
		// Parts that fail to parse or have an empty slice are logged and dropped without touching
		// the queue.
		BroadcastPartHeader header = BroadcastPartHeader.parse(segment.data, segment.length);
		if (header == null || header.sliceLength <= 0) {
			log("bad part " + segment.timestampMs);
			return;
		}
		// Copies only the slice, so the item no longer depends on segment.data once it is queued.
		byte[] slice = Arrays.copyOfRange(segment.data, header.sliceOffset, header.sliceOffset + header.sliceLength);
		ProgressiveMediaSource source = new ProgressiveMediaSource.Factory(
				() -> new ByteArrayDataSource(slice),
				() -> new Extractor[] { new PartExtractor() })
				.createMediaSource(MediaItem.fromUri(Uri.parse("tgstream://part/" + segment.timestampMs)));
		if (segment.quality != lastDeliveredQuality) {
			log("quality " + lastDeliveredQuality + " -> " + segment.quality + " at " + segment.timestampMs);
			lastDeliveredQuality = segment.quality;
		}
		// Checked before appending, so it is true only when the queue was empty.
		boolean first = itemTimestamps.isEmpty();
		player.addMediaSource(source);
		itemTimestamps.addLast(segment.timestampMs);
		if (first) {
			long position = 0;
			if (pendingSeekOffsetMs >= 0) {
				// Example: pending 125400 and part at 124000 seek 1400 ms into the part; a pending
				// time before the part starts at 0.
				position = Math.max(0, pendingSeekOffsetMs - segment.timestampMs);
			}
			pendingSeekOffsetMs = -1;
			// A new queue is started from item 0 and prepared, which also restarts a player left
			// idle by clearMediaItems or an error.
			player.seekTo(0, position);
			player.prepare();
		} else if (ended) {
			// The player reached the end of the queue; resume at the new part.
			ended = false;
			// Jumps to the just-added item, the last index in the aligned deque.
			player.seekTo(itemTimestamps.size() - 1, 0);
		}
	}

	@Override
	public void setPlaybackRate(float playbackRate) {
		if (player != null) {
			// Changes speed only; the single-argument PlaybackParameters keeps pitch at 1.
			player.setPlaybackParameters(new PlaybackParameters(playbackRate));
		}
	}

	@Override
	public void requestRejoin() {
		if (listener != null) {
			listener.onRejoinRequested();
		}
	}

	@Override
	public void log(String message) {
		if (BuildVars.LOGS_ENABLED) {
			FileLog.d(TAG + message);
		}
	}

	/**
	 * Installs exactly one MediaCodec audio renderer and one MediaCodec video renderer and ignores
	 * extensionRendererMode, so no extension renderers are added.
	 */
	private static final class StreamRenderersFactory extends DefaultRenderersFactory {
		StreamRenderersFactory(Context context) {
			super(context);
		}

		@Override
		protected void buildAudioRenderers(
				Context context,
				int extensionRendererMode,
				MediaCodecSelector mediaCodecSelector,
				boolean enableDecoderFallback,
				AudioSink audioSink,
				Handler eventHandler,
				AudioRendererEventListener eventListener,
				ArrayList < Renderer > out) {
			// A decoder that would be flushed on a format change between parts is reused
			// as is instead.
			out.add(new MediaCodecAudioRenderer(
					context,
					getCodecAdapterFactory(),
					mediaCodecSelector,
					enableDecoderFallback,
					eventHandler,
					eventListener,
					audioSink) {
				@Override
				protected DecoderReuseEvaluation canReuseCodec(MediaCodecInfo codecInfo, Format oldFormat, Format newFormat) {
					DecoderReuseEvaluation evaluation = super.canReuseCodec(codecInfo, oldFormat, newFormat);
					// A flush verdict is upgraded to reuse without reconfiguration, with no
					// discard reasons; every other verdict passes through.
					if (evaluation.result == DecoderReuseEvaluation.REUSE_RESULT_YES_WITH_FLUSH) {
						return new DecoderReuseEvaluation(
								codecInfo.name,
								oldFormat,
								newFormat,
								DecoderReuseEvaluation.REUSE_RESULT_YES_WITHOUT_RECONFIGURATION,
								0);
					}
					return evaluation;
				}
			});
		}

		@Override
		protected void buildVideoRenderers(
				Context context,
				int extensionRendererMode,
				MediaCodecSelector mediaCodecSelector,
				boolean enableDecoderFallback,
				Handler eventHandler,
				VideoRendererEventListener eventListener,
				long allowedVideoJoiningTimeMs,
				ArrayList < Renderer > out) {
			// Frame-drop events are reported after every 50 dropped frames.
			out.add(new StreamVideoRenderer(
					new MediaCodecVideoRenderer.Builder(context)
							.setCodecAdapterFactory(getCodecAdapterFactory())
							.setMediaCodecSelector(mediaCodecSelector)
							.setAllowedJoiningTimeMs(allowedVideoJoiningTimeMs)
							.setEnableDecoderFallback(enableDecoderFallback)
							.setEventHandler(eventHandler)
							.setEventListener(eventListener)
							.setMaxDroppedFramesToNotify(50)));
		}
	}

	// Renders only to the surface it is given: neither a placeholder nor a detached
	// surface is used while there is none.
	private static final class StreamVideoRenderer extends MediaCodecVideoRenderer {
		StreamVideoRenderer(MediaCodecVideoRenderer.Builder builder) {
			super(builder);
		}

		@Override
		protected boolean shouldUsePlaceholderSurface(MediaCodecInfo codecInfo) {
			return false;
		}

		@Override
		protected boolean shouldUseDetachedSurface(MediaCodecInfo codecInfo) {
			return false;
		}
	}

	// Mp4Extractor whose audio tracks get zero encoder delay and padding, so nothing is
	// trimmed at part joins, and a fixed maximum input size.
	private static final class PartExtractor extends ForwardingExtractor {
		PartExtractor() {
			// Wraps the stock Mp4Extractor; only the output passed to init is changed.
			super(new Mp4Extractor());
		}

		@Override
		public void init(ExtractorOutput output) {
			super.init(new ForwardingExtractorOutput(output) {
				@Override
				public TrackOutput track(int id, int type) {
					TrackOutput track = super.track(id, type);
					// Video and other non-audio tracks pass through unchanged.
					if (type != C.TRACK_TYPE_AUDIO) {
						return track;
					}
					return new ForwardingTrackOutput(track) {
						@Override
						public void format(Format format) {
							// Applied to every format the extractor emits for an audio track, so
							// each part starts with the same overrides.
							super.format(format.buildUpon()
									.setEncoderDelay(0)
									.setEncoderPadding(0)
									.setMaxInputSize(AUDIO_MAX_INPUT_SIZE)
									.build());
						}
					};
				}
			});
		}
	}
}
