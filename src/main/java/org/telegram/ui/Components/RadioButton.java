/*
 * Draws a ring in the unchecked colour or, when checked, a ring and an inner dot both in the
 * checked colour. Each setter invalidates, so a change shows on the next draw.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import static org.telegram.messenger.AndroidUtilities.dp;

/** A round radio mark: a ring in the unchecked colour, a filled dot in the checked colour when checked. */
public class RadioButton extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color;
    private int checkedColor;
    private boolean checked;

    public RadioButton(Context context) {
        super(context);
    }

    public void setColor(int color, int checkedColor) {
        this.color = color;
        this.checkedColor = checkedColor;
        invalidate();
    }

    public int getColor() {
        return color;
    }

    public int getCheckedColor() {
        return checkedColor;
    }

    public void setCheckedColor(int checkedColor) {
        this.checkedColor = checkedColor;
        invalidate();
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // Taking 1 dp off keeps the 2 dp stroke, which is centred on the circle, inside the view.
        // Example: a 22 dp square gives a 10 dp ring and, when checked, a 6 dp dot with a gap
        // between them.
        float radius = Math.min(cx, cy) - dp(1);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2));
        paint.setColor(checked ? checkedColor : color);
        canvas.drawCircle(cx, cy, radius, paint);
        if (checked) {
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cx, cy, radius - dp(4), paint);
        }
    }
}
