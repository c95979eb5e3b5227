/*
 * Binds the views of FollowerDetailActivity's layout to its fields and routes clicks on the
 * blacklist button to editBlacklist; reset clears those same fields again.
 */
package com.zalrelio.spottr;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import de.hdodenhof.circleimageview.CircleImageView;

public class FollowerDetailActivity$$ViewInjector {
    /**
     * Each view is looked up by id through the finder, and the description string is what
     * ButterKnife reports if that required view is missing from the layout.
     */
    public static void inject(ButterKnife.Finder finder, final com.zalrelio.spottr.FollowerDetailActivity target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.followerdetail_checkbox_forbidden, "field 'forbidden'");
        target.forbidden = (CheckBox) view;
        view = finder.findRequiredView(source, R.id.followerdetail_image, "field 'image'");
        target.image = (CircleImageView) view;
        view = finder.findRequiredView(source, R.id.followerdetail_name, "field 'name'");
        target.name = (TextView) view;
        view = finder.findRequiredView(source, R.id.test, "field 'blacklistButton' and method 'editBlacklist'");
        target.blacklistButton = (Button) view;
        // The debouncing listener drops repeated clicks that arrive in quick succession, so a
        // double tap opens the dialog only once.
        view.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override public void doClick(
                            View p0) {
                        target.editBlacklist();
                    }
                });
    }

    /**
     * This nulls every field that inject assigned, so the activity no longer holds the views.
     */
    public static void reset(com.zalrelio.spottr.FollowerDetailActivity target) {
        target.forbidden = null;
        target.image = null;
        target.name = null;
        target.blacklistButton = null;
    }
}
