/*
 * Holds a concurrent map from string keys to ResourceEntry values.
 */
package app.store;

import app.data.ResourceEntry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TagCache {

    private final Map<String, ResourceEntry> cache = new ConcurrentHashMap<>();

}
