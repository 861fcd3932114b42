package com.lordator.fullkicaumuraibatu;

import android.content.Context;

/**
 * The app's label, named as the source of what the user shares.
 */
final class AppLabels {

    private AppLabels() {
    }

    static int getLabelId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getLabel(Context context, int labelId) {
        return labelId != 0 ? context.getString(labelId)
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
