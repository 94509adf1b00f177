package app.resources;

import android.app.Application;

/**
 * The application base that MyApplication builds on.
 */
public class BaseApplication extends Application {
}
