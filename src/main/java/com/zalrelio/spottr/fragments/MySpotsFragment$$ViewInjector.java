/*
 * Binds MySpotsFragment's pager and tab strip by resource id, casting each view to its field type.
 */
package com.zalrelio.spottr.fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.zalrelio.spottr.R;

public class MySpotsFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final MySpotsFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.pager, "field 'pager'");
    target.pager = (android.support.v4.view.ViewPager) view;
    view = finder.findRequiredView(source, R.id.tabs, "field 'tabs'");
    target.tabs = (com.zalrelio.spottr.util.SlidingTabLayout) view;
  }

  /**
   * Nulls both fields so the fragment holds no views after its view is destroyed.
   */
  public static void reset(MySpotsFragment target) {
    target.pager = null;
    target.tabs = null;
  }
}
