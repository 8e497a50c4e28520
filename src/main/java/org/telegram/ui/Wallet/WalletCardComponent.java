package org.telegram.ui.Wallet;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.ui.Components.AnimatedTextView;
import org.telegram.ui.Components.ColoredImageSpan;
import org.telegram.ui.Components.LayoutHelper;

/**
 * The wallet as a bank card (drawn flat): the holder's name, the balance with its value in money,
 * and the address as the card number. A gift put on the card tints it (sticker style). The card
 * leans with the phone (the gyroscope) and with the list's overscroll.
 */
public class WalletCardComponent extends FrameLayout {

    private static final int BLUE_TOP = 0xff3aa8f5, BLUE_BOTTOM = 0xff1f6fd8;
    private static final float ASPECT = 1.586f;

    private final RectF cardRect = new RectF();
    private final Paint cardPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint grainPaint = WalletCard2DMaterial.grainPaint();
    private final LinearLayout balanceLayout;
    private final AnimatedTextView balanceView;
    private final AnimatedTextView usdBalanceView;
    private final TextView cardHolderView;
    private final TextView cardNumberView;
    private final ImageView iconView;
    private float[] stickerStyle;
    private float additionalTilt;
    private float gyroscope;
    private float gyroTiltX, gyroTiltY;
    private SensorEventListener sensorListener;
    private Runnable onFrontContentPresented;

    public WalletCardComponent(Context context) {
        this(context, true, R.drawable.mini_gram_24, 28);
    }

    /** useGyroscope: the card leans with the phone; iconRes: the mark in its top right corner. */
    public WalletCardComponent(Context context, boolean useGyroscope, int iconRes, int iconSizeDp) {
        super(context);
        setWillNotDraw(false);
        setPadding(dp(16), dp(8), dp(16), dp(8));
        gyroscope = useGyroscope ? 1f : 0f;

        cardHolderView = new TextView(context);
        cardHolderView.setTextColor(0xffffffff);
        cardHolderView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        cardHolderView.setTypeface(AndroidUtilities.bold());
        cardHolderView.setSingleLine();
        cardHolderView.setEllipsize(TextUtils.TruncateAt.END);
        addView(cardHolderView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT, 36, 28, 36 + iconSizeDp + 8, 0));

        iconView = new ImageView(context);
        iconView.setImageResource(iconRes);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(iconView, LayoutHelper.createFrame(iconSizeDp, iconSizeDp, Gravity.TOP | Gravity.RIGHT, 0, 26, 36, 0));

        balanceLayout = new LinearLayout(context);
        balanceLayout.setOrientation(LinearLayout.VERTICAL);
        balanceView = new AnimatedTextView(context, false, true, true);
        balanceView.setTextSize(dp(34));
        balanceView.setTypeface(AndroidUtilities.bold());
        balanceView.setTextColor(0xffffffff);
        balanceView.setGravity(Gravity.CENTER);
        balanceLayout.addView(balanceView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 44));
        usdBalanceView = new AnimatedTextView(context, false, true, true);
        usdBalanceView.setTextSize(dp(16));
        usdBalanceView.setTextColor(stickerColor(0xff87efff));
        usdBalanceView.setGravity(Gravity.CENTER);
        balanceLayout.addView(usdBalanceView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 22));
        addView(balanceLayout, balanceLayoutParams());

        cardNumberView = new TextView(context);
        cardNumberView.setTextColor(0xccffffff);
        cardNumberView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        cardNumberView.setTypeface(Typeface.MONOSPACE);
        cardNumberView.setSingleLine();
        cardNumberView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        addView(cardNumberView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT, 36, 0, 36, 26));
    }

    private FrameLayout.LayoutParams balanceLayoutParams() {
        return LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER, 36, 0, 36, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int cardHeight = (int) ((width - getPaddingLeft() - getPaddingRight()) / ASPECT);
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(cardHeight + getPaddingTop() + getPaddingBottom(), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        cardRect.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
        updatePaint();
    }

    private void updatePaint() {
        cardPaint.setShader(new LinearGradient(cardRect.left, cardRect.top, cardRect.right, cardRect.bottom, stickerColor(BLUE_TOP), stickerColor(BLUE_BOTTOM), Shader.TileMode.CLAMP));
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.drawRoundRect(cardRect, dp(20), dp(20), cardPaint);
        WalletCard2DMaterial.draw(canvas, cardRect, dp(20), grainPaint);
        super.dispatchDraw(canvas);
        if (onFrontContentPresented != null) {
            Runnable r = onFrontContentPresented;
            onFrontContentPresented = null;
            post(r);
        }
    }

    public LinearLayout getBalanceLayout() {
        return balanceLayout;
    }

    public AnimatedTextView getBalanceView() {
        return balanceView;
    }

    public AnimatedTextView getUsdBalanceView() {
        return usdBalanceView;
    }

    public TextView getCardHolderView() {
        return cardHolderView;
    }

    public void setCardHolder(CharSequence name) {
        cardHolderView.setText(name);
    }

    public void setCardNumber(String number) {
        cardNumberView.setText(number);
    }

    /** Shows the gram diamond in the card's corner. */
    public void setDiamondOnCard(boolean diamond) {
        iconView.setVisibility(diamond ? VISIBLE : GONE);
    }

    public void setCardOnClickListener(View.OnClickListener listener) {
        setOnClickListener(listener);
    }

    /** The tones of the gift put on the card (see WalletGiftPalette), or null. */
    public float[] getStickerStyle() {
        return stickerStyle;
    }

    void setStickerStyle(float[] style) {
        stickerStyle = style;
        usdBalanceView.setTextColor(stickerColor(0xff87efff));
        updatePaint();
    }

    /** A colour of the plain card in the tones of the gift on it. */
    public int stickerColor(int color) {
        return WalletGiftPalette.cardTone(color, stickerStyle);
    }

    /** The card leans back by this much (0..1), e.g. as the list is overscrolled. */
    public void setAdditionalTilt(float tilt) {
        additionalTilt = tilt;
        applyTilt();
    }

    /** How much the card follows the phone's gyroscope, 0..1. */
    public void setUseGyroscope(float amount) {
        gyroscope = amount;
        applyTilt();
    }

    private void applyTilt() {
        setCameraDistance(getWidth() * 8f + 1);
        setRotationX(Math.max(-20, Math.min(20, additionalTilt * 12 + gyroTiltX * gyroscope)));
        setRotationY(Math.max(-20, Math.min(20, gyroTiltY * gyroscope)));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        SensorManager sensors = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensors != null ? sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE) : null;
        if (sensor != null) {
            sensorListener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    // Turning speed in rad/s moves the lean, which eases back to level.
                    gyroTiltX = gyroTiltX * .92f + event.values[0] * 2f;
                    gyroTiltY = gyroTiltY * .92f + event.values[1] * 2f;
                    applyTilt();
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }
            };
            sensors.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (sensorListener != null) {
            ((SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE)).unregisterListener(sensorListener);
            sensorListener = null;
        }
    }

    /** Maps the card's own coordinates into target's; false until both are laid out. */
    public boolean getFrontFaceTransform(View target, Matrix out) {
        if (!isLaidOut() || target == null || !target.isLaidOut() || !(getParent() instanceof View)) {
            return false;
        }
        int[] parent = new int[2], theirs = new int[2];
        ((View) getParent()).getLocationInWindow(parent);
        target.getLocationInWindow(theirs);
        out.set(getMatrix());
        out.postTranslate(getLeft() + parent[0] - theirs[0], getTop() + parent[1] - theirs[1]);
        return true;
    }

    /** progress 0..1 as the balance leaves the card for the action bar; the corner mark gives way. */
    public void setBalanceTransition(float progress, float width) {
        iconView.setAlpha(1f - progress);
    }

    /** The flat card draws the balance's diamond inside the text, which carries it along itself. */
    public void setBalanceDiamondTransform(Matrix face, Matrix draw) {
    }

    /** Runs once the card's face has been drawn with its content again. */
    public void setOnFrontContentPresented(Runnable runnable) {
        onFrontContentPresented = runnable;
        if (runnable != null) {
            invalidate();
        }
    }

    /** Puts the balance block back on the card after it was lent out. */
    public void attachBalanceToCard() {
        AndroidUtilities.removeFromParent(balanceLayout);
        addView(balanceLayout, indexOfChild(cardNumberView), balanceLayoutParams());
    }

    public boolean isUse2D() {
        return true;
    }

    public ColoredImageSpan createBalanceDiamondSpan() {
        ColoredImageSpan span = new ColoredImageSpan(R.drawable.mini_gram_24, ColoredImageSpan.ALIGN_CENTER);
        span.setSize(dp(30));
        return span;
    }

    /** The balance as the card shows it, the fraction smaller: 12.5 as "12" and a small ".5". */
    public static CharSequence formatBalance(long nanos) {
        return GramWallet.formatGramsScaled(nanos, .7f);
    }
}
