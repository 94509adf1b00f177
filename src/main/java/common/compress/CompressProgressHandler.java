/*
 * Routes compression updates to listeners on the main thread. One static Handler on the main
 * looper turns each message's code into the matching CompressListener call.
 */
package common.compress;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Carries zip progress to the main thread. Each message holds its CompressListener: 100 starts,
 * 101 reports arg1 percent, 102 completes with arg1 1 for success.
 */
public class CompressProgressHandler {
    public static final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Each message carries its own listener in obj, so one handler serves any number of
            // compressions; any code other than 100, 101 or 102 is consumed and ignored.
            CompressListener listener = (CompressListener) message.obj;
            switch (message.what) {
                case 100:
                    listener.onStart();
                    break;
                case 101:
                    listener.onProgress(message.arg1);
                    break;
                case 102:
                    listener.onComplete(message.arg1 == 1);
                    break;
            }
            return true;
        }
    });
}
