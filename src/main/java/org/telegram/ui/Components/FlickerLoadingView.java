package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;

import androidx.core.graphics.ColorUtils;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;

/**
 * A loading placeholder: grey shapes in the layout of the row that will replace it, with a light
 * band sweeping across. The view type picks the layout: 31 a menu row, 35 a square grid tile, 37 a
 * row with a round picture and two lines; any other a row with two lines.
 */
public class FlickerLoadingView extends View {

    private final Theme.ResourcesProvider resourcesProvider;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();
    private final RectF rect = new RectF();
    private LinearGradient gradient;
    private int gradientColor;
    private boolean singleCell;
    private int viewType;

    public FlickerLoadingView(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
    }

    public void setIsSingleCell(boolean singleCell) {
        this.singleCell = singleCell;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
        requestLayout();
        invalidate();
    }

    private int cellHeight(int width) {
        switch (viewType) {
            case 31: return AndroidUtilities.dp(48);
            case 35: return width;
            case 37: return AndroidUtilities.dp(64);
            default: return AndroidUtilities.dp(58);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = singleCell || MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? cellHeight(width) : MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int background = Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider);
        int color = ColorUtils.blendARGB(background, Theme.getColor(Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider), 0.15f);
        if (gradient == null || gradientColor != color) {
            gradientColor = color;
            int light = ColorUtils.blendARGB(color, background, 0.6f);
            gradient = new LinearGradient(0, 0, AndroidUtilities.dp(200), 0, new int[] { color, light, color }, null, Shader.TileMode.CLAMP);
        }
        int width = getWidth();
        float position = (SystemClock.elapsedRealtime() % 1200) / 1200f * (width + AndroidUtilities.dp(400)) - AndroidUtilities.dp(200);
        matrix.setTranslate(position, 0);
        gradient.setLocalMatrix(matrix);
        paint.setShader(gradient);

        int cell = cellHeight(width);
        for (int top = 0; top < getHeight(); top += cell) {
            if (viewType == 35) {
                rect.set(AndroidUtilities.dp(3), top + AndroidUtilities.dp(3), width - AndroidUtilities.dp(3), top + cell - AndroidUtilities.dp(3));
                canvas.drawRoundRect(rect, AndroidUtilities.dp(12), AndroidUtilities.dp(12), paint);
            } else {
                float left = AndroidUtilities.dp(18);
                if (viewType == 37) {
                    float radius = AndroidUtilities.dp(20);
                    canvas.drawCircle(left + radius, top + cell / 2f, radius, paint);
                    left += radius * 2 + AndroidUtilities.dp(14);
                }
                boolean twoLines = viewType != 31;
                float lineHeight = AndroidUtilities.dp(10);
                float y = top + cell / 2f - (twoLines ? lineHeight * 1.5f : lineHeight / 2);
                rect.set(left, y, left + Math.min(AndroidUtilities.dp(140), width - left - AndroidUtilities.dp(18)), y + lineHeight);
                canvas.drawRoundRect(rect, lineHeight / 2, lineHeight / 2, paint);
                if (twoLines) {
                    y += lineHeight * 2;
                    rect.set(left, y, left + Math.min(AndroidUtilities.dp(90), width - left - AndroidUtilities.dp(18)), y + lineHeight);
                    canvas.drawRoundRect(rect, lineHeight / 2, lineHeight / 2, paint);
                }
            }
            if (singleCell) {
                break;
            }
        }
        invalidate();
    }
}
