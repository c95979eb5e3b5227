/*
 * Binds a DrawerAdapter.ListRow's image and name fields to the row_drawer_image and
 * row_drawer_text views found in source, and clears them again on reset.
 */
package com.zalrelio.spottr.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.zalrelio.spottr.R;

public class DrawerAdapter$ListRow$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.zalrelio.spottr.adapter.DrawerAdapter.ListRow target, Object source) {
    View view;
    // The description string names the field when the required view is not found.
    view = finder.findRequiredView(source, R.id.row_drawer_image, "field 'image'");
    target.image = (ImageView) view;
    view = finder.findRequiredView(source, R.id.row_drawer_text, "field 'name'");
    target.name = (TextView) view;
  }

  public static void reset(com.zalrelio.spottr.adapter.DrawerAdapter.ListRow target) {
    target.image = null;
    target.name = null;
  }
}
