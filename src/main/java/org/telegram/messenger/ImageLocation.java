/*
 * Factories build a location holding one source: a photo size with its photo or document, a
 * document alone, a web file, or a chat with a size type. Each returns null when a required
 * argument is null, so callers must check the result.
 */
package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

/**
 * Where an image can be loaded from.
 */
public class ImageLocation {

    /**
     * A value for getForChat's type argument.
     */
    public static final int TYPE_SMALL = 1;

    public TLRPC.Chat chat;
    public WebFile webFile;
    /**
     * Set only by getForChat; the other factories leave it 0.
     */
    public int type;
    public TLRPC.PhotoSize photoSize;
    public TLRPC.Photo photo;
    public TLRPC.Document document;

    public static ImageLocation getForPhoto(TLRPC.PhotoSize photoSize, TLRPC.Photo photo) {
        if (photoSize == null || photo == null) {
            return null;
        }
        ImageLocation location = new ImageLocation();
        location.photoSize = photoSize;
        location.photo = photo;
        return location;
    }

    public static ImageLocation getForDocument(TLRPC.PhotoSize photoSize, TLRPC.Document document) {
        if (photoSize == null || document == null) {
            return null;
        }
        ImageLocation location = new ImageLocation();
        location.photoSize = photoSize;
        location.document = document;
        return location;
    }

    /**
     * Unlike the two-argument form, photoSize stays null here.
     */
    public static ImageLocation getForDocument(TLRPC.Document document) {
        if (document == null) {
            return null;
        }
        ImageLocation location = new ImageLocation();
        location.document = document;
        return location;
    }

    public static ImageLocation getForWebFile(WebFile webFile) {
        if (webFile == null) {
            return null;
        }
        ImageLocation location = new ImageLocation();
        location.webFile = webFile;
        return location;
    }

    public static ImageLocation getForChat(TLRPC.Chat chat, int type) {
        if (chat == null) {
            return null;
        }
        ImageLocation location = new ImageLocation();
        location.chat = chat;
        location.type = type;
        return location;
    }
}
