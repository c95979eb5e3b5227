/*
 * Static helpers that read and write Follow rows through the FollowDao of the application's shared
 * greenDAO session; no state lives here. Each call looks up the DAO again through getFollowDao, so
 * callers need only a context whose application is Spottr. A row links a FromUserId to a ToUserId.
 * Queries select either side of that link, and lists come back newest LastActive first.
 */
package greendao;

import android.content.Context;

import com.zalrelio.spottr.MainActivity;
import com.zalrelio.spottr.Spottr;

import java.util.List;

public class FollowRepository {

    /**
     * Replaces any stored row with the same key, so saving an existing follow again overwrites it.
     */
    public static void insertOrUpdate(Context context, Follow follow) {
        getFollowDao(context).insertOrReplace(follow);
    }

    public static void clearFollows(Context context) {
        getFollowDao(context).deleteAll();
    }

    public static void deleteFollowWithId(Context context, String followId) {
        // Loads the entity by key first, because the DAO delete here takes an entity rather than
        // an id.
        getFollowDao(context).delete(getFollowForId(context, followId));
    }

    /**
     * Removes every row the user created in one SQL delete; instances already cached in the
     * session stay attached.
     */
    public static void deleteAllChatFollows(MainActivity context, String currentUser) {
        getFollowDao(context).queryBuilder()
                .where(FollowDao.Properties.FromUserId.eq(currentUser))
                .buildDelete()
                .executeDeleteWithoutDetachingEntities();
    }

    /**
     * Same bulk delete as above, but matches rows that point at the user.
     */
    public static void deleteAllFollowers(MainActivity context, String currentUser) {
        getFollowDao(context).queryBuilder()
                .where(FollowDao.Properties.ToUserId.eq(currentUser))
                .buildDelete()
                .executeDeleteWithoutDetachingEntities();
    }

    public static List<Follow> getAllFollows(Context context) {
        return getFollowDao(context).loadAll();
    }

    public static Follow getFollowWithToUser(Context context, String toUserId) {
        // greenDAO's unique() returns null when nothing matches and throws when more than one row
        // matches this ToUserId.
        return getFollowDao(context).queryBuilder().where(FollowDao.Properties.ToUserId.eq(toUserId)).unique();
    }

    public static List<Follow> getChatFollows(Context context, String currentUserId) {
        return getFollowDao(context).queryBuilder()
                .where(FollowDao.Properties.FromUserId.eq(currentUserId))
                .orderDesc(FollowDao.Properties.LastActive)
                .list();
    }

    public static List<Follow> getFollowers(Context context, String currentUserId) {
        return getFollowDao(context).queryBuilder()
                .where(FollowDao.Properties.ToUserId.eq(currentUserId))
                .orderDesc(FollowDao.Properties.LastActive)
                .list();
    }

    public static Follow getFollowForId(Context context, String followId) {
        return getFollowDao(context).load(followId);
    }

    /**
     * The cast requires the application object to be Spottr; any other application class throws
     * ClassCastException here.
     */
    private static FollowDao getFollowDao(Context context) {
        return ((Spottr) context.getApplicationContext())
                .getDaoSession()
                .getFollowDao();
    }


    /*
     * Used by the widget.
     * */
    public static List<Follow> getWidgetFollows(Context context, String currentUserId) {
        // Keeps the user's own follows that have the widget flag set and are not marked forbidden,
        // newest activity first; ListProvider shows them in this order.
        return getFollowDao(context).queryBuilder()
                .where(FollowDao.Properties.FromUserId.eq(currentUserId), FollowDao.Properties.Widget.eq(true), FollowDao.Properties.Forbidden.notEq(true))
                .orderDesc(FollowDao.Properties.LastActive)
                .list();
    }
}
