/*
 * Read access to a config value that holds a set of strings.
 */
package org.telegram.utils.server.config;

import java.util.Set;

public interface ConfigStringSet {
    Set<String> get();
}
