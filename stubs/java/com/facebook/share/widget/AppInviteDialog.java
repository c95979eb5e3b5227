// Stand-in for the Facebook SDK (a sign-in service): the app invite dialog needs the Facebook app,
// which this device does not have, so it cannot be shown.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.AppInviteContent;

public final class AppInviteDialog {
    private AppInviteDialog() {
    }

    public static boolean canShow() {
        return false;
    }

    public static void show(Activity activity, AppInviteContent content) {
        // Nothing to show without the Facebook app; callers check canShow() first.
    }
}
