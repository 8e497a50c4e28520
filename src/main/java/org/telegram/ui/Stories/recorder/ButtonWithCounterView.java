/*
 * Draws a rounded filled button whose centred row holds a bold label and a pill-shaped count, with
 * a spinner that can take the row's place. The fill is painted in onDraw from paint and
 * roundRadius, so setColor, setNeutral and setRoundRadius only change those and redraw, while the
 * row's own views carry the text colours. Setting the count or showZero goes through
 * updateCounter, which decides whether the pill shows, and setUseWrapContent changes how onMeasure
 * picks the width.
 */
package org.telegram.ui.Stories.recorder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

import static org.telegram.messenger.AndroidUtilities.dp;

/** A filled button with a text and a small count beside it, and a loading state. */
public class ButtonWithCounterView extends FrameLayout {

    private final Theme.ResourcesProvider resourcesProvider;
    private final LinearLayout content;
    private final TextView textView;
    private final TextView counterView;
    private final ProgressBar progress;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int roundRadius = 8;
    private int count;
    private boolean showZero, loading, wrapContent;

    public ButtonWithCounterView(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        // FrameLayout skips onDraw by default, and without this call the rounded fill would never
        // be painted.
        setWillNotDraw(false);
        content = new LinearLayout(context);
        content.setGravity(Gravity.CENTER);
        textView = new TextView(context);
        textView.setTextSize(14);
        textView.setTypeface(AndroidUtilities.bold());
        textView.setSingleLine(true);
        content.addView(textView);
        counterView = new TextView(context);
        counterView.setTextSize(12);
        counterView.setTypeface(AndroidUtilities.bold());
        counterView.setGravity(Gravity.CENTER);
        counterView.setPadding(dp(5), 0, dp(5), 0);
        // The pill is 18dp tall with a 6dp gap after the label, and the 9dp corner radius set in
        // updateColors makes its ends fully round.
        content.addView(counterView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, 18, Gravity.CENTER_VERTICAL, 6, 0, 0, 0));
        addView(content, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.MATCH_PARENT, Gravity.CENTER));
        progress = new ProgressBar(context);
        progress.setVisibility(GONE);
        addView(progress, LayoutHelper.createFrame(24, 24, Gravity.CENTER));
        // Colours come first and the counter last, so a new button starts with a count of 0 and
        // its pill hidden.
        updateColors();
        updateCounter();
    }

    private void updateColors() {
        int text = Theme.getColor(Theme.key_featuredStickers_buttonText, resourcesProvider);
        textView.setTextColor(text);
        // The pill is inverted against the button: its background takes the label colour and its
        // digits take the fill colour.
        counterView.setTextColor(Theme.getColor(Theme.key_featuredStickers_addButton, resourcesProvider));
        counterView.setBackground(Theme.createRoundRectDrawable(dp(9), text));
        paint.setColor(Theme.getColor(Theme.key_featuredStickers_addButton, resourcesProvider));
    }

    /** The button takes its content's width instead of all the width it is given. */
    public void setUseWrapContent(boolean wrap) {
        wrapContent = wrap;
        requestLayout();
    }

    /** In dp. */
    public void setRoundRadius(int radius) {
        roundRadius = radius;
        invalidate();
    }

    /** Fully rounded ends. */
    public ButtonWithCounterView setRound() {
        // On a button 44dp high, a 22dp radius turns both ends into half circles.
        setRoundRadius(22);
        return this;
    }

    /** The secondary look: a pale fill of the accent colour, with text in the accent colour. */
    public ButtonWithCounterView setNeutral() {
        int accent = Theme.getColor(Theme.key_featuredStickers_addButton, resourcesProvider);
        // The accent at 12% alpha replaces the fill colour that updateColors set, while the
        // counter keeps its colours.
        paint.setColor(Theme.multAlpha(accent, .12f));
        textView.setTextColor(accent);
        invalidate();
        return this;
    }

    public void setText(CharSequence text, boolean animated) {
        textView.setText(text);
    }

    public void setText(CharSequence text) {
        setText(text, false);
    }

    /** The fill colour. */
    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // A disabled button is drawn at half opacity, on top of the click blocking the superclass
        // does.
        setAlpha(enabled ? 1f : .5f);
    }

    public CharSequence getText() {
        return textView.getText();
    }

    /** Whether a count of 0 still shows. */
    public void setShowZero(boolean showZero) {
        this.showZero = showZero;
        updateCounter();
    }

    public void setCount(int count, boolean animated) {
        this.count = count;
        updateCounter();
    }

    public int getCount() {
        return count;
    }

    private void updateCounter() {
        counterView.setText(String.valueOf(count));
        // A count of 0 shows only with showZero, and a negative count never shows. GONE rather
        // than INVISIBLE lets the label centre on its own.
        counterView.setVisibility(count > 0 || showZero ? VISIBLE : GONE);
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        // INVISIBLE keeps the row's size in the layout, so the button does not change width or
        // height while the spinner shows.
        content.setVisibility(loading ? INVISIBLE : VISIBLE);
        progress.setVisibility(loading ? VISIBLE : GONE);
    }

    public boolean isLoading() {
        return loading;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (wrapContent) {
            // With wrapContent the row is measured with no width limit, and the button's width is
            // then forced to that width plus the horizontal padding; a 120px row with 16px padding
            // on each side gives exactly 152px.
            content.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), heightMeasureSpec);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(content.getMeasuredWidth() + getPaddingLeft() + getPaddingRight(), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        rect.set(0, 0, getWidth(), getHeight());
        // roundRadius is kept in dp and converted here, so a radius set before the view is
        // measured still scales with screen density.
        canvas.drawRoundRect(rect, dp(roundRadius), dp(roundRadius), paint);
    }
}
