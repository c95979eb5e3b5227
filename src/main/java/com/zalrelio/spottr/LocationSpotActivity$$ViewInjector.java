/*
 * Binds the views of the LocationSpotActivity layout to its fields and wires its click handlers,
 * using the ButterKnife finder to look each view up by id in the given source. Every lookup is
 * required, and the finder fails when a view is absent, so inject must run after the layout is
 * set. Each click goes through a DebouncingOnClickListener that calls the matching activity method
 * from doClick. reset nulls the five view fields again.
 */
package com.zalrelio.spottr;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.getbase.floatingactionbutton.FloatingActionButton;

public class LocationSpotActivity$$ViewInjector {
  public static void inject(final ButterKnife.Finder finder, final LocationSpotActivity target, Object source) {
    View view;
    // The description string names the field and method bound here, and it appears in the error
    // when the view is absent.
    view = finder.findRequiredView(source, R.id.fragment_newspot_search, "field 'floatingActionButton' and method 'showSearchDialog'");
    target.floatingActionButton = (FloatingActionButton) view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.showSearchDialog();
        }
      });
    target.radiusSeekbar = (SeekBar) finder.findRequiredView(source, R.id.spots_fragment_radiusSeekbar, "field 'radiusSeekbar'");
    view = finder.findRequiredView(source, R.id.spots_fragment_name, "field 'name'");
    target.name = (EditText) view;
    view = finder.findRequiredView(source, R.id.spots_fragment_status, "field 'status'");
    target.status = (EditText) view;
    view = finder.findRequiredView(source, R.id.spots_fragment_delete, "field 'delete' and method 'deleteSpot'");
    target.delete = (Button) view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.deleteSpot();
        }
      });
    // The save button only gets a listener and is stored in no field, so reset has nothing to
    // clear for it.
    view = finder.findRequiredView(source, R.id.spots_fragment_saveSpot, "method 'saveSpot'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.saveSpot();
        }
      });
  }

  public static void reset(LocationSpotActivity target) {
    target.floatingActionButton = null;
    target.radiusSeekbar = null;
    target.name = null;
    target.status = null;
    target.delete = null;
  }
}
