package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

/**
 * Where an image can be loaded from.
 */
public class ImageLocation {

    public static final int TYPE_SMALL = 1;

    public TLRPC.Chat chat;
    public WebFile webFile;
    public int type;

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
