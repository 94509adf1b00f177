// Stand-in for the loading dialog library's animation types: only the one the app picks.
package com.zyao89.view.zloading;

public enum Z_TYPE {
    DOUBLE_CIRCLE
}
