/*
 * Runnable that hides the selection readout: it empties the selected-value text, makes it
 * invisible and puts the pixel-select button back to its "on" image.
 */
package app.ui;

import android.view.View;

import com.renvonia.matrix64.version2.release.R;

public final class ClearSelectedTextTask implements Runnable {
    public final MatrixScaleListener owner;

    public ClearSelectedTextTask(MatrixScaleListener owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Views are reached through the listener's activity, so post this to the UI thread.
        owner.activity.selectedText.setText(null);
        owner.activity.selectedText.setVisibility(View.INVISIBLE);
        owner.activity.selectButton.setImageResource(R.drawable.btn_pixelon);
    }
}
