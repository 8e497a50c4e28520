/*
 * Draws a pill-shaped view sized to its content. onMeasure asks the subclass for the content width
 * after taking out 12 dp of padding on each side. onDraw paints the background and then calls
 * drawContent, shifted right by that padding. The base class has no content, so it measures as the
 * padding alone.
 */
package org.telegram.ui.Components;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import org.telegram.ui.ActionBar.Theme;

/**
 * A pill in the profile header: a rounded background around content a subclass measures with
 * getContentWidth and draws with drawContent.
 */
public class ProfileMusicView extends View {

    protected final Theme.ResourcesProvider resourcesProvider;
    protected int textColor;
    protected boolean hasProfileColor;
    private boolean onProfilePhoto;

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public ProfileMusicView(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        textColor = Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
    }

    public boolean isOnProfilePhoto() {
        return onProfilePhoto;
    }

    protected float getContentWidth(float maxWidth) {
        return 0;
    }

    protected void drawContent(Canvas canvas, float alpha) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int max = MeasureSpec.getSize(widthMeasureSpec);
        float content = getContentWidth(Math.max(0, max - dp(24)));
        // Height is fixed at 24 dp, and width is the content plus 24 dp, capped at the size
        // available. Example with dp(24) = 24 px: a max of 300 and content of 100 give 124 × 24.
        setMeasuredDimension((int) Math.min(max, content + dp(24)), dp(24));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        rect.set(0, 0, getWidth(), getHeight());
        // The background is the text colour at a tenth of its alpha.
        backgroundPaint.setColor(Theme.multAlpha(textColor, 0.1f));
        canvas.drawRoundRect(rect, getHeight() / 2f, getHeight() / 2f, backgroundPaint);
        canvas.save();
        canvas.translate(dp(12), 0);
        drawContent(canvas, 1f);
        canvas.restore();
    }
}
