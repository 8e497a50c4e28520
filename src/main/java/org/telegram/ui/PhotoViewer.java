/*
 * A single shared viewer that shows message photos in a full-screen Dialog. openPhoto copies the
 * message list, builds a black frame holding one image view and shows it; show loads the message
 * at index into that view, and taps move index through switchTo. The dismiss listener resets the
 * visible flag and the dialog. Until then openPhoto refuses a second opening, and closePhoto only
 * dismisses.
 */
package org.telegram.ui;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import org.telegram.messenger.FileLoader;
import org.telegram.messenger.ImageLoader;
import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.ImageReceiver;
import org.telegram.messenger.MessageObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.LayoutHelper;

import java.util.ArrayList;

/**
 * The full-screen media viewer; one instance, made on first use. It shows one of a list of media
 * messages at a time over the screen; a tap on either side moves to the previous or next, and back
 * closes it.
 */
public class PhotoViewer {

    /** Where the viewer's open and close animations start and end, and what the screen under it does. */
    public interface PhotoViewerProvider {
        PlaceProviderObject getPlaceForPhoto(MessageObject messageObject, TLRPC.FileLocation fileLocation, int index, boolean needPreview, boolean closing);

        void willShowInChat(ChatActivity chatActivity);
    }

    public static class EmptyPhotoViewerProvider implements PhotoViewerProvider {
        @Override
        public PlaceProviderObject getPlaceForPhoto(MessageObject messageObject, TLRPC.FileLocation fileLocation, int index, boolean needPreview, boolean closing) {
            return null;
        }

        @Override
        public void willShowInChat(ChatActivity chatActivity) {
        }
    }

    /** The image on the screen under the viewer that a photo opens from and closes to. */
    public static class PlaceProviderObject {
        public ImageReceiver imageReceiver;
        public int viewX;
        public int viewY;
        public View parentView;
        public Bitmap thumb;
        public long dialogId;
        public int index;
        public int[] radius;
        public int clipTopAddition;
        public int clipBottomAddition;
        public float animatingImageViewYOffset;
    }

    /**
     * volatile lets getInstance read the field without locking once it is set; the synchronized
     * re-check makes sure only one instance is created when threads race.
     */
    private static volatile PhotoViewer Instance;

    private BaseFragment parentFragment;
    private Dialog dialog;
    private BackupImageView imageView;
    private ArrayList<MessageObject> messages;
    private int index;
    private PhotoViewerProvider provider;
    private boolean visible;

    public static PhotoViewer getInstance() {
        PhotoViewer local = Instance;
        if (local == null) {
            synchronized (PhotoViewer.class) {
                local = Instance;
                if (local == null) {
                    Instance = local = new PhotoViewer();
                }
            }
        }
        return local;
    }

    /**
     * Unlike getInstance, this never creates the viewer.
     */
    public static boolean hasInstance() {
        return Instance != null;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setParentActivity(BaseFragment fragment) {
        parentFragment = fragment;
    }

    public MessageObject getCurrentMessage() {
        // Null when nothing was opened or when index is outside the list.
        return messages != null && index >= 0 && index < messages.size() ? messages.get(index) : null;
    }

    public boolean openPhoto(ArrayList<MessageObject> messages, int index, long dialogId, long mergeDialogId, long topicId, PhotoViewerProvider provider) {
        // Refuses without a parent fragment that has an activity, with an index outside messages,
        // or while the viewer is already open.
        if (parentFragment == null || parentFragment.getParentActivity() == null || messages == null || index < 0 || index >= messages.size() || visible) {
            return false;
        }
        // A copy, so later changes to the caller's list don't shift what index points at.
        this.messages = new ArrayList<>(messages);
        this.index = index;
        this.provider = provider;
        FrameLayout container = new FrameLayout(parentFragment.getParentActivity());
        container.setBackgroundColor(Color.BLACK);
        imageView = new BackupImageView(parentFragment.getParentActivity());
        container.addView(imageView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        container.setOnTouchListener((v, event) -> {
            if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
                // A release on the right half goes forward and one on the left half goes back: on
                // a 1080 px wide view, x = 700 is past 540, so index + 1.
                switchTo(this.index + (event.getX() > v.getWidth() / 2f ? 1 : -1));
            }
            // Every touch is consumed, so nothing under the image reacts to it.
            return true;
        });
        dialog = new Dialog(parentFragment.getParentActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(container);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // Clears the state however the dialog is dismissed, so the next openPhoto passes its
        // visible check.
        dialog.setOnDismissListener(d -> {
            visible = false;
            dialog = null;
        });
        // The first image is loaded before the dialog is shown.
        show();
        visible = true;
        dialog.show();
        return true;
    }

    private void switchTo(int position) {
        // Taps past either end are ignored, so the viewer stays on the first or the last message.
        if (position >= 0 && position < messages.size()) {
            index = position;
            show();
        }
    }

    private void show() {
        MessageObject message = getCurrentMessage();
        TLRPC.MessageMedia media = MessageObject.getMedia(message.messageOwner);
        // The photo comes from the media itself, or else from a web page preview; when neither has
        // one, a document's thumbnails supply the sizes.
        TLRPC.Photo photo = media != null ? media.photo : null;
        if (photo == null && media != null && media.webpage != null) {
            photo = media.webpage.photo;
        }
        TLRPC.Document document = message.getDocument();
        ArrayList<TLRPC.PhotoSize> sizes = photo != null ? photo.sizes : document != null ? document.thumbs : null;
        // Picks, from the chosen list, the size closest to 2560.
        TLRPC.PhotoSize size = FileLoader.getClosestPhotoSizeWithSize(sizes, 2560);
        ImageLocation location = photo != null ? ImageLocation.getForPhoto(size, photo) : ImageLocation.getForDocument(size, document);
        // The message's stripped thumb, or one built from the sizes, is passed as the thumb for
        // the image view.
        imageView.setImage(location, null, null, null, message.strippedThumb != null ? message.strippedThumb : ImageLoader.createStripedBitmap(sizes), null, 0, 1, message);
    }

    /**
     * Both arguments are ignored; with no open dialog this does nothing.
     */
    public void closePhoto(boolean animated, boolean fromEditMode) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
