/*
 * Builds a bottom sheet whose custom view stacks a page area above a footer area. addPage pushes a
 * page onto a list; when a page was already showing, the new one slides in from the right while
 * the old one drifts left, fades and is hidden. onBackPressed pops the top page, plays the reverse
 * animation and brings back the page under it. With one page or none it leaves back to
 * BottomSheet's own handling.
 */
package org.telegram.ui.Wallet;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

import java.util.ArrayList;

/** A sheet of pages: the last page added shows, sliding in over the one before; back returns to it. A footer stays under every page. */
public class NavBottomSheet extends BottomSheet {

    /** One page of the sheet; its views go into getContent(). */
    public static class Page {
        /**
         * The page's root view; addPage detaches it from any earlier parent before adding it here.
         */
        private final FrameLayout content;

        public Page(Context context) {
            content = new FrameLayout(context);
        }

        public FrameLayout getContent() {
            return content;
        }
    }

    private final LinearLayout layout;
    private final FrameLayout pagesView;
    private final FrameLayout footerView;
    /**
     * Pages oldest first; the last entry is the page on screen, and pagesView holds their views in
     * the same order.
     */
    private final ArrayList<Page> pages = new ArrayList<>();

    public NavBottomSheet(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context, false, resourcesProvider);
        layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        pagesView = new FrameLayout(context);
        // Both areas wrap their content, so the sheet's height follows the visible page plus the
        // footer.
        layout.addView(pagesView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        footerView = new FrameLayout(context);
        layout.addView(footerView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        setCustomView(layout);
    }

    public void setBackgroundOverride(int color) {
        setBackgroundColor(color);
        // The same color also goes to fixNavigationBar, keeping the navigation bar area in step
        // with the new background.
        fixNavigationBar(color);
    }

    public void addPage(Page page) {
        // Detaching first keeps addView from throwing for a content view that still has a parent.
        AndroidUtilities.removeFromParent(page.getContent());
        // Read before the add, so this is the page being covered; it is null for the first page,
        // which appears without animation.
        Page previous = pages.isEmpty() ? null : pages.get(pages.size() - 1);
        pages.add(page);
        pagesView.addView(page.getContent(), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        if (previous != null) {
            FrameLayout old = previous.getContent();
            // The new page starts one full display width to the right (e.g. 1080 px) and slides to
            // 0 over 220 ms.
            page.getContent().setTranslationX(AndroidUtilities.displaySize.x);
            page.getContent().animate().translationX(0).setDuration(220).start();
            // The old page moves only a third of the width left (360 px for 1080) while fading
            // out; GONE at the end takes it out of layout and touch handling.
            old.animate().translationX(-AndroidUtilities.displaySize.x / 3f).alpha(0).setDuration(220).withEndAction(() -> old.setVisibility(FrameLayout.GONE)).start();
        }
    }

    public void setFixedFooter(android.view.View footer) {
        // Only one footer is kept, so a new one replaces the old.
        footerView.removeAllViews();
        AndroidUtilities.removeFromParent(footer);
        footerView.addView(footer, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
    }

    @Override
    public void onBackPressed() {
        if (pages.size() > 1) {
            Page top = pages.remove(pages.size() - 1);
            // The page underneath is made visible again and animated back from its -1/3 offset and
            // zero alpha, reversing addPage.
            FrameLayout under = pages.get(pages.size() - 1).getContent();
            under.setVisibility(FrameLayout.VISIBLE);
            under.animate().translationX(0).alpha(1).setDuration(220).start();
            // The top page leaves pagesView only once its slide-out ends, so it stays drawn while
            // it is already gone from pages.
            top.getContent().animate().translationX(AndroidUtilities.displaySize.x).setDuration(220).withEndAction(() -> pagesView.removeView(top.getContent())).start();
            return;
        }
        super.onBackPressed();
    }
}
