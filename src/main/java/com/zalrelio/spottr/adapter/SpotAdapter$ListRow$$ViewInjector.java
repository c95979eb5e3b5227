/*
 * Binds a SpotAdapter.ListRow's image field to the row_spot_image view found in source, and sets
 * it back to null on reset.
 */
package com.zalrelio.spottr.adapter;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.zalrelio.spottr.R;

public class SpotAdapter$ListRow$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.zalrelio.spottr.adapter.SpotAdapter.ListRow target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.row_spot_image, "field 'image'");
    target.image = (ImageView) view;
  }

  public static void reset(com.zalrelio.spottr.adapter.SpotAdapter.ListRow target) {
    target.image = null;
  }
}
