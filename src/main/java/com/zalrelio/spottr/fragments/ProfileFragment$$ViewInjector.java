/*
 * Connects ProfileFragment to an inflated layout. inject looks up each view by id through the
 * finder, casts five of them into the fragment's fields and attaches click listeners to three more
 * that call crop, getFacebookProfilePicture and save. reset nulls the five field references but
 * leaves the click listeners on the views. Because the fields and handlers are package-private,
 * this class must live in the fragment's package.
 */
package com.zalrelio.spottr.fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.zalrelio.spottr.R;

public class ProfileFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.zalrelio.spottr.fragments.ProfileFragment target, Object source) {
    View view;
    // findRequiredView fails instead of returning null when the id is absent, and the description
    // string names the member in that failure.
    view = finder.findRequiredView(source, R.id.settings_ownimage, "field 'image'");
    target.image = (de.hdodenhof.circleimageview.CircleImageView) view;
    view = finder.findRequiredView(source, R.id.settings_username, "field 'username'");
    target.username = (android.widget.EditText) view;
    view = finder.findRequiredView(source, R.id.settings_email, "field 'email'");
    target.email = (android.widget.EditText) view;
    view = finder.findRequiredView(source, R.id.settings_defaultspotname, "field 'defspotname'");
    target.defspotname = (android.widget.EditText) view;
    view = finder.findRequiredView(source, R.id.settings_defaultspotstatus, "field 'defspotstatus'");
    target.defspotstatus = (android.widget.EditText) view;
    view = finder.findRequiredView(source, R.id.settings_loadstorageimage, "method 'crop'");
    // ButterKnife's debouncing listener drops a click that arrives while a previous click is still
    // being dispatched, so one tap calls the handler once.
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(android.view.View p0) {
          target.crop();
        }
      });
    view = finder.findRequiredView(source, R.id.settings_loadfbimage, "method 'getFacebookProfilePicture'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(android.view.View p0) {
          target.getFacebookProfilePicture();
        }
      });
    view = finder.findRequiredView(source, R.id.settings_save, "method 'save'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(android.view.View p0) {
          target.save();
        }
      });
  }

  /**
   * Only the injected fields are cleared, so the fragment stops referencing the destroyed views.
   */
  public static void reset(com.zalrelio.spottr.fragments.ProfileFragment target) {
    target.image = null;
    target.username = null;
    target.email = null;
    target.defspotname = null;
    target.defspotstatus = null;
  }
}
