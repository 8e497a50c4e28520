/*
 * Read access to a config value that holds a set of longs.
 */
package org.telegram.utils.server.config;

import java.util.Set;

public interface ConfigLongSet {
    Set<Long> get();
}
