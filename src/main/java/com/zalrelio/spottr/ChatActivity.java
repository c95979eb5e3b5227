/*
 * Shows the chat with one other user. onResume reads the "id" extra, loads that Follow record and
 * its partner user, fills the toolbar, and appends stored messages to messageList, which
 * ChatAdapter renders. Sending stores the message locally, appends it, updates the follow's
 * last-active time and pushes it to the partner's Parse channel. While the screen is resumed, a
 * receiver for NEW_CHAT_MESSAGE reloads newer messages when they come from the open partner.
 * setToolbar must run before anything that reads follow or toUser, and the receiver is registered
 * in onResume and unregistered in onPause.
 */
package com.zalrelio.spottr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zalrelio.spottr.util.Helper;
import com.parse.ParseException;
import com.parse.ParsePush;
import com.parse.ParseUser;
import com.parse.SendCallback;

import de.hdodenhof.circleimageview.CircleImageView;

import github.ankushsachdeva.emojicon.EmojiconGridView;
import github.ankushsachdeva.emojicon.EmojiconTextView;
import github.ankushsachdeva.emojicon.EmojiconsPopup;
import github.ankushsachdeva.emojicon.emoji.Emojicon;

import greendao.Follow;
import greendao.FollowRepository;
import greendao.Message;
import greendao.MessageRepository;
import greendao.User;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ChatActivity extends AppCompatActivity {

    String TAG = "ChatActivity";
    ChatActivity context = this;

    ChatAdapter adapter;
    User toUser;
    Follow follow;

    /**
     * Shared by ChatAdapter and loadConversationList; it is only appended to or cleared, and kept
     * in time order.
     */
    private ArrayList<Message> messageList = new ArrayList<>();
    boolean reload = true;

    @InjectView(R.id.toolbar)
    Toolbar toolbar;
    @InjectView(R.id.chat_root)
    View root;
    @InjectView(R.id.chat_toolbar_image)
    CircleImageView image;
    @InjectView(R.id.chat_toolbar_name)
    TextView name;
    @InjectView(R.id.chat_toolbar_spotname)
    TextView spotname;
    @InjectView(R.id.chat_toolbar_spotstatus)
    TextView spotstatus;
    @InjectView(R.id.chat_edittext)
    EditText message_editText;
    @InjectView(R.id.chat_listview)
    ListView listView;
    @InjectView(R.id.chat_emojibutton)
    ImageView emojiButton;

    @OnClick(R.id.chat_settings_image)
    void openSettingsPopUp() {
        final SharedPreferences preferences = context.getSharedPreferences(Helper.SHAREDPREFS, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        final String id = getIntent().getStringExtra("id");
        // Unset keys read as false for activity pushes and true for chat pushes, so with nothing
        // stored preselected is {1}; if both read false, preselected stays null and no item is
        // checked.
        boolean pushSet = preferences.getBoolean(id + Helper.SHAREDPREFSNOTIFICATION, false);
        boolean chatPushSet = preferences.getBoolean(id + Helper.SHAREDPREFSCHATNOTIFICATION, true);
        Integer[] preselected = null;
        if(pushSet == true && chatPushSet == true) {
            preselected = new Integer[]{0, 1};
        } else if(pushSet == true) {
            preselected = new Integer[]{0};
        } else if(chatPushSet == true) {
            preselected = new Integer[]{1};
        }

        new MaterialDialog.Builder(this)
                .title(R.string.notification)
                .items(R.array.chat_notification)
                .itemsCallbackMultiChoice(preselected, new MaterialDialog.ListCallbackMultiChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {

                        boolean activitypush = true;
                        boolean chatpush = true;

                        // Each checked index writes its key as true and clears its flag; a flag
                        // still true afterwards writes false, so which = {1} stores activity
                        // pushes false and chat pushes true.
                        for(int i=0; i<which.length; i++) {
                            if(which[i] == 0) {
                                activitypush = false;
                                editor.putBoolean(id + Helper.SHAREDPREFSNOTIFICATION, true);
                            } else if(which[i] == 1) {
                                chatpush = false;
                                editor.putBoolean(id + Helper.SHAREDPREFSCHATNOTIFICATION, true);
                            }
                        }
                        if(activitypush) {
                            editor.putBoolean(id + Helper.SHAREDPREFSNOTIFICATION, false);
                        }

                        if(chatpush) {
                            editor.putBoolean(id + Helper.SHAREDPREFSCHATNOTIFICATION, false);
                        }
                        // commit writes the preferences synchronously on the UI thread before the
                        // callback returns.
                        editor.commit();

                        return true;
                    }
                })
                .positiveText(R.string.save)
                .show();
    }



    @OnClick(R.id.chat_send)
    void sendMessage() {
        // An empty field sends nothing and leaves the list untouched.
        if(message_editText.length() != 0) {
            final String text = message_editText.getText().toString();
            // Depends on toUser and follow having been set by setToolbar in onResume; the sender
            // is the current Parse user and the time is now.
            final Message message = new Message(toUser.getId(), ParseUser.getCurrentUser().getObjectId(), "type_text", text, new Date());
            MessageRepository.insertOrUpdate(context, message);
            // Appending with the current time keeps the last entry the newest, which
            // loadConversationList uses as its lower bound.
            messageList.add(message);
            adapter.notifyDataSetChanged();

            // Both the millisecond value and a "yyyy-MM-dd HH:mm:ss" string in the device's
            // default time zone go into the push.
            long datelong = message.getCreatedAt().getTime();
            Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String datestring = formatter.format(message.getCreatedAt());

            // Recording the send time on the follow and saving it keeps the follow's last activity
            // in step with this message.
            follow.setLastActive(message.getCreatedAt());
            FollowRepository.insertOrUpdate(context, follow);

            JSONObject json = new JSONObject();
            try {
                json.put("type", Helper.PUSH_NEW_MESSAGE);
                json.put("action", "com.zalrelio.spottr.PUSH");
                json.put("message_type", "type_text");
                json.put("followid", follow.getId());
                json.put("from", ParseUser.getCurrentUser().getObjectId());
                json.put("name", ParseUser.getCurrentUser().getString(Helper.USER_NAME));
                json.put("message", text);
                json.put("date", datestring);
                json.put("datelong", datelong);

                ParsePush push = new ParsePush();
                // Each user is reached through a channel named "user_" plus their id.
                push.setChannel("user_" + toUser.getId());
                push.setData(json);
                // The outcome is only logged; the message is already stored locally and shown
                // whether or not the push goes out.
                push.sendInBackground(new SendCallback() {
                    @Override
                    public void done(ParseException e) {
                        if(e != null) {
                            Timber.tag(TAG).d(e.getMessage());
                        } else {
                            Timber.tag(TAG).d("chat message/push was sent");
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The field is cleared only after the message is stored and the push is queued, even
            // when building the JSON fails.
            message_editText.getText().clear();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        Timber.d("onNewIntent id: " + intent.getStringExtra("id"));
        Timber.d("onNewIntent id: " + getIntent().getStringExtra("id"));
        // Later getIntent() calls, including setToolbar() in onResume, read the new "id", and
        // onResume loads that conversation from its start.
        setIntent(intent);
        // Without clearing, the last message of the previous partner would become the time bound
        // for the next load.
        messageList.clear();
        adapter.notifyDataSetChanged();
        super.onNewIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        // Injection needs the layout set above, or the view lookups would fail.
        ButterKnife.inject(this);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        adapter = new ChatAdapter();
        listView.setAdapter(adapter);
        // Created once here and reused by every onResume/onPause register and unregister pair.
        newChatItemReceiver = new NewChatItemReceiver();
        setupEmoji();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // setToolbar sets follow and toUser, which the load and the message-count reset below both
        // read.
        setToolbar();
        loadConversationList();
        follow.setMessageCount(0);
        FollowRepository.insertOrUpdate(context, follow);

        IntentFilter filter = new IntentFilter(NEW_CHAT_MESSAGE);
        // For ordered broadcasts, higher priority receivers run first; with abortBroadcast in the
        // receiver this lets the open chat consume a message before lower-priority receivers see
        // it.
        filter.setPriority(3);
        registerReceiver(newChatItemReceiver, filter);
    }

    private void setToolbar() {
        String id = getIntent().getStringExtra("id");
        follow = FollowRepository.getFollowForId(context, id);
        toUser = follow.getTo();
        boolean isBlackList = false;

        // The blacklist is a JSON array of objects with an "id"; if the partner's current spot id
        // is listed, the default spot name and status are shown instead. For example, [{"id":"a"}]
        // with getSpot() "a" shows getDefspotname(). Malformed JSON is logged and treated as not
        // blacklisted.
        String blacklist = follow.getBlacklist();
        try {
            JSONArray array = new JSONArray(blacklist);
            for (int j = 0; j < array.length(); j++) {
                JSONObject json = array.getJSONObject(j);
                String spotid = json.getString("id");
                if (spotid.equals(toUser.getSpot())) {
                    isBlackList = true;
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Helper.setImageView(context, toUser, image);
        name.setText(toUser.getName());
        if(isBlackList) {
            spotname.setText(toUser.getDefspotname());
            spotstatus.setText(toUser.getDefspotstatus());
        } else {
            spotname.setText(toUser.getSpotname());
            spotstatus.setText(toUser.getSpotstatus());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here balances the registration in onResume, so a paused chat gets no
        // broadcasts.
        unregisterReceiver(newChatItemReceiver);
    }

    public class ChatAdapter extends BaseAdapter {
        ArrayList<String> headers = new ArrayList<>();

        public ChatAdapter() {

        }

        @Override
        public int getCount() {
            return messageList.size();
        }

        @Override
        public Message getItem(int pos) {
            return messageList.get(pos);
        }

        @Override
        public long getItemId(int position) {
            // Rows are identified by position, matching their index in messageList.
            return position;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            final Message message = getItem(pos);
            View v;

            // String.matches treats the current user's id as a pattern against the whole sender
            // id; equal ids without regex characters pick the sent layout, others the received
            // one.
            if(message.getFromUserId().matches(ParseUser.getCurrentUser().getObjectId())) {
                // convertView is ignored, so every call inflates a new row.
                v = getLayoutInflater().inflate(R.layout.chat_item_sent, null);
            } else {
                v = getLayoutInflater().inflate(R.layout.chat_item_received, null);
            }

            EmojiconTextView text = (EmojiconTextView) v.findViewById(R.id.chat_item_text);
            text.setText(message.getText());
            Date date = message.getCreatedAt();
            // Minutes under ten get a leading zero, so 9:05 shows "9:05" instead of "9:5"; hours
            // are not padded. Both come from the deprecated Date getters in the default time zone.
            if(date.getMinutes() < 10) {
                ((TextView) v.findViewById(R.id.chat_item_date)).setText(date.getHours() + ":0" + date.getMinutes());
            } else {
                ((TextView) v.findViewById(R.id.chat_item_date)).setText(date.getHours() + ":" + date.getMinutes());
            }

            return  v;
        }
    }

    private void loadConversationList() {
        // With no partner loaded nothing is fetched and the list stays as it is.
        if(toUser != null) {
            follow.setMessageCount(0);
            FollowRepository.insertOrUpdate(context, follow);

            List<Message> newMessageList;
            // When messages are already loaded, the query also gets the createdAt of the last one,
            // and the results are appended. The list must stay in time order for that last entry
            // to be the newest.
            if (messageList.size() > 0) {
                // Only messages from the last loaded message's time onward are asked for, and they
                // are appended after it.
                newMessageList = MessageRepository.getAllMessages(context, ParseUser.getCurrentUser().getObjectId(), toUser.getId(), messageList.get(messageList.size() - 1).getCreatedAt());
            } else {
                newMessageList = MessageRepository.getAllMessages(context, ParseUser.getCurrentUser().getObjectId(), toUser.getId());
            }

            messageList.addAll(newMessageList);
            adapter.notifyDataSetChanged();
        }

    }

    private void setupEmoji() {
        // The popup is anchored at the chat's root view.
        final EmojiconsPopup popup = new EmojiconsPopup(root, this);
        // Sizes the popup to match the soft keyboard's height.
        popup.setSizeForSoftKeyboard();
        // set listeners
        popup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {
            @Override
            public void onEmojiconClicked(Emojicon emoji) {
                message_editText.append(emoji.getEmoji());
            }
        });

        // Backspace listener for emojicon
        popup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {
            @Override
            public void onEmojiconBackspaceClicked(View v) {
                // A synthetic delete key press makes the EditText remove the character before the
                // cursor, as the keyboard's delete key would.
                KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                message_editText.dispatchKeyEvent(event);
            }
        });

// Handling dismiss event.

        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Any dismissal, by the button or by the keyboard closing, puts the button's first
                // icon back.
                changeEmojiKeyboardIcon(emojiButton, R.drawable.ic_keyboard_alt_grey600_24dp);

            }
        });
        popup.setOnSoftKeyboardOpenCloseListener(new EmojiconsPopup.OnSoftKeyboardOpenCloseListener() {

            @Override
            public void onKeyboardOpen(int keyBoardHeight) {

            }

            @Override
            public void onKeyboardClose() {
                // When the keyboard closes the popup is dismissed too, which also resets the icon
                // through the dismiss listener.
                if (popup.isShowing())
                    popup.dismiss();
            }
        });

        // set listeners
        popup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {
            @Override
            public void onEmojiconClicked(Emojicon emoji) {
                message_editText.append(emoji.getEmoji());
            }
        });

        // Backspace listener for emojicon
        popup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {
            @Override
            public void onEmojiconBackspaceClicked(View v) {
                KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                message_editText.dispatchKeyEvent(event);
            }
        });

        emojiButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button toggles: it shows the popup when hidden and dismisses it when
                // showing.
                if (!popup.isShowing()) {

                    //If keyboard is visible, simply show the emoji popup
                    if (popup.isKeyBoardOpen()) {
                        popup.showAtBottom();
                        changeEmojiKeyboardIcon(emojiButton, R.drawable.ic_keyboard_grey600_24dp);
                    }

                    //else, open the text keyboard first and immediately after that show the emoji popup
                    else {
                        // The field has to be focusable and focused for showSoftInput to open the
                        // keyboard for it.
                        message_editText.setFocusableInTouchMode(true);
                        message_editText.requestFocus();
                        popup.showAtBottomPending();
                        final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.showSoftInput(message_editText, InputMethodManager.SHOW_IMPLICIT);
                        changeEmojiKeyboardIcon(emojiButton, R.drawable.ic_keyboard_grey600_24dp);
                    }
                } else {
                    popup.dismiss();
                }
            }
        });
    }

    private void changeEmojiKeyboardIcon(ImageView iconToBeChanged, int drawableResourceId) {
        iconToBeChanged.setImageResource(drawableResourceId);
    }


    NewChatItemReceiver newChatItemReceiver;

    /**
     * The intent action that the receiver filters on and checks again in onReceive.
     */
    public static String NEW_CHAT_MESSAGE = "com.zalrelio.spottr.NEW_CHAT_MESSAGE";

    class NewChatItemReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(NEW_CHAT_MESSAGE)) {
                // With no signed-in user or no partner loaded the broadcast is ignored and goes on
                // to other receivers.
                if (ParseUser.getCurrentUser() != null && toUser != null) {
                    // The "userid" extra is compared with matches, so only a message from the open
                    // partner triggers a reload of newer messages.
                    if (toUser.getId().matches(intent.getStringExtra("userid"))) {
                        Timber.d("new message through broadcast in ChatActvity");
                        loadConversationList();
                        // Stops the ordered broadcast here so receivers of lower priority do not
                        // also handle a message already shown.
                        abortBroadcast();
                    }
                }
            }
        }
    }
}
