/*
 * Static helpers for Message rows, resolved each call through the Spottr application's greenDAO
 * session. The conversation queries put both user ids in one list and match it against sender and
 * receiver alike. The result is messages in either direction, oldest first, capped at 100. A
 * second overload adds a date floor so only newer messages are fetched.
 */
package greendao;

import android.content.Context;

import com.zalrelio.spottr.MainActivity;
import com.zalrelio.spottr.Spottr;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Handles database interaction.
 * Abstracted with repository pattern.
 */
public class MessageRepository {

    public static void insertOrUpdate(Context context, Message message) {
        getMessageDao(context).insertOrReplace(message);
    }

    public static void clearMessages(Context context) {
        getMessageDao(context).deleteAll();
    }

    public static List<Message> getAllMessages(Context context, String otherUserId, String
            currentUserId) {

        // With ids A and B, both IN filters match A→B and B→A, and also A→A or B→B.
        List<String> user = new ArrayList<>();
        user.add(otherUserId);
        user.add(currentUserId);

        // The ascending sort is applied before limit(100), so when a conversation holds more than
        // 100 messages this returns the 100 oldest.
        return getMessageDao(context).queryBuilder().where(MessageDao.Properties.FromUserId.in
                (user), MessageDao.Properties.ToUserId.in(user)).orderAsc(MessageDao.Properties
                .CreatedAt).limit(100).list();
    }

    public static List<Message> getAllMessages(Context context, String otherUserId, String
            currentUserId, Date lastMessageDate) {

        List<String> user = new ArrayList<>();
        user.add(otherUserId);
        user.add(currentUserId);

        // gt is strictly greater, so a message stamped exactly at lastMessageDate is not returned
        // again.
        return getMessageDao(context).queryBuilder().where(MessageDao.Properties.FromUserId.in
                (user), MessageDao.Properties.ToUserId.in(user), MessageDao
                .Properties.CreatedAt.gt(lastMessageDate)).orderAsc(MessageDao.Properties
                .CreatedAt).limit(100).list();
    }

    public static List<Message> getAllMessages(Context context) {
        return getMessageDao(context).loadAll();
    }

    private static MessageDao getMessageDao(Context context) {
        return ((Spottr) context.getApplicationContext())
                .getDaoSession()
                .getMessageDao();
    }

    /**
     * Only one direction counts: messages the other user sent to the current user, newest first,
     * limited to one row.
     */
    public static Message getLastMessageFromThisUser(MainActivity context, String otherUserId, String currentUserId) {
        List<Message> messages = getMessageDao(context)
                .queryBuilder()
                .where(MessageDao.Properties.FromUserId.eq(otherUserId), MessageDao.Properties.ToUserId.eq(currentUserId))
                .orderDesc(MessageDao.Properties.CreatedAt)
                .limit(1)
                .list();
        // Returns null when the other user has sent nothing.
        return messages.size() > 0 ? messages.get(0) : null;
    }
}
