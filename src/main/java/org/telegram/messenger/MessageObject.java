/*
 * Wraps a server message for display. The constructor stores the dialog id in the message, sorts
 * the media into one of the TYPE_ codes, and picks the shown text: the message text, or a
 * localized label by type when the text is empty. It also builds block content for widget media.
 * Most is* checks read the stored type, while isRoundVideo, isRoundOnce and getDuration read the
 * document's video attribute directly. setQuery and addEntitiesToText work only on text: one picks
 * the words to highlight, the other adds formatting spans.
 */
package org.telegram.messenger;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;

import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_iv;
import org.telegram.utils.twidget.WidgetMedia;
import org.telegram.ui.Components.URLSpanUserMention;

import java.util.ArrayList;

/** A message as the interface shows it: its kind, its text and what a search highlights in it. */
public class MessageObject {

    /**
     * The codes are not contiguous (4, 6, 7 and 10 to 12 are skipped), so use the named constants
     * rather than ranges.
     */
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_PHOTO = 1;
    public static final int TYPE_VOICE = 2;
    public static final int TYPE_VIDEO = 3;
    public static final int TYPE_ROUND_VIDEO = 5;
    public static final int TYPE_GIF = 8;
    public static final int TYPE_FILE = 9;
    public static final int TYPE_STICKER = 13;
    public static final int TYPE_MUSIC = 14;

    public int currentAccount;
    public TLRPC.Message messageOwner;
    public CharSequence messageText;
    /** Playback progress of the message's media, 0..1. */
    public float audioProgress;
    /** The text under a media message, or null. */
    public CharSequence caption;
    public int type;
    /** The lowercased words of the search query found in the message, or null. */
    public ArrayList<String> highlightedWords;
    public Drawable strippedThumb;
    public boolean mediaExists;
    public boolean attachPathExists;
    /** A scheduled message, not sent yet. */
    public boolean scheduled;
    /** The cell lays the message out again at its next measure. */
    public boolean forceUpdate;
    /** The message's content as blocks (a bot widget's embed), or null. */
    public TL_iv.RichMessage richMessage;

    public MessageObject(int account, TLRPC.Message message, boolean generateLayout, boolean checkMediaExists) {
        currentAccount = account;
        messageOwner = message;
        // The result is discarded; the call is made because it writes dialog_id into the message.
        getDialogId(message);
        type = typeOf(message);
        // Web page previews count as no media, so their text is kept as plain text and not as a
        // caption.
        boolean media = !isMediaEmpty();
        if (!TextUtils.isEmpty(message.message)) {
            messageText = message.message;
            caption = media ? message.message : null;
        } else {
            // Used only when the text is empty. For example, a music file falls through to
            // AttachDocument because TYPE_MUSIC has no label of its own, and a text message with
            // no media gets an empty string.
            int label = type == TYPE_PHOTO ? R.string.AttachPhoto : type == TYPE_VIDEO || type == TYPE_ROUND_VIDEO ? R.string.AttachVideo
                    : type == TYPE_GIF ? R.string.AttachGif : type == TYPE_VOICE ? R.string.AttachAudio
                    : type == TYPE_STICKER ? R.string.AttachSticker : media ? R.string.AttachDocument : 0;
            messageText = label != 0 ? LocaleController.getString(label) : "";
        }
        if (WidgetMedia.isWidget(message.media)) {
            richMessage = WidgetMedia.richMessage(this, (TLRPC.TL_messageMediaWidget) message.media);
        }
    }

    /** Messages are shown compact (without bubbles) nowhere in this program. */
    public boolean isCompactMode() {
        return false;
    }

    /** Nothing in this program edits a sent message in place. */
    public boolean isEditing() {
        return false;
    }

    /**
     * Photo wins over any document. Document attributes are read in order: a sticker, round video
     * or voice attribute returns at once, so whichever comes first decides. Other attributes only
     * set flags, resolved with animated over video over audio; for example, a document with both
     * video and animated attributes is TYPE_GIF.
     */
    private static int typeOf(TLRPC.Message message) {
        TLRPC.MessageMedia media = getMedia(message);
        if (media == null || media instanceof TLRPC.TL_messageMediaEmpty) {
            return TYPE_TEXT;
        }
        if (media.photo != null) {
            return TYPE_PHOTO;
        }
        TLRPC.Document document = media.document;
        // Media with neither a photo nor a document is treated as text.
        if (document == null) {
            return TYPE_TEXT;
        }
        boolean video = false, animated = false, audio = false;
        for (TLRPC.DocumentAttribute attribute : document.attributes) {
            if (attribute instanceof TLRPC.TL_documentAttributeSticker) {
                return TYPE_STICKER;
            } else if (attribute instanceof TLRPC.TL_documentAttributeVideo) {
                if (attribute.round_message) {
                    return TYPE_ROUND_VIDEO;
                }
                video = true;
            } else if (attribute instanceof TLRPC.TL_documentAttributeAnimated) {
                animated = true;
            } else if (attribute instanceof TLRPC.TL_documentAttributeAudio) {
                if (attribute.voice) {
                    return TYPE_VOICE;
                }
                audio = true;
            }
        }
        return animated ? TYPE_GIF : video ? TYPE_VIDEO : audio ? TYPE_MUSIC : TYPE_FILE;
    }

    public static TLRPC.MessageMedia getMedia(TLRPC.Message message) {
        return message == null ? null : message.media;
    }

    /** The dialog a message belongs to; stored in the message on first use. */
    public static long getDialogId(TLRPC.Message message) {
        // A dialog_id of 0 means not yet worked out. The value is stored, so later calls skip the
        // lookup.
        if (message.dialog_id == 0 && message.peer_id != null) {
            message.dialog_id = DialogObject.getPeerDialogId(message.peer_id);
        }
        return message.dialog_id;
    }

    public long getDialogId() {
        return getDialogId(messageOwner);
    }

    public int getId() {
        return messageOwner.id;
    }

    public boolean isOut() {
        return messageOwner.out;
    }

    /** Sent by the signed-in user in its own name; a channel's posts are shown as the channel's. */
    public boolean isOutOwner() {
        return messageOwner.out && !messageOwner.post;
    }

    /** The sender: a user, or (negative) the chat that posted it. */
    public static long getFromChatId(TLRPC.Message message) {
        // With no from_id the message's own peer is the sender, so a channel post without an
        // author gives the channel's negative id.
        return DialogObject.getPeerDialogId(message.from_id != null ? message.from_id : message.peer_id);
    }

    public long getFromChatId() {
        return getFromChatId(messageOwner);
    }

    public static long getPeerId(TLRPC.Peer peer) {
        return DialogObject.getPeerDialogId(peer);
    }

    public TLRPC.Document getDocument() {
        TLRPC.MessageMedia media = getMedia(messageOwner);
        return media != null ? media.document : null;
    }

    /** Whether the custom emoji is drawn in the colour of the text around it. */
    public static boolean isTextColorEmoji(TLRPC.Document document) {
        if (document != null) {
            for (TLRPC.DocumentAttribute attribute : document.attributes) {
                // The first custom emoji attribute decides, even if more follow.
                if (attribute instanceof TLRPC.TL_documentAttributeCustomEmoji) {
                    return ((TLRPC.TL_documentAttributeCustomEmoji) attribute).text_color;
                }
            }
        }
        return false;
    }

    public boolean isMediaEmpty() {
        TLRPC.MessageMedia media = getMedia(messageOwner);
        return media == null || media instanceof TLRPC.TL_messageMediaEmpty || media instanceof TLRPC.TL_messageMediaWebPage;
    }

    public boolean isPhoto() {
        return type == TYPE_PHOTO;
    }

    public boolean isVideo() {
        return type == TYPE_VIDEO;
    }

    public boolean isGif() {
        return type == TYPE_GIF;
    }

    public boolean isVoice() {
        return type == TYPE_VOICE;
    }

    public boolean isMusic() {
        return type == TYPE_MUSIC;
    }

    public boolean isSticker() {
        return type == TYPE_STICKER;
    }

    public boolean isAnimatedSticker() {
        TLRPC.Document document = getDocument();
        // The sticker type alone is not enough: only the tgsticker MIME type counts as animated.
        return isSticker() && document != null && "application/x-tgsticker".equals(document.mime_type);
    }

    public boolean hasMediaSpoilers() {
        TLRPC.MessageMedia media = getMedia(messageOwner);
        return media != null && media.spoiler;
    }

    /** Media hidden behind a sensitive-content warning; no such setting exists here, so nothing is hidden. */
    public boolean isHiddenSensitive() {
        return false;
    }

    public boolean canStreamVideo() {
        TLRPC.Document document = getDocument();
        // Only MP4 videos are treated as streamable; other containers give false.
        return isVideo() && document != null && "video/mp4".equals(document.mime_type);
    }

    private TLRPC.DocumentAttribute audioAttribute() {
        TLRPC.Document document = getDocument();
        if (document != null) {
            for (TLRPC.DocumentAttribute attribute : document.attributes) {
                if (attribute instanceof TLRPC.TL_documentAttributeAudio) {
                    return attribute;
                }
            }
        }
        return null;
    }

    public String getMusicTitle() {
        TLRPC.DocumentAttribute attribute = audioAttribute();
        // A missing or empty title falls back to the localized unknown title; getMusicAuthor does
        // the same for the performer.
        return attribute != null && !TextUtils.isEmpty(attribute.title) ? attribute.title : LocaleController.getString(R.string.AudioUnknownTitle);
    }

    public String getMusicAuthor() {
        TLRPC.DocumentAttribute attribute = audioAttribute();
        return attribute != null && !TextUtils.isEmpty(attribute.performer) ? attribute.performer : LocaleController.getString(R.string.AudioUnknownArtist);
    }

    /** Keeps the query's words that the message text holds, for highlighting; an empty query clears them. */
    public void setQuery(String query) {
        // Cleared first, so an empty query or a message without text always leaves null.
        highlightedWords = null;
        if (TextUtils.isEmpty(query) || messageOwner.message == null) {
            return;
        }
        String text = messageOwner.message.toLowerCase();
        ArrayList<String> found = new ArrayList<>();
        // The query is trimmed and split on whitespace, and each word is matched as a substring.
        // For example, the query "Cat  cat dog" on "A cat" gives ["cat"]: the duplicate is dropped
        // and "dog" is missing from the text. A query of only spaces yields one empty word, which
        // the next check skips.
        for (String word : query.trim().toLowerCase().split("\\s+")) {
            if (!word.isEmpty() && text.contains(word) && !found.contains(word)) {
                found.add(word);
            }
        }
        // Null rather than an empty list when nothing matched, as for an empty query.
        highlightedWords = found.isEmpty() ? null : found;
    }

    /** Puts the message's formatting entities on the text as spans; returns whether any was added. */
    public static boolean addEntitiesToText(CharSequence text, ArrayList<TLRPC.MessageEntity> entities, boolean out, boolean usernames, boolean photoViewer, boolean useManualParse) {
        // Entities can only be applied to Spannable text; anything else is left untouched and
        // gives false.
        if (!(text instanceof Spannable) || entities == null) {
            return false;
        }
        Spannable spannable = (Spannable) text;
        boolean added = false;
        for (TLRPC.MessageEntity entity : entities) {
            // The range is clamped to the text. On a text of length 10, offset -2 with length 5
            // gives 0..3, offset 8 with length 5 gives 8..10, and an entity that starts past the
            // end becomes empty and is skipped.
            int start = Math.max(0, entity.offset), end = Math.min(text.length(), entity.offset + entity.length);
            if (start >= end) {
                continue;
            }
            Object span;
            if (entity instanceof TLRPC.TL_messageEntityBold) {
                span = new StyleSpan(Typeface.BOLD);
            } else if (entity instanceof TLRPC.TL_messageEntityItalic) {
                span = new StyleSpan(Typeface.ITALIC);
            } else if (entity instanceof TLRPC.TL_messageEntityCode) {
                span = new TypefaceSpan("monospace");
            } else if (entity instanceof TLRPC.TL_messageEntityUrl) {
                // A plain URL entity links to the covered text itself, while a text URL links to
                // the address the entity carries.
                span = new URLSpan(text.subSequence(start, end).toString());
            } else if (entity instanceof TLRPC.TL_messageEntityTextUrl) {
                span = new URLSpan(entity.url);
            } else if (entity instanceof TLRPC.TL_messageEntityMentionName && usernames) {
                span = new URLSpanUserMention("" + ((TLRPC.TL_messageEntityMentionName) entity).user_id);
            } else {
                continue;
            }
            // With exclusive bounds, text typed at either edge of the range does not extend the
            // span.
            spannable.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            added = true;
        }
        return added;
    }

    /**
     * Returns the first video attribute found, or null when there is no media or document.
     */
    private TLRPC.TL_documentAttributeVideo getVideoAttribute() {
        TLRPC.MessageMedia media = messageOwner.media;
        if (media == null || media.document == null) {
            return null;
        }
        for (TLRPC.DocumentAttribute attribute : media.document.attributes) {
            if (attribute instanceof TLRPC.TL_documentAttributeVideo) {
                return (TLRPC.TL_documentAttributeVideo) attribute;
            }
        }
        return null;
    }

    public boolean isRoundVideo() {
        TLRPC.TL_documentAttributeVideo video = getVideoAttribute();
        return video != null && video.round_message;
    }

    /** A round video sent to be viewed once. */
    public boolean isRoundOnce() {
        // The view-once mark is a ttl_seconds of Integer.MAX_VALUE. media is not null here,
        // because isRoundVideo needs a document.
        return isRoundVideo() && messageOwner.media.ttl_seconds == Integer.MAX_VALUE;
    }

    /** In seconds. */
    public double getDuration() {
        TLRPC.TL_documentAttributeVideo video = getVideoAttribute();
        // Gives 0 when there is no video attribute, as for a voice message or a photo.
        return video != null ? video.duration : 0;
    }
}
