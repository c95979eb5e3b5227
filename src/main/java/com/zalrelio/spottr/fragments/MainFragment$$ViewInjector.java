/*
 * Binds MainFragment's view fields and click handlers to the views of its inflated layout, and
 * clears those fields again. inject looks up each required view by id inside source, casts it to
 * the field's declared type, and for ids tied to a handler attaches a debounced listener that
 * calls that fragment method. MainFragment calls inject in onCreateView before it touches any
 * bound field, and calls reset from onDestroyView, after which the fields stay null until the next
 * inject.
 */
package com.zalrelio.spottr.fragments;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.zalrelio.spottr.R;

import de.hdodenhof.circleimageview.CircleImageView;

import github.ankushsachdeva.emojicon.EmojiconTextView;

/**
 * Holds no state of its own; both methods act only on the target passed in.
 */
public class MainFragment$$ViewInjector {
  /**
   * source is the root view inflated from fragment_main. Each lookup fails, naming the quoted
   * field or method, if its id is missing from that layout. Every id below must therefore exist
   * there.
   */
  public static void inject(ButterKnife.Finder finder, final MainFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.swipe_container, "field 'swipeLayout'");
    target.swipeLayout = (SwipeRefreshLayout) view;
    view = finder.findRequiredView(source, R.id.swipeRefreshLayout_emptyView, "field 'swipeLayout_empty'");
    target.swipeLayout_empty = (SwipeRefreshLayout) view;
    view = finder.findRequiredView(source, R.id.fragment_main_fabmenu, "field 'fab_menu'");
    target.fab_menu = (FloatingActionsMenu) view;
    view = finder.findRequiredView(source, R.id.fragment_main_listview, "field 'listView'");
    target.listView = (ObservableListView) view;
    view = finder.findRequiredView(source, R.id.fragment_main_myspotname, "field 'mSpotname'");
    target.mSpotname = (EmojiconTextView) view;
    view = finder.findRequiredView(source, R.id.fragment_main_myspotstatus, "field 'mSpotstatus'");
    target.mSpotstatus = (EmojiconTextView) view;
    view = finder.findRequiredView(source, R.id.fragment_main_myimage, "field 'mImage'");
    target.mImage = (CircleImageView) view;
    view = finder.findRequiredView(source, R.id.fragment_main_fab_layer, "field 'fab_layer' and method 'collapseFab'");
    target.fab_layer = view;
    // Debounced listeners drop a repeat click that arrives before the main thread has finished
    // handling the previous one.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View view) {
          target.collapseFab();
        }
      });
    // This id has only a click binding, so no field keeps the view.
    view = finder.findRequiredView(source, R.id.empty, "method 'invite'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View view) {
          target.invite();
        }
      });
    view = finder.findRequiredView(source, R.id.fragment_main_addSpot, "method 'addGeoSpot'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View view) {
          target.addGeoSpot();
        }
      });
    view = finder.findRequiredView(source, R.id.fragment_main_addWlanSpot, "method 'addWlanSpot'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View view) {
          target.addWlanSpot();
        }
      });
    view = finder.findRequiredView(source, R.id.fragment_main_fab_addFriend, "method 'addFriend'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View view) {
          target.addFriend();
        }
      });
    view = finder.findRequiredView(source, R.id.fragment_main_editstatus, "method 'editStatusManually'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View view) {
          target.editStatusManually();
        }
      });
  }

  /**
   * Clears the eight view fields. The click listeners set by inject stay on their views.
   */
  public static void reset(MainFragment target) {
    target.swipeLayout = null;
    target.swipeLayout_empty = null;
    target.fab_menu = null;
    target.listView = null;
    target.mSpotname = null;
    target.mSpotstatus = null;
    target.mImage = null;
    target.fab_layer = null;
  }
}
