/*
 * Callbacks for one compression: start, each percent, then one result.
 */
package common.compress;

/**
 * Progress of one zip compression, reported on the main thread.
 */
public interface CompressListener {
    void onStart();

    void onProgress(int progress);

    void onComplete(boolean success);
}
