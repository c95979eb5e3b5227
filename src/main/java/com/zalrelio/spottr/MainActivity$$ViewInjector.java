/*
 * Connects MainActivity's view fields to the views with matching ids in `source`, using
 * ButterKnife's `Finder`, and adds click listeners to the settings and invite boxes that call
 * `openSettings` and `invite`. `reset` detaches the activity from those views by clearing its
 * fields.
 */
package com.zalrelio.spottr;

import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import de.hdodenhof.circleimageview.CircleImageView;

public class MainActivity$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, final MainActivity target, Object source) {
        View view;
        // `findRequiredView` fails if the id is missing from `source`, and the quoted text names
        // the field in that failure. Each cast below needs the layout to declare exactly that
        // widget type, or a `ClassCastException` is thrown.
        view = finder.findRequiredView(source, R.id.main_activity_ownimage, "field 'profilePhoto'");
        target.profilePhoto = (CircleImageView) view;
        view = finder.findRequiredView(source, R.id.main_activity_ownstatus, "field 'mSpotStatus'");
        target.mSpotStatus = (TextView) view;
        view = finder.findRequiredView(source, R.id.main_activity_ownspotname, "field 'mSpotName'");
        target.mSpotName = (TextView) view;
        view = finder.findRequiredView(source, R.id.drawer_layout, "field 'mDrawerLayout'");
        target.mDrawerLayout = (DrawerLayout) view;
        view = finder.findRequiredView(source, R.id.left_drawer_list, "field 'mDrawerList'");
        target.mDrawerList = (ListView) view;
        view = finder.findRequiredView(source, R.id.left_drawer, "field 'mDrawerContainer'");
        target.mDrawerContainer = (RelativeLayout) view;
        view = finder.findRequiredView(source, R.id.main_activity_incognito_switch, "field 'incognitoSwitch'");
        target.incognitoSwitch = (SwitchCompat) view;
        view = finder.findRequiredView(source, R.id.main_activity_toolbar, "field 'toolbar'");
        target.toolbar = (Toolbar) view;
        // The clickable boxes are not kept in fields; they only get a listener.
        // `DebouncingOnClickListener` suppresses rapid repeat clicks, so a double tap does not
        // open settings twice.
        view = finder.findRequiredView(source, R.id.main_settings_box, "method 'openSettings'");
        view.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override public void doClick(
                            View p0
                    ) {
                        target.openSettings();
                    }
                });
        view = finder.findRequiredView(source, R.id.main_invite_box, "method 'invite'");
        view.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override public void doClick(
                            View p0
                    ) {
                        target.invite();
                    }
                });
    }

    /**
     * Only the eight view fields are set to null here. The click listeners stay attached to their
     * views.
     */
    public static void reset(MainActivity target) {
        target.profilePhoto = null;
        target.mSpotStatus = null;
        target.mSpotName = null;
        target.mDrawerLayout = null;
        target.mDrawerList = null;
        target.mDrawerContainer = null;
        target.incognitoSwitch = null;
        target.toolbar = null;
    }
}
