/*
 * Draws one row inside the inherited content area: a localized balance label, a gram icon, the
 * bold formatted amount and a small right-pointing chevron. setBalance rebuilds the amount text
 * and the accessibility description, getContentWidth fits both texts into the offered width, and
 * drawContent lays the pieces out left to right by translating the canvas after each one.
 * setEjectProgress lifts the whole row upward.
 */
package org.telegram.ui.Components;

import static org.telegram.messenger.AndroidUtilities.bold;
import static org.telegram.messenger.AndroidUtilities.dp;
import static org.telegram.messenger.AndroidUtilities.dpf2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Wallet.GramWallet;

public class ProfileBalanceView extends ProfileMusicView {

    private final Drawable gramIcon;
    private final Drawable gramColorIcon;

    private final Text label;
    private Text amount;

    private final Paint chevronPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path chevron = new Path();

    /**
     * US symbols keep comma grouping and a dot decimal on any device locale; trailing fraction
     * zeros are dropped and at most nine fraction digits are kept, so 1234.50 prints as 1,234.5.
     */
    private final DecimalFormat balanceFormat = new DecimalFormat("#,##0.#########", new DecimalFormatSymbols(Locale.US));

    private float ejectProgress;

    public ProfileBalanceView(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context, resourcesProvider);

        gramIcon = context.getResources().getDrawable(R.drawable.profile_balance_gram).mutate();
        gramColorIcon = context.getResources().getDrawable(R.drawable.profile_balance_gram_color).mutate();

        label = new Text(LocaleController.getString(R.string.StarsBalance) + ":", 11);

        chevronPaint.setStyle(Paint.Style.STROKE);
        chevronPaint.setStrokeCap(Paint.Cap.ROUND);
        chevronPaint.setStrokeJoin(Paint.Join.ROUND);
        chevronPaint.setStrokeWidth(dpf2(1.16f));
        // Builds a ">" shape centred on y=0, so drawContent must translate to the row's vertical
        // centre before drawing it.
        chevron.moveTo(0, -dpf2(3.33f));
        chevron.lineTo(dpf2(3.16f), 0);
        chevron.lineTo(0, +dpf2(3.33f));

        // Gives amount a value before any measure or draw call reads it.
        setBalance(0);
    }

    public void setBalance(long balance) {
        // The wallet string is parsed as a BigDecimal so regrouping keeps its digits exactly; a
        // non-numeric string would throw NumberFormatException here.
        String balanceStr = balanceFormat.format(new BigDecimal(GramWallet.formatGramsBalance(balance, false)));
        amount = new Text(balanceStr, 11, bold());
        setContentDescription(LocaleController.getString(R.string.StarsBalance) + ": " + balanceStr);
        invalidate();
    }

    public void setEjectProgress(float progress) {
        if (ejectProgress == progress) return;
        ejectProgress = progress;
        invalidate();
    }

    @Override
    protected float getContentWidth(float maxWidth) {
        label.ellipsize(-1);
        amount.ellipsize(-1);
        // dp(43) is held back for the icon, gaps and chevron. The label is fitted first against
        // the amount's width, then the amount gets whatever the label leaves: with 200dp offered,
        // 157dp remain, and a 60dp amount caps the label at 97dp.
        float widthLeft = Math.max(0, maxWidth - dp(9 + 34));
        label.ellipsize(Math.max(0, widthLeft - amount.getWidth()));
        amount.ellipsize(Math.max(0, widthLeft - label.getWidth()));
        return label.getWidth() + dp(5 + 22) + amount.getWidth();
    }

    @Override
    protected void drawContent(Canvas canvas, float alpha) {
        final float centerY = getHeight() / 2f;

        // Moves everything drawn after it upward in proportion to ejectProgress; a progress of 0.5
        // lifts the row by 10dp.
        canvas.translate(0, -dp(20) * ejectProgress);

        label.draw(canvas, 0, centerY, textColor, alpha * .85f);

        canvas.translate(label.getWidth() + dp(4), 0);
        Drawable icon = (hasProfileColor || isOnProfilePhoto()) ? gramColorIcon : gramIcon;
        int iconSize = dp(11.5f + 1.5f);
        int iconTop = ((int) centerY) - iconSize / 2;
        icon.setBounds(0, iconTop, iconSize, iconTop + iconSize);
        icon.setAlpha((int) (0xFF * alpha));
        icon.draw(canvas);

        canvas.translate(iconSize + dp(2), 0);
        amount.draw(canvas, 0, centerY, textColor, alpha);

        canvas.translate(amount.getWidth() + dpf2(4.8f), centerY);
        chevronPaint.setColor(Theme.multAlpha(textColor, alpha * 0.85f));
        canvas.drawPath(chevron, chevronPaint);
    }

}
