package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

/** A file on the web, as an image location names it. */
public class WebFile {

    public String url;
    public String mime_type;
    public int size;

    public static WebFile createWithWebDocument(TLRPC.WebDocument document) {
        if (document == null) {
            return null;
        }
        WebFile file = new WebFile();
        file.url = document.url;
        file.mime_type = document.mime_type;
        file.size = document.size;
        return file;
    }
}
