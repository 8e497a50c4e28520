/*
 * Keeps a list of caption segments and shows in its EditText the one that matches the playback
 * position, checked again through update on every draw. Typing writes back into the shown
 * segment's text. The setting flag fences off the setText calls made by show, so they are not
 * written back. Focus sets editing, which stops the automatic choice, and editNeighbour then steps
 * to adjacent segments and asks onSeek to move playback there.
 */
package org.telegram.ui.Components.Paint.Views;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;

import org.telegram.messenger.Utilities;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Stories.recorder.StoryCaptions;

import java.util.ArrayList;

/**
 * The captions entity on a story video: it shows the segment under the playback position (a
 * pending mark while captions for it are still being made) and edits it in place; while editing,
 * the neighbouring captions can be reached.
 */
public class CaptionsView extends EntityView {

    public interface RangeProvider {
        long getStart();

        long getEnd();
    }

    private final EditTextOutline editText;
    private final ArrayList<StoryCaptions.Segment> segments = new ArrayList<>();
    private Utilities.Callback0Return<Long> positionProvider;
    private Utilities.CallbackReturn<Long, Boolean> pendingProvider;
    private Utilities.Callback<Boolean> onEditing;
    private Utilities.Callback<Long> onSeek;
    private RangeProvider rangeProvider;
    /**
     * setting is true only while show replaces the text; editing follows the EditText's focus.
     */
    private boolean loading, editing, setting;
    private int current = -1;
    private float selectionWidth = -1;

    public CaptionsView(Context context) {
        super(context);
        editText = new EditTextOutline(context);
        editText.setTextSize(22);
        addView(editText, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER));
        editText.setOnFocusChangeListener((v, focused) -> {
            editing = focused;
            if (onEditing != null) {
                onEditing.run(focused);
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only user edits are stored, and only when current points inside the list.
                if (!setting && current >= 0 && current < segments.size()) {
                    segments.get(current).text = s.toString();
                }
            }
        });
    }

    public void setPositionProvider(Utilities.Callback0Return<Long> provider) {
        positionProvider = provider;
    }

    public void setOnEditing(Utilities.Callback<Boolean> callback) {
        onEditing = callback;
    }

    public void setOnSeek(Utilities.Callback<Long> callback) {
        onSeek = callback;
    }

    public void setRangeProvider(RangeProvider provider) {
        rangeProvider = provider;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        update();
    }

    public void setPendingProvider(Utilities.CallbackReturn<Long, Boolean> provider) {
        pendingProvider = provider;
    }

    public EditTextOutline getEditText() {
        return editText;
    }

    /** The width a caption line may take. */
    public float getLineWidth() {
        // Before layout the width is 0, so the screen width minus 48 dp stands in; the text's own
        // padding is then taken off.
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels - dp(48);
        return width - editText.getCompoundPaddingLeft() - editText.getCompoundPaddingRight();
    }

    public void setSegments(ArrayList<StoryCaptions.Segment> list) {
        segments.clear();
        segments.addAll(list);
        loading = false;
        // Resetting current to -1 makes update call show even when the match has the same index as
        // before.
        current = -1;
        update();
    }

    /** The width of the frame around the text while it changes; -1 follows the text. */
    public void setSelectionWidth(float width) {
        selectionWidth = width;
        invalidate();
    }

    public CharSequence getText() {
        return editText.getText();
    }

    /** The caption before (-1) or after (1) the one shown, or null. */
    public CharSequence neighbourText(int dir) {
        int i = current + dir;
        return current >= 0 && i >= 0 && i < segments.size() ? segments.get(i).text : null;
    }

    /** Shows and edits the neighbouring caption, moving the video to it. */
    public boolean editNeighbour(int dir) {
        int i = current + dir;
        if (current < 0 || i < 0 || i >= segments.size()) {
            return false;
        }
        show(i);
        if (onSeek != null) {
            onSeek.run(segments.get(i).start);
        }
        return true;
    }

    /** The caption under the playback position (the last one started before it) within the trim range. */
    private void update() {
        // While editing, the shown segment is left alone, so the user's text is not swapped out in
        // the middle of an edit.
        if (editing) {
            return;
        }
        long position = positionProvider != null ? positionProvider.run() : 0;
        int found = -1, first = -1;
        for (int i = 0; i < segments.size(); i++) {
            StoryCaptions.Segment segment = segments.get(i);
            // A segment is in range when it ends at or after the range start and, if the range end
            // is above 0, starts at or before that end. An end of 0 or less means there is no
            // upper limit.
            boolean inRange = rangeProvider == null || segment.end >= rangeProvider.getStart() && (rangeProvider.getEnd() <= 0 || segment.start <= rangeProvider.getEnd());
            if (inRange && first < 0) {
                first = i;
            }
            if (inRange && segment.start <= position) {
                found = i;
            }
        }
        // If no in-range segment has started yet, the first in-range one is shown. Example:
        // segment 0 runs 0–2000 ms and segment 1 runs 2000–5000 ms, with the range starting at
        // 2500. Segment 0 drops out, so position 1000 finds nothing and falls back to index 1.
        if (found < 0) {
            found = first;
        }
        // When there is no match, show runs on every update, so the pending mark follows the
        // pending provider as playback moves.
        if (found != current || found < 0) {
            show(found);
        }
    }

    private void show(int index) {
        current = index;
        setting = true;
        // A pending mark appears while loading, or when no segment is shown and the pending
        // provider reports that captions for the current position are still being made.
        boolean pending = loading || index < 0 && pendingProvider != null && positionProvider != null && pendingProvider.run(positionProvider.run());
        editText.setText(index >= 0 ? segments.get(index).text : pending ? "…" : "");
        setting = false;
    }

    @Override
    protected void dispatchDraw(android.graphics.Canvas canvas) {
        // update runs on each draw, and the invalidate below keeps drawing while a position
        // provider is set and editing is off.
        update();
        super.dispatchDraw(canvas);
        if (positionProvider != null && !editing) {
            invalidate();
        }
    }
}
