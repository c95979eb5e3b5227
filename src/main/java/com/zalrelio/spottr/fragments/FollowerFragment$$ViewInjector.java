/*
 * Binds FollowerFragment's two swipe layouts and its list view by resource id, casting each found
 * view to the field's type, and wires a click on the empty view to invite(); reset nulls the three
 * view fields again.
 */
package com.zalrelio.spottr.fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.zalrelio.spottr.R;

public class FollowerFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final FollowerFragment target, Object source) {
    View view;
    // The quoted text names the target in the error raised when a required view is missing.
    view = finder.findRequiredView(source, R.id.swipe_container, "field 'swipeLayout'");
    target.swipeLayout = (android.support.v4.widget.SwipeRefreshLayout) view;
    view = finder.findRequiredView(source, R.id.swipeRefreshLayout_emptyView, "field 'swipeLayout_empty'");
    target.swipeLayout_empty = (android.support.v4.widget.SwipeRefreshLayout) view;
    view = finder.findRequiredView(source, R.id.fragment_follower_list, "field 'listView'");
    target.listView = (android.widget.ListView) view;
    view = finder.findRequiredView(source, R.id.empty, "method 'invite'");
    // The debouncing listener drops rapid repeat clicks before they reach invite().
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.invite();
        }
      });
  }

  public static void reset(FollowerFragment target) {
    target.swipeLayout = null;
    target.swipeLayout_empty = null;
    target.listView = null;
  }
}
