package org.telegram.ui.Wallet;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.graphics.ColorUtils;
import java.util.List;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AnimatedTextView;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.LinkSpanDrawable;
import org.telegram.ui.Components.UniversalFragment;
import org.telegram.ui.Components.UniversalRecyclerView;
import org.telegram.ui.Components.ViewPagerFixed;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.LinkManager;
import org.telegram.ui.QrShare.QrScanOverlay;
import org.telegram.ui.Stories.recorder.ButtonWithCounterView;

/**
 * Wallet screen. As the list scrolls, the card shrinks, and its balance block is reprojected from
 * the card face into a slot in the action bar.
 */
public class WalletActivity extends UniversalFragment implements NotificationCenter.NotificationCenterDelegate {
	private static final float BUTTON_LIGHTNESS_INSET = 0.25f;

	private static final float BUTTON_BRIGHT_LIGHTNESS = 1f;

	private static final float BUTTON_LIGHT_CHROME_DELTA = 0.2f;
	private static final float BUTTON_TEXT_DARK_LUMINANCE = 0.55f;

	private static final float CARD_FLOAT_EXTRA_SIZE = 0.06f;
	private static final float CARD_FLOAT_INITIAL_SCALE = 0.84f;
	private static final float CARD_FLOAT_SNAP_SCALE = 0.6f;

	private static final float CARD_SETTLE_END = 0.75f;

	private static final float CARD_SLOT_FRACTION = 0.7826087f;
	private static final float CARD_TAP_SCALE = 0.8f;

	private FrameLayout actionBarBalance;
	private View actionBarBalanceAnchor;
	private ButtonWithCounterView addFundsButton;
	private LinearLayout balanceLayout;
	private FrameLayout balanceOverlay;
	private float balanceTransitionProgress;
	private WalletCardComponent card;
	private float cardCollapseProgress;
	private float cardFloat;
	private float cardFloatTarget;
	private int cardItemPosition;
	private FrameLayout cardLayer;
	private View cardShadowView;
	private WalletHeaderSnapHelper headerSnapHelper;
	private ViewPagerFixed historyPager;
	private View scanItem;
	private QrScanOverlay scanOverlay;
	private ButtonWithCounterView sendButton;
	private boolean showingLearnCells;
	private boolean termsVisible;
	private LinkSpanDrawable.LinksTextView tosText;
	private AnimatedTextView usdBalanceView;

	@Override
	public void onBeginSlide() {
		// Any header snap gesture or list fling is stopped before the swipe-back slide starts, so
		// nothing keeps moving the header while the fragment slides.
		if (headerSnapHelper != null) {
			headerSnapHelper.cancelGesture();
		}
		if (listView != null) {
			listView.stopScroll();
		}
		final UniversalRecyclerView currentHistoryList = getCurrentHistoryList();
		if (currentHistoryList != null) {
			currentHistoryList.stopScroll();
		}
		super.onBeginSlide();
	}

	private void openWalletQrScanner() {
		// Does nothing while a scanner overlay is already open, so a second overlay is never
		// stacked on top.
		if (getParentActivity() == null || scanOverlay != null || scanItem == null) {
			return;
		}
		if (getParentActivity().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			// Request code 44 must match the check in onRequestPermissionsResultFragment, which
			// reopens the scanner once permission is granted.
			getParentActivity().requestPermissions(new String[]{Manifest.permission.CAMERA}, 44);
			return;
		}
		// The first lambda decides which codes the scanner accepts. The close callback clears
		// scanOverlay so a later scan can open again.
		scanOverlay = QrScanOverlay.open(this, scanItem, qr -> isWalletQrLink(walletQrUri(qr)),
			qr -> {
				Uri uri = walletQrUri(qr);
				String username = walletQrUsername(uri);
				if (username != null) {
					resolveWalletQrUser(currentAccount, username, user -> {
						// Name resolution is asynchronous, so the fragment may already be closed
						// when the result arrives.
						if (isFinished) return;
						if (user == null) {
							showInvalidWalletQr();
						} else {
							presentFragment(new WalletSendEnterAmount(user));
						}
					});
				} else if (getParentActivity() instanceof LaunchActivity && new LinkManager((LaunchActivity) getParentActivity(), currentAccount, null, false).handle(uri)) {
					// handled by LinkManager
				} else {
					showInvalidWalletQr();
				}
			}, () -> scanOverlay = null
		);
	}

	private static boolean isTelegramHost(String host) {
		return host != null && (
			"t.me".equalsIgnoreCase(host) ||
			"telegram.me".equalsIgnoreCase(host) ||
			"telegram.dog".equalsIgnoreCase(host)
		);
	}

	static Uri walletQrUri(String transferable) {
		Uri uri = Uri.parse(transferable.trim());
		if (uri.getScheme() == null) {
			Uri fallback = Uri.parse("https://" + transferable.trim());
			if (isTelegramHost(fallback.getHost())) {
				uri = fallback;
			}
		}
		return uri;
	}

	static boolean isWalletQrLink(Uri uri) {
		final String scheme = uri.getScheme();
		if ("ton".equalsIgnoreCase(scheme) || "tc".equalsIgnoreCase(scheme)) {
			return true;
		}
		// && binds tighter than ||. The test is therefore "neither https nor http, or not a
		// Telegram host".
		if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme) || !isTelegramHost(uri.getHost())) {
			return false;
		}
		final List<String> segments = uri.getPathSegments();
		// Exactly one path segment is required: either the sendgrams keyword or something that
		// passes the username check.
		return segments.size() == 1 && ("sendgrams".equalsIgnoreCase(segments.get(0)) || walletQrUsername(uri) != null);
	}

	static String walletQrUsername(Uri uri) {
		if (!isTelegramHost(uri.getHost())) {
			return null;
		}
		final List<String> segments = uri.getPathSegments();
		if (segments.size() != 1) {
			return null;
		}
		final String username = segments.get(0);
		// The username must start with a letter and be 4 to 32 characters long. The sendgrams
		// keyword is never treated as a username.
		return "sendgrams".equalsIgnoreCase(username) || !username.matches("[a-zA-Z][a-zA-Z0-9_]{3,31}") ? null : username;
	}

	static void resolveWalletQrUser(int currentAccount, String username, Utilities.Callback<TLRPC.User> callback) {
		MessagesController.getInstance(currentAccount).getUserNameResolver().resolve(username, userId -> {
			// A null id, a non-positive id or Long.MAX_VALUE all count as not found, and the
			// callback receives null.
			TLRPC.User user = userId != null && userId > 0 && userId != Long.MAX_VALUE ? MessagesController.getInstance(currentAccount).getUser(userId) : null;
			callback.run(user);
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scanner is torn down on every pause. The next scan always creates a fresh overlay.
		destroyScanOverlay();
	}

	private void destroyScanOverlay() {
		if (scanOverlay == null) {
			return;
		}
		scanOverlay.destroy();
		AndroidUtilities.removeFromParent(scanOverlay);
		scanOverlay = null;
	}

	@Override
	public void onRequestPermissionsResultFragment(int requestCode, String[] permissions, int[] grantResults) {
		// Only answers the camera request made by openWalletQrScanner. On denial, a dialog offers
		// to open the app settings.
		if (requestCode != 44 || getParentActivity() == null) {
			return;
		}
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			openWalletQrScanner();
			return;
		}
		new AlertDialog.Builder(getParentActivity())
			.setMessage(AndroidUtilities.replaceTags(LocaleController.getString(R.string.QRCodePermissionNoCameraWithHint)))
			.setPositiveButton(LocaleController.getString(R.string.PermissionOpenSettings), (dialogInterface, i) -> {
				try {
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					intent.setData(Uri.parse("package:" + ApplicationLoader.applicationContext.getPackageName()));
					getParentActivity().startActivity(intent);
				} catch (Exception e) {
					FileLog.e(e);
				}
			})
			.setNegativeButton(LocaleController.getString(R.string.ContactsPermissionAlertNotNow), null)
			.setTopAnimation(R.raw.permission_request_camera, 72, false, Theme.getColor(Theme.key_dialogTopBackground))
			.setTopBackgroundColorKey(Theme.key_dialogTopBackground, null)
			.show();
	}

	private void showInvalidWalletQr() {
		// Posted to the UI thread because it is also called from the username resolver callback.
		AndroidUtilities.runOnUIThread(() -> BulletinFactory.of(this).createSimpleBulletin(LocaleController.getString(R.string.ScanQrCode), LocaleController.getString(R.string.ErrorOccurred)).show());
	}

	private final Rect balanceCardBounds = new Rect();

	private void attachBalanceOverlay() {
		if (balanceOverlay == null || actionBar == null || !(actionBar.getParent() instanceof ViewGroup)) {
			return;
		}
		final ViewGroup parent = (ViewGroup) actionBar.getParent();
		// Clipping is turned off so overlay content can draw past the action bar's own bounds.
		parent.setClipChildren(false);
		parent.setClipToPadding(false);
		if (balanceOverlay.getParent() != actionBar) {
			AndroidUtilities.removeFromParent(balanceOverlay);
			actionBar.addView(balanceOverlay, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
		}
		// The overlay goes to the top within the action bar, then the action bar goes to the top
		// within its parent.
		balanceOverlay.bringToFront();
		actionBar.bringToFront();
		// Posted so positions are computed after the new child has been laid out.
		balanceOverlay.post(this::updateBalancePosition);
	}

	private void updateTermsVisibility() {
		if (tosText == null || listView == null) {
			return;
		}
		// Terms are shown only when the learn cells are present and the list cannot scroll further
		// down.
		final boolean tosVisible = showingLearnCells && !listView.canScrollVertically(1);
		if (termsVisible == tosVisible) return;
		termsVisible = tosVisible;
		tosText.animate().cancel();
		if (tosVisible) {
			tosText.setVisibility(View.VISIBLE);
			tosText.animate().alpha(1f).setDuration(180).setInterpolator(CubicBezierInterpolator.EASE_OUT).start();
		} else {
			// Hiding is immediate. Only showing fades in.
			tosText.setAlpha(0f);
			tosText.setVisibility(View.INVISIBLE);
		}
	}

	private final Matrix balanceFaceTransform = new Matrix();
	private final Matrix balanceDrawTransform = new Matrix();
	private final Matrix nextBalanceDrawTransform = new Matrix();
	private final float[] balanceLocalCorners = new float[8];
	private final float[] balanceProjectedCorners = new float[8];
	private final float[] balanceTransitionCorners = new float[8];
	private final int[] balanceTargetLocation = new int[2];
	private final int[] balanceOverlayLocation = new int[2];
	private final int[] cardListLocation = new int[2];
	private final int[] cardLayerLocation = new int[2];

	private UniversalRecyclerView getCurrentHistoryList() {
		if (!hasAttachedHistoryPager()) {
			return null;
		}
		final View page = historyPager == null ? null : historyPager.getCurrentView();
		return page instanceof UniversalRecyclerView ? (UniversalRecyclerView) page : null;
	}

	private void updateBalancePosition() {
		if (listView == null || card == null || balanceLayout == null || actionBarBalanceAnchor == null || balanceOverlay == null || actionBar == null) {
			return;
		}
		balanceOverlay.bringToFront();
		final View cardView = listView.layoutManager.findViewByPosition(cardItemPosition);
		// 0 means the card top sits at the list's top padding, and 1 means it has scrolled one
		// card height past it. Example: padding 100, top -50, height 300 gives 0.5. When the card
		// row is not laid out, the value is 1 if it is above the first visible item, else 0.
		final float collapseProgress = cardView == null
			? listView.layoutManager.findFirstVisibleItemPosition() > cardItemPosition ? 1f : 0f
			: Utilities.clamp((float) (listView.getPaddingTop() - cardView.getTop()) / cardView.getHeight(), 1f, 0f);
		cardCollapseProgress = collapseProgress;
		final boolean cardFloatActive = cardFloatTarget > 0f || cardFloat > 0f;
		final float progress;
		if (cardFloatActive) {
			// While floating toward a target, the card shows fully (progress 0). While snapping
			// back, collapse is damped by (1 - cardFloat).
			progress = cardFloatTarget > 0
				? 0f
				: collapseProgress * (1f - cardFloat);
		} else {
			progress = collapseProgress;
		}
		balanceTransitionProgress = progress;
		updateCardTilt();
		// At full progress the card has moved down by half its height plus 24dp.
		final float cardTravel = cardView == null ? 0f : Math.max(0f, cardView.getHeight() / 2f + dp(24)) * progress;
		final float cardScale = AndroidUtilities.lerp(1f, CARD_TAP_SCALE, progress);
		card.setPivotX(card.getWidth() * .5f);
		card.setPivotY(0f);
		card.setScaleX(cardScale);
		card.setScaleY(cardScale);
		// Alpha stays 1 up to progress 0.75, then falls to 0 at 1. Example: 0.875 gives 0.5.
		card.setAlpha(1f - Utilities.clamp01(AndroidUtilities.ilerp(progress, CARD_SETTLE_END, 1f)));
		card.setVisibility(cardFloatActive || cardView != null && progress < 1f && cardView.getBottom() > listView.getPaddingTop() && cardView.getTop() < listView.getHeight() - listView.getPaddingBottom() ? View.VISIBLE : View.INVISIBLE);
		if (cardView != null) {
			listView.getLocationInWindow(cardListLocation);
			cardLayer.getLocationInWindow(cardLayerLocation);
			// Window locations convert list coordinates into cardLayer coordinates.
			card.setTranslationX(cardListLocation[0] - cardLayerLocation[0] + cardView.getX() + cardShadowView.getX() + (cardShadowView.getWidth() - card.getWidth()) / 2f);
			card.setTranslationY(cardListLocation[1] - cardLayerLocation[1] + cardView.getY() + cardShadowView.getY() + cardTravel);
		}
		if (cardFloatActive) {
			final boolean snapping = cardFloatTarget == 0f;
			// When snapping, scale goes from 0.6 to 0.9. Otherwise it goes from 0.84 to 0.90,
			// reaching 0.90 once cardFloat is about 0.56.
			float scale = snapping
				? 0.3f * cardFloat + CARD_FLOAT_SNAP_SCALE
				: Math.min(1f, 1.8f * cardFloat) * CARD_FLOAT_EXTRA_SIZE + CARD_FLOAT_INITIAL_SCALE;
			// cardListLocation temporarily holds the action bar location. It is overwritten with
			// the list location before being used as such below.
			actionBar.getLocationInWindow(cardListLocation);
			cardLayer.getLocationInWindow(cardLayerLocation);
			float x = (cardLayer.getWidth() - card.getWidth()) / 2f;
			// The float position sits 4dp under the action bar. When not snapping, it starts 0.35
			// card heights higher.
			float y = cardListLocation[1] - cardLayerLocation[1] + actionBar.getHeight() + dp(4) - (1f - cardFloat) * (snapping ? 0f : card.getHeight() * 0.35f);
			if (snapping) {
				// Shifts the smaller card down so it stays centred. Scale 0.6 moves it down 0.15
				// card heights.
				y += (0.9f - scale) * card.getHeight() / 2f;
			}
			float alpha = snapping ? cardFloat : Math.min(1f, cardFloat * 2f);
			if (cardView != null) {
				listView.getLocationInWindow(cardListLocation);
				float targetX = cardListLocation[0] - cardLayerLocation[0] + cardView.getX() + cardShadowView.getX() + (cardShadowView.getWidth() - card.getWidth()) / 2f;
				float targetY = cardListLocation[1] - cardLayerLocation[1] + cardView.getY() + cardShadowView.getY();
				final float distance = y - targetY;
				final float threshold = card.getHeight() * .5f;
				// Blending toward the card slot begins within half a card height and completes
				// when the float reaches the slot. Example: a distance of a quarter height gives
				// 0.5.
				final float settleProgress = Utilities.clamp01(1f - distance / threshold);
				if (settleProgress >= 1f) {
					finishCardFloat();
					// Recomputes from scratch once the float has ended. The return skips applying
					// the float values.
					updateBalancePosition();
					return;
				}
				x = AndroidUtilities.lerp(x, targetX, settleProgress);
				y = AndroidUtilities.lerp(y, targetY, settleProgress);
				scale = AndroidUtilities.lerp(scale, 1f, settleProgress);
				alpha = AndroidUtilities.lerp(alpha, 1f, settleProgress);
			}
			card.setPivotX(card.getWidth() * .5f);
			card.setPivotY(0f);
			card.setScaleX(scale);
			card.setScaleY(scale);
			card.setTranslationX(x);
			card.setTranslationY(y);
			card.setAlpha(alpha);
		}
		// The balance moves into the overlay as soon as any collapse starts.
		setBalanceInOverlay(progress > 0f);
		updateBalanceTransitionColors(progress);
		if (balanceInOverlay) {
			updateBalanceOverlayTransform();
		}
		if (actionBar.getTitleTextView() != null) {
			actionBar.getTitleTextView().setAlpha(1f - progress);
			actionBar.getTitleTextView().setTranslationY(-dp(8) * progress);
		}
		if (actionBar.getTitleTextView2() != null) {
			actionBar.getTitleTextView2().setAlpha(1f - progress);
			actionBar.getTitleTextView2().setTranslationY(-dp(8) * progress);
		}
	}

	private void updateBalanceOverlayTransform() {
		// Skipped until bounds are captured, the anchor is attached and the card can supply its
		// front face transform.
		if (balanceCardBounds.isEmpty() || !actionBarBalanceAnchor.isAttachedToWindow() || !card.getFrontFaceTransform(balanceOverlay, balanceFaceTransform)) {
			return;
		}
		final float cardWidth = balanceCardBounds.width();
		final float cardHeight = balanceCardBounds.height();
		// Corners run top-left, top-right, bottom-right, bottom-left, both in local space and
		// projected onto the card face.
		for (int i = 0; i < 4; i++) {
			final float x = i == 1 || i == 2 ? cardWidth : 0f;
			final float y = i >= 2 ? cardHeight : 0f;
			balanceLocalCorners[i * 2] = x;
			balanceLocalCorners[i * 2 + 1] = y;
			balanceProjectedCorners[i * 2] = balanceCardBounds.left + x;
			balanceProjectedCorners[i * 2 + 1] = balanceCardBounds.top + y;
		}
		balanceFaceTransform.mapPoints(balanceProjectedCorners);
		balanceOverlay.getLocationInWindow(balanceOverlayLocation);
		actionBarBalanceAnchor.getLocationInWindow(balanceTargetLocation);
		// The card's balance width is set so that its CARD_SLOT_FRACTION share equals the action
		// bar balance width.
		card.setBalanceTransition(balanceTransitionProgress, actionBarBalance.getWidth() / CARD_SLOT_FRACTION);
		final float targetX = balanceTargetLocation[0] - balanceOverlayLocation[0];
		// Subtracting half the scaled height centres the block vertically on the anchor.
		final float targetY = balanceTargetLocation[1] - balanceOverlayLocation[1] - cardHeight * CARD_SLOT_FRACTION * .5f;
		for (int i = 0; i < 4; i++) {
			// Each corner moves from its projected card position to an axis-aligned rectangle,
			// scaled by CARD_SLOT_FRACTION, at the anchor.
			balanceTransitionCorners[i * 2] = AndroidUtilities.lerp(balanceProjectedCorners[i * 2], balanceLocalCorners[i * 2] * CARD_SLOT_FRACTION + targetX, balanceTransitionProgress);
			balanceTransitionCorners[i * 2 + 1] = AndroidUtilities.lerp(balanceProjectedCorners[i * 2 + 1], balanceLocalCorners[i * 2 + 1] * CARD_SLOT_FRACTION + targetY, balanceTransitionProgress);
		}
		// Invalidates only when a valid mapping exists and it differs from the one already drawn.
		if (nextBalanceDrawTransform.setPolyToPoly(balanceLocalCorners, 0, balanceTransitionCorners, 0, 4) && !balanceDrawTransform.equals(nextBalanceDrawTransform)) {
			balanceDrawTransform.set(nextBalanceDrawTransform);
			balanceOverlay.invalidate();
		}
		card.setBalanceDiamondTransform(balanceFaceTransform, balanceDrawTransform);
		// Pivot at the top-left, so the USD text grows right and down, by up to about 9.5%.
		final float usdScale = AndroidUtilities.lerp(1f, 1.0952381f, balanceTransitionProgress);
		usdBalanceView.setPivotX(0f);
		usdBalanceView.setPivotY(0f);
		usdBalanceView.setScaleX(usdScale);
		usdBalanceView.setScaleY(usdScale);
	}

	private boolean balanceInOverlay;
	private boolean balanceReturningToCard;

	private void setBalanceInOverlay(boolean inOverlay) {
		if (balanceInOverlay == inOverlay || balanceLayout == null) {
			return;
		}
		if (inOverlay) {
			// Nothing is moved before layout. balanceInOverlay stays false, so a later call
			// retries.
			if (balanceLayout.getWidth() == 0 || balanceLayout.getHeight() == 0) return;
			// Bounds are recorded in card coordinates while still attached. They are reused to
			// size the overlay copy and to restore the layout.
			balanceCardBounds.set(balanceLayout.getLeft(), balanceLayout.getTop(), balanceLayout.getRight(), balanceLayout.getBottom());
		}
		// Clears any pending callback from an earlier return to the card.
		card.setOnFrontContentPresented(null);
		balanceReturningToCard = false;
		AndroidUtilities.removeFromParent(balanceLayout);
		balanceInOverlay = inOverlay;
		if (inOverlay) {
			balanceOverlay.addView(balanceLayout, new FrameLayout.LayoutParams(balanceCardBounds.width(), balanceCardBounds.height(), Gravity.TOP | Gravity.LEFT));
			// Laid out at once, so the block has a size before the next layout pass.
			balanceLayout.layout(0, 0, balanceCardBounds.width(), balanceCardBounds.height());
			updateBalanceOverlayTransform();
		} else {
			card.attachBalanceToCard();
			balanceLayout.layout(balanceCardBounds.left, balanceCardBounds.top, balanceCardBounds.right, balanceCardBounds.bottom);
			// In 3D mode the returning flag stays set until the card reports that its front
			// content is presented.
			balanceReturningToCard = !card.isUse2D();
			updateBalanceOverlayTransform();
			if (balanceReturningToCard) {
				card.setOnFrontContentPresented(() -> {
					balanceReturningToCard = false;
					balanceOverlay.invalidate();
				});
			}
		}
		balanceOverlay.invalidate();
	}

	private int buttonColor;

	private void updateButtonColors(float[] tones) {
		if (addFundsButton == null || sendButton == null) {
			return;
		}
		final float background = WalletGiftPalette.lightness(getThemedColor(Theme.key_windowBackgroundGray));
		// Background lightness below 0.6 counts as dark. Dark themes clamp the button to [bg +
		// 0.25, 1] and light themes to [0, bg - 0.2]. Example: bg 0.95 caps the button at 0.75.
		final boolean dark = background < 0.6f;
		final int color = WalletGiftPalette.clampLightness(
			WalletGiftPalette.cardTone(getThemedColor(Theme.key_featuredStickers_addButton), tones),
			dark ? background + BUTTON_LIGHTNESS_INSET : 0f,
			dark ? BUTTON_BRIGHT_LIGHTNESS : background - BUTTON_LIGHT_CHROME_DELTA
		);
		if (color == buttonColor) return;
		buttonColor = color;
		// Buttons with luminance above 0.55 get black text.
		final int textColor = ColorUtils.calculateLuminance(color) > BUTTON_TEXT_DARK_LUMINANCE
			? Color.BLACK
			: getThemedColor(Theme.key_featuredStickers_buttonText);
		for (ButtonWithCounterView button : new ButtonWithCounterView[]{addFundsButton, sendButton}) {
			button.setColor(color);
			button.setTextColor(textColor);
		}
	}
}
