/*
 * A settings screen where the user picks the style (accent or glass) and the shape (icon or text)
 * of the action bar's Save button. fillItems reads the saved values from SharedSettings to check
 * the matching radios. onClick writes each choice back at once, then rebuilds the Save button as a
 * live preview and refreshes the list. A preview check, held only in memory, switches that button
 * between active and inactive.
 */
package org.telegram.ui;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.SimpleActionBarDoneButton;
import org.telegram.ui.Components.RecyclerListView;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalFragment;
import org.telegram.utils.settings.SharedSettings;

public class HeaderSettingsActivity extends UniversalFragment {

    /**
     * The Save button's id, given to createDoneButton and matched by the click listener to close
     * the screen.
     */
    private static final int ID_PREVIEW_DONE = 1;

    /**
     * List item ids. fillItems assigns them and onClick dispatches on them, grouped as color
     * 10–11, shape 20–21 and preview 30.
     */
    private static final int ID_COLOR_GLASS = 10;
    private static final int ID_COLOR_ACCENT = 11;

    private static final int ID_SHAPE_ICON = 20;
    private static final int ID_SHAPE_TEXT = 21;

    private static final int ID_PREVIEW_CHANGES = 30;

    /**
     * This flag is never saved, so it starts as true each time this screen is opened and the
     * preview button first appears active.
     */
    private boolean previewHasChanges = true;

    @Override
    public View createView(Context context) {
        this.setHasOwnBackground(true);
        fragmentView = super.createView(context);
        listView.setSections();
        listView.setSectionsDrawBackground(true);

        // The button must exist before any click on it can reach the listener below, which handles
        // -1 for back and ID_PREVIEW_DONE.
        createPreviewButton();
        simpleActionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // Each choice is saved as it is tapped, so Save, like back, closes the screen.
                if (id == -1 || id == ID_PREVIEW_DONE) {
                    finishFragment();
                }
            }
        });

        return fragmentView;
    }

    private void createPreviewButton() {
        // The old button is removed first, so each rebuild after a setting change leaves exactly
        // one Save button.
        simpleActionBar.removeDoneButton();
        SimpleActionBarDoneButton button = simpleActionBar.createDoneButton(ID_PREVIEW_DONE, LocaleController.getString(R.string.Save));
        button.setActive(previewHasChanges, false);
    }

    @Override
    protected RecyclerListView getListViewForSimpleGlass() {
        return listView;
    }

    @Override
    protected boolean useSimpleActionBar() {
        return true;
    }

    @Override
    public boolean isSupportEdgeToEdge() {
        return true;
    }

    @Override
    protected CharSequence getTitle() {
        return LocaleController.getString(R.string.HeaderSettings);
    }

    @Override
    protected void fillItems(ArrayList<UItem> items, UniversalAdapter adapter) {
        // These are read on every fill, so the radios follow the saved settings rather than any
        // cached copy.
        SimpleActionBarDoneButton.Style style = SharedSettings.headerDoneButtonStyle.get();
        SimpleActionBarDoneButton.Shape shape = SharedSettings.headerDoneButtonShape.get();

        items.add(UItem.asHeader(LocaleController.getString(R.string.HeaderDoneButtonColor)));
        items.add(UItem.asRadio(ID_COLOR_ACCENT, LocaleController.getString(R.string.HeaderDoneButtonColorAccent)).setChecked(style == SimpleActionBarDoneButton.Style.ACCENT));
        items.add(UItem.asRadio(ID_COLOR_GLASS, LocaleController.getString(R.string.HeaderDoneButtonColorGlass)).setChecked(style == SimpleActionBarDoneButton.Style.GLASS));
        items.add(UItem.asShadow(LocaleController.getString(R.string.HeaderDoneButtonColorInfo)));

        items.add(UItem.asHeader(LocaleController.getString(R.string.HeaderDoneButtonShape)));
        items.add(UItem.asRadio(ID_SHAPE_ICON, LocaleController.getString(R.string.HeaderDoneButtonShapeIcon)).setChecked(shape == SimpleActionBarDoneButton.Shape.ICON));
        items.add(UItem.asRadio(ID_SHAPE_TEXT, LocaleController.getString(R.string.HeaderDoneButtonShapeText)).setChecked(shape == SimpleActionBarDoneButton.Shape.TEXT));
        // A spacer shadow with no footnote text, unlike the other two groups.
        items.add(UItem.asShadow(null));

        items.add(UItem.asHeader(LocaleController.getString(R.string.HeaderDoneButtonPreview)));
        items.add(UItem.asCheck(ID_PREVIEW_CHANGES, LocaleController.getString(R.string.HeaderDoneButtonPreviewChanges)).setChecked(previewHasChanges));
        items.add(UItem.asShadow(LocaleController.getString(R.string.HeaderDoneButtonPreviewInfo)));
    }

    @Override
    protected void onClick(UItem item, View view, int position, float x, float y) {
        switch (item.id) {
            case ID_COLOR_GLASS, ID_COLOR_ACCENT -> {
                // Tapping id 10 stores GLASS and id 11 stores ACCENT.
                SharedSettings.headerDoneButtonStyle.set(item.id == ID_COLOR_GLASS ? SimpleActionBarDoneButton.Style.GLASS : SimpleActionBarDoneButton.Style.ACCENT);
                createPreviewButton();
            }
            case ID_SHAPE_ICON, ID_SHAPE_TEXT -> {
                // Id 21 stores TEXT, and 20, the only other id reaching this case, stores ICON.
                SharedSettings.headerDoneButtonShape.set(item.id == ID_SHAPE_TEXT ? SimpleActionBarDoneButton.Shape.TEXT : SimpleActionBarDoneButton.Shape.ICON);
                createPreviewButton();
            }
            case ID_PREVIEW_CHANGES -> {
                previewHasChanges = !previewHasChanges; // invert
                // Only the existing button is toggled here, not rebuilt. For example, a true flag
                // becomes false and the button turns inactive.
                simpleActionBar.getDoneButton().setActive(previewHasChanges, true);
            }
            default -> {
                // Headers, shadows and any unknown id return here, skipping the list refresh
                // below.
                return;
            }
        }
        // The refresh lets the radios and the check show the value just set.
        listView.adapter.update(true);
    }

    @Override
    protected boolean onLongClick(UItem item, View view, int position, float x, float y) {
        // Returning false leaves long presses unhandled on every item.
        return false;
    }

}
