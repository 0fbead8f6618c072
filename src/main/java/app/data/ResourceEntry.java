package app.data;

/** A cached resource entry, keyed by tag in TagCache. */
public class ResourceEntry {
}
