package app.shell;

/**
 * A file waiting for its share: SaveFileEntry is the one kind, read back by CompressCallback.
 */
public interface FileCallback {
}
