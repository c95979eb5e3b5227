/*
 * Reads and writes User rows through the User DAO of the DAO session that the Spottr application
 * object holds; getUserDao reaches it by casting the context's application context.
 */
package greendao;

import android.content.Context;

import com.zalrelio.spottr.Spottr;

/**
 * Handles database interaction.
 * Abstracted with repository pattern.
 */
public class UserRepository {

    public static void insertOrUpdate(Context context, User user) {
        // A user whose id is already stored replaces that row.
        getUserDao(context).insertOrReplace(user);
    }

    public static User getUserForId(Context context, String userId) {
        return getUserDao(context).load(userId);
    }

    private static UserDao getUserDao(Context context) {
        return ((Spottr) context.getApplicationContext())
                .getDaoSession()
                .getUserDao();
    }
}
