/*
 * Shows a live RTMP group-call stream in a full-window dialog that covers the launching activity.
 * In the default layout a draggable bottom sheet holds a header bar, a rounded video card and
 * three glass buttons; the same views can morph into fullscreen video. The outer dialog owns the
 * shared state: sheetPosition and sheetOverscroll, fullscreenProgress, fillProgress and
 * controlsProgress. StreamLayout turns that state into child rects in onMeasure, applies them in
 * onLayout, and draws the sheet, glow and blurred glass backdrop from it. create builds the views,
 * show registers observers and timers, and the video output is attached to VoIPService only while
 * a surface exists and the dialog is shown and unpaused. dismiss animates out, then
 * dismissInternal unregisters everything and releases the orientation lock.
 */
package org.telegram.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.RecordingCanvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.RenderEffect;
import android.graphics.RenderNode;
import android.graphics.Shader;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.OverScroller;

import androidx.annotation.Nullable;
import androidx.collection.LongSparseArray;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.FloatValueHolder;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

import java.util.function.IntSupplier;

import org.telegram.messenger.AccountInstance;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.LiteMode;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.broadcast.RtmpStreamPlayer;
import org.telegram.messenger.voip.VoIPService;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_phone;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.ActionBarMenuSubItem;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.SimpleActionBar;
import org.telegram.ui.ActionBar.SimpleActionBarMenu;
import org.telegram.ui.ActionBar.SimpleActionBarMenuItem;
import org.telegram.ui.ActionBar.SimpleActionBarMenuOverlay;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.GroupCallPip;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RadialProgressView;
import org.telegram.ui.Components.ShareAlert;
import org.telegram.ui.Components.UndoView;
import org.telegram.ui.Components.blur3.BlurredBackgroundDrawableViewFactory;
import org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable;
import org.telegram.ui.Components.blur3.drawable.GlassRim;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProvider;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundProviderBuilder;
import org.telegram.ui.Components.voip.RtmpStreamPipContent;
import org.telegram.ui.QrShare.QrGlass;
import org.telegram.ui.Stories.DarkThemeResourceProvider;
import org.telegram.utils.glass.GlassEngine;
import org.telegram.utils.glass.source.GlassSource;
import org.telegram.utils.glass.source.GlassSourceColor;

/**
 * Runs as its own transparent window, listening to account and global notifications and to VoIP
 * call state. While it fully covers the screen it hides the activity's content view, and it shows
 * that view again as it closes.
 */
public class RtmpStreamActivity extends Dialog implements NotificationCenter.NotificationCenterDelegate, VoIPService.StateListener {

	/**
	 * Set by create and cleared in dismissInternal only while it still points at this dialog;
	 * create refuses to open a second dialog while it is non-null.
	 */
	public static RtmpStreamActivity instance;

	/**
	 * Room kept around each glass button background for its rim; the default headerBottomInset
	 * adds 2 dp to it until the back button has been measured.
	 */
	private static final int BUTTON_RIM_ROOM_DP = 3;
	/**
	 * Ids dispatched by onActionBarItemClick, where -1 stands for the back button, so none of
	 * these may be -1.
	 */
	private static final int ITEM_PIP = 1;
	private static final int ITEM_MENU = 2;
	private static final int ITEM_INVITE_LINK = 9;
	private static final int ITEM_EDIT_TITLE = 10;
	private static final int ITEM_RECORD = 11;
	private static final int ITEM_END = 12;

	/**
	 * With density 3, the 7 dp margin is 21 px on each side of the card and also between the
	 * header and the card.
	 */
	private static final int CARD_MARGIN_DP = 7;
	private static final int CARD_RADIUS_DP = 12;
	/**
	 * Share of the layout height a sheet-mode card may take; with a 2340 px tall layout the card
	 * is at most 1053 px tall whatever the aspect.
	 */
	private static final float CARD_MAX_HEIGHT = 0.45f;
	private static final int BUTTONS_HEIGHT_DP = 92;
	private static final int TITLE_MAX_LENGTH = 40;
	/**
	 * Delay after which fullscreen controls hide; every button or menu click restarts it through
	 * scheduleHideControls.
	 */
	private static final long HIDE_CONTROLS_DELAY_MS = 3000L;
	/**
	 * Layer value sent with the stop/start heavy-operations notifications while the menu overlay
	 * is shown or hidden.
	 */
	private static final int HEAVY_OPERATIONS_LAYER = 4;

	/**
	 * Packed ARGB colors; SHEET_COLOR fills the sheet, the glass fallback source and the
	 * non-blurred glass draw, and it is the base the leave button color is composited over.
	 */
	private static final int SHEET_COLOR = -14933463;
	private static final int SHEET_BUTTON_COLOR = -1290001879;
	private static final int BUTTON_COLOR = 1375731712;
	private static final int LEAVE_BUTTON_ALPHA = 191;
	private static final int LIVE_COLOR = -1163700;
	private static final int LIVE_CONNECTING_COLOR = -12761513;

	/** Cap for the fling velocity handed to the spring when the sheet reaches full expansion. */
	private static final int SHEET_TOP_EDGE_VELOCITY_DP = 2400;
	/** Cap for the fling velocity handed to the spring when the sheet reaches its collapsed position. */
	private static final int SHEET_BOTTOM_EDGE_VELOCITY_DP = 1200;
	/**
	 * Spring stiffness used when a fling hits either end of the sheet travel and when an
	 * overscroll past full expansion springs back.
	 */
	private static final float SHEET_EDGE_STIFFNESS = 380f;
	/** Spring stiffness used to finish expanding once the header would reach the top. */
	private static final float SHEET_SETTLE_STIFFNESS = 180f;
	/** Part of the overscroll applied to the header and the card. */
	private static final float SHEET_OVERSCROLL_PART = 0.5f;

	/**
	 * Pinch limits, multiplied in onTouchEvent by a base that in expanded mode is fitVideoHeight
	 * divided by the current video view height.
	 */
	private static final float MAX_ZOOM = 4.0f;
	private static final float MIN_ZOOM = 0.5f;
	/**
	 * Used by getVideoAspect until a participant aspect or a player size report gives a positive
	 * value.
	 */
	private static final float DEFAULT_ASPECT = 16f / 9f;
	/** Interval between glow color samples taken from the video. */
	private static final long GLOW_INTERVAL_MS = 2000L;
	/**
	 * Length of each glow color cross-fade, stepped in stepGlow on every video frame invalidation.
	 */
	private static final long GLOW_CHANGE_MS = 600L;
	private static final int GLOW_RADIUS_DP = 36;
	private static final int GLOW_ALPHA = 176;
	/**
	 * If no frame has arrived this long after show, showNoStream replaces the spinner with a
	 * message.
	 */
	private static final long NO_STREAM_DELAY_MS = 15000L;

	private final LaunchActivity parentActivity;
	private final AccountInstance accountInstance;
	private final ChatObject.Call call;
	/**
	 * Dark theme used for the action bar, menus and alert builders created here, whatever theme
	 * the activity uses.
	 */
	private final Theme.ResourcesProvider resourcesProvider = new DarkThemeResourceProvider();
	/**
	 * Rooted at contentView in the constructor and detached in dismissInternal.
	 */
	private final GlassEngine glassEngine = new GlassEngine();
	private final LiveLabelDrawable liveLabel = new LiveLabelDrawable();

	/**
	 * Refreshed from MessagesController in updateState; it stays null when the chat is not cached,
	 * so every use guards for null.
	 */
	private TLRPC.Chat chat;
	/**
	 * System bar and cutout insets, refreshed by the insets listener and read by measure, layout,
	 * drawing and system bar updates.
	 */
	private Insets stableInsets = Insets.NONE;
	/**
	 * Extra space above the header so the back button sits as far below the sheet edge as it is
	 * from the left edge; derived in onMeasure.
	 */
	private int headerTopOffset;
	/** Space between the back button bottom and the bottom of the action bar. */
	private int headerBottomInset = AndroidUtilities.dp(BUTTON_RIM_ROOM_DP + 2);
	/**
	 * Sheet corner radius, set in onMeasure to the back button left plus half its height so the
	 * corner follows the button circle.
	 */
	private int sheetRadius;
	/** Offset of the sheet from its collapsed position; negative values expand it toward the window top. */
	private float sheetPosition;
	/** Overscroll past full expansion, applied to the header and the card scaled by [SHEET_OVERSCROLL_PART]. */
	private float sheetOverscroll;
	/**
	 * Top of the sheet when sheetPosition is 0; it is also the full expand travel, so a position
	 * of -collapsedSheetTop puts the sheet at the window top.
	 */
	private int collapsedSheetTop;
	/**
	 * Top of the header in sheet mode: the sheet edge plus headerTopOffset, never above the top
	 * inset.
	 */
	private int sheetTop;
	private boolean landscape;
	/**
	 * Set by animateClose so updateUnderlyingContent shows the activity again before the sheet
	 * starts moving.
	 */
	private boolean closing;
	private boolean dismissed;
	/**
	 * Whether the activity below used a light status bar, captured in onCreate and used while the
	 * sheet leaves the status bar over that activity.
	 */
	private boolean lightStatusBarUnderSheet;
	private boolean paused;
	private boolean fullscreen;
	/**
	 * In expanded mode, whether the video covers the card (cropped) instead of fitting inside it;
	 * fillProgress moves between the two heights.
	 */
	private boolean fillWindow;
	private float fillProgress;
	private final Runnable singleTapRunnable = this::onSingleTap;
	/**
	 * True between the first tap on an expanded card and the double-tap timeout; a second tap in
	 * that window toggles fill instead of the controls.
	 */
	private boolean singleTapPending;
	private boolean controlsVisible = true;
	/**
	 * Alpha of the header and buttons, 0 to 1; the scrims use it multiplied by fullscreenProgress.
	 */
	private float controlsProgress = 1f;
	private final Runnable hideControlsRunnable = this::onHideControlsTimer;
	@Nullable private ValueAnimator controlsAnimator;
	/** Video height that fits inside the current card rect. */
	private float fitVideoHeight;
	/**
	 * Video height that covers the whole card rect, cropping the overflow; compared with
	 * fitVideoHeight when a zoom snaps.
	 */
	private float fillVideoHeight;
	private boolean firstFrameRendered;
	/**
	 * Mirrors whether this dialog's output is registered with the service, so updateVideoOutput
	 * and detachVideoOutput act only on changes.
	 */
	private boolean videoOutputAttached;
	/**
	 * Last visibility applied to the activity content view, so it is only touched when the wanted
	 * state changes.
	 */
	private boolean underlyingHidden;
	/**
	 * Glow colors drawn around the card; 0 means no sample yet, and glowChangeStartMs of -1 means
	 * no cross-fade is running.
	 */
	private int glowTopColor;
	private int glowBottomColor;
	private int glowFromTop;
	private int glowFromBottom;
	private int glowToTop;
	private int glowToBottom;
	private long glowChangeStartMs = -1L;

	/**
	 * Created from the TextureView's SurfaceTexture and cleared before that texture is released;
	 * while null, the output is not attached.
	 */
	@Nullable private Surface videoSurface;
	/**
	 * 0 until known; updated from the player's size reports, with width and height swapped for 90
	 * and 270 degree rotation.
	 */
	private float videoAspect;

	/**
	 * Created and cast back to ScreenGlassSource only on API 31 and above; it stays null on older
	 * versions.
	 */
	@Nullable private Object screenGlassSource;

	@Nullable private ShareAlert shareAlert;
	@Nullable private SpringAnimation sheetSpring;
	@Nullable private ValueAnimator sheetAnimator;
	@Nullable private ValueAnimator fullscreenAnimator;
	@Nullable private ValueAnimator fillAnimator;
	/**
	 * 0 in the sheet layout, 1 in fullscreen; it drives the card rect lerp, the card corner
	 * radius, the black backdrop, the scrims and the button glass colors.
	 */
	private float fullscreenProgress;

	/**
	 * True once a frame has rendered or the call is established; it drives the live label color
	 * and whether the rotate button is enabled.
	 */
	private boolean connected;
	@Nullable private ValueAnimator liveColorAnimator;
	private float liveColorProgress;

	/**
	 * Last call.recording value reflected in the title label; the label draws a dot and grows by
	 * 14 dp while it is true.
	 */
	private boolean recording;

	private final StreamLayout contentView;
	private final FrameLayout videoCard;
	private final TextureView videoView;
	private final RadialProgressView progressView;
	private final android.widget.TextView noStreamView;
	private final View topScrim;
	private final View bottomScrim;
	private final SimpleActionBar actionBar;
	private final BlurredBackgroundDrawableViewFactory buttonGlass;
	private final SimpleActionBarMenuOverlay menuOverlay;

	private SimpleActionBarMenuItem menuItem;
	private ActionBarMenuSubItem inviteItem;
	private ActionBarMenuSubItem editTitleItem;
	private ActionBarMenuSubItem recordItem;
	private ActionBarMenuSubItem endItem;
	private final StreamButton shareButton;
	private final StreamButton rotateButton;
	private final LinearLayout buttonsLayout;
	private final UndoView undoView;

	private final Runnable noStreamRunnable = this::showNoStream;
	private final Runnable glowRunnable = this::updateGlow;
	private final Runnable recordTimeRunnable = this::updateRecordTime;
	private final Runnable onUserLeaveHintListener = this::onUserLeaveHint;
	/**
	 * Output handed to the service; the service reads the surface from it and reports frame sizes
	 * back to it.
	 */
	private final RtmpStreamPlayer.VideoOutput videoOutput = new RtmpStreamPlayer.VideoOutput() {
		@Nullable
		@Override
		public Surface getSurface() {
			return videoSurface;
		}

		@Override
		public void onVideoSizeChanged(int width, int height, int rotation) {
			// Aspect as shown on screen; for example 1080x1920 with rotation 90 gives 1920 / 1080
			// = 1.78, a landscape video.
			final float aspect = rotation == 90 || rotation == 270 ? height / (float) width : width / (float) height;
			// Applied on the UI thread, where layout reads videoAspect; the rotate button depends
			// on it too, because isExpanded compares it with the screen orientation.
			AndroidUtilities.runOnUIThread(() -> {
				if (videoAspect != aspect) {
					videoAspect = aspect;
					updateRotateButton();
					contentView.requestLayout();
				}
			});
		}

		@Override
		public boolean isWatched() {
			return true;
		}
	};

	/**
	 * Builds the whole view tree; the order of the addView calls sets the drawing and touch order,
	 * with the menu overlay on top.
	 */
	private RtmpStreamActivity(LaunchActivity activity, AccountInstance account, ChatObject.Call chatCall, TLRPC.Chat sourceChat) {
		super(activity, R.style.TransparentDialog);
		parentActivity = activity;
		accountInstance = account;
		call = chatCall;
		chat = sourceChat;
		// Starts from the first visible participant's aspect when it is positive, so the first
		// layout already has the right card height.
		if (!chatCall.visibleVideoParticipants.isEmpty() && chatCall.visibleVideoParticipants.get(0).aspectRatio > 0) {
			videoAspect = chatCall.visibleVideoParticipants.get(0).aspectRatio;
		}

		contentView = new StreamLayout(activity);

		videoCard = new FrameLayout(activity);
		videoCard.setBackgroundColor(Color.BLACK);
		videoCard.setOutlineProvider(new ViewOutlineProvider() {
			@Override
			public void getOutline(View view, Outline outline) {
				// Corner radius shrinks from 12 dp to 0 as fullscreenProgress reaches 1; onLayout
				// calls invalidateOutline so this is read again each pass.
				final float rim = AndroidUtilities.dp(CARD_RADIUS_DP) * (1f - fullscreenProgress);
				outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), rim);
			}
		});
		videoCard.setClipToOutline(true);
		// In expanded mode a first tap arms a delayed single tap and a second tap within the
		// double-tap timeout toggles fill; in fullscreen whose orientation does not match the
		// video, a tap toggles controls; in sheet mode, a tap enters fullscreen.
		videoCard.setOnClickListener(v -> {
			if (isExpanded()) {
				if (singleTapPending) {
					cancelSingleTap();
					setFillWindow(!fillWindow, true);
				} else {
					singleTapPending = true;
					AndroidUtilities.runOnUIThread(singleTapRunnable, ViewConfiguration.getDoubleTapTimeout());
				}
			} else if (fullscreen) {
				setControlsVisible(!controlsVisible, true);
			} else {
				setFullscreen(true, true);
			}
		});

		videoView = new TextureView(activity);
		videoView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
			@Override
			public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
				// updateVideoOutput attaches the output only if the other conditions also hold.
				videoSurface = new Surface(surfaceTexture);
				updateVideoOutput();
			}

			@Override
			public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
			}

			@Override
			public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
				// Clearing the field first keeps updateVideoOutput from reattaching. Returning
				// false leaves the SurfaceTexture to this code, and both it and the Surface are
				// released on the UI thread only after the service has passed the detach barrier.
				final Surface oldSurface = videoSurface;
				videoSurface = null;
				detachVideoOutput(() -> AndroidUtilities.runOnUIThread(() -> {
					if (oldSurface != null) {
						oldSurface.release();
					}
					surfaceTexture.release();
				}));
				return false;
			}

			@Override
			public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
				// The first update of the texture counts as the first rendered frame.
				if (!firstFrameRendered) {
					onFirstFrame();
				}
			}
		});
		videoCard.addView(videoView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.CENTER));

		progressView = new RadialProgressView(activity);
		progressView.setSize(AndroidUtilities.dp(36));
		progressView.setProgressColor(Color.WHITE);
		videoCard.addView(progressView, LayoutHelper.createFrame(48, 48, Gravity.CENTER));

		noStreamView = new android.widget.TextView(activity);
		noStreamView.setTextColor(ColorUtils.setAlphaComponent(Color.WHITE, 204));
		noStreamView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		noStreamView.setGravity(Gravity.CENTER);
		noStreamView.setVisibility(View.GONE);
		videoCard.addView(noStreamView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER, 24, 0, 24, 0));

		contentView.addView(videoCard);

		// Scrims darken the header and button areas over fullscreen video; applyControlsProgress
		// sets their alpha to controlsProgress times fullscreenProgress.
		topScrim = new View(activity);
		topScrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
				ColorUtils.setAlphaComponent(Color.BLACK, 204),
				ColorUtils.setAlphaComponent(Color.BLACK, 102),
				Color.TRANSPARENT,
		}));
		contentView.addView(topScrim);
		bottomScrim = new View(activity);
		bottomScrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] {
				ColorUtils.setAlphaComponent(Color.BLACK, 204),
				ColorUtils.setAlphaComponent(Color.BLACK, 102),
				Color.TRANSPARENT,
		}));
		contentView.addView(bottomScrim);

		actionBar = new SimpleActionBar(activity, resourcesProvider);
		// The header is placed below the top inset by StreamLayout itself, so the bar does not
		// reserve status bar space.
		actionBar.setOccupyStatusBar(false);
		actionBar.setForceSkipTouches(true);
		actionBar.setTitleColor(Color.WHITE);
		actionBar.setSubtitleColor(ColorUtils.setAlphaComponent(Color.WHITE, 179));
		actionBar.setItemsColor(Color.WHITE, false);
		actionBar.setItemsBackgroundColor(ColorUtils.setAlphaComponent(Color.WHITE, 42), false);
		actionBar.setBackButtonImage(R.drawable.ic_ab_back);

		final GlassSource glassSource;
		// On API 31 and above the glass samples a blurred, downscaled recording of this dialog's
		// own sheet and video; on older versions it shows the flat sheet color.
		if (Build.VERSION.SDK_INT >= 31) {
			final ScreenGlassSource screenGlassSource = new ScreenGlassSource(contentView::drawGlassBackdrop);
			this.screenGlassSource = screenGlassSource;
			glassSource = screenGlassSource;
		} else {
			final GlassSourceColor colorSource = new GlassSourceColor();
			colorSource.setColor(SHEET_COLOR);
			glassSource = colorSource;
		}
		// Every glass drawable made by this factory gets the same rim, including the header
		// buttons and the three bottom buttons.
		buttonGlass = new BlurredBackgroundDrawableViewFactory(glassSource) {
			@Override
			public BlurredBackgroundDrawable create(View parentView, BlurredBackgroundColorProvider colorProvider, boolean flipProvider) {
				return super.create(parentView, colorProvider, flipProvider)
						.setRim(GlassRim.qrBig());
			}
		};
		glassEngine.setRoot(contentView);
		buttonGlass.setGlassEngine(glassEngine);
		buttonGlass.setLiquidGlassEffectAllowed(true);
		actionBar.setupGlass(buttonGlass, glassButtonColors());

		menuOverlay = new SimpleActionBarMenuOverlay(activity);
		// While the menu overlay is shown, heavy operations are stopped with
		// HEAVY_OPERATIONS_LAYER, and they are started again when it hides.
		menuOverlay.setOnShownChanged(shown -> NotificationCenter.getGlobalInstance().postNotificationName(shown
				? NotificationCenter.stopAllHeavyOperations
				: NotificationCenter.startAllHeavyOperations, HEAVY_OPERATIONS_LAYER));
		actionBar.setMenuOverlayProvider(() -> menuOverlay);
		final SimpleActionBarMenu menu = actionBar.createMenu();
		menu.addItem(ITEM_PIP, R.drawable.msg_voice_pip)
				.setContentDescription(LocaleController.getString(R.string.AccDescrPipMode));
		// Chooses the channel or group wording for the edit and end items; updateState later hides
		// items the user lacks rights for.
		final boolean isChannel = ChatObject.isChannelOrGiga(sourceChat);
		menuItem = menu.addItem(ITEM_MENU, R.drawable.ic_ab_other);
		menuItem.setContentDescription(LocaleController.getString(R.string.AccDescrMoreOptions));
		inviteItem = menuItem.addSubItem(ITEM_INVITE_LINK, R.drawable.msg_link, LocaleController.getString(R.string.VoipGroupShareInviteLink));
		editTitleItem = menuItem.addSubItem(ITEM_EDIT_TITLE, R.drawable.msg_edit, LocaleController.getString(isChannel ? R.string.VoipChannelEditTitle : R.string.VoipGroupEditTitle));
		recordItem = menuItem.addSubItem(ITEM_RECORD, R.drawable.msg_voice_unmuted, LocaleController.getString(R.string.VoipGroupRecordCall));
		endItem = menuItem.addSubItem(ITEM_END, R.drawable.msg_cancel, LocaleController.getString(isChannel ? R.string.VoipChannelEndChat : R.string.VoipGroupEndChat));
		final int redColor = Theme.getColor(Theme.key_text_RedBold, resourcesProvider);
		endItem.setColors(redColor, redColor);
		actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
			@Override
			public void onItemClick(int id) {
				onActionBarItemClick(id);
			}
		});
		contentView.addView(actionBar);

		buttonsLayout = new LinearLayout(activity);
		buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
		buttonsLayout.setGravity(Gravity.CENTER);
		// Each bottom button restarts the auto-hide timer before acting, so controls stay up after
		// a tap in fullscreen.
		shareButton = new StreamButton(activity, R.drawable.msg_voiceshare, buttonGlass, glassButtonColors(), LocaleController.getString(R.string.VoipChatShare));
		shareButton.setOnClickListener(v -> {
			scheduleHideControls();
			getLink();
		});
		rotateButton = new StreamButton(activity, R.drawable.voice_expand, buttonGlass, glassButtonColors(), LocaleController.getString(R.string.VoipGroupExpandStream));
		rotateButton.setOnClickListener(v -> {
			scheduleHideControls();
			onExpandClick();
		});
		// The leave button keeps one fixed color, unlike the share and rotate buttons whose glass
		// color follows fullscreenProgress.
		final StreamButton leaveButton = new StreamButton(activity, R.drawable.msg_voiceclose, buttonGlass, buttonColors(leaveButtonColor()), LocaleController.getString(R.string.VoipGroupLeave));
		leaveButton.setOnClickListener(v -> {
			scheduleHideControls();
			// The leave flow gets dismiss as its callback, so leaving the call also closes this
			// dialog.
			GroupCallActivity.onLeaveClick(getContext(), this::dismiss, false);
		});
		buttonsLayout.addView(shareButton, LayoutHelper.createLinear(104, BUTTONS_HEIGHT_DP));
		buttonsLayout.addView(rotateButton, LayoutHelper.createLinear(104, BUTTONS_HEIGHT_DP));
		buttonsLayout.addView(leaveButton, LayoutHelper.createLinear(104, BUTTONS_HEIGHT_DP));
		contentView.addView(buttonsLayout);

		undoView = new UndoView(activity);
		contentView.addView(undoView, new FrameLayout.LayoutParams(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

		// Added last so the menu overlay sits above everything else.
		contentView.addView(menuOverlay, new FrameLayout.LayoutParams(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

		// Stores insets and consumes them so no child applies them again; StreamLayout places
		// every child from stableInsets.
		ViewCompat.setOnApplyWindowInsetsListener(contentView, (view, windowInsets) -> {
			// System bar and cutout insets, regardless of whether the bars are currently shown.
			stableInsets = windowInsets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
			contentView.requestLayout();
			return WindowInsetsCompat.CONSUMED;
		});

		// Starts the live label already at its final color, so an established call does not fade
		// in on open.
		final VoIPService service = VoIPService.getSharedInstance();
		connected = service != null && service.getCallState() == VoIPService.STATE_ESTABLISHED;
		liveColorProgress = connected ? 1f : 0f;
		updateState();
	}

	/**
	 * Does nothing while a dialog is already open or an argument is null; the chat comes from
	 * cache and may be null.
	 */
	public static void create(LaunchActivity activity, AccountInstance account, ChatObject.Call call) {
		if (instance != null || activity == null || call == null) {
			return;
		}
		final TLRPC.Chat chat = account.getMessagesController().getChat(call.chatId);
		instance = new RtmpStreamActivity(activity, account, call, chat);
		instance.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Window window = getWindow();
		window.setWindowAnimations(R.style.DialogNoAnimation);
		setContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		final WindowManager.LayoutParams p = window.getAttributes();
		p.width = WindowManager.LayoutParams.MATCH_PARENT;
		p.height = WindowManager.LayoutParams.MATCH_PARENT;
		p.gravity = Gravity.TOP | Gravity.LEFT;
		p.dimAmount = 0;
		p.flags = (p.flags & ~WindowManager.LayoutParams.FLAG_DIM_BEHIND)
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
				| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
				| WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
		p.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;
		// Outside private debug builds FLAG_SECURE is set, which keeps the window out of
		// screenshots and non-secure displays.
		if (!BuildVars.DEBUG_PRIVATE_VERSION) {
			p.flags |= WindowManager.LayoutParams.FLAG_SECURE;
			AndroidUtilities.logFlagSecure();
		}
		AndroidUtilities.applyEdgeToEdgeLayoutParams(p);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			// Keeps the window from being inset by any system bar type, since layout handles
			// insets from stableInsets.
			p.setFitInsetsTypes(0);
		}
		window.setAttributes(p);

		contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		window.setStatusBarColor(Color.TRANSPARENT);
		window.setNavigationBarColor(Color.TRANSPARENT);
		window.setNavigationBarContrastEnforced(false);
		window.setStatusBarContrastEnforced(false);
		WindowCompat.setDecorFitsSystemWindows(window, false);
		// Read from the activity's decor view; updateSystemBars keeps this appearance while the
		// sheet leaves the status bar area over the activity.
		lightStatusBarUnderSheet = (parentActivity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0;

		final WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
		controller.setAppearanceLightNavigationBars(false);
		// When updateSystemBars hides the bars in expanded mode, a swipe shows them transiently
		// without changing controlsVisible.
		controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
		updateSystemBars();
	}

	@Override
	public void show() {
		super.show();
		accountInstance.getNotificationCenter().addObserver(this, NotificationCenter.groupCallUpdated);
		accountInstance.getNotificationCenter().addObserver(this, NotificationCenter.needShowAlert);
		accountInstance.getNotificationCenter().addObserver(this, NotificationCenter.chatInfoDidLoad);
		NotificationCenter.getGlobalInstance().addObserver(this, NotificationCenter.didEndCall);
		final VoIPService service = VoIPService.getSharedInstance();
		if (service != null) {
			service.registerStateListener(this);
		}
		parentActivity.addOnUserLeaveHintListener(onUserLeaveHintListener);
		RtmpStreamPipContent.onSheetShown();

		GroupCallActivity.groupCallUiVisible = true;
		notifyVisibility();

		contentView.openWhenLaidOut = true;
		updateVideoOutput();
		updateState();
		AndroidUtilities.runOnUIThread(noStreamRunnable, NO_STREAM_DELAY_MS);
		AndroidUtilities.runOnUIThread(glowRunnable, GLOW_INTERVAL_MS);
	}

	@Override
	public void dismiss() {
		if (dismissed) {
			return;
		}
		dismissed = true;
		cancelTimers();
		if (shareAlert != null) {
			shareAlert.dismiss();
		}
		contentView.animateClose(this::dismissInternal);
	}

	private void cancelTimers() {
		AndroidUtilities.cancelRunOnUIThread(hideControlsRunnable);
		cancelSingleTap();
		AndroidUtilities.cancelRunOnUIThread(noStreamRunnable);
		AndroidUtilities.cancelRunOnUIThread(glowRunnable);
		AndroidUtilities.cancelRunOnUIThread(recordTimeRunnable);
	}

	/**
	 * Repeats setting dismissed and cancelling timers, so it also works when called without
	 * dismiss. With dismissed set, updateVideoOutput detaches the output and shows the activity
	 * content again.
	 */
	public void dismissInternal() {
		closeMenu(false);
		glassEngine.setRoot(null);
		dismissed = true;
		cancelTimers();
		if (instance == this) {
			instance = null;
		}
		updateVideoOutput();
		accountInstance.getNotificationCenter().removeObserver(this, NotificationCenter.groupCallUpdated);
		accountInstance.getNotificationCenter().removeObserver(this, NotificationCenter.needShowAlert);
		accountInstance.getNotificationCenter().removeObserver(this, NotificationCenter.chatInfoDidLoad);
		NotificationCenter.getGlobalInstance().removeObserver(this, NotificationCenter.didEndCall);
		final VoIPService service = VoIPService.getSharedInstance();
		if (service != null) {
			service.unregisterStateListener(this);
		}
		parentActivity.removeOnUserLeaveHintListener(onUserLeaveHintListener);
		// Releases any orientation that onExpandClick requested.
		parentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		// Exceptions from the base dismiss are swallowed, so groupCallUiVisible is still reset and
		// the visibility notification still posts.
		try {
			super.dismiss();
		} catch (Exception ignore) {
		}
		GroupCallActivity.groupCallUiVisible = false;
		notifyVisibility();
	}

	@Override
	public void onBackPressed() {
		if (isMenuOpen()) {
			closeMenu(true);
		} else if (fullscreen) {
			exitFullscreen();
		} else {
			dismiss();
		}
	}

	/** Returns the root layout of the stream view. */
	public FrameLayout getContainer() {
		return contentView;
	}

	/**
	 * paused is one of the conditions in updateVideoOutput, so resuming reattaches the output and
	 * pausing detaches it.
	 */
	public void onResume() {
		paused = false;
		updateVideoOutput();
	}

	public void onPause() {
		paused = true;
		updateVideoOutput();
	}

	private void notifyVisibility() {
		NotificationCenter.getGlobalInstance().postNotificationName(NotificationCenter.groupCallVisibilityChanged);
		GroupCallPip.updateVisibility(parentActivity);
	}

	/**
	 * When the activity is being left, the floating picture-in-picture window opens if overlay
	 * permission is granted and it is not already floating.
	 */
	private void onUserLeaveHint() {
		if (AndroidUtilities.checkInlinePermissions(parentActivity) && !RtmpStreamPipContent.isFloating()) {
			RtmpStreamPipContent.openFloating(parentActivity);
		}
	}

	/**
	 * Also refreshes the underlying content visibility. Attachment is wanted only with a surface
	 * while not paused, not dismissed and shown. Only a change acts; when the service is missing
	 * the flag stays false, so a later call tries again.
	 */
	private void updateVideoOutput() {
		updateUnderlyingContent();
		final boolean need = videoSurface != null && !paused && !dismissed && contentView.isShown();
		if (need == videoOutputAttached) {
			return;
		}
		if (!need) {
			detachVideoOutput(null);
			return;
		}
		final VoIPService service = VoIPService.getSharedInstance();
		if (service == null) {
			return;
		}
		videoOutputAttached = true;
		service.setRtmpStreamVideoOutput(videoOutput, null);
	}

	/**
	 * Detaches the video output. {@code onBarrier} is handed to the service when
	 * an output is attached, otherwise it runs right away.
	 */
	private void detachVideoOutput(@Nullable Runnable onBarrier) {
		final VoIPService service = VoIPService.getSharedInstance();
		// The flag is cleared on both paths. When nothing was attached the barrier runs
		// synchronously, so the surface release in onSurfaceTextureDestroyed still happens.
		if (videoOutputAttached && service != null) {
			videoOutputAttached = false;
			service.setRtmpStreamVideoOutput(null, onBarrier);
		} else {
			videoOutputAttached = false;
			if (onBarrier != null) {
				onBarrier.run();
			}
		}
	}

	private float getVideoAspect() {
		// For example, an unknown aspect of 0 gives 16/9, about 1.78.
		return videoAspect > 0 ? videoAspect : DEFAULT_ASPECT;
	}

	/**
	 * Cancels the no-stream timer, hides the spinner and message, marks the stream connected
	 * through firstFrameRendered, and arms auto-hide for fullscreen.
	 */
	private void onFirstFrame() {
		firstFrameRendered = true;
		AndroidUtilities.cancelRunOnUIThread(noStreamRunnable);
		progressView.setVisibility(View.GONE);
		noStreamView.setVisibility(View.GONE);
		updateConnected();
		scheduleHideControls();
	}

	private void showNoStream() {
		if (firstFrameRendered || dismissed) {
			return;
		}
		// Managers get the owner instructions; viewers get a message naming the chat, or an empty
		// name when the chat is not cached.
		if (ChatObject.canManageCalls(chat)) {
			noStreamView.setText(AndroidUtilities.replaceTags(LocaleController.getString(R.string.NoRtmpStreamFromAppOwner)));
		} else {
			noStreamView.setText(LocaleController.formatString(R.string.NoRtmpStreamFromAppViewer, chat != null ? chat.title : ""));
		}
		progressView.setVisibility(View.GONE);
		noStreamView.setAlpha(0f);
		noStreamView.setVisibility(View.VISIBLE);
		noStreamView.animate().alpha(1f).setDuration(150).start();
	}

	/**
	 * Reschedules itself before any early return, so sampling continues while it is skipped in
	 * fullscreen, while paused or when the LiteMode flag is off. A 4x4 copy of the frame is taken,
	 * and rows 0-1 and 2-3 give the top and bottom colors.
	 */
	private void updateGlow() {
		if (dismissed) {
			return;
		}
		AndroidUtilities.runOnUIThread(glowRunnable, GLOW_INTERVAL_MS);
		if (!firstFrameRendered
				|| fullscreen
				|| paused
				|| !videoOutputAttached
				|| !LiteMode.isEnabled(512)) {
			return;
		}
		final Bitmap frame = videoView.getBitmap(4, 4);
		if (frame == null) {
			return;
		}
		final int top = averageColor(frame, 0);
		final int bottom = averageColor(frame, 2);
		frame.recycle();
		if (glowTopColor == top && glowBottomColor == bottom) {
			return;
		}
		// On the first sample the starting color is the target with alpha cleared, because
		// averageColor always returns alpha 255; the glow therefore fades in from transparent, and
		// drawSheet scales its alpha by glowTopColor's alpha.
		glowFromTop = glowTopColor == 0 ? top & 0xffffff : glowTopColor;
		glowFromBottom = glowBottomColor == 0 ? bottom & 0xffffff : glowBottomColor;
		glowToTop = top;
		glowToBottom = bottom;
		glowChangeStartMs = SystemClock.uptimeMillis();
	}

	/**
	 * Eases from 0 to 1 with a cosine curve: t 0 gives 0, t 0.5 gives 0.5, t 1 gives 1. It returns
	 * true for every step of a running fade, including the final one, so the caller keeps
	 * invalidating until the end.
	 */
	private boolean stepGlow() {
		if (glowChangeStartMs < 0) {
			return false;
		}
		final float t = Math.min(1f, (SystemClock.uptimeMillis() - glowChangeStartMs) / (float) GLOW_CHANGE_MS);
		final float p = (float) (Math.cos((t + 1f) * Math.PI) / 2.0f) + 0.5f;
		glowTopColor = ColorUtils.blendARGB(glowFromTop, glowToTop, p);
		glowBottomColor = ColorUtils.blendARGB(glowFromBottom, glowToBottom, p);
		if (t >= 1f) {
			glowChangeStartMs = -1;
		}
		return true;
	}

	/**
	 * Averages eight pixels, all four columns of rows y and y+1, so the bitmap must be at least 4
	 * wide and y+2 tall. Channel sums are divided by 8 with truncation; for example, red sums of
	 * 1023 give 127.
	 */
	private static int averageColor(Bitmap bitmap, int y) {
		int r = 0;
		int g = 0;
		int b = 0;
		for (int nY = y; nY < y + 2; nY++) {
			for (int nX = 0; nX < 4; nX++) {
				final int color = bitmap.getPixel(nX, nY);
				r += Color.red(color);
				g += Color.green(color);
				b += Color.blue(color);
			}
		}
		return Color.rgb(r / 8, g / 8, b / 8);
	}

	/**
	 * A square video counts as landscape.
	 */
	private boolean isVideoLandscape() {
		return getVideoAspect() >= 1f;
	}

	/**
	 * Tablets never rotate for the video, so they always count as matching.
	 */
	private boolean orientationMatchesVideo() {
		return AndroidUtilities.isTablet() || landscape == isVideoLandscape();
	}

	private boolean isExpanded() {
		return fullscreen && orientationMatchesVideo();
	}

	/**
	 * Ignored until connected. On tablets, and on phones already in the video's orientation, it
	 * enters fullscreen at once. Otherwise it only requests the orientation: a portrait phone with
	 * a 16:9 video asks for sensor landscape, and after the rotation onMeasure calls
	 * onOrientationChanged, which enters fullscreen without animation.
	 */
	private void onExpandClick() {
		if (!connected) {
			return;
		}
		if (isExpanded()) {
			exitFullscreen();
			return;
		}
		if (AndroidUtilities.isTablet()) {
			setFullscreen(true, true);
			return;
		}
		if (landscape == isVideoLandscape()) {
			setFullscreen(true, true);
		}
		parentActivity.setRequestedOrientation(isVideoLandscape() ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * Unlocks orientation so the device returns to free rotation after leaving fullscreen.
	 */
	private void exitFullscreen() {
		setFullscreen(false, true);
		parentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	/**
	 * Runs when no second tap came within the double-tap timeout, so the tap toggles controls.
	 */
	private void onSingleTap() {
		singleTapPending = false;
		setControlsVisible(!controlsVisible, true);
	}

	private void cancelSingleTap() {
		singleTapPending = false;
		AndroidUtilities.cancelRunOnUIThread(singleTapRunnable);
	}

	/**
	 * fillProgress lerps the video height between the fit and fill values in onMeasure, so each
	 * animation frame requests a layout. Without animation it jumps, and nothing happens when it
	 * is already at the target.
	 */
	private void setFillWindow(boolean fillWindow, boolean animated) {
		this.fillWindow = fillWindow;
		if (fillAnimator != null) {
			fillAnimator.cancel();
			fillAnimator = null;
		}
		final float target = fillWindow ? 1f : 0f;
		if (animated && fillProgress != target) {
			fillAnimator = ValueAnimator.ofFloat(fillProgress, target);
			fillAnimator.setDuration(250);
			fillAnimator.setInterpolator(CubicBezierInterpolator.DEFAULT);
			fillAnimator.addUpdateListener(a -> {
				fillProgress = (float) a.getAnimatedValue();
				contentView.requestLayout();
			});
			fillAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					fillAnimator = null;
				}
			});
			fillAnimator.start();
		} else if (fillProgress != target) {
			fillProgress = target;
			contentView.requestLayout();
		}
	}

	/**
	 * No-op when unchanged. Order matters: the pending tap is cancelled, leaving fullscreen drops
	 * fill, and gestures and zoom are reset before progress changes. Animation is skipped before
	 * the first layout, while width is 0. Controls are always shown again.
	 */
	private void setFullscreen(boolean value, boolean animated) {
		if (fullscreen == value) {
			return;
		}
		fullscreen = value;
		cancelSingleTap();
		if (!value) {
			setFillWindow(false, animated);
		}
		contentView.resetGestures();
		closeMenu(false);
		if (fullscreenAnimator != null) {
			fullscreenAnimator.cancel();
			fullscreenAnimator = null;
		}
		final float target = value ? 1f : 0f;
		if (animated && contentView.getWidth() > 0) {
			fullscreenAnimator = ValueAnimator.ofFloat(fullscreenProgress, target);
			fullscreenAnimator.setDuration(250);
			fullscreenAnimator.setInterpolator(CubicBezierInterpolator.DEFAULT);
			fullscreenAnimator.addUpdateListener(a -> setFullscreenProgress((float) a.getAnimatedValue()));
			fullscreenAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					fullscreenAnimator = null;
				}
			});
			fullscreenAnimator.start();
		} else {
			setFullscreenProgress(target);
		}
		setControlsVisible(true, false);
		updateRotateButton();
		updateSystemBars();
	}

	/**
	 * Glass colors are re-read because glassButtonColors blends by this value; the underlying
	 * content is hidden once progress reaches 1; controls are reapplied so the scrim alpha
	 * follows.
	 */
	private void setFullscreenProgress(float value) {
		fullscreenProgress = value;
		actionBar.updateButtonsGlassColors();
		shareButton.updateGlassColors();
		rotateButton.updateGlassColors();
		updateUnderlyingContent();
		applyControlsProgress(controlsProgress);
		contentView.requestLayout();
		contentView.invalidate();
	}

	/**
	 * The label shows the connecting text while not connected, and the button stays disabled until
	 * then.
	 */
	private void updateRotateButton() {
		final boolean expanded = isExpanded();
		rotateButton.set(expanded ? R.drawable.voice_minimize : R.drawable.voice_expand, LocaleController.getString(!connected ? R.string.VoipGroupConnecting : (expanded ? R.string.VoipGroupMinimizeStream : R.string.VoipGroupExpandStream)));
		rotateButton.setButtonEnabled(connected);
	}

	/**
	 * Dark status icons are kept only out of fullscreen, when the activity below was light and the
	 * sheet edge is more than half the top inset down; with a 96 px inset the edge must be below
	 * 48. The bars hide only in expanded mode with controls hidden.
	 */
	private void updateSystemBars() {
		final Window window = getWindow();
		if (window == null) {
			return;
		}
		final WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
		controller.setAppearanceLightStatusBars(!fullscreen && lightStatusBarUnderSheet && contentView.getSheetEdge() > stableInsets.top / 2);
		if (isExpanded() && !controlsVisible) {
			controller.hide(WindowInsetsCompat.Type.systemBars());
		} else {
			controller.show(WindowInsetsCompat.Type.systemBars());
		}
	}

	/**
	 * Outside fullscreen visible is forced true. Every call cancels the pending auto-hide and
	 * re-arms it when visible. Hiding closes the menu so it cannot stay open behind hidden
	 * controls.
	 */
	private void setControlsVisible(boolean visible, boolean animated) {
		AndroidUtilities.cancelRunOnUIThread(hideControlsRunnable);
		visible = visible || !fullscreen;
		if (controlsVisible != visible) {
			controlsVisible = visible;
			if (!visible) {
				closeMenu(false);
			}
			updateSystemBars();
		}
		if (controlsAnimator != null) {
			controlsAnimator.cancel();
			controlsAnimator = null;
		}
		final float target = visible ? 1f : 0f;
		if (animated && controlsProgress != target) {
			controlsAnimator = ValueAnimator.ofFloat(controlsProgress, target);
			controlsAnimator.setDuration(200);
			controlsAnimator.setInterpolator(CubicBezierInterpolator.DEFAULT);
			controlsAnimator.addUpdateListener(a -> applyControlsProgress((float) a.getAnimatedValue()));
			controlsAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					controlsAnimator = null;
				}
			});
			controlsAnimator.start();
		} else {
			applyControlsProgress(target);
		}
		if (visible) {
			scheduleHideControls();
		}
	}

	private void applyControlsProgress(float value) {
		// Fully transparent controls and scrims are made invisible so they stop taking touches.
		controlsProgress = value;
		final int visibility = value <= 0f ? View.INVISIBLE : View.VISIBLE;
		actionBar.setAlpha(value);
		actionBar.setVisibility(visibility);
		buttonsLayout.setAlpha(value);
		buttonsLayout.setVisibility(visibility);
		// For example, controls at 1 and fullscreen halfway give scrims at alpha 0.5; in sheet
		// mode they are always 0.
		final float scrimAlpha = value * fullscreenProgress;
		topScrim.setAlpha(scrimAlpha);
		bottomScrim.setAlpha(scrimAlpha);
		topScrim.setVisibility(scrimAlpha <= 0f ? View.INVISIBLE : View.VISIBLE);
		bottomScrim.setVisibility(scrimAlpha <= 0f ? View.INVISIBLE : View.VISIBLE);
	}

	private boolean isMenuOpen() {
		return menuOverlay.isOpened();
	}

	private void closeMenu(boolean animated) {
		menuOverlay.close(animated);
	}

	/**
	 * While the menu is open the hide is postponed by another full delay instead of hiding
	 * controls.
	 */
	private void onHideControlsTimer() {
		if (isMenuOpen()) {
			scheduleHideControls();
		} else {
			setControlsVisible(false, true);
		}
	}

	/**
	 * Arms the timer only in fullscreen with controls visible and the dialog still open; in every
	 * other case it just cancels.
	 */
	private void scheduleHideControls() {
		AndroidUtilities.cancelRunOnUIThread(hideControlsRunnable);
		if (fullscreen && controlsVisible && !dismissed) {
			AndroidUtilities.runOnUIThread(hideControlsRunnable, HIDE_CONTROLS_DELAY_MS);
		}
	}

	/**
	 * The call title wins over the chat title, and the title is set only when it changed.
	 */
	private void updateState() {
		final TLRPC.Chat refreshed = accountInstance.getMessagesController().getChat(call.chatId);
		if (refreshed != null) {
			chat = refreshed;
		}
		final String title = !TextUtils.isEmpty(call.call.title) ? call.call.title : (chat != null ? chat.title : "");
		if (!TextUtils.equals(actionBar.getTitle(), title)) {
			actionBar.setTitle(title);
		}
		// The label is reassigned, through null first, when missing or when recording changed, so
		// the title view takes it as a new drawable with its new intrinsic width; the recording
		// dot adds 14 dp.
		if (actionBar.getTitleTextView() != null && (actionBar.getTitleTextView().getRightDrawable() == null || recording != call.recording)) {
			recording = call.recording;
			actionBar.getTitleTextView().setRightDrawable(null);
			actionBar.getTitleTextView().setRightDrawable(liveLabel);
		}
		final int count = call.call.participants_count;
		actionBar.setSubtitle(LocaleController.formatPluralString("ViewersWatching", count));

		// Items are hidden when the user lacks the rights, and the whole menu button hides when
		// none of its items can show.
		final boolean canManage = ChatObject.canManageCalls(chat);
		final boolean canInvite = ChatObject.isPublic(chat) || ChatObject.canUserDoAdminAction(chat, ChatObject.ACTION_INVITE);
		inviteItem.setVisibility(canInvite ? View.VISIBLE : View.GONE);
		editTitleItem.setVisibility(canManage ? View.VISIBLE : View.GONE);
		recordItem.setVisibility(canManage ? View.VISIBLE : View.GONE);
		endItem.setVisibility(canManage ? View.VISIBLE : View.GONE);
		menuItem.setVisibility((canManage || canInvite) ? View.VISIBLE : View.GONE);
		recordItem.setText(LocaleController.getString(call.recording ? R.string.VoipGroupStopRecordCall : R.string.VoipGroupRecordCall));

		shareButton.setButtonEnabled(ChatObject.isPublic(chat) || (ChatObject.hasAdminRights(chat) && ChatObject.canAddUsers(chat)));

		// Cancelling first keeps only one once-per-second update chain running after repeated
		// state updates.
		AndroidUtilities.cancelRunOnUIThread(recordTimeRunnable);
		updateRecordTime();
		updateConnected();
	}

	/**
	 * Shows elapsed seconds between server time and record_start_date, rescheduling itself each
	 * second while recording; stops once dismissed.
	 */
	private void updateRecordTime() {
		if (dismissed) {
			return;
		}
		if (call.recording) {
			recordItem.setSubtext(AndroidUtilities.formatDuration(accountInstance.getConnectionsManager().getCurrentTime() - call.call.record_start_date, false));
			AndroidUtilities.runOnUIThread(recordTimeRunnable, 1000);
		} else {
			recordItem.setSubtext(null);
		}
	}

	/**
	 * The live label color fades over 300 ms from its current progress, so a reversal mid-fade
	 * continues smoothly. The title view is invalidated each frame because the label is drawn
	 * inside it.
	 */
	private void updateConnected() {
		final VoIPService service = VoIPService.getSharedInstance();
		final boolean value = firstFrameRendered || (service != null && service.getCallState() == VoIPService.STATE_ESTABLISHED);
		if (connected != value) {
			connected = value;
			if (liveColorAnimator != null) {
				liveColorAnimator.cancel();
			}
			liveColorAnimator = ValueAnimator.ofFloat(liveColorProgress, value ? 1f : 0f);
			liveColorAnimator.setDuration(300);
			liveColorAnimator.addUpdateListener(a -> {
				liveColorProgress = (float) a.getAnimatedValue();
				if (actionBar.getTitleTextView() != null) {
					actionBar.getTitleTextView().invalidate();
				}
			});
			liveColorAnimator.start();
		}
		updateRotateButton();
	}

	@Override
	public void didReceivedNotification(int id, int account, Object... args) {
		// Updates for other calls are ignored; a discarded call closes the dialog instead of
		// refreshing it.
		if (id == NotificationCenter.groupCallUpdated) {
			final Long callId = (Long) args[1];
			if (call.call.id != callId) {
				return;
			}
			if (call.call instanceof TLRPC.TL_groupCallDiscarded) {
				dismiss();
				return;
			}
			updateState();
		} else if (id == NotificationCenter.chatInfoDidLoad) {
			final TLRPC.ChatFull chatFull = (TLRPC.ChatFull) args[0];
			if (chatFull.id == call.chatId) {
				updateState();
			}
		} else if (id == NotificationCenter.needShowAlert) {
			// Only alert type 6 is handled, with the error code in args[1].
			final int type = (int) args[0];
			if (type == 6) {
				showJoinError((String) args[1]);
			}
		} else if (id == NotificationCenter.didEndCall && VoIPService.getSharedInstance() == null) {
			dismiss();
		}
	}

	/**
	 * Known error codes map to localized text, and any other code is shown raw after a generic
	 * line. Dismissing the alert also closes the stream.
	 */
	private void showJoinError(String error) {
		final boolean isChannel = ChatObject.isChannelOrGiga(chat);
		final String text;
		if ("GROUPCALL_PARTICIPANTS_TOO_MUCH".equals(error)) {
			text = LocaleController.getString(isChannel ? R.string.VoipChannelTooMuch : R.string.VoipGroupTooMuch);
		} else if ("ANONYMOUS_CALLS_DISABLED".equals(error) || "GROUPCALL_ANONYMOUS_FORBIDDEN".equals(error)) {
			text = LocaleController.getString(isChannel ? R.string.VoipChannelJoinAnonymousAdmin : R.string.VoipGroupJoinAnonymousAdmin);
		} else {
			text = LocaleController.getString(R.string.ErrorOccurred) + "\n" + error;
		}
		final AlertDialog.Builder builder = createAlert();
		builder.setTitle(LocaleController.getString(R.string.VoipGroupVoiceChat));
		builder.setMessage(text);
		builder.setPositiveButton(LocaleController.getString(R.string.OK), null);
		builder.setOnDismissListener(d -> dismiss());
		try {
			showAlert(builder.create());
		} catch (Exception ignore) {
		}
	}

	@Override
	public void onStateChanged(int state) {
		if (state == VoIPService.STATE_ENDED) {
			dismiss();
		} else {
			updateConnected();
		}
	}

	private void onActionBarItemClick(int id) {
		// Any header or menu click keeps fullscreen controls up for another full delay.
		scheduleHideControls();
		if (id == -1) {
			onBackPressed();
		} else if (id == ITEM_PIP) {
			RtmpStreamPipContent.openFloating(parentActivity);
		} else if (id == ITEM_INVITE_LINK) {
			getLink();
		} else if (id == ITEM_EDIT_TITLE) {
			editTitle();
		} else if (id == ITEM_RECORD) {
			toggleRecord();
		} else if (id == ITEM_END) {
			endStream();
		}
	}

	private AlertDialog.Builder createAlert() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), resourcesProvider);
		builder.setDialogButtonColorKey(Theme.key_voipgroup_listeningText);
		return builder;
	}

	/**
	 * Builds a single-line text field with a Done action, wraps it in a margined layout set as the
	 * builder's view, and returns the field so the caller can read its text.
	 */
	private EditTextBoldCursor createAlertEditText(AlertDialog.Builder builder, CharSequence hint) {
		final EditTextBoldCursor editText = new EditTextBoldCursor(getContext());
		editText.setBackgroundDrawable(Theme.createEditTextDrawable(getContext(), true));
		editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		editText.setTextColor(Theme.getColor(Theme.key_voipgroup_nameText));
		editText.setHintTextColor(Theme.getColor(Theme.key_voipgroup_lastSeenText));
		editText.setCursorColor(Theme.getColor(Theme.key_voipgroup_nameText));
		editText.setMaxLines(1);
		editText.setLines(1);
		editText.setSingleLine(true);
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		editText.setGravity(Gravity.TOP | Gravity.LEFT);
		editText.setHint(hint);
		editText.setCursorSize(AndroidUtilities.dp(20));
		editText.setCursorWidth(1.5f);
		editText.setPadding(0, AndroidUtilities.dp(4), 0, 0);
		final LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(editText, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 36, Gravity.TOP | Gravity.LEFT, 24, 6, 24, 12));
		builder.setView(layout);
		return editText;
	}

	/**
	 * Background color is applied before show and text color after it.
	 */
	private void showAlert(AlertDialog alert) {
		alert.setBackgroundColor(Theme.getColor(Theme.key_voipgroup_dialogBackground));
		alert.show();
		alert.setTextColor(Theme.getColor(Theme.key_voipgroup_nameText));
	}

	/**
	 * The keyboard opens when the dialog appears; the Done action hides it and clicks the positive
	 * button when one exists.
	 */
	private void showAlertWithInput(AlertDialog.Builder builder, EditTextBoldCursor editText) {
		final AlertDialog dialog = builder.create();
		dialog.setOnShowListener(dialogInterface -> {
			editText.requestFocus();
			AndroidUtilities.showKeyboard(editText);
		});
		editText.setOnEditorActionListener((textView, i, keyEvent) -> {
			AndroidUtilities.hideKeyboard(textView);
			final View positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			if (positive != null) {
				positive.callOnClick();
			}
			return false;
		});
		showAlert(dialog);
	}

	/**
	 * The hint is the chat title, input is capped at 40 characters, and an existing call title is
	 * prefilled with the cursor at its end.
	 */
	private void editTitle() {
		final AlertDialog.Builder builder = createAlert();
		builder.setTitle(LocaleController.getString(ChatObject.isChannelOrGiga(chat) ? R.string.VoipChannelTitle : R.string.VoipGroupTitle));
		final EditTextBoldCursor editText = createAlertEditText(builder, chat != null ? chat.title : "");
		editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(TITLE_MAX_LENGTH)});
		if (!TextUtils.isEmpty(call.call.title)) {
			editText.setText(call.call.title);
			editText.setSelection(editText.length());
		}
		builder.setPositiveButton(LocaleController.getString(R.string.Save), (d, w) -> {
			AndroidUtilities.hideKeyboard(editText);
			call.setTitle(editText.getText().toString());
		});
		builder.setNegativeButton(LocaleController.getString(R.string.Cancel), (d, w) -> AndroidUtilities.hideKeyboard(editText));
		showAlertWithInput(builder, editText);
	}

	/**
	 * Stopping asks for confirmation; record_video_active is read before the toggle, so the undo
	 * toast matches the recording that was running. Starting asks for an optional file name in a
	 * text field.
	 */
	private void toggleRecord() {
		final AlertDialog.Builder builder = createAlert();
		if (call.recording) {
			final boolean videoActive = call.call.record_video_active;
			builder.setTitle(LocaleController.getString(R.string.VoipGroupStopRecordingTitle));
			builder.setMessage(LocaleController.getString(ChatObject.isChannelOrGiga(chat) ? R.string.VoipChannelStopRecordingText : R.string.VoipGroupStopRecordingText));
			builder.setPositiveButton(LocaleController.getString(R.string.Stop), (d, w) -> {
				call.toggleRecord(null, 0);
				undoView.showWithAction(0, videoActive ? 101 : 40, null);
			});
			builder.setNegativeButton(LocaleController.getString(R.string.Cancel), null);
			showAlert(builder.create());
			return;
		}
		builder.setTitle(LocaleController.getString(R.string.VoipGroupStartRecordingTitle));
		builder.setMessage(LocaleController.getString(R.string.VoipGroupStartRecordingRtmpVideoText));
		final EditTextBoldCursor editText = createAlertEditText(builder, LocaleController.getString(R.string.VoipGroupSaveFileHint));
		builder.setPositiveButton(LocaleController.getString(R.string.Start), (d, w) -> {
			AndroidUtilities.hideKeyboard(editText);
			call.toggleRecord(editText.getText().toString(), 2);
			undoView.showWithAction(0, 100, null);
			if (VoIPService.getSharedInstance() != null) {
				VoIPService.getSharedInstance().playStartRecordSound();
			}
		});
		builder.setNegativeButton(LocaleController.getString(R.string.Cancel), (d, w) -> AndroidUtilities.hideKeyboard(editText));
		showAlertWithInput(builder, editText);
	}

	private void endStream() {
		final AlertDialog.Builder builder = createAlert();
		final boolean isChannel = ChatObject.isChannelOrGiga(chat);
		builder.setTitle(LocaleController.getString(isChannel ? R.string.VoipChannelEndAlertTitle : R.string.VoipGroupEndAlertTitle));
		builder.setMessage(LocaleController.getString(isChannel ? R.string.VoipChannelEndAlertText : R.string.VoipGroupEndAlertText));
		// Hangs up when the service exists, closes the dialog, then posts didStartedCall.
		builder.setPositiveButton(LocaleController.getString(R.string.VoipGroupEnd), (d, w) -> {
			if (VoIPService.getSharedInstance() != null) {
				VoIPService.getSharedInstance().hangUp(1);
			}
			dismiss();
			NotificationCenter.getGlobalInstance().postNotificationName(NotificationCenter.didStartedCall);
		});
		builder.setNegativeButton(LocaleController.getString(R.string.Cancel), null);
		final AlertDialog dialog = builder.create();
		showAlert(dialog);
		// The button is looked up after show and recolored only when it exists as a TextView.
		final View positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		if (positive instanceof android.widget.TextView) {
			((android.widget.TextView) positive).setTextColor(Theme.getColor(Theme.key_voipgroup_leaveCallMenu));
		}
	}

	/**
	 * Public chats ask the server for a call invite and fall back to the public username link
	 * wrapped in invite text. Non-public chats with a username share that link, and others use a
	 * cached exported invite or request a new one and cache it in ChatFull. Responses run on the
	 * UI thread.
	 */
	private void getLink() {
		if (chat == null) {
			return;
		}
		final MessagesController controller = accountInstance.getMessagesController();
		final String link;
		final String slug = ChatObject.getPublicUsername(chat);
		if (ChatObject.isPublic(chat)) {
			link = TextUtils.isEmpty(slug) ? null : controller.linkPrefix + "/" + slug;
			final TL_phone.exportGroupCallInvite req = new TL_phone.exportGroupCallInvite();
			req.call = call.getInputGroupCall();
			accountInstance.getConnectionsManager().sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
				if (response instanceof TL_phone.exportedGroupCallInvite) {
					final TL_phone.exportedGroupCallInvite invite = (TL_phone.exportedGroupCallInvite) response;
					if (!TextUtils.isEmpty(invite.link)) {
						// A server-issued call link is shared as plain text, without the invite
						// wording.
						openShareAlert(invite.link, false);
						return;
					}
				}
				openShareAlert(link, true);
			}));
		} else if (!TextUtils.isEmpty(slug)) {
			openShareAlert(controller.linkPrefix + "/" + slug, true);
		} else {
			final TLRPC.ChatFull info = controller.getChatFull(chat.id);
			if (info != null && info.exported_invite != null && !TextUtils.isEmpty(info.exported_invite.link)) {
				openShareAlert(info.exported_invite.link, true);
				return;
			}
			final TLRPC.TL_messages_exportChatInvite req = new TLRPC.TL_messages_exportChatInvite();
			req.peer = MessagesController.getInputPeer(chat);
			accountInstance.getConnectionsManager().sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
				if (response instanceof TLRPC.TL_chatInviteExported) {
					final TLRPC.TL_chatInviteExported invite = (TLRPC.TL_chatInviteExported) response;
					if (info != null) {
						info.exported_invite = invite;
					}
					openShareAlert(invite.link, true);
				}
			}));
		}
	}

	/**
	 * Allows one share alert at a time, and none after dismiss or for an empty link. With stream
	 * true the link is wrapped in the localized invite text.
	 */
	private void openShareAlert(String link, boolean stream) {
		if (dismissed || TextUtils.isEmpty(link) || shareAlert != null) {
			return;
		}
		final String text = stream ? LocaleController.formatString(ChatObject.isChannelOrGiga(chat) ? R.string.VoipChannelInviteText : R.string.VoipGroupInviteText, link) : link;
		shareAlert = new ShareAlert(getContext(), null, null, text, null, false, link, null, false, true) {
			@Override
			protected void onSend(LongSparseArray<TLRPC.Dialog> dids, int topicsCount, TLRPC.TL_forumTopic topic, boolean scheduled) {
				// The toast shows only when this flag is true; one recipient passes its dialog id
				// and several pass their count.
				if (!scheduled) {
					return;
				}
				if (dids.size() == 1) {
					RtmpStreamActivity.this.undoView.showWithAction(dids.valueAt(0).id, 41, topicsCount);
				} else {
					RtmpStreamActivity.this.undoView.showWithAction(0, 41, topicsCount, dids.size(), null, null);
				}
			}
		};
		shareAlert.setDelegate(new ShareAlert.ShareAlertDelegate() {
			@Override
			public boolean didCopy() {
				if (AndroidUtilities.shouldShowClipboardToast()) {
					undoView.showWithAction(0, 33, null, null, null, null);
				}
				return true;
			}
		});
		// Clearing the field on dismiss lets the next share open a new alert.
		shareAlert.setOnDismissListener(d -> shareAlert = null);
		shareAlert.show();
	}

	/**
	 * The activity content is hidden only while this dialog fully covers it: shown, opaque, not
	 * translated, not closing, and either fully fullscreen or with the sheet edge at the window
	 * top.
	 */
	private void updateUnderlyingContent() {
		final boolean hidden = !dismissed
				&& !closing
				&& contentView.isShown()
				&& contentView.getAlpha() >= 1f
				&& contentView.getTranslationY() == 0f
				&& (fullscreenProgress >= 1f || contentView.getSheetEdge() <= 0);
		if (hidden == underlyingHidden) {
			return;
		}
		final View content = parentActivity.findViewById(android.R.id.content);
		if (content == null) {
			return;
		}
		underlyingHidden = hidden;
		content.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
	}

	/**
	 * Re-records the blurred backdrop at the layout's current size; it is called before each draw
	 * and on each video frame.
	 */
	private void updateScreenGlass() {
		if (Build.VERSION.SDK_INT >= 31 && screenGlassSource != null && contentView != null) {
			((ScreenGlassSource) screenGlassSource).update(contentView.getWidth(), contentView.getHeight());
		}
	}

	/**
	 * Composites the theme's leave color over the sheet color, then sets alpha to 191, so the
	 * button looks the same over any backdrop.
	 */
	private static int leaveButtonColor() {
		return ColorUtils.setAlphaComponent(ColorUtils.compositeColors(Theme.getColor(Theme.key_voipgroup_leaveButton), SHEET_COLOR), LEAVE_BUTTON_ALPHA);
	}

	/**
	 * The supplier is read whenever the glass updates its colors, blending from the sheet button
	 * color to the fullscreen button color by fullscreenProgress.
	 */
	private BlurredBackgroundColorProvider glassButtonColors() {
		return buttonColors(() -> ColorUtils.blendARGB(SHEET_BUTTON_COLOR, BUTTON_COLOR, fullscreenProgress));
	}

	private BlurredBackgroundColorProvider buttonColors(int color) {
		return buttonColors(() -> color);
	}

	/**
	 * Stroke and shadow colors are zeroed, so only the background color comes from the supplier.
	 */
	private BlurredBackgroundColorProvider buttonColors(IntSupplier color) {
		return new BlurredBackgroundProviderBuilder(resourcesProvider)
				.setBackgroundColor((colorType, alpha) -> color.getAsInt())
				.setStrokeColorTop(0, 0)
				.setStrokeColorBottom(0, 0)
				.setShadowColor(0, 0)
				.build();
	}

	/**
	 * Glass source that records a downscaled copy of the backdrop into a RenderNode with a blur
	 * effect; the node's scale enlarges it back to full size when drawn.
	 */
	private static final class ScreenGlassSource implements GlassSource, BlurredBackgroundDrawableViewFactory.DrawableOwner {

		interface Backdrop {
			void draw(Canvas canvas);
		}

		private static final int DOWNSAMPLE = 5;
		private static final float BLUR_DP = 9f;

		private final Backdrop backdrop;
		private final RenderNode node = new RenderNode("rtmpStreamGlass");
		/**
		 * Guards against starting a second recording while one is open.
		 */
		private boolean recording;

		ScreenGlassSource(Backdrop backdrop) {
			this.backdrop = backdrop;
			// The blur radius is shrunk for the downsampled node; with density 3: 27 * 0.57735 =
			// 15.59, (16.09 / 5 - 0.5) = 2.72, divided by 0.57735 gives about 4.71.
			final float radius = AndroidUtilities.dpf2(BLUR_DP) * 0.57735f;
			final float compensatedRadius = ((radius + 0.5f) / DOWNSAMPLE - 0.5f) / 0.57735f;
			final float blurRadius = Math.max(0f, compensatedRadius);
			node.setRenderEffect(RenderEffect.createBlurEffect(blurRadius, blurRadius, Shader.TileMode.CLAMP));
			node.setPivotX(0f);
			node.setPivotY(0f);
			node.setScaleX(DOWNSAMPLE);
			node.setScaleY(DOWNSAMPLE);
		}

		/**
		 * Skipped during a recording, for empty sizes and when blur is disabled. Sizes round up,
		 * so 1080x2400 records at 216x480.
		 */
		void update(int width, int height) {
			if (recording || width <= 0 || height <= 0 || !GlassEngine.getCurrentGlassSettings().isBlurEnabled) {
				return;
			}
			final int driveWidth = (width + DOWNSAMPLE - 1) / DOWNSAMPLE;
			final int driveHeight = (height + DOWNSAMPLE - 1) / DOWNSAMPLE;
			node.setPosition(0, 0, driveWidth, driveHeight);
			recording = true;
			final RecordingCanvas canvas = node.beginRecording(driveWidth, driveHeight);
			try {
				// Scaling by one fifth lets the backdrop draw in full-size coordinates into the
				// small node.
				canvas.scale(1f / DOWNSAMPLE, 1f / DOWNSAMPLE);
				backdrop.draw(canvas);
			} finally {
				node.endRecording();
				recording = false;
			}
		}

		@Override
		public BlurredBackgroundDrawable createDrawable() {
			// Adds a round sheen over the blurred background, clipped to the drawable path and
			// faded with its alpha; it is skipped for empty bounds or zero alpha.
			return new BlurredBackgroundDrawable(this) {
				private final RectF tmpRect = new RectF();

				@Override
				public void draw(Canvas canvas) {
					super.draw(canvas);
					final Rect padded = getPaddedBounds();
					if (padded.isEmpty() || getAlpha() == 0) {
						return;
					}
					tmpRect.set(padded);
					canvas.save();
					canvas.clipPath(getPath());
					QrGlass.drawSheenRound(canvas, tmpRect, 0f, false, getAlpha() / 255f);
					canvas.restore();
				}
			};
		}

		@Override
		public void draw(Canvas canvas, float left, float top, float right, float bottom) {
			canvas.save();
			canvas.clipRect(left, top, right, bottom);
			if (GlassEngine.getCurrentGlassSettings().isBlurEnabled && canvas.isHardwareAccelerated()) {
				canvas.drawRenderNode(node);
			} else {
				canvas.drawColor(SHEET_COLOR);
			}
			canvas.restore();
		}
	}

	/**
	 * Root layout that places every child from computed rects instead of FrameLayout params. It
	 * handles sheet drags and flings, the drag that leaves fullscreen, and pinch zoom, and it
	 * draws the sheet and the glow behind its children.
	 */
	private class StreamLayout extends FrameLayout {

		/**
		 * Only one gesture is active per touch stream; it is chosen once in detectGesture and
		 * cleared on up, cancel or resetGestures.
		 */
		private static final int GESTURE_NONE = 0;
		private static final int GESTURE_SHEET = 1;
		private static final int GESTURE_LEAVE_FULLSCREEN = 2;
		private static final int GESTURE_ZOOM = 3;

		private final Paint sheetPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final RectF sheetRect = new RectF();
		private final Rect cardRect = new Rect();
		private final Point displaySize = new Point();
		private final Runnable flingRunnable = this::onFlingFrame;
		private final Paint backdropPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final int touchSlop;
		private final OverScroller scroller;
		private final int minFlingVelocity;
		private final int maxFlingVelocity;
		private BlurMaskFilter glowBlur;
		private VelocityTracker velocityTracker;

		private float downX;
		private float downY;
		private int gesture = GESTURE_NONE;
		/**
		 * True when the touch began above the sheet edge; a tap that also ends there dismisses the
		 * dialog.
		 */
		private boolean downOutside;
		/**
		 * The first measure counts as an orientation change but passes wasKnown false, so opening
		 * in landscape does not force fullscreen.
		 */
		private boolean orientationKnown;
		private int headerY;
		private float zoomStartDistance;
		private float zoomStartX;
		private float zoomStartY;
		/**
		 * Set once a zoom snap finishes; the next layout resets the scale after the view has taken
		 * the snapped size, so the image does not jump.
		 */
		private boolean resetZoomOnLayout;
		/**
		 * Set by show; the first layout after it starts the open animation.
		 */
		boolean openWhenLaidOut;

		StreamLayout(Context context) {
			super(context);
			setWillNotDraw(false);
			sheetPaint.setColor(SHEET_COLOR);
			final ViewConfiguration configuration = ViewConfiguration.get(context);
			touchSlop = configuration.getScaledTouchSlop();
			scroller = new OverScroller(context);
			minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
			maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
		}

		@Override
		protected void onVisibilityChanged(View changedView, int visibility) {
			super.onVisibilityChanged(changedView, visibility);
			// Skips while the outer constructor has not yet assigned videoView.
			if (videoView != null) {
				// Attach or detach the video output as the layout is shown or hidden.
				updateVideoOutput();
			}
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			final int width = MeasureSpec.getSize(widthMeasureSpec);
			final int height = MeasureSpec.getSize(heightMeasureSpec);
			setMeasuredDimension(width, height);
			parentActivity.getWindowManager().getDefaultDisplay().getRealSize(displaySize);
			final boolean newLandscape = displaySize.x > displaySize.y;
			if (landscape != newLandscape || !orientationKnown) {
				final boolean wasKnown = orientationKnown;
				landscape = newLandscape;
				orientationKnown = true;
				onOrientationChanged(wasKnown);
			}
			final Insets insets = stableInsets;
			// Width between side insets; the header, buttons, undo bar and card use it, while
			// scrims and the overlay span the full width.
			final int phoneWidth = width - insets.left - insets.right;
			final float fullscreen = fullscreenProgress;

			actionBar.measure(MeasureSpec.makeMeasureSpec(phoneWidth, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
			buttonsLayout.measure(MeasureSpec.makeMeasureSpec(phoneWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(BUTTONS_HEIGHT_DP), MeasureSpec.EXACTLY));
			undoView.measure(MeasureSpec.makeMeasureSpec(phoneWidth - AndroidUtilities.dp(16), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
			menuOverlay.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			topScrim.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(insets.top + actionBar.getMeasuredHeight() + AndroidUtilities.dp(64), MeasureSpec.EXACTLY));
			bottomScrim.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(insets.bottom + AndroidUtilities.dp(164), MeasureSpec.EXACTLY));

			final View backButton = actionBar.getBackButton();
			// Before the back button has been laid out, a 29 dp radius is used and another layout
			// is posted, so the real values can be measured from it.
			if (backButton != null && backButton.getHeight() > 0) {
				final int back = backButton.getLeft();
				final int radius = backButton.getHeight() / 2;
				// Derive the header offset and the sheet corner radius from the back button position.
				final int topOffset = back - backButton.getTop();
				headerBottomInset = actionBar.getMeasuredHeight() - backButton.getBottom();
				if (headerTopOffset != topOffset || sheetRadius != back + radius) {
					headerTopOffset = topOffset;
					// Corner radius reaches the back button center, making the corner concentric
					// with it: left 16 and height 40 give 36.
					sheetRadius = back + radius;
					invalidate();
				}
			} else if (sheetRadius == 0) {
				sheetRadius = AndroidUtilities.dp(29);
				post(this::requestLayout);
			}

			final int maxCardWidth = phoneWidth - (AndroidUtilities.dp(CARD_MARGIN_DP) << 1);
			// For example, width 1080 minus 2 * 21 is 1038; at 16/9 that is 584 px, under the 45%
			// cap of 1053 for a 2340 px layout.
			final int portraitVideoHeight = Math.min(Math.round(maxCardWidth / getVideoAspect()), (int) (height * CARD_MAX_HEIGHT));
			// Total height from the sheet top to the window bottom: header offset, header less its
			// bottom inset, margin, card, spacing, buttons, spacing and the bottom inset.
			final int phoneEnd = headerTopOffset + actionBar.getMeasuredHeight() + AndroidUtilities.dp(CARD_MARGIN_DP) - headerBottomInset + portraitVideoHeight + AndroidUtilities.dp(16) + AndroidUtilities.dp(BUTTONS_HEIGHT_DP) + AndroidUtilities.dp(8) + insets.bottom;
			// A sheet taller than the window is pinned at the top inset, which makes the expand
			// travel equal to that inset.
			collapsedSheetTop = Math.max(insets.top, height - phoneEnd);
			sheetTop = Math.max(getSheetEdge() + headerTopOffset, insets.top);
			// The header slides from its sheet position to the top inset as fullscreen progresses.
			headerY = Math.round(AndroidUtilities.lerp(sheetTop, insets.top, fullscreen));

			final int cardX = insets.left + AndroidUtilities.dp(CARD_MARGIN_DP);
			final int cardY = sheetTop + actionBar.getMeasuredHeight() + AndroidUtilities.dp(CARD_MARGIN_DP) - headerBottomInset;
			// The card lerps from its place in the sheet to the whole window as fullscreenProgress
			// goes from 0 to 1.
			cardRect.set(
					Math.round(AndroidUtilities.lerp(cardX, 0, fullscreen)),
					Math.round(AndroidUtilities.lerp(cardY, 0, fullscreen)),
					Math.round(AndroidUtilities.lerp(cardX + maxCardWidth, width, fullscreen)),
					Math.round(AndroidUtilities.lerp(cardY + portraitVideoHeight, height, fullscreen))
			);
			final float aspect = getVideoAspect();
			// For example, a 1080x2340 card and a 16/9 video: width / aspect is 607.5, so fit is
			// 607.5 and fill is 2340, the latter 4160 px wide and cropped by the card outline.
			final float fit = Math.min(cardRect.width() / aspect, cardRect.height());
			final float fill = Math.max(cardRect.width() / aspect, cardRect.height());
			fitVideoHeight = fit;
			fillVideoHeight = fill;
			final float videoHeight = AndroidUtilities.lerp(fit, fill, fillProgress);
			final int videoHeightInt = Math.round(videoHeight);
			final int videoWidthInt = Math.round(videoHeight * aspect);
			final LayoutParams videoParams = (LayoutParams) videoView.getLayoutParams();
			// The card is relaid only when the video size changes; the centered video view
			// overflows the card when filling.
			if (videoParams.width != videoWidthInt || videoParams.height != videoHeightInt) {
				videoParams.width = videoWidthInt;
				videoParams.height = videoHeightInt;
				videoCard.forceLayout();
			}
			videoCard.measure(MeasureSpec.makeMeasureSpec(cardRect.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(cardRect.height(), MeasureSpec.EXACTLY));
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			final int phoneWidth = right - left;
			final int phoneHeight = bottom - top;
			final Insets insets = stableInsets;

			videoCard.layout(cardRect.left, cardRect.top, cardRect.right, cardRect.bottom);
			// Clearing the scale here, in the pass that applies the snapped height, keeps the
			// displayed size the same.
			if (resetZoomOnLayout) {
				resetZoomOnLayout = false;
				videoView.setScaleX(1f);
				videoView.setScaleY(1f);
			}
			topScrim.layout(0, 0, phoneWidth, topScrim.getMeasuredHeight());
			bottomScrim.layout(0, phoneHeight - bottomScrim.getMeasuredHeight(), phoneWidth, phoneHeight);
			actionBar.layout(insets.left, headerY, insets.left + actionBar.getMeasuredWidth(), headerY + actionBar.getMeasuredHeight());
			final int buttonsBottom = phoneHeight - insets.bottom - AndroidUtilities.dp(8);
			final int buttonsTop = buttonsBottom - buttonsLayout.getMeasuredHeight();
			buttonsLayout.layout(insets.left, buttonsTop, insets.left + buttonsLayout.getMeasuredWidth(), buttonsBottom);
			final int undoBottom = buttonsTop - AndroidUtilities.dp(8);
			undoView.layout(insets.left + AndroidUtilities.dp(8), undoBottom - undoView.getMeasuredHeight(), insets.left + AndroidUtilities.dp(8) + undoView.getMeasuredWidth(), undoBottom);
			menuOverlay.layout(0, 0, phoneWidth, phoneHeight);
			// The card's corner radius follows the fullscreen progress.
			videoCard.invalidateOutline();

			// Opening waits for this pass so getHeight and collapsedSheetTop are known.
			if (openWhenLaidOut) {
				openWhenLaidOut = false;
				animateOpen();
			}
		}

		@Override
		public void onDescendantInvalidated(View child, View target) {
			super.onDescendantInvalidated(child, target);
			if (target == videoView) {
				if (stepGlow()) {
					invalidate();
				}
				updateScreenGlass();
			}
		}

		@Override
		protected void dispatchDraw(Canvas canvas) {
			updateScreenGlass();
			super.dispatchDraw(canvas);
		}

		/**
		 * Draws what lies under the glass buttons: the sheet, then the card and video with their
		 * current transforms, clipped to the card and drawn on black.
		 */
		void drawGlassBackdrop(Canvas canvas) {
			drawSheet(canvas);
			if (videoCard.getVisibility() != View.VISIBLE || videoCard.getWidth() <= 0) {
				return;
			}
			// Draw the card and the video with their current position, scale and translation.
			canvas.save();
			canvas.translate(videoCard.getLeft(), videoCard.getTop());
			canvas.concat(videoCard.getMatrix());
			final float rim = AndroidUtilities.dp(CARD_RADIUS_DP) * (1f - fullscreenProgress);
			sheetRect.set(0, 0, videoCard.getWidth(), videoCard.getHeight());
			canvas.clipRect(sheetRect);
			backdropPaint.setColor(Color.BLACK);
			canvas.drawRoundRect(sheetRect, rim, rim, backdropPaint);
			if (videoView.isAvailable() && videoView.isAttachedToWindow()) {
				canvas.translate(videoView.getLeft(), videoView.getTop());
				canvas.concat(videoView.getMatrix());
				videoView.draw(canvas);
			}
			canvas.restore();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			drawSheet(canvas);
		}

		/**
		 * The corner radius shrinks as the edge nears the window top: with a 96 px top inset and
		 * the edge at 48 it is half; at 0 it is square. The rect extends past the bottom by the
		 * radius so only the top corners show.
		 */
		private void drawSheet(Canvas canvas) {
			final float fullscreen = fullscreenProgress;
			if (fullscreen < 1f) {
				final int edge = getSheetEdge();
				final float phoneRadius = sheetRadius * Math.min(1f, edge / (float) Math.max(1, stableInsets.top));
				sheetRect.set(0, edge, getWidth(), getHeight() + sheetRadius);
				canvas.drawRoundRect(sheetRect, phoneRadius, phoneRadius, sheetPaint);

				// The glow rect follows the card, including its overscroll translation. The shader
				// colors are made opaque, and the alpha comes from glowTopColor's alpha times
				// GLOW_ALPHA, fading out as fullscreen progresses.
				if ((glowTopColor != 0 || glowBottomColor != 0)) {
					final float extraTop = sheetOverscroll * SHEET_OVERSCROLL_PART;
					sheetRect.set(cardRect.left, cardRect.top + extraTop, cardRect.right, cardRect.bottom + extraTop);
					if (glowBlur == null) {
						glowBlur = new BlurMaskFilter(AndroidUtilities.dp(GLOW_RADIUS_DP), BlurMaskFilter.Blur.NORMAL);
						glowPaint.setMaskFilter(glowBlur);
					}
					glowPaint.setShader(new LinearGradient(0, sheetRect.top, 0, sheetRect.bottom, glowTopColor | 0xff000000, glowBottomColor | 0xff000000, Shader.TileMode.CLAMP));
					glowPaint.setAlpha((int) (Color.alpha(glowTopColor) / 255f * GLOW_ALPHA * (1f - fullscreen)));
					canvas.drawRoundRect(sheetRect, AndroidUtilities.dp(CARD_RADIUS_DP), AndroidUtilities.dp(CARD_RADIUS_DP), glowPaint);
				}
			}
			// Fades a black backdrop in with fullscreen progress, fully opaque at 1.
			if (fullscreen > 0f) {
				canvas.drawColor(ColorUtils.setAlphaComponent(Color.BLACK, (int) (fullscreen * 255)));
			}
		}

		/**
		 * Resets the sheet, gestures, translation and alpha. A phone rotated into the video's
		 * orientation outside fullscreen enters it without animation; when not expanded, fill and
		 * any pending tap are dropped.
		 */
		private void onOrientationChanged(boolean wasKnown) {
			cancelSheetAnimation();
			resetGestures();
			sheetPosition = 0f;
			setTranslationY(0f);
			setAlpha(1f);
			closeMenu(false);
			if (wasKnown && !AndroidUtilities.isTablet() && landscape == isVideoLandscape() && !fullscreen) {
				setFullscreen(true, false);
			}
			if (!isExpanded()) {
				cancelSingleTap();
				setFillWindow(false, false);
			}
			setControlsVisible(true, false);
			updateRotateButton();
			updateSystemBars();
			invalidate();
		}

		/**
		 * Clears overscroll, the drag and zoom transforms, and pending zoom reset; fill jumps to
		 * its target unless it is animating.
		 */
		void resetGestures() {
			gesture = GESTURE_NONE;
			sheetOverscroll = 0f;
			actionBar.setTranslationY(0f);
			videoCard.animate().cancel();
			videoCard.setTranslationY(0f);
			videoView.animate().cancel();
			videoView.setScaleX(1f);
			videoView.setScaleY(1f);
			videoView.setTranslationX(0f);
			videoView.setTranslationY(0f);
			resetZoomOnLayout = false;
			if (fillAnimator == null && fillProgress != (fillWindow ? 1f : 0f)) {
				fillProgress = fillWindow ? 1f : 0f;
				requestLayout();
			}
		}

		/**
		 * The sheet can rise by collapsedSheetTop.
		 */
		private float getExpandTravel() {
			// At least 1, so the expand progress never divides by zero.
			return Math.max(1, collapsedSheetTop);
		}

		/** Top edge of the sheet, moved only by the sheet position. */
		int getSheetEdge() {
			// For example, collapsed top 800 and position -300 give 500; a position of +200 still
			// gives 800, since downward moves only translate the layout.
			return Math.max(0, Math.round(collapsedSheetTop + Math.min(0f, sheetPosition)));
		}

		/** 0 is collapsed, 1 is a completed expansion toward the window top. */
		float getExpandProgress() {
			// For example, position -400 with travel 800 gives 0.5; positive positions give 0.
			return Math.max(0f, Math.min(1f, -sheetPosition / getExpandTravel()));
		}

		/**
		 * Clamps at full expansion. Layout and system bars update only when expand progress
		 * changes, so downward drags cost only a translation.
		 */
		private void setSheetPosition(float value) {
			final float min = -getExpandTravel();
			final float next = Math.max(min, value);
			if (sheetPosition == next) {
				return;
			}
			final float oldProgress = getExpandProgress();
			sheetPosition = next;
			// Positive positions slide the whole layout down.
			setTranslationY(Math.max(0f, next));
			updateUnderlyingContent();
			if (oldProgress != getExpandProgress()) {
				requestLayout();
				invalidate();
				updateSystemBars();
			}
		}

		private float getSheetValue() {
			return sheetPosition + sheetOverscroll;
		}

		/**
		 * Splits a value into a position clamped at full expansion and a negative overscroll
		 * beyond it: with min -800 and value -860, the position is -800, the overscroll -60, and
		 * the header and card move up 30.
		 */
		private void setSheetValue(float value) {
			final float min = -getExpandTravel();
			final float nextOverscroll = Math.min(0f, value - min);
			setSheetPosition(Math.max(min, value));
			if (sheetOverscroll != nextOverscroll) {
				sheetOverscroll = nextOverscroll;
				applySheetOverscroll();
			}
		}

		private void applySheetOverscroll() {
			// Overscroll moves the header and card only in sheet mode.
			if (!fullscreen) {
				final float translation = sheetOverscroll * SHEET_OVERSCROLL_PART;
				actionBar.setTranslationY(translation);
				videoCard.setTranslationY(translation);
				invalidate();
			}
		}

		/**
		 * Starts from the current value, overscroll included, without bounce. The end listener
		 * checks identity, so a replaced spring does nothing, and it snaps to the exact target
		 * only when not canceled.
		 */
		private void springSheetTo(float target, float velocity, float stiffness) {
			cancelSheetAnimation();
			final SpringAnimation spring = new SpringAnimation(new FloatValueHolder(getSheetValue()));
			spring.setSpring(new SpringForce(target)
					.setStiffness(stiffness)
					.setDampingRatio(SpringForce.DAMPING_RATIO_NO_BOUNCY));
			spring.setStartVelocity(velocity);
			spring.setMinimumVisibleChange(DynamicAnimation.MIN_VISIBLE_CHANGE_PIXELS);
			spring.addUpdateListener((animation, value, currentVelocity) -> setSheetValue(value));
			spring.addEndListener((animation, canceled, value, currentVelocity) -> {
				if (sheetSpring == animation) {
					sheetSpring = null;
					if (!canceled) {
						setSheetValue(target);
					}
				}
			});
			sheetSpring = spring;
			spring.start();
		}

		/**
		 * Stops all three sheet drivers (spring, fling and animator), so a new drag or animation
		 * never competes with an old one.
		 */
		private void cancelSheetAnimation() {
			if (sheetSpring != null) {
				final SpringAnimation spring = sheetSpring;
				sheetSpring = null;
				spring.cancel();
			}
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
				removeCallbacks(flingRunnable);
			}
			if (sheetAnimator != null) {
				sheetAnimator.cancel();
				sheetAnimator = null;
			}
		}

		/**
		 * The target is clamped at full expansion, and end runs only if the animation completes
		 * without cancellation.
		 */
		private void animateSheetTo(float value, long duration, @Nullable Runnable end) {
			final float target = Math.max(-getExpandTravel(), value);
			cancelSheetAnimation();
			sheetAnimator = ValueAnimator.ofFloat(getSheetValue(), target);
			sheetAnimator.setDuration(duration);
			sheetAnimator.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
			sheetAnimator.addUpdateListener(animation -> setSheetValue((float) animation.getAnimatedValue()));
			sheetAnimator.addListener(new AnimatorListenerAdapter() {
				private boolean canceled;

				@Override
				public void onAnimationCancel(Animator animation) {
					canceled = true;
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					sheetAnimator = null;
					if (!canceled && end != null) {
						end.run();
					}
				}
			});
			sheetAnimator.start();
		}

		/**
		 * Fullscreen fades in and hides the activity content when done. The sheet instead starts
		 * pushed down by height minus collapsedSheetTop, which puts its top at the window bottom,
		 * and animates to 0.
		 */
		void animateOpen() {
			if (fullscreen) {
				setAlpha(0f);
				animate()
						.alpha(1f)
						.setDuration(180)
						.withEndAction(RtmpStreamActivity.this::updateUnderlyingContent)
						.start();
				return;
			}
			setSheetPosition(getHeight() - collapsedSheetTop);
			animateSheetTo(0f, 350, null);
		}

		/**
		 * The closing flag shows the activity content before anything moves; fullscreen or an
		 * unlaid layout fades out instead of sliding.
		 */
		void animateClose(Runnable end) {
			closing = true;
			updateUnderlyingContent();
			if (fullscreen || getHeight() == 0) {
				animate().alpha(0f).setDuration(150).withEndAction(end).start();
				return;
			}
			animateSheetTo(getHeight() - collapsedSheetTop, 250, end);
		}

		/**
		 * Always false in fullscreen, so taps there never dismiss.
		 */
		private boolean isOutsideSheet(float y) {
			return !fullscreen && y < getSheetEdge();
		}

		/**
		 * Requires at least two pointers; only the first two count.
		 */
		private float distance(MotionEvent event) {
			final float x = event.getX(1) - event.getX(0);
			final float y = event.getY(1) - event.getY(0);
			return (float) Math.hypot(x, y);
		}

		private void startGesture(int value, MotionEvent event) {
			gesture = value;
			if (value == GESTURE_SHEET) {
				cancelSheetAnimation();
				// Continue from the current sheet value, including any overscroll.
				downY = event.getRawY() - getSheetValue();
				if (velocityTracker == null) {
					velocityTracker = VelocityTracker.obtain();
				}
				velocityTracker.clear();
			} else if (value == GESTURE_LEAVE_FULLSCREEN) {
				downY = event.getRawY();
			} else if (value == GESTURE_ZOOM) {
				zoomStartDistance = Math.max(1f, distance(event));
				zoomStartX = (event.getX(0) + event.getX(1)) / 2f;
				zoomStartY = (event.getY(0) + event.getY(1)) / 2f;
				// Zoom around the midpoint between the fingers.
				videoView.animate().cancel();
				// Converts the finger midpoint from layout coordinates to the video view's own
				// coordinates.
				videoView.setPivotX(zoomStartX - videoCard.getLeft() - videoView.getLeft());
				videoView.setPivotY(zoomStartY - videoCard.getTop() - videoView.getTop());
				// Any leftover drag offset is cleared so zoom math uses the card's laid-out
				// position.
				videoCard.setTranslationY(0f);
				// Auto-hide is paused while zooming; finishZoom re-arms it.
				AndroidUtilities.cancelRunOnUIThread(hideControlsRunnable);
			}
		}

		/**
		 * Two fingers in fullscreen always mean zoom. Otherwise only a vertical move past the slop
		 * that exceeds the horizontal move counts; horizontal drags never start a gesture.
		 */
		private int detectGesture(MotionEvent event) {
			if (fullscreen && event.getPointerCount() >= 2) {
				return GESTURE_ZOOM;
			}
			final float dy = event.getRawY() - downY;
			if (Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(event.getX() - downX)) {
				return fullscreen ? GESTURE_LEAVE_FULLSCREEN : GESTURE_SHEET;
			}
			return GESTURE_NONE;
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent event) {
			if (dismissed || isMenuOpen() || fullscreenAnimator != null) {
				return false;
			}
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downY = event.getRawY();
				gesture = GESTURE_NONE;
				downOutside = isOutsideSheet(event.getY());
				if (!scroller.isFinished()) {
					// Catch the sheet while it is still flinging.
					cancelSheetAnimation();
					startGesture(GESTURE_SHEET, event);
					return true;
				}
				return downOutside;
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_MOVE:
				if (gesture == GESTURE_NONE) {
					final int detected = detectGesture(event);
					if (detected != GESTURE_NONE) {
						startGesture(detected, event);
						return true;
					}
				}
				return false;
			default:
				return false;
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Every event is consumed, even after dismiss, so touches never pass through this
			// window.
			if (dismissed) {
				return true;
			}
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downY = event.getRawY();
				gesture = GESTURE_NONE;
				downOutside = isOutsideSheet(event.getY());
				return true;
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_POINTER_DOWN: {
				if (gesture == GESTURE_NONE && !downOutside) {
					final int detected = detectGesture(event);
					if (detected != GESTURE_NONE) {
						startGesture(detected, event);
					}
				}
				if (gesture == GESTURE_SHEET) {
					// Velocity is tracked in raw coordinates, because the layout's own
					// translationY changes during the drag and would shift local coordinates.
					final MotionEvent tracked = MotionEvent.obtain(event);
					tracked.setLocation(event.getRawX(), event.getRawY());
					velocityTracker.addMovement(tracked);
					tracked.recycle();
					setSheetValue(event.getRawY() - downY);
				} else if (gesture == GESTURE_LEAVE_FULLSCREEN) {
					videoCard.setTranslationY(event.getRawY() - downY);
				} else if (gesture == GESTURE_ZOOM && event.getPointerCount() >= 2) {
					final float base;
					// In expanded mode the limits are relative to the fit height: fit 607 with a
					// view 2340 tall gives base 0.26 and a scale range of 0.13 to 1.04.
					if (isExpanded() && videoView.getHeight() > 0) {
						base = fitVideoHeight / (float) videoView.getHeight();
					} else {
						base = 1f;
					}
					final float scale = Math.max(base * MIN_ZOOM, Math.min(base * MAX_ZOOM, distance(event) / zoomStartDistance));
					videoView.setScaleX(scale);
					videoView.setScaleY(scale);
					// The image follows the finger midpoint while scaling about the pivot set at
					// the start of the zoom.
					videoView.setTranslationX((event.getX(0) + event.getX(1)) / 2f - zoomStartX);
					videoView.setTranslationY((event.getY(0) + event.getY(1)) / 2f - zoomStartY);
				}
				return true;
			}
			case MotionEvent.ACTION_POINTER_UP:
				// Lifting one finger of a pinch ends the zoom.
				if (gesture == GESTURE_ZOOM) {
					finishZoom();
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				final boolean confirmed = event.getActionMasked() == MotionEvent.ACTION_UP;
				if (gesture == GESTURE_SHEET) {
					finishSheetDrag(confirmed);
				} else if (gesture == GESTURE_LEAVE_FULLSCREEN) {
					// A release more than 120 dp from the start leaves fullscreen; anything
					// shorter or cancelled springs the card back.
					if (confirmed && Math.abs(videoCard.getTranslationY()) > AndroidUtilities.dp(120)) {
						exitFullscreen();
					} else {
						videoCard.animate()
								.translationY(0f)
								.setDuration(200)
								.setInterpolator(CubicBezierInterpolator.DEFAULT)
								.start();
					}
				} else if (gesture == GESTURE_ZOOM) {
					finishZoom();
				} else if (confirmed && downOutside && isOutsideSheet(event.getY())) {
					dismiss();
				} else if (confirmed && fullscreen) {
					setControlsVisible(!controlsVisible, true);
				}
				gesture = GESTURE_NONE;
				return true;
			}
			default:
				return true;
			}
		}

		/**
		 * True when the sheet top at that position would sit above a header placed at the top
		 * inset.
		 */
		private boolean isAboveHeaderPlace(float position) {
			return collapsedSheetTop + position < stableInsets.top + ActionBar.getCurrentActionBarHeight();
		}

		/**
		 * Runs once per frame during a fling. When the fling reaches either end, its velocity is
		 * capped and handed to a spring toward that end. A fling that ends with the header zone
		 * reached but not full expansion springs on to full expansion.
		 */
		private void onFlingFrame() {
			if (scroller.computeScrollOffset()) {
				final int currentPosition = scroller.getCurrY();
				final float min = -getExpandTravel();
				setSheetValue(currentPosition);
				if ((currentPosition <= min || currentPosition >= 0) && !scroller.isFinished()) {
					// The sign follows the direction: positive at the bottom edge, negative at the
					// top.
					final float velocity = currentPosition >= 0
							? Math.min(scroller.getCurrVelocity(), AndroidUtilities.dp(SHEET_BOTTOM_EDGE_VELOCITY_DP))
							: -Math.min(scroller.getCurrVelocity(), AndroidUtilities.dp(SHEET_TOP_EDGE_VELOCITY_DP));
					scroller.abortAnimation();
					springSheetTo(currentPosition < 0 ? min : 0f, velocity, SHEET_EDGE_STIFFNESS);
				} else {
					postOnAnimation(flingRunnable);
				}
			} else if (isAboveHeaderPlace(sheetPosition) && sheetPosition > -getExpandTravel()) {
				springSheetTo(-getExpandTravel(), 0f, SHEET_SETTLE_STIFFNESS);
			}
		}

		/**
		 * Outside expanded mode, or with nothing to choose between, the view animates back to
		 * identity. Otherwise it snaps to whichever height is nearer: a 607 px view at scale 2.5
		 * is 1517, 823 from a fill of 2340 and 910 from the fit, so it fills at scale 3.85.
		 */
		private void finishZoom() {
			gesture = GESTURE_NONE;
			final int videoHeight = videoView.getHeight();
			if (!isExpanded() || videoHeight <= 0 || fillVideoHeight <= fitVideoHeight) {
				videoView.animate()
						.scaleX(1f)
						.scaleY(1f)
						.translationX(0f)
						.translationY(0f)
						.setDuration(220)
						.setInterpolator(CubicBezierInterpolator.DEFAULT)
						.start();
				scheduleHideControls();
				return;
			}
			final float currentScale = videoView.getScaleX();
			final float currentHeight = videoHeight * currentScale;
			final boolean targetFill = Math.abs(currentHeight - fillVideoHeight) < Math.abs(currentHeight - fitVideoHeight);
			final float targetScale = (targetFill ? fillVideoHeight : fitVideoHeight) / videoHeight;
			// Convert the active move/pivot into the equivalent centered
			// translation, then animate only the resulting properties.
			final float pivotX = videoView.getWidth() / 2f;
			final float pivotY = videoHeight / 2f;
			// Moving the pivot to the center would shift the scaled image, so the translation
			// gains (old pivot - new pivot) * (1 - scale), which keeps the image in place before
			// it animates.
			videoView.setTranslationX(videoView.getTranslationX() + (videoView.getPivotX() - pivotX) * (1f - currentScale));
			videoView.setTranslationY(videoView.getTranslationY() + (videoView.getPivotY() - pivotY) * (1f - currentScale));
			videoView.setPivotX(pivotX);
			videoView.setPivotY(pivotY);
			if (fillAnimator != null) {
				fillAnimator.cancel();
				fillAnimator = null;
			}
			fillWindow = targetFill;
			videoView.animate()
					.scaleX(targetScale)
					.scaleY(targetScale)
					.translationX(0f)
					.translationY(0f)
					.setDuration(220)
					.setInterpolator(CubicBezierInterpolator.DEFAULT)
					.withEndAction(() -> {
						// The fill state is set without animating; the next layout resizes the
						// view to the snapped height and clears the scale.
						fillProgress = targetFill ? 1f : 0f;
						resetZoomOnLayout = true;
						requestLayout();
					})
					.start();
			scheduleHideControls();
		}

		/**
		 * Within the expanded range a confirmed fast release flings between full expansion and 0,
		 * with its speed clamped; an overscroll springs back; a fling predicted to end in the
		 * header zone springs straight to full expansion. Below it, a fast downward release or one
		 * past a third of the travel dismisses: height 2340 with collapsed top 800 needs 514 px.
		 */
		private void finishSheetDrag(boolean confirmed) {
			velocityTracker.computeCurrentVelocity(1000);
			final float velocityY = velocityTracker.getYVelocity();
			final int maxPosition = getHeight() - collapsedSheetTop;

			if (sheetPosition < 0f) {
				final float min = -getExpandTravel();
				final float velocity = confirmed && Math.abs(velocityY) >= minFlingVelocity
						? Math.max(-maxFlingVelocity, Math.min(maxFlingVelocity, velocityY)) : 0f;
				if (sheetOverscroll < 0f) {
					// Overscrolled past full expansion: spring back to it.
					springSheetTo(min, 0f, SHEET_EDGE_STIFFNESS);
					return;
				}
				cancelSheetAnimation();
				scroller.fling(0, Math.round(sheetPosition), 0, Math.round(velocity), 0, 0, Math.round(min), 0);
				if (scroller.getFinalY() > min && isAboveHeaderPlace(scroller.getFinalY())) {
					scroller.abortAnimation();
					springSheetTo(min, velocity, SHEET_SETTLE_STIFFNESS);
				} else {
					postOnAnimation(flingRunnable);
				}
				return;
			}
			if (confirmed && (velocityY > AndroidUtilities.dp(700) || (sheetPosition > maxPosition / 3f && velocityY > -AndroidUtilities.dp(300)))) {
				dismiss();
			} else {
				animateSheetTo(0f, 250, null);
			}
		}
	}

	/**
	 * A round glass icon over a label. Clicks go only to the icon, and disabling dims the whole
	 * button to half alpha.
	 */
	private static class StreamButton extends LinearLayout {

		private final ImageView imageView;
		private final android.widget.TextView textView;
		private final BlurredBackgroundDrawable glass;

		StreamButton(Context context, int icon, BlurredBackgroundDrawableViewFactory glassFactory, BlurredBackgroundColorProvider colorProvider, String text) {
			super(context);
			setOrientation(VERTICAL);
			setGravity(Gravity.CENTER_HORIZONTAL);

			imageView = new ImageView(context);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// Inset the icon inside the round glass background.
			imageView.setPadding(AndroidUtilities.dp(17), AndroidUtilities.dp(17), AndroidUtilities.dp(17), AndroidUtilities.dp(17));
			// A 26 dp glass circle inside the 58 dp icon, keeping 3 dp of room for the rim.
			glass = glassFactory.create(imageView, colorProvider).setRadius(AndroidUtilities.dp(26)).setPadding(AndroidUtilities.dp(BUTTON_RIM_ROOM_DP));
			imageView.setBackground(glass);
			// The press highlight is inset 3 dp so it covers the glass circle and not the rim
			// room.
			imageView.setForeground(new InsetDrawable(
					Theme.createSimpleSelectorCircleDrawable(AndroidUtilities.dp(52), 0, ColorUtils.setAlphaComponent(Color.WHITE, 51)),
					AndroidUtilities.dp(3)
			));
			imageView.setColorFilter(Color.WHITE);
			addView(imageView, LayoutHelper.createLinear(58, 58, Gravity.CENTER_HORIZONTAL, 0, 3, 0, 0));

			textView = new android.widget.TextView(context);
			textView.setTextColor(Color.WHITE);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			textView.setSingleLine(true);
			textView.setGravity(Gravity.CENTER_HORIZONTAL);
			addView(textView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL, 0, 6, 0, 0));

			set(icon, text);
		}

		void set(int icon, String text) {
			imageView.setImageResource(icon);
			textView.setText(text);
			setContentDescription(text);
		}

		void updateGlassColors() {
			glass.updateColors();
			glass.invalidateSelf();
		}

		void setButtonEnabled(boolean value) {
			imageView.setEnabled(value);
			setAlpha(value ? 1f : 0.5f);
		}

		@Override
		public void setOnClickListener(@Nullable View.OnClickListener listener) {
			imageView.setOnClickListener(listener);
		}
	}

	/**
	 * Pill in the title bar whose color blends from the connecting to the live color by
	 * liveColorProgress, followed by a dot while recording. It reads the outer fields, so
	 * invalidating the title view redraws it.
	 */
	private class LiveLabelDrawable extends Drawable {

		private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final String text = LocaleController.getString(R.string.VoipChannelLabelLive);
		private final float textWidth;
		private final RectF rect = new RectF();

		LiveLabelDrawable() {
			textPaint.setTextSize(AndroidUtilities.dp(11));
			textPaint.setTypeface(AndroidUtilities.bold());
			textPaint.setColor(Color.WHITE);
			textWidth = textPaint.measureText(text);
		}

		/**
		 * Text width rounded up plus 8 dp of padding on each side.
		 */
		private int getLabelWidth() {
			return (int) Math.ceil(textWidth) + AndroidUtilities.dp(16);
		}

		@Override
		public void draw(Canvas canvas) {
			final Rect b = getBounds();
			rect.set(b.left + AndroidUtilities.dp(6), b.top, b.left + AndroidUtilities.dp(6) + getLabelWidth(), b.bottom);
			paint.setColor(ColorUtils.blendARGB(LIVE_CONNECTING_COLOR, LIVE_COLOR, liveColorProgress));
			canvas.drawRoundRect(rect, AndroidUtilities.dp(9), AndroidUtilities.dp(9), paint);
			final Paint.FontMetrics fm = textPaint.getFontMetrics();
			// The text is centered horizontally and vertically using the midpoint of ascent and
			// descent.
			canvas.drawText(text, rect.centerX() - textWidth / 2f, rect.centerY() - (fm.ascent + fm.descent) / 2f, textPaint);

			if (recording) {
				paint.setColor(LIVE_COLOR);
				canvas.drawCircle(rect.right + AndroidUtilities.dp(10), rect.centerY(), AndroidUtilities.dp(4), paint);
			}
		}

		@Override
		public int getIntrinsicWidth() {
			// Matches draw: a 6 dp gap, the pill, and 14 dp more for the dot while recording.
			return AndroidUtilities.dp(6) + getLabelWidth() + (recording ? AndroidUtilities.dp(14) : 0);
		}

		@Override
		public int getIntrinsicHeight() {
			return AndroidUtilities.dp(18);
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}

		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter colorFilter) {
		}
	}
}
