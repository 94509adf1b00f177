/*
 * Collects five full 64 by 64 frames of samples and returns one frame in which each cell is the
 * mean of its three middle values, dropping the highest and lowest. addSample fills the frames in
 * turn and returns true once the fifth is full. average then computes the result and resets the
 * buffer for the next round.
 */
package app.signal;

public class SignalFilter {
    public float[][][] samples = new float[5][64][64];

    public int count;

    public int frameIndex;

    public SignalFilter() {
        reset();
    }

    public float[][] average() {
        float[][] output = new float[64][64];
        for (int i = 0; i < 64; i++) {
            for (int j = 0; j < 64; j++) {

                // min and max
                for (int k = 1; k < 5; k++) {
                    if (samples[k][i][j] > samples[0][i][j]) {
                        float temp = samples[k][i][j];
                        samples[k][i][j] = samples[0][i][j];
                        samples[0][i][j] = temp;
                    }
                }
                for (int k = 0; k < 4; k++) {
                    if (samples[k][i][j] < samples[4][i][j]) {
                        float temp = samples[k][i][j];
                        samples[k][i][j] = samples[4][i][j];
                        samples[4][i][j] = temp;
                    }
                }
                // averaging
                output[i][j] = (samples[1][i][j] + samples[2][i][j] + samples[3][i][j]) / 3.0f;
            }
        }
        reset();
        return output;
    }


    public final void reset() {
        for (int k = 0; k < 5; k++) {
            for (int i = 0; i < 64; i++) {
                for (int j = 0; j < 64; j++) {
                    samples[k][i][j] = 0.0f;
                }
            }
        }
        this.count = 0;
        this.frameIndex = 0;
    }

    public boolean addSample(int row, int column, float sample) {
        try {
            // count tallies calls, not distinct cells, so writing one cell twice still counts
            // toward the 4096 that close a frame.
            samples[frameIndex][row][column] = sample;
            count++;

            if (count >= 64 * 64) {
                frameIndex++;
                if (frameIndex >= 5) {
                    // count is not cleared here, so a further call before reset indexes frame 5,
                    // lands in the catch and returns false.
                    return true;
                } else count = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return false;
    }

}
