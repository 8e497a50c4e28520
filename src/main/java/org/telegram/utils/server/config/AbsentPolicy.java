package org.telegram.utils.server.config;

/** What an entry does when the server's config leaves its key out. */
enum AbsentPolicy {
    KEEP_LAST,
    RESET_TO_DEFAULT
}
