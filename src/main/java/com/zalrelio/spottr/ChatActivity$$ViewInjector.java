/*
 * Connects a ChatActivity to the views of its layout and to two click handlers. inject looks up
 * nine views by id, casts them to their field types and stores them on the activity, then puts
 * listeners on the settings image and the send button that call openSettingsPopUp and sendMessage.
 * It must run after the activity's layout is set, which ChatActivity does right after
 * setContentView. reset clears only the nine view fields.
 */
package com.zalrelio.spottr;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import de.hdodenhof.circleimageview.CircleImageView;

public class ChatActivity$$ViewInjector {
  /**
   * Each lookup passes a text naming the field or method the view is for, so the finder can name
   * it when the id is not in the layout.
   */
  public static void inject(ButterKnife.Finder finder, final ChatActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.chat_root, "field 'root'");
    target.root = view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = (Toolbar) view;
    view = finder.findRequiredView(source, R.id.chat_toolbar_image, "field 'image'");
    target.image = (CircleImageView) view;
    view = finder.findRequiredView(source, R.id.chat_toolbar_name, "field 'name'");
    target.name = (TextView) view;
    view = finder.findRequiredView(source, R.id.chat_toolbar_spotname, "field 'spotname'");
    target.spotname = (TextView) view;
    view = finder.findRequiredView(source, R.id.chat_toolbar_spotstatus, "field 'spotstatus'");
    target.spotstatus = (TextView) view;
    view = finder.findRequiredView(source, R.id.chat_edittext, "field 'message_editText'");
    target.message_editText = (EditText) view;
    view = finder.findRequiredView(source, R.id.chat_listview, "field 'listView'");
    target.listView = (ListView) view;
    view = finder.findRequiredView(source, R.id.chat_emojibutton, "field 'emojiButton'");
    target.emojiButton = (ImageView) view;
    view = finder.findRequiredView(source, R.id.chat_settings_image, "method 'openSettingsPopUp'");
    // DebouncingOnClickListener drops a click that closely follows another, so a quick double tap
    // opens one dialog rather than two.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.openSettingsPopUp();
        }
      });
    view = finder.findRequiredView(source, R.id.chat_send, "method 'sendMessage'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.sendMessage();
        }
      });
  }

  /**
   * Only the view fields are nulled; the click listeners set by inject stay on their views and
   * still call into the target.
   */
  public static void reset(ChatActivity target) {
    target.root = null;
    target.toolbar = null;
    target.image = null;
    target.name = null;
    target.spotname = null;
    target.spotstatus = null;
    target.message_editText = null;
    target.listView = null;
    target.emojiButton = null;
  }
}
