package org.telegram.ui.Components;

import android.text.style.URLSpan;

/** A mention of a user by id in a message; its URL is the user's id. */
public class URLSpanUserMention extends URLSpan {

    public URLSpanUserMention(String url) {
        super(url);
    }
}
