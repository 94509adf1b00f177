/*
 * Runnable that empties the selected-value text and leaves its visibility unchanged.
 */
package app.ui;

public final class ClearTextTask implements Runnable {
    public final MatrixValueListener owner;

    public ClearTextTask(MatrixValueListener owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.activity.selectedText.setText(null);
    }
}
