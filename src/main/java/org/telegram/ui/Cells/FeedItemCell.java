/*
 * Renders one feed post as a list cell that morphs between a compact row and an expanded card. The
 * compact row holds a small avatar, title, date, a preview of up to three lines and up to three
 * thumbnails. The expanded card holds a larger colored title, a view count, the fully formatted
 * body cut at ten lines with a Show more label, and a horizontally scrolling media gallery.
 * setMessage rebuilds every text and image for a message or album. Two Host-supplied progress
 * values, expand and show-more, are then turned by onMeasure and onLayout into sizes, positions,
 * alphas and blurs. Gallery images load on the first visible expanded layout, and the collapsed
 * thumbnails fly into the gallery slots until those images arrive.
 */
package org.telegram.ui.Cells;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.LineHeightSpan;
import android.text.style.ParagraphStyle;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import java.util.ArrayList;
import java.util.Objects;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.DownloadController;
import org.telegram.messenger.Emoji;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.ImageLoader;
import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.ImageReceiver;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.SharedConfig;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeBind;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.ForegroundColorSpanThemable;
import org.telegram.ui.Components.ItemOptions;
import org.telegram.ui.Components.LinkSpanDrawable;
import org.telegram.ui.Components.QuoteSpan;
import org.telegram.ui.Components.RecyclerListView;
import org.telegram.ui.Components.TextStyleSpan;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.URLSpanMono;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalRecyclerView;
import org.telegram.utils.code.highlight.CodeHighlighting;

/**
 * As an ItemOptions.ScrimView the cell can be redrawn above a dimming scrim; drawScrim reuses the
 * normal draw pass and only leaves out the divider.
 */
public class FeedItemCell extends FrameLayout implements ItemOptions.ScrimView {

    public static final int HEIGHT = 99;
    /**
     * Matches the dp(88) swipe distance at which dispatchDraw shows its icon and label at full
     * opacity and zoom.
     */
    public static final int SWIPE_THRESHOLD = 88;

    /**
     * Implemented by the hosting list; bindView passes the list only when it implements this
     * interface. onLink returns true when the host handled a tapped body link itself; otherwise
     * the span's own click runs. The two progress getters return per-message values that the cell
     * clamps to 0..1, so a rebound cell picks up the state of its message.
     */
    public interface Host {
        boolean onLink(MessageObject message, ClickableSpan span);

        float getExpandProgress(MessageObject message);
        float getShowMoreProgress(MessageObject message);
    }

    private final int currentAccount;
    private final Theme.ResourcesProvider resourcesProvider;
    private Host host;
    private MessageObject message;
    private final BackupImageView avatar;
    private final TextView title;
    private final TextView date;
    private final TextView views;
    private final TextView preview;
    /**
     * Duration badges for the first two collapsed thumbnails; they stay hidden when three
     * thumbnails form a mosaic.
     */
    private final TextView[] durations = new TextView[2];
    private final BackupImageView[] thumbnails = new BackupImageView[3];
    /**
     * Number of collapsed thumbnails bound by setMessage, from zero to three. Thumbnail i is
     * paired with gallery item i during the morph.
     */
    private int mediaCount;
    private boolean hasThumbnail;

    private boolean thumbnailsUpgraded;
    /**
     * Expand progress: 0 is compact, 1 is fully expanded. setProgress and setMessage always clamp
     * it to that range.
     */
    private float progress;
    /**
     * Show-more progress: 0 keeps the body cut at ten lines, 1 shows all of it.
     */
    private float moreProgress;
    private boolean hasBody;
    /**
     * Both heights are recomputed in every onMeasure. They are the endpoints that the measured
     * height and getMorphHeight interpolate between.
     */
    private int compactHeight;
    private int expandedHeight;
    /**
     * Full measured body height, and the height down to the bottom of the tenth line. The two are
     * equal when the body has ten lines or fewer, which turns Show more off.
     */
    private int bodyFullHeight;
    private int bodyCutHeight;
    private final FrameLayout bodyClip;
    private final TextView body;
    private final TextView more;
    /**
     * Forced to left-to-right layout; RTL is handled by swapping the strip's side paddings
     * instead.
     */
    private final HorizontalScrollView gallery;
    private final FrameLayout strip;
    private final ArrayList<BackupImageView> galleryImages = new ArrayList<>();
    private final ArrayList<TextView> galleryDurations = new ArrayList<>();
    private final ArrayList<MessageObject> media = new ArrayList<>();
    /**
     * Gallery row height in pixels, set by measureGallery; 0 when there is no media.
     */
    private int galleryHeight;
    /**
     * Number of lines the preview actually uses, from one to three. It drives both the preview box
     * and the compact height.
     */
    private int previewLines;
    private int nameColor;
    /**
     * Multiplier on the preview's fade-out alpha; setMessage resets it to 1.
     */
    private float previewAlpha = 1f;
    /**
     * Corner scheme that applyThumbnailRadii last applied, so onLayout only reapplies it when the
     * scheme changes.
     */
    private boolean radiiUniform;
    /**
     * Offsets and widths of the gallery items, relative to galleryStart() and filled by
     * measureGallery. After a measure their length equals media.size(), and loadGallery waits for
     * that.
     */
    private int[] itemX = new int[0];
    private int[] itemW = new int[0];
    /**
     * Per-item image filters in dp, built from the measured slot sizes in loadGallery.
     */
    private String[] galleryFilters = new String[0];
    /**
     * Guards loadGallery so gallery images are requested only once per bind; bindGallery clears
     * it.
     */
    private boolean galleryLoaded;
    private boolean needDivider;
    /**
     * Horizontal swipe distance in pixels from the leading edge; 0 means no swipe and a plain
     * draw.
     */
    private float swipeOffset;
    private boolean swipeExpands;
    /**
     * Which icon swipeIcon was loaded for, so the drawable is reloaded only when swipeExpands
     * flips.
     */
    private boolean swipeIconExpands;
    private Drawable swipeIcon;
    private final Paint swipePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint swipeTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Set only for the length of drawScrim so the divider is not drawn into the scrim copy.
     */
    private boolean drawingScrim;

    public FeedItemCell(Context context, int account, Theme.ResourcesProvider resourcesProvider) {
        super(context);

        currentAccount = account;
        this.resourcesProvider = resourcesProvider;
        // A ViewGroup skips its own draw pass by default; clearing the flag keeps it.
        setWillNotDraw(false);
        avatar = new BackupImageView(context);
        avatar.setRoundRadius(dp(8));
        addView(avatar);
        title = text(context, 15, Theme.key_windowBackgroundWhiteBlackText);
        NotificationCenter.listenEmojiLoading(title);
        title.setTypeface(AndroidUtilities.bold());
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        addView(title);
        date = text(context, 13, Theme.key_chats_date);
        date.setSingleLine(true);
        addView(date);
        views = text(context, 13, Theme.key_chats_date);
        views.setSingleLine(true);
        views.setCompoundDrawablePadding(dp(3));
        // mutate() gives this cell its own drawable, so the color filter does not tint other users
        // of the same resource.
        Drawable eye = ContextCompat.getDrawable(context, R.drawable.msg_views).mutate();
        eye.setColorFilter(new PorterDuffColorFilter(Theme.getColor(Theme.key_chats_date, resourcesProvider), PorterDuff.Mode.SRC_IN));
        // setCompoundDrawables uses the drawable's existing bounds, so they must be set to the
        // intrinsic size first.
        eye.setBounds(0, 0, eye.getIntrinsicWidth(), eye.getIntrinsicHeight());
        views.setCompoundDrawables(eye, null, null, null);
        addView(views);
        preview = text(context, 15, Theme.key_chats_message);
        NotificationCenter.listenEmojiLoading(preview);
        // Three lines of 19dp match the dp(57) limit used in onMeasure.
        preview.setMaxLines(3);
        preview.setEllipsize(TextUtils.TruncateAt.END);
        preview.setGravity((LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT) | Gravity.TOP);
        addView(preview);

        // Clips the body to the measured height; the body itself is laid out by the cell.
        bodyClip = new FrameLayout(context) {
            // Takes the size the cell hands it without measuring the body; onMeasure measures the
            // body separately at full height, so the clip only crops it.
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec));
            }

            // Left empty on purpose: onLayout places the body at the top-left of the clip, and a
            // FrameLayout pass here would reposition it.
            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
            }
        };
        body = new LinkSpanDrawable.LinksTextView(context, resourcesProvider) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                boolean result = super.onTouchEvent(event);
                // Once a press on a link is accepted, the parent list is asked not to intercept,
                // so a scroll does not take over the touch stream.
                if (result && event.getAction() == MotionEvent.ACTION_DOWN) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return result;
            }
        };
        ((LinkSpanDrawable.LinksTextView) body).setOnLinkPressListener(span -> {
            // The host gets the first chance at the link; with no host, no bound message, or the
            // host declining, the span's default click runs.
            if (host == null || message == null || !host.onLink(message, span)) {
                span.onClick(body);
            }
        });
        body.setTextSize(16);
        ThemeBind.textColor(body, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
        body.setLinkTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteLinkText, resourcesProvider));
        // Without font padding the body's line bottoms match its layout lines exactly, which
        // bodyCutHeight relies on.
        body.setIncludeFontPadding(false);
        body.setGravity((LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT) | Gravity.TOP);
        NotificationCenter.listenEmojiLoading(body);
        bodyClip.addView(body);
        addView(bodyClip);
        more = text(context, 15, Theme.key_windowBackgroundWhiteBlueText);
        more.setText(LocaleController.getString(R.string.ShowMore));
        more.setSingleLine(true);
        addView(more);
        // Content row inside the gallery scroll view. Its width is both side paddings plus every
        // item width, with dp(4) between items. For example, two items of 200px and 150px in LTR
        // give dp(60) + dp(14) + 200 + dp(4) + 150.
        strip = new FrameLayout(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int width = galleryStart() + galleryEnd();
                for (int i = 0; i < itemW.length; i++) {
                    width += itemW[i] + (i > 0 ? dp(4) : 0);
                }
                for (int i = 0, n = getChildCount(); i < n; i++) {
                    View child = getChildAt(i);
                    if (child.getVisibility() == GONE) continue;
                    // Each child carries its gallery index as a tag, set in bindGallery; images
                    // and their duration labels share the same index.
                    int index = (Integer) child.getTag();
                    if (child instanceof BackupImageView) {
                        child.measure(
                                MeasureSpec.makeMeasureSpec(itemW[index], MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec(galleryHeight, MeasureSpec.EXACTLY)
                        );
                    } else {
                        // A duration label may be narrower than its slot but never wider, and is
                        // always dp(16) tall.
                        child.measure(
                                MeasureSpec.makeMeasureSpec(itemW[index], MeasureSpec.AT_MOST),
                                MeasureSpec.makeMeasureSpec(dp(16), MeasureSpec.EXACTLY)
                        );
                    }
                }
                setMeasuredDimension(width, galleryHeight);
            }

            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                for (int i = 0, n = getChildCount(); i < n; i++) {
                    View child = getChildAt(i);
                    if (child.getVisibility() == GONE) continue;
                    int index = (Integer) child.getTag();
                    int x = galleryStart() + itemX[index];
                    if (child instanceof BackupImageView) {
                        child.layout(x, 0, x + itemW[index], galleryHeight);
                    } else {
                        // Right edge of the badge, inset dp(6) from the image's right edge; the
                        // badge also sits dp(6) above its bottom edge.
                        int w = x + itemW[index] - dp(6);
                        child.layout(
                                w - child.getMeasuredWidth(),
                                galleryHeight - dp(22),
                                w,
                                galleryHeight - dp(6)
                        );
                    }
                }
            }
        };
        gallery = new HorizontalScrollView(context);
        gallery.setHorizontalScrollBarEnabled(false);
        gallery.setLayoutDirection(LAYOUT_DIRECTION_LTR);
        gallery.addView(strip, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Stays hidden until onLayout sees some expansion and at least one media item.
        gallery.setVisibility(INVISIBLE);
        gallery.setOnScrollChangeListener((v, x, y, oldX, oldY) -> {
            // Thumbnails lerp toward gallery positions minus the scroll offset, so while they
            // move, or still stand in for unloaded images at full expansion, a scroll must re-run
            // layout.
            if (progress > 0 && progress < 1 || hasLoadingStandIn()) {
                requestLayout();
            }
        });
        addView(gallery);

        for (int i = 0; i < thumbnails.length; i++) {
            BackupImageView view = new BackupImageView(context);
            thumbnails[i] = view;
            view.setRoundRadius(dp(8));
            view.getImageReceiver().setCrossfadeAlpha((byte) 1);
            addView(view);
        }
        for (int i = 0; i < durations.length; i++) {
            // A badge for each of the first two thumbnails; layout keeps each one at its
            // thumbnail's bottom-right corner.
            addView(durations[i] = durationLabel(context));
        }

        // Paint for the white label under the swipe icon.
        swipeTextPaint.setTextSize(dp(12));
        swipeTextPaint.setTypeface(AndroidUtilities.bold());
        swipeTextPaint.setColor(0xffffffff);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Children added without explicit params get WRAP_CONTENT, though onMeasure and onLayout
        // size and place every child directly anyway.
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Spreads a LineSpacingSpan over the whole text so every line after the first gains spacing
     * pixels above its baseline. Null text or spacing of zero or less returns the text as it is. A
     * Spannable is changed in place; any other text is copied into a builder first.
     */
    private static CharSequence withLineSpacing(CharSequence text, TextPaint paint, int spacing) {
        if (text == null || spacing <= 0) return text;
        Spannable spannable = text instanceof Spannable ? (Spannable) text : new SpannableStringBuilder(text);
        // Inclusive on both ends, so text later inserted at either edge is still covered.
        spannable.setSpan(
                new LineSpacingSpan(paint.getFontMetricsInt(), spacing),
                0,
                spannable.length(),
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
        );
        return spannable;
    }

    /**
     * Top of the expanded preview and body, in dp, below the title row.
     */
    private static final int EXPANDED_BODY_TOP = 36;

    /**
     * Line-height span that lowers ascent and top by a fixed amount, making each line taller above
     * its baseline. Ascent is negative, so subtracting spacing grows it; with ascent -14 and
     * spacing 3 a line gets -17.
     */
    private static class LineSpacingSpan implements LineHeightSpan {
        private final int ascent;
        private final int top;

        LineSpacingSpan(Paint.FontMetricsInt fontMetrics, int spacing) {
            ascent = fontMetrics.ascent - spacing;
            top = fontMetrics.top - spacing;
        }

        @Override
        public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v, Paint.FontMetricsInt fm) {
            // The first line of the span is left alone, so the text's top does not move, only the
            // distance between lines.
            if (v == spanstartv) return;
            fm.ascent = ascent;
            // Keeps top at or above the new ascent, so a line's top never sits below its ascent.
            fm.top = Math.min(top, fm.ascent);
        }
    }

    /**
     * White duration label on a half-transparent black rounded box, used both over thumbnails and
     * in the gallery.
     */
    private TextView durationLabel(Context context) {
        TextView view = text(context, 12, Theme.key_windowBackgroundWhiteBlackText);
        view.setTextColor(0xffffffff);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(4), 0, dp(4), 0);
        view.setBackground(Theme.createRoundRectDrawable(dp(4), 0x80000000));
        return view;
    }

    /**
     * Theme color key for text-less media previews. Polls, to-do lists, games and invoices use the
     * attach color, as does a single music message that is not paid media. Everything else, for
     * example an album of two music files, uses the action color.
     */
    private static int mediaLabelColorKey(MessageObject message, @Nullable ArrayList<MessageObject> group) {
        TLRPC.MessageMedia media = message.messageOwner.media;
        if (media instanceof TLRPC.TL_messageMediaPoll ||
                media instanceof TLRPC.TL_messageMediaToDo ||
                media instanceof TLRPC.TL_messageMediaGame ||
                media instanceof TLRPC.TL_messageMediaInvoice) {
            return Theme.key_chats_attachMessage;
        }
        return message.type == MessageObject.TYPE_MUSIC && !(media instanceof TLRPC.TL_messageMediaPaidMedia) && (group == null || group.size() < 2)
                ? Theme.key_chats_attachMessage
                : Theme.key_chats_actionMessage;
    }

    /**
     * Preview text for a message without its own text. An album of two or more gives a pluralized
     * count, worded as Media if any item is a video or round video and as Photos otherwise. A
     * music file gives a headphones line of author and title, wrapped in Unicode isolate marks so
     * mixed directions stay ordered. Anything else falls back to messageText.
     */
    private static CharSequence mediaLabel(MessageObject message, @Nullable ArrayList<MessageObject> group) {
        if (group != null && group.size() > 1) {
            boolean video = false;
            for (MessageObject item : group) {
                video |= item.isVideo() || item.isRoundVideo();
            }
            return LocaleController.formatPluralString(video ? "Media" : "Photos", group.size());
        }
        if (message.type == MessageObject.TYPE_MUSIC) {
            return String.format("🎧 \u2068%s - %s\u2069", message.getMusicAuthor(), message.getMusicTitle());
        }
        return message.messageText;
    }

    private static boolean hasAnyPicture(MessageObject message, @Nullable ArrayList<MessageObject> group) {
        // With no album, only the message itself is checked.
        if (group == null || group.isEmpty()) return hasPicture(message);
        for (MessageObject item : group) {
            if (hasPicture(item)) return true;
        }
        return false;
    }

    /**
     * Prefix that marks the media kind in a text preview when no picture is shown to carry it.
     */
    private static String captionEmoji(MessageObject message) {
        if (message.isVideo()) return "📹 ";
        if (message.isVoice()) return "🎤 ";
        if (message.isMusic()) return "🎧 ";
        if (message.isPhoto()) return "🖼 ";
        return "📎 ";
    }

    /**
     * A message counts as having a picture when it has a stripped thumb, a photo with sizes (a
     * webpage photo when the media has none), or else a document with thumbnails. It decides which
     * items enter the gallery.
     */
    private static boolean hasPicture(MessageObject message) {
        Drawable blurry = message.strippedThumb;
        if (blurry != null) return true;
        TLRPC.MessageMedia mediaObj = MessageObject.getMedia(message.messageOwner);
        TLRPC.Photo photo = mediaObj != null ? mediaObj.photo : null;
        TLRPC.Document document = message.getDocument();
        if (photo == null && mediaObj != null && mediaObj.webpage != null) {
            photo = mediaObj.webpage.photo;
        }
        return photo != null ? !photo.sizes.isEmpty() : document != null && !document.thumbs.isEmpty();
    }

    private static boolean setThumbnail(BackupImageView view, MessageObject message) {
        // A square 72dp crop under the "72_72" filter, the collapsed thumbnail size.
        return setPicture(view, message, dp(72), true, "72_72", false);
    }

    private static boolean setPicture(BackupImageView view, MessageObject message, int side, boolean crop, String filter) {
        return setPicture(view, message, side, crop, filter, false);
    }

    /**
     * Loads the photo size closest to side as the main image and a small size as the intermediate.
     * In eager mode the intermediate is the 72dp crop under "72_72", so an already loaded
     * collapsed thumbnail can show while the larger image loads. Otherwise it is the size nearest
     * 40 under the filter with "_b" appended. The intermediate is left out when it is the same
     * size as the main image. Returns false only when there is no main image, no intermediate and
     * no blurred placeholder.
     */
    private static boolean setPicture(BackupImageView view, MessageObject message, int side, boolean crop, String filter, boolean eager) {
        Drawable blurry = message.strippedThumb;
        TLRPC.MessageMedia mediaObj = MessageObject.getMedia(message.messageOwner);
        TLRPC.Photo photo = mediaObj != null ? mediaObj.photo : null;
        TLRPC.Document document = message.getDocument();
        if (photo == null && mediaObj != null && mediaObj.webpage != null) {
            photo = mediaObj.webpage.photo;
        }
        ImageLocation imageLocation = null, mediumLocation = null;
        if (photo != null) {
            TLRPC.PhotoSize bestSize = FileLoader.getClosestPhotoSizeWithSize(photo.sizes, side, crop, null, true);
            if (bestSize != null) {
                imageLocation = ImageLocation.getForPhoto(bestSize, photo);
            }
            // A stripped thumb attached to the message is preferred; otherwise one is built from
            // the photo's sizes.
            if (blurry == null) {
                blurry = ImageLoader.createStripedBitmap(photo.sizes);
            }
            TLRPC.PhotoSize smallestSize = eager
                    ? FileLoader.getClosestPhotoSizeWithSize(photo.sizes, dp(72), true, null, true)
                    : FileLoader.getClosestPhotoSizeWithSize(photo.sizes, 40);
            if (smallestSize != null && smallestSize != bestSize) {
                mediumLocation = ImageLocation.getForPhoto(smallestSize, photo);
            }
        } else if (document != null) {
            TLRPC.PhotoSize bestSize = FileLoader.getClosestPhotoSizeWithSize(document.thumbs, side, crop, null, true);
            if (bestSize != null) {
                imageLocation = ImageLocation.getForDocument(bestSize, document);
            }
            if (blurry == null) {
                blurry = ImageLoader.createStripedBitmap(document.thumbs);
            }
            TLRPC.PhotoSize smallestSize = eager
                    ? FileLoader.getClosestPhotoSizeWithSize(document.thumbs, dp(72), true, null, true)
                    : FileLoader.getClosestPhotoSizeWithSize(document.thumbs, 40);
            if (smallestSize != null && smallestSize != bestSize) {
                mediumLocation = ImageLocation.getForDocument(smallestSize, document);
            }
        }
        if (imageLocation == null && blurry == null && mediumLocation == null) return false;
        view.setImage(
                imageLocation, filter,
                mediumLocation, eager ? "72_72" : (filter + "_b"),
                blurry, null, 0L,
                1, message
        );
        return true;
    }

    /**
     * Width over height of a media item. The last video or image-size attribute of the document
     * wins; otherwise the photo or thumbnail size nearest the standard photo size is used. Unknown
     * or zero sizes give 1. A 1280 by 720 video gives about 1.78.
     */
    private static float aspectRatio(MessageObject message) {
        TLRPC.Document document = message.getDocument();
        int width = 0, height = 0;
        if (document != null) {
            for (TLRPC.DocumentAttribute attribute : document.attributes) {
                if (attribute instanceof TLRPC.TL_documentAttributeVideo || attribute instanceof TLRPC.TL_documentAttributeImageSize) {
                    width = attribute.w;
                    height = attribute.h;
                }
            }
        }
        if (width <= 0 || height <= 0) {
            TLRPC.MessageMedia mediaObj = MessageObject.getMedia(message.messageOwner);
            TLRPC.Photo photo = mediaObj != null ? mediaObj.photo : null;
            if (photo == null && mediaObj != null && mediaObj.webpage != null) {
                photo = mediaObj.webpage.photo;
            }
            ArrayList<TLRPC.PhotoSize> sizes = photo != null ? photo.sizes : (document != null ? document.thumbs : null);
            TLRPC.PhotoSize size = sizes != null ? FileLoader.getClosestPhotoSizeWithSize(sizes, AndroidUtilities.getPhotoSize()) : null;
            if (size != null) {
                width = size.w;
                height = size.h;
            }
        }
        return width > 0 && height > 0 ? width / (float) height : 1f;
    }

    /**
     * Short duration text for a video's first video attribute, or null for anything else, which
     * hides its badge.
     */
    private static String videoDuration(MessageObject message) {
        TLRPC.Document document = message.getDocument();
        if (message.isVideo() && document != null) {
            for (TLRPC.DocumentAttribute attribute : document.attributes) {
                if (attribute instanceof TLRPC.TL_documentAttributeVideo) {
                    return AndroidUtilities.formatShortDuration((int) attribute.duration);
                }
            }
        }
        return null;
    }

    private int mediaWidth() {
        // Two thumbnails of dp(48), placed dp(52) apart, take exactly 100dp; a single thumbnail or
        // a three-piece mosaic takes 72dp.
        return dp(mediaCount == 2 ? 100 : 72);
    }

    /**
     * Common text view factory. It turns off font padding, elegant height, fallback spacing and,
     * on newer releases, locale line-height minimums, so line heights follow the font's own
     * metrics. The fixed 19dp preview line math depends on that.
     */
    private TextView text(Context context, int sizeSp, int colorKey) {
        TextView view = new TextView(context);
        view.setTextSize(sizeSp);
        ThemeBind.textColor(view, colorKey, resourcesProvider);
        view.setIncludeFontPadding(false);
        view.setElegantTextHeight(false);
        view.setFallbackLineSpacing(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            view.setLocalePreferredLineHeightForMinimumUsed(false);
        }
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    public MessageObject getMessage() {
        return message;
    }

    public void setHost(Host host) {
        this.host = host;
    }

    /**
     * Pulls both progress values from the host for the bound message; it does nothing before a
     * host and a message are set.
     */
    public void syncProgress() {
        if (host != null && message != null) {
            setProgress(host.getExpandProgress(message), host.getShowMoreProgress(message));
        }
    }

    public void setProgress(float value, float more) {
        // Both inputs are clamped to 0..1. Identical values return early, so a host can call this
        // every frame without forcing a layout.
        float clamped = Math.max(0, Math.min(1, value));
        float fit = Math.max(0, Math.min(1, more));
        if (progress == clamped && moreProgress == fit) return;
        progress = clamped;
        moreProgress = fit;
        requestLayout();
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    // The height for the current animation value.
    public int getMorphHeight() {
        // Uses the heights from the last onMeasure, so after a rebind the value is only current
        // once the cell has been measured again.
        return Math.round(AndroidUtilities.lerp(compactHeight, expandedHeight, progress));
    }

    public boolean isCut() {
        // True once the cell is past halfway expanded, the body is longer than ten lines, and Show
        // more has not fully run.
        return progress > 0.5f && canShowMore() && moreProgress < 1f;
    }

    public boolean canShowMore() {
        return hasBody && bodyFullHeight > bodyCutHeight;
    }

    public void setSwipe(float offset, boolean expands) {
        // offset is measured in pixels from the leading edge; expands picks the icon and label
        // that dispatchDraw shows.
        if (swipeOffset == offset && swipeExpands == expands) return;
        swipeOffset = offset;
        swipeExpands = expands;
        invalidate();
    }

    public void setMessage(MessageObject message) {
        setMessage(message, null);
    }

    /**
     * Binds a message, or an album when group has two or more items. The method rebuilds the
     * title, date, views, a flattened preview, the full formatted body, up to three collapsed
     * thumbnails and the gallery pool. It then reads the host's progress for this message without
     * animating, so a recycled cell appears in that message's state at once.
     */
    public void setMessage(MessageObject message, @Nullable ArrayList<MessageObject> group) {
        this.message = message;
        TLRPC.Message msg = message.messageOwner;
        long dialogId = message.getDialogId();
        // Negative dialog ids are chats stored under the positive id, so -123 reads chat 123;
        // other ids are users.
        TLObject peer = dialogId < 0
                ? MessagesController.getInstance(currentAccount).getChat(-dialogId)
                : MessagesController.getInstance(currentAccount).getUser(dialogId);
        // Without a known chat or user the title stays empty and the avatar keeps a blank
        // drawable.
        String title = "";
        AvatarDrawable drawable = new AvatarDrawable();
        int peerColor = 0;
        if (peer instanceof TLRPC.Chat) {
            TLRPC.Chat chat = (TLRPC.Chat) peer;
            drawable.setInfo(chat);
            title = chat.title;
            peerColor = ChatObject.getColorId(chat);
        } else if (peer instanceof TLRPC.User) {
            TLRPC.User user = (TLRPC.User) peer;
            drawable.setInfo(user);
            title = UserObject.getUserName(user);
            peerColor = UserObject.getColorId(user);
        }
        nameColor = nameColor(peerColor);
        avatar.setForUserOrChat(peer, drawable);
        CharSequence titleSequence = title;
        if (message.highlightedWords != null && !message.highlightedWords.isEmpty()) {
            CharSequence highlighted = AndroidUtilities.highlightText(title, message.highlightedWords, resourcesProvider);
            if (highlighted != null) titleSequence = highlighted;
        }
        this.title.setText(Emoji.replaceEmoji(titleSequence, this.title.getPaint().getFontMetricsInt(), false));
        date.setText(formatPostDate(msg.date));
        // A count of zero hides the views label entirely, so onMeasure gives it no width.
        views.setText(msg.views > 0 ? LocaleController.formatShortNumber(msg.views, null) : null);
        views.setVisibility(msg.views > 0 ? VISIBLE : GONE);
        // Media-only means no plain text and no rich message; only then can the preview get a
        // media color key.
        boolean mediaOnly = TextUtils.isEmpty(msg.message) && msg.rich_message == null;
        // -1 means no tint; any other value is applied to the whole preview and body.
        int colorKey = mediaOnly && msg.media != null && !message.isMediaEmpty()
                ? mediaLabelColorKey(message, group)
                : -1;
        CharSequence previewSequence = TextUtils.isEmpty(msg.message)
                ? mediaLabel(message, group)
                : msg.message;
        if (previewSequence == null) previewSequence = "";
        SpannableStringBuilder previewText = new SpannableStringBuilder(previewSequence);

        // Emoji spans from the source are dropped so the later replaceEmoji call creates them
        // again at the preview's font metrics.
        for (Emoji.EmojiSpan span : previewText.getSpans(0, previewText.length(), Emoji.EmojiSpan.class)) {
            previewText.removeSpan(span);
        }
        // Each newline is swapped for one space, so the length never changes and entity offsets
        // added next still match the text.
        for (int i = 0; i < previewText.length(); i++) {
            if (previewText.charAt(i) == '\n') {
                previewText.replace(i, i + 1, " ");
            }
        }

        if (!TextUtils.isEmpty(msg.message)) {
            MessageObject.addEntitiesToText(previewText, msg.entities, false, true, false, false);
        }
        // A caption without any picture gets an emoji prefix for its media kind; it goes in
        // after the entities, which move along with the text.
        if (!mediaOnly && message.caption != null && !hasAnyPicture(message, group)) {
            previewText.insert(0, captionEmoji(message));
        }
        // The one-line preview drops links, code, quotes and bold.
        for (Object span : previewText.getSpans(0, previewText.length(), Object.class)) {
            if (span instanceof ClickableSpan ||
                    span instanceof URLSpanMono ||
                    span instanceof TypefaceSpan ||
                    span instanceof CodeHighlighting.Span ||
                    span instanceof CodeHighlighting.ColorSpan ||
                    span instanceof QuoteSpan.QuoteStyleSpan ||
                    span instanceof ParagraphStyle) {
                previewText.removeSpan(span);
            } else if (span instanceof org.telegram.ui.Components.TypefaceSpan || span instanceof StyleSpan && ((StyleSpan) span).getStyle() == Typeface.BOLD) {
                previewText.removeSpan(span);
            } else if (span instanceof TextStyleSpan && ((TextStyleSpan) span).isBold()) {
                int start = previewText.getSpanStart(span);
                int end = previewText.getSpanEnd(span);
                int flags = previewText.getSpanFlags(span);
                TextStyleSpan.TextStyleRun run = new TextStyleSpan.TextStyleRun(((TextStyleSpan) span).getTextStyleRun());
                run.flags &= ~TextStyleSpan.FLAG_STYLE_BOLD;
                previewText.removeSpan(span);
                if (run.flags != 0) {
                    previewText.setSpan(new TextStyleSpan(run), start, end, flags);
                }
            }
        }
        if (colorKey >= 0) {
            previewText.setSpan(new ForegroundColorSpanThemable(colorKey, resourcesProvider), 0, previewText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        CharSequence previewResult = previewText;
        // When the first highlighted word starts beyond index 40, the text before it is cut at the
        // first whitespace within the 20 characters before the match, and an ellipsis is put in
        // front. A match at 100 with a space at 85 removes up to and including 85, leaving the
        // match at index 15. Without whitespace in that window, or with no match, nothing is cut.
        if (message.highlightedWords != null && !message.highlightedWords.isEmpty()) {
            // The search runs on the lowercased text, so it finds words stored in lowercase.
            int start = previewText.toString().toLowerCase().indexOf(message.highlightedWords.get(0));
            if (start > 40) {
                int cutoff = start - 20;
                for (int i = cutoff; i < start; ++i) {
                    if (Character.isWhitespace(previewText.charAt(i))) {
                        previewText.delete(0, i + 1);
                        previewText.insert(0, "…");
                        break;
                    }
                }
            }
            CharSequence highlighted = AndroidUtilities.highlightText(previewText, message.highlightedWords, resourcesProvider);
            if (highlighted != null) previewResult = highlighted;
        }
        // Spacing is 19dp minus the font's own line spacing, truncated, so every preview line is
        // about 19dp tall, as onMeasure assumes.
        this.preview.setText(withLineSpacing(
                Emoji.replaceEmoji(previewResult, this.preview.getPaint().getFontMetricsInt(), false),
                this.preview.getPaint(),
                (int) (dp(19) - this.preview.getPaint().getFontSpacing())
        ));
        previewAlpha = 1f;

        // The whole album, or just this message.
        ArrayList<MessageObject> picture;
        if (group != null && group.size() > 1) {
            picture = group;
        } else {
            picture = new ArrayList<>(1);
            picture.add(message);
        }
        // Only items with a picture go into the gallery, so media may hold fewer items than the
        // album.
        media.clear();
        for (MessageObject item : picture) {
            if (hasPicture(item)) media.add(item);
        }
        // The full body needs the raw entities, which the collapsed preview had stripped off.
        CharSequence fullText;
        if (!TextUtils.isEmpty(msg.message)) {
            SpannableStringBuilder formatted = new SpannableStringBuilder(msg.message);
            MessageObject.addEntitiesToText(formatted, msg.entities, false, true, false, false);
            fullText = formatted;
        } else if (mediaOnly && !media.isEmpty()) {
            fullText = null;
        } else {
            // Other messages without text fall back to messageText, tinted like the preview.
            fullText = message.messageText;
            if (colorKey >= 0 && !TextUtils.isEmpty(fullText)) {
                SpannableStringBuilder colored = new SpannableStringBuilder(fullText);
                colored.setSpan(new ForegroundColorSpanThemable(colorKey, resourcesProvider), 0, colored.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                fullText = colored;
            }
        }
        hasBody = !TextUtils.isEmpty(fullText);
        if (hasBody && message.highlightedWords != null && !message.highlightedWords.isEmpty()) {
            CharSequence highlighted = AndroidUtilities.highlightText(fullText, message.highlightedWords, resourcesProvider);
            if (highlighted != null) fullText = highlighted;
        }
        // The body gets one extra dp between lines; the text is rebuilt as a fresh builder so the
        // spacing span does not land on fullText itself.
        body.setText(hasBody ? withLineSpacing(
                new SpannableStringBuilder(Emoji.replaceEmoji(fullText, body.getPaint().getFontMetricsInt(), false)),
                body.getPaint(),
                dp(1)
        ) : null);
        body.setAlpha(1f);
        mediaCount = 0;
        // Fills the collapsed slots in album order, skipping items setThumbnail cannot show, and
        // stops after three. The first two bound items also fill the duration badges.
        for (int i = 0; i < picture.size() && mediaCount < thumbnails.length; i++) {
            BackupImageView view = thumbnails[mediaCount];
            view.setImageDrawable(null);
            if (setThumbnail(view, picture.get(i))) {
                if (mediaCount < durations.length) {
                    durations[mediaCount].setText(videoDuration(picture.get(i)));
                }
                mediaCount++;
            }
        }
        hasThumbnail = mediaCount > 0;
        // Slots beyond mediaCount are hidden and cleared so they never show an image from an
        // earlier bind.
        for (int i = 0; i < thumbnails.length; i++) {
            thumbnails[i].setVisibility(i < mediaCount ? VISIBLE : GONE);
            if (i >= mediaCount) {
                thumbnails[i].setImageDrawable(null);
            }
        }
        // Three thumbnails form a mosaic of one tall piece and two stacked pieces that gets outer
        // corners only; fewer thumbnails get plain rounded corners.
        radiiUniform = mediaCount < 3;
        applyThumbnailRadii(radiiUniform);
        for (int i = 0; i < durations.length; i++) {
            // Badges show only under a bound thumbnail with a non-empty duration, and never in the
            // three-piece mosaic.
            durations[i].setVisibility(i < mediaCount && mediaCount <= 2 && !TextUtils.isEmpty(durations[i].getText()) ? VISIBLE : GONE);
        }
        bindGallery();
        setContentDescription(title + ", " + date.getText() + ", " + preview.getText());

        // The fields are set directly, without setProgress's early return; the requestLayout that
        // follows covers both values.
        if (host != null) {
            this.progress = Math.max(0, Math.min(1, host.getExpandProgress(message)));
            this.moreProgress = Math.max(0, Math.min(1, host.getShowMoreProgress(message)));
        }
        requestLayout();
    }

    /**
     * Posts less than an hour old or at least a day old show a short date; ones in between show
     * whole hours ago. A post 7500 seconds old shows 2 hours.
     */
    private static String formatPostDate(int date) {
        long now = System.currentTimeMillis() / 1000;
        long diff = now - date;
        if (diff < 60 * 60 || diff >= 86400) {
            return LocaleController.formatShortDate(date);
        }
        return LocaleController.formatPluralString("ShortHoursAgo", (int) (diff / (60 * 60)));
    }

    /**
     * Ids below 7 index the theme's built-in name colors. Higher ids are looked up in the
     * account's peer colors, and fall back to the first built-in color when the lookup returns
     * nothing.
     */
    private int nameColor(int id) {
        if (id < 7) {
            return Theme.getColor(Theme.keys_avatar_nameInMessage[id], resourcesProvider);
        }
        MessagesController.PeerColors peerColors = MessagesController.getInstance(currentAccount).peerColors;
        MessagesController.PeerColor color = peerColors != null ? peerColors.getColor(id) : null;
        if (color != null) {
            return color.getColor(0, resourcesProvider);
        }
        return Theme.getColor(Theme.keys_avatar_nameInMessage[0], resourcesProvider);
    }

    /**
     * The mosaic scheme gives each of the three pieces only the corners passed to its image
     * receiver, leaving inner edges square. The uniform scheme rounds every corner of every
     * thumbnail by dp(8).
     */
    private void applyThumbnailRadii(boolean uniform) {
        int radius = dp(8);
        if (!uniform) {
            thumbnails[0].getImageReceiver().setRoundRadius(radius, 0, 0, radius);
            thumbnails[1].getImageReceiver().setRoundRadius(0, radius, 0, 0);
            thumbnails[2].getImageReceiver().setRoundRadius(0, 0, radius, 0);
        } else {
            for (BackupImageView view : thumbnails) {
                view.setRoundRadius(radius);
            }
        }
    }

    /**
     * Prepares the gallery pool for a new bind: it clears the load flag and scroll, and grows the
     * pool of image and badge pairs to media.size(). The pool never shrinks; surplus pairs are
     * GONE. Images are only requested later, in loadGallery.
     */
    private void bindGallery() {
        galleryLoaded = false;
        thumbnailsUpgraded = false;
        gallery.scrollTo(0, 0);
        while (galleryImages.size() < media.size()) {
            BackupImageView view = new BackupImageView(getContext());
            view.setRoundRadius(dp(10));
            view.getImageReceiver().setCrossfadeAlpha((byte) 2);
            view.getImageReceiver().setDelegate((imageReceiver, set, thumb, memCache) -> {
                if (set && !thumb && progress >= 1) {
                    post(this::requestLayout);
                }
            });
            int index = galleryImages.size();
            // Both views of a pair share this index tag, which the strip reads to find their slot.
            view.setTag(index);
            galleryImages.add(view);
            strip.addView(view);
            TextView duration = durationLabel(getContext());
            duration.setTag(index);
            galleryDurations.add(duration);
            strip.addView(duration);
        }
        for (int i = 0; i < galleryImages.size(); i++) {
            // Nothing of the previous bind ever shows under a fresh one.
            BackupImageView view = galleryImages.get(i);
            TextView duration = galleryDurations.get(i);
            view.setImageDrawable(null);
            view.setVisibility(i < media.size() ? VISIBLE : GONE);
            CharSequence text = i < media.size() ? videoDuration(media.get(i)) : null;
            duration.setText(text);
            duration.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
        }
    }

    /**
     * Requests the gallery images once per bind, and only after a measure has sized itemW for the
     * current media. Each filter is the slot size in dp: a 300 by 440 pixel slot at density 2
     * gives "150_220". Autoplayable videos load as looping animations and everything else as
     * pictures. The collapsed thumbnails are then reloaded at gallery size in eager mode, keeping
     * their 72dp crop as the intermediate image.
     */
    private void loadGallery() {
        if (galleryLoaded || itemW.length != media.size()) return;
        galleryLoaded = true;
        float density = AndroidUtilities.density;
        if (galleryFilters.length != media.size()) {
            galleryFilters = new String[media.size()];
        }
        for (int i = 0; i < media.size(); i++) {
            galleryFilters[i] = (int) (itemW[i] / density) + "_" + (int) (galleryHeight / density);
            MessageObject message = media.get(i);
            if (canAutoplay(message)) {
                setVideo(galleryImages.get(i), message, galleryFilters[i]);
            } else {
                setPicture(galleryImages.get(i), message, AndroidUtilities.getPhotoSize(), false, galleryFilters[i]);
            }
        }
        // Upgrade the collapsed thumbnails to the gallery-sized images.
        for (int i = 0; i < mediaCount && i < media.size(); i++) {
            setPicture(thumbnails[i], media.get(i), AndroidUtilities.getPhotoSize(), false, galleryFilters[i], true);
        }
        thumbnailsUpgraded = true;
    }

    /**
     * Autoplay needs a regular video with autoplay enabled and no sensitive or spoiler cover. The
     * file must also be downloaded, exist at its attach path, or be streamable with downloads
     * allowed for this message.
     */
    private boolean canAutoplay(MessageObject message) {
        return message.isVideo()
                && !message.isRoundVideo()
                && SharedConfig.isAutoplayVideo()
                && !message.isHiddenSensitive()
                && !message.hasMediaSpoilers()
                && (message.mediaExists || message.attachPathExists || message.canStreamVideo() && DownloadController.getInstance(currentAccount).canDownloadMedia(message));
    }

    /**
     * Loads the video document under the "g" filter, with the thumbnail nearest the photo size
     * under the slot filter and the size nearest 40 as an intermediate. The animation repeats and
     * starts at once.
     */
    private static void setVideo(BackupImageView view, MessageObject message, String filter) {
        TLRPC.Document document = message.getDocument();
        TLRPC.PhotoSize thumb = FileLoader.getClosestPhotoSizeWithSize(document.thumbs, AndroidUtilities.getPhotoSize(), false, null, true);
        TLRPC.PhotoSize smallestSize = FileLoader.getClosestPhotoSizeWithSize(document.thumbs, 40);
        ImageReceiver imageReceiver = view.getImageReceiver();
        imageReceiver.setAllowDecodeSingleFrame(true);
        imageReceiver.setAllowStartAnimation(true);
        imageReceiver.setAutoRepeat(1);
        imageReceiver.setImage(
                ImageLocation.getForDocument(document), "g",
                ImageLocation.getForDocument(thumb, document), filter,
                smallestSize != null && smallestSize != thumb ? ImageLocation.getForDocument(smallestSize, document) : null, filter + "_b",
                message.strippedThumb, document.size, null, message, 0
        );
        imageReceiver.startAnimation();
    }

    // Mapped inside the scrolled strip so it follows the gallery instead of living in card space.
    public int getGalleryIndexAt(float x, float y) {
        // Returns -1 unless the cell is fully expanded, the gallery is visible and y lies within
        // its rows.
        if (progress < 1 || gallery.getVisibility() != VISIBLE || y < gallery.getTop() || y > gallery.getBottom()) return -1;
        // Cell x turned into strip coordinates: with x 100, scroll 300 and a start padding of 120,
        // the result is 280, which is then matched against item spans.
        float local = x + gallery.getScrollX() - galleryStart();
        for (int i = 0; i < itemX.length; i++) {
            if (local >= itemX[i] && local <= itemX[i] + itemW[i]) return i;
        }
        return -1;
    }

    public boolean isInGallery(float x, float y) {
        // Unlike getGalleryIndexAt, any expansion counts, so the gallery can claim touches during
        // the morph.
        return progress > 0 && gallery.getVisibility() == VISIBLE && y >= gallery.getTop() && y <= gallery.getBottom();
    }

    public ArrayList<MessageObject> getMedia() {
        return media;
    }

    public BackupImageView getGalleryImage(int index) {
        return index >= 0 && index < galleryImages.size() ? galleryImages.get(index) : null;
    }

    /**
     * Leading padding of the strip in left-to-right coordinates. In RTL the 60 and 14 swap,
     * because the scroll view is forced to LTR and the wide side must stay on the text-column
     * side.
     */
    private int galleryStart() {
        // dp(60) lines the strip up with the expanded text column.
        return dp(LocaleController.isRTL ? 14 : 60);
    }

    private int galleryEnd() {
        return dp(LocaleController.isRTL ? 60 : 14);
    }

    /**
     * Sizes the gallery for the given width. A single item keeps its aspect ratio, with height
     * limited to width over aspect, dp(420) and 1.25 times the width, and the row at least dp(120)
     * tall. At 300px wide and aspect 0.5 the height is 375 and the item 187 wide. Several items
     * share a height of dp(220) or 0.75 times the width, and each width is the aspect times the
     * height, kept between 0.5 and 1.6 times the height.
     */
    private void measureGallery(int width) {
        int count = media.size();
        // The arrays are only reallocated when the item count changes; otherwise they are
        // overwritten in place.
        if (itemX.length != count) {
            itemX = new int[count];
            itemW = new int[count];
        }
        if (count == 0) {
            galleryHeight = 0;
            return;
        }
        if (count == 1) {
            float aspect = aspectRatio(media.get(0));
            float height = Math.min(width / aspect, Math.min(dp(420), width * 1.25f));
            itemW[0] = (int) Math.min(width, aspect * height);
            galleryHeight = (int) Math.max(height, dp(120));
            return;
        }
        galleryHeight = (int) Math.min(dp(220), width * 0.75f);
        int x = 0;
        for (int i = 0; i < count; i++) {
            float aspect = aspectRatio(media.get(i));
            itemX[i] = x;
            itemW[i] = (int) Math.min(width, Math.max(galleryHeight * 0.5f, Math.min(galleryHeight * 1.6f, galleryHeight * aspect)));
            x += itemW[i] + dp(4);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        float progress = this.progress;

        // The compact text column leaves room for the thumbnail slot plus margins, or only margins
        // when there is no thumbnail.
        int textWidth = width - (hasThumbnail ? dp(40) + mediaWidth() : dp(25));

        int dateWidth = (int) Math.ceil(date.getPaint().measureText(date.getText().toString()));

        // First measure finds the line count within three 19dp lines; the second fixes the box to
        // exactly that many lines.
        preview.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(dp(57), MeasureSpec.AT_MOST));
        previewLines = Math.max(1, Math.min(3, preview.getLineCount()));
        preview.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(dp(previewLines * 19), MeasureSpec.EXACTLY));

        int compactThumb = (dp(72) - dp(2)) / 2;
        // Compact height is 42dp plus 19dp per preview line, but at least 94dp with thumbnails;
        // two lines give 80dp, or 94dp with a thumbnail.
        compactHeight = Math.max(
                dp(previewLines * 19 + 42),
                hasThumbnail ? dp(94) : 0
        );

        // The expanded column runs from dp(60) to dp(14) before the far edge.
        int bodyWidth = width - dp(74);
        body.measure(MeasureSpec.makeMeasureSpec(bodyWidth, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
        bodyFullHeight = hasBody ? body.getMeasuredHeight() : 0;
        Layout layout = body.getLayout();
        // With more than ten lines the cut sits at the bottom of the tenth line; otherwise the cut
        // equals the full height.
        bodyCutHeight = layout != null && layout.getLineCount() > 10 ? layout.getLineBottom(9) : bodyFullHeight;
        boolean showMoreNeeded = bodyCutHeight < bodyFullHeight;
        // Visible body height slides from the cut to the full height as Show more runs.
        int bodyVisible = Math.round(AndroidUtilities.lerp(bodyCutHeight, bodyFullHeight, moreProgress));
        bodyClip.measure(
                MeasureSpec.makeMeasureSpec(bodyWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(bodyVisible, MeasureSpec.EXACTLY)
        );
        more.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.makeMeasureSpec(dp(20), MeasureSpec.EXACTLY));
        // The Show more row's dp(24) shrinks to nothing as the body opens.
        int moreHeight = showMoreNeeded ? Math.round(dp(24) * (1f - moreProgress)) : 0;

        measureGallery(bodyWidth);
        gallery.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(galleryHeight, MeasureSpec.EXACTLY)
        );

        int textHeight = dp(36) +
                (hasBody ? bodyVisible + moreHeight : 0);
        // With a gallery the content ends at the gallery's bottom; otherwise at the body's end,
        // and the card never goes below dp(60).
        int contentHeight = galleryHeight > 0 ? galleryTop(bodyVisible + moreHeight) + galleryHeight : textHeight;
        expandedHeight = Math.max(dp(60), contentHeight + dp(12));

        views.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.makeMeasureSpec(dp(18), MeasureSpec.EXACTLY));
        date.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.makeMeasureSpec(dp(18), MeasureSpec.EXACTLY));
        int viewsWidth = views.getVisibility() == GONE ? 0 : views.getMeasuredWidth() + dp(10);
        // The title scales down while it animates, so it is asked for a wider box to keep room for more text.
        float titleScale = titleScale();
        // At progress 0 the collapsed width is the text column minus dp(28) and the date; at 1 it
        // is the body column minus date, views and dp(8).
        int titleWidth = Math.max(0,
                (int) (AndroidUtilities.lerp(
                        textWidth - dp(28) - dateWidth,
                        bodyWidth - dateWidth - viewsWidth - dp(8),
                        this.progress
                ) / titleScale));

        title.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(dp(20), MeasureSpec.EXACTLY));
        // The avatar grows from dp(16) to dp(36).
        int avatarSize = Math.round(AndroidUtilities.lerp(dp(16), dp(36), this.progress));
        avatar.measure(MeasureSpec.makeMeasureSpec(avatarSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(avatarSize, MeasureSpec.EXACTLY));

        for (int i = 0; i < thumbnails.length; ++i) {
            // Mosaic pieces are half of 72dp less a 2dp gap. The first piece keeps the full 72dp
            // height, while two thumbnails are dp(48) wide and one is dp(72).
            int collapsedWidth = mediaCount >= 3 ? compactThumb : mediaCount == 2 ? dp(48) : dp(72);
            int collapsedHeight = mediaCount >= 3 && i > 0 ? compactThumb : dp(72);
            // Grow towards the gallery slot while expanding.
            if (i < mediaCount && i < itemW.length && this.progress > 0) {
                // Bound thumbnails grow toward their gallery slot's size as the cell expands.
                collapsedWidth = Math.round(AndroidUtilities.lerp(collapsedWidth, itemW[i], this.progress));
                collapsedHeight = Math.round(AndroidUtilities.lerp(collapsedHeight, galleryHeight, this.progress));
            }
            thumbnails[i].measure(
                    MeasureSpec.makeMeasureSpec(collapsedWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(collapsedHeight, MeasureSpec.EXACTLY)
            );
        }
        for (TextView duration : durations) {
            duration.measure(
                    MeasureSpec.makeMeasureSpec(mediaCount == 2 ? dp(40) : dp(64), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(dp(16), MeasureSpec.EXACTLY)
            );
        }
        // The measured height is the same interpolation getMorphHeight returns.
        int animatedHeight = Math.round(AndroidUtilities.lerp(compactHeight, expandedHeight, this.progress));
        setMeasuredDimension(width, animatedHeight);
    }

    /**
     * The argument is the visible body height plus any Show more space. With a body the gallery
     * starts dp(8) below that; without one it starts at dp(40).
     */
    private int galleryTop(int showMoreHeight) {
        return hasBody ? dp(EXPANDED_BODY_TOP) + showMoreHeight + dp(8) : dp(40);
    }

    /**
     * Left edge of the expanded text column, in dp; galleryStart and drawDivider use the same 60.
     */
    private static final int EXPANDED_COLUMN = 60;

    /**
     * The title shrinks by 26/30 in compact form, so 15sp text draws like 13sp and returns to full
     * size when expanded.
     */
    private float titleScale() {
        return AndroidUtilities.lerp(26f / 30f, 1f, progress);
    }

    /**
     * Lays out a view at its measured size, with left measured from the leading edge and mirrored
     * in RTL. The pivot sits on the leading top corner, so scaling keeps that corner fixed.
     */
    private void place(View view, float left, float top, float scale) {
        int width = view.getMeasuredWidth();
        int height = view.getMeasuredHeight();
        view.setPivotX(LocaleController.isRTL ? width : 0);
        view.setPivotY(0);
        view.setScaleX(scale);
        view.setScaleY(scale);
        int x = Math.round(LocaleController.isRTL ? getMeasuredWidth() - left - width : left);
        int y = Math.round(top);
        view.layout(x, y, x + width, y + height);
    }

    // 0 before `from`, 1 after `to`, linear in between.
    private static float range(float value, float from, float to) {
        return Math.max(0, Math.min(1, (value - from) / (to - from)));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = getMeasuredWidth();
        float progress = this.progress;
        boolean rtl = LocaleController.isRTL;

        float avatarSize = avatar.getMeasuredWidth();
        // Half the current size makes the avatar a circle at every step of the morph.
        avatar.setRoundRadius((int) (avatarSize / 2f));
        place(avatar, dp(14), AndroidUtilities.lerp(dp(10), dp(12), progress), 1f);

        float line = titleScale();
        float titleWidth = title.getMeasuredWidth() * line;
        // The title color blends from plain text color to the peer's name color as the cell
        // expands.
        title.setTextColor(ColorUtils.blendARGB(
                Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider),
                nameColor,
                progress
        ));
        place(
                title,
                AndroidUtilities.lerp(dp(36), dp(EXPANDED_COLUMN), progress),
                AndroidUtilities.lerp(dp(18), dp(22), progress) - title.getMeasuredHeight() * line / 2f,
                line
        );

        // The date sits right after the scaled title when compact, and right-aligned when expanded.
        float dateLeft = AndroidUtilities.lerp(dp(36) + titleWidth + dp(6), width - dp(14) - date.getMeasuredWidth(), progress);
        place(
                date,
                dateLeft,
                AndroidUtilities.lerp(dp(18), dp(22), progress) - date.getMeasuredHeight() / 2f,
                1f
        );
        float dateCenter = AndroidUtilities.lerp(dp(18), dp(22), progress) - date.getMeasuredHeight() / 2f;

        float viewsScale = AndroidUtilities.lerp(.7f, 1f, progress);
        // The views label sits dp(10) before the date, centered on the date's row.
        place(
                views,
                dateLeft - dp(10) - views.getMeasuredWidth(),
                dateCenter + (date.getMeasuredHeight() - views.getMeasuredHeight()) / 2f,
                1f
        );
        // The pivot is reset after place so the label scales toward the date it sits beside.
        views.setPivotX(LocaleController.isRTL ? 0 : views.getMeasuredWidth());
        views.setPivotY(views.getMeasuredHeight() / 2f);
        views.setScaleX(viewsScale);
        views.setScaleY(viewsScale);
        views.setAlpha(progress);
        float bodyLeft = AndroidUtilities.lerp(dp(14), dp(EXPANDED_COLUMN), progress);
        float previewTop = AndroidUtilities.lerp(dp(31), dp(EXPANDED_BODY_TOP), progress);
        // The preview fades out over the first 60% of progress while the body fades in from 30%,
        // so both are half visible in between. At 0.45 the preview is 75% gone and the body 21%
        // in.
        float previewOut = range(progress, 0, .6f);
        float bodyIn = range(progress, .3f, 1f);
        // Growing the preview by 16/15 meets the body's 16sp text size; the body starts at 0.875
        // of its size, matching the preview's 14sp-like start.
        float previewScale = AndroidUtilities.lerp(1f, 16f / 15f, progress);
        place(preview, bodyLeft, previewTop, previewScale);
        preview.setVisibility(previewOut < 1f ? VISIBLE : INVISIBLE);
        preview.setAlpha(previewAlpha * (1f - previewOut));
        setBlur(preview, previewOut);
        float bodyScale = AndroidUtilities.lerp(.875f, 1f, progress);
        place(bodyClip, bodyLeft, previewTop, bodyScale);
        // The body keeps its full measured height inside the clip, which crops it to the visible
        // height.
        body.layout(0, 0, body.getMeasuredWidth(), body.getMeasuredHeight());
        bodyClip.setAlpha(bodyIn);
        bodyClip.setVisibility(hasBody && bodyIn > 0f ? VISIBLE : INVISIBLE);
        setBlur(bodyClip, 1f - bodyIn);

        int cut = bodyCutHeight < bodyFullHeight ? 1 : 0;
        // Show more sits dp(4) below the clip, scaled with the body so it follows the clip's
        // visual bottom.
        place(
                more,
                bodyLeft,
                previewTop + (bodyClip.getMeasuredHeight() + dp(4)) * bodyScale,
                1f
        );
        more.setAlpha(cut != 0 ? bodyIn * (1f - moreProgress) : 0f);
        more.setVisibility(more.getAlpha() > 0f ? VISIBLE : INVISIBLE);
        int showMoreHeight = cut != 0 ? Math.round(dp(24) * (1f - moreProgress)) : 0;

        int galleryTop = galleryTop(bodyClip.getMeasuredHeight() + showMoreHeight);
        gallery.layout(0, galleryTop, width, galleryTop + gallery.getMeasuredHeight());
        boolean galleryVisible = progress > 0 && !media.isEmpty();
        gallery.setVisibility(galleryVisible ? VISIBLE : INVISIBLE);
        // The first visible expanded layout requests the gallery images; later calls return at
        // once.
        if (galleryVisible) loadGallery();
        // Gallery images behind a thumbnail stay hidden until their own image has loaded.
        for (int i = 0; i < galleryImages.size(); i++) {
            // Slots backed by a thumbnail stay invisible until their image has loaded, since the
            // flying thumbnail shows the picture until then. Other slots fade in with progress.
            galleryImages.get(i).setAlpha(i < mediaCount ? (isLanded(i) ? 1f : 0f) : progress);
            galleryDurations.get(i).setAlpha(i < mediaCount ? range(progress, .6f, 1f) : progress);
        }

        // Any expansion switches to uniform corners, so the mosaic's square inner edges only
        // appear fully compact.
        boolean uniform = progress > 0 || mediaCount < 3;
        if (uniform != radiiUniform) {
            radiiUniform = uniform;
            applyThumbnailRadii(uniform);
        }
        if (progress > 0) {
            for (int i = 0; i < mediaCount; i++) {
                thumbnails[i].setRoundRadius(Math.round(AndroidUtilities.lerp(dp(8), dp(10), progress)));
            }
        }

        // Collapsed thumbnail slot.
        int slotLeft = rtl ? dp(11) : (width - dp(11) - mediaWidth());
        int slotTop = dp(10);
        int slot = dp(72);
        int pair = (dp(72) - dp(2)) / 2;

        for (int i = 0; i < mediaCount; i++) {
            float x = slotLeft;
            float y = slotTop;
            // Mosaic: the first piece on the left, the second at top right and the third at bottom
            // right.
            if (mediaCount >= 3) {
                if (i == 0) x = slotLeft;
                else x = slotLeft + slot - pair;
                if (i == 2) y = slotTop + slot - pair;
            } else {
                x = slotLeft + i * dp(52);
            }
            if (progress > 0 && i < itemX.length) {
                // Thumbnails fly toward their gallery slot in cell coordinates, which is why the
                // gallery's scroll offset is subtracted.
                x = AndroidUtilities.lerp(x, galleryStart() + itemX[i] - gallery.getScrollX(), progress);
                y = AndroidUtilities.lerp(y, galleryTop, progress);
            }
            BackupImageView view = thumbnails[i];
            int viewLeft = Math.round(x);
            int viewTop = Math.round(y);
            view.layout(viewLeft, viewTop, viewLeft + view.getMeasuredWidth(), viewTop + view.getMeasuredHeight());
            // Dropped the moment the photo is on it, the strip carries the picture from there.
            view.setAlpha(isLanded(i) ? 0f : 1f);
        }

        for (int i = 0; i < durations.length; ++i) {
            TextView duration = durations[i];
            BackupImageView thumbnail = thumbnails[i];
            // Badges stay pinned dp(4) inside their thumbnail's bottom-right corner and are gone
            // by 40% progress.
            int dr = thumbnail.getRight() - dp(4);
            int db = thumbnail.getBottom() - dp(4);
            duration.layout(dr - duration.getMeasuredWidth(), db - dp(16), dr, db);
            duration.setAlpha(1f - range(progress, 0, .4f));
        }
    }

    private boolean hasLoadingStandIn() {
        if (progress < 1) return false;
        for (int i = 0; i < mediaCount; i++) {
            if (!isLanded(i)) return true;
        }
        return false;
    }

    /**
     * A slot has landed only at full expansion and once its gallery image receiver reports a
     * loaded image.
     */
    private boolean isLanded(int index) {
        return progress >= 1 && index < galleryImages.size() && galleryImages.get(index).getImageReceiver().hasImageLoaded();
    }

    /**
     * Blur only exists from API 31 on. The radius goes up to dp(10), and below one pixel the
     * effect is removed instead of applied.
     */
    private static void setBlur(View view, float amount) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
        float radius = dp(10) * amount;
        view.setRenderEffect(radius < 1 ? null : RenderEffect.createBlurEffect(radius, radius, Shader.TileMode.DECAL));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // With no swipe the cell draws as usual and then its divider.
        if (swipeOffset == 0) {
            super.dispatchDraw(canvas);
            drawDivider(canvas);
            return;
        }
        boolean rtl = LocaleController.isRTL;
        int w = getWidth();
        int h = getHeight();
        // The action area is the strip uncovered by the swipe on the leading edge.
        float left = rtl ? w - swipeOffset : 0;
        float right = rtl ? w : swipeOffset;
        swipePaint.setColor(Theme.getColor(Theme.key_featuredStickers_addButton, resourcesProvider));
        canvas.drawRect(left, 0, right, h, swipePaint);
        if (swipeIcon == null || swipeIconExpands != swipeExpands) {
            swipeIconExpands = swipeExpands;
            swipeIcon = ContextCompat.getDrawable(getContext(), swipeExpands ? R.drawable.news_expanded : R.drawable.news_compact).mutate();
            swipeIcon.setColorFilter(new PorterDuffColorFilter(0xffffffff, PorterDuff.Mode.SRC_IN));
        }
        String text = LocaleController.getString(swipeExpands ? R.string.NewsExpandPost : R.string.NewsCollapsePost);
        // Icon and label fade in over the first dp(88) of swipe and reach full strength at that
        // threshold.
        float progress = Math.min(1f, this.swipeOffset / dp(88));
        float cx = rtl ? w - dp(88) / 2f : dp(88) / 2f;
        float cy = h / 2f;
        canvas.save();
        canvas.clipRect(left, 0, right, h);
        // The icon grows from 0.6 to full size, with an extra 10% once the threshold is passed.
        float zoom = AndroidUtilities.lerp(.6f, 1f, progress) * (progress >= 1f ? 1.1f : 1f);
        int size = dp(24);
        canvas.save();
        canvas.scale(zoom, zoom, cx, cy - dp(8));
        swipeIcon.setBounds((int) (cx - size / 2f), (int) (cy - dp(8) - size / 2f), (int) (cx + size / 2f), (int) (cy - dp(8) + size / 2f));
        swipeIcon.setAlpha((int) (0xff * progress));
        swipeIcon.draw(canvas);
        canvas.restore();
        swipeTextPaint.setAlpha((int) (0xff * progress));
        canvas.drawText(text, cx - swipeTextPaint.measureText(text) / 2f, cy + dp(18), swipeTextPaint);
        canvas.restore();
        // The cell content, shifted by the swipe.
        canvas.save();
        canvas.translate(rtl ? -this.swipeOffset : this.swipeOffset, 0);
        // An opaque background rect under the shifted content keeps the action color from showing
        // through it.
        swipePaint.setColor(Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider));
        canvas.drawRect(0, 0, w, h, swipePaint);
        super.dispatchDraw(canvas);
        drawDivider(canvas);
        canvas.restore();
    }

    private boolean scrimHidden;

    /**
     * Changing the flag invalidates the parent so it redraws with the new state.
     */
    @Override
    public void setScrimHidden(boolean hidden) {
        if (scrimHidden == hidden) return;
        scrimHidden = hidden;
        if (getParent() instanceof View) {
            ((View) getParent()).invalidate();
        }
    }

    public boolean isScrimHidden() {
        return scrimHidden;
    }

    @Override
    public void drawScrim(Canvas canvas, float alpha) {
        // The whole cell is drawn into the given canvas, with the divider suppressed for the
        // length of this call.
        drawingScrim = true;
        draw(canvas);
        drawingScrim = false;
    }

    @Override
    public void getBounds(RectF outBounds) {
        outBounds.set(0, 0, getWidth(), getHeight());
    }

    /**
     * The divider's leading inset moves from dp(14) to dp(60) with progress and runs to the far
     * edge on the last pixel row.
     */
    private void drawDivider(Canvas canvas) {
        if (!needDivider || drawingScrim) return;
        float start = AndroidUtilities.lerp(dp(14), dp(60), progress);
        if (LocaleController.isRTL) {
            canvas.drawLine(0, getHeight() - 1, getWidth() - start, getHeight() - 1, Theme.dividerPaint);
        } else {
            canvas.drawLine(start, getHeight() - 1, getWidth(), getHeight() - 1, Theme.dividerPaint);
        }
    }

    /**
     * Registers itself with the universal adapter through its static initializer; cells it creates
     * are bound from UItem object and object2.
     */
    public static class Factory extends UItem.UItemFactory<FeedItemCell> {
        static { setup(new Factory()); }

        @Override
        public FeedItemCell createView(Context context, RecyclerListView list, int currentAccount, int classGuid, Theme.ResourcesProvider resourcesProvider) {
            return new FeedItemCell(context, currentAccount, resourcesProvider);
        }

        @Override
        public void bindView(View view, UItem item, boolean divider, UniversalAdapter adapter, UniversalRecyclerView list) {
            FeedItemCell cell = (FeedItemCell) view;
            // A recycled cell gets its swipe and scrim state cleared before the new message binds,
            // so none of it carries over.
            cell.needDivider = divider;
            cell.setHost(list instanceof Host ? (Host) list : null);
            cell.setSwipe(0, false);
            cell.setScrimHidden(false);
            cell.setMessage((MessageObject) item.object, (ArrayList<MessageObject>) item.object2);
            cell.invalidate();
        }

        public static UItem of(MessageObject message) {
            return of(message, null);
        }

        /**
         * The group is copied so later changes to the caller's list cannot change a bound item. id
         * and longValue hold the message id and dialog used for identity.
         */
        public static UItem of(MessageObject message, @Nullable ArrayList<MessageObject> group) {
            UItem item = UItem.ofFactory(Factory.class);
            item.object = message;
            item.object2 = group == null ? null : new ArrayList<>(group);
            item.id = message.getId();
            item.longValue = message.getDialogId();
            return item;
        }

        @Override
        public boolean equals(UItem a, UItem b) {
            // Items match when they point at the same message in the same dialog.
            return a.id == b.id && a.longValue == b.longValue;
        }

        @Override
        public boolean contentsEquals(UItem a, UItem b) {
            // Contents only match for the same MessageObject instance, equal album lists and the
            // same divider flag; otherwise the cell is rebound.
            return a.object == b.object && Objects.equals(a.object2, b.object2) && a.hideDivider == b.hideDivider;
        }
    }
}
