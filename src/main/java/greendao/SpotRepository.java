/*
 * Static helpers for Spot rows through the Spottr application's greenDAO session. The DAO is
 * fetched again on each call. Lookups go by key or by the Type column, and typed lists are sorted
 * by name.
 */
package greendao;

import android.content.Context;

import com.zalrelio.spottr.MainActivity;
import com.zalrelio.spottr.Spottr;

import java.util.List;

/**
 * Handles database interaction.
 * Abstracted with repository pattern.
 */
public class SpotRepository {

    public static void insertOrUpdate(Context context, Spot spot) {
        getSpotDao(context).insertOrReplace(spot);
    }

    public static void clearSpots(Context context) {
        getSpotDao(context).deleteAll();
    }

    public static void deleteSpotWithId(Context context, String spotId) {
        // The spot is loaded by key first, because the DAO delete here takes the entity.
        getSpotDao(context).delete(getSpotForId(context, spotId));
    }

    public static List<Spot> getAllSpots(Context context) {
        return getSpotDao(context).loadAll();
    }

    public static Spot getSpotForId(Context context, String spotId) {
        return getSpotDao(context).load(spotId);
    }

    private static SpotDao getSpotDao(Context context) {
        return ((Spottr) context.getApplicationContext())
                .getDaoSession()
                .getSpotDao();
    }

    /**
     * Matches only rows whose Type is exactly "location", sorted A to Z by name.
     */
    public static List<Spot> getAllLocationSpots(MainActivity context) {
        return getSpotDao(context).queryBuilder().where(SpotDao.Properties.Type.eq("location")).orderAsc(SpotDao.Properties.Name).list();
    }

    /**
     * Same as above, but for Type "wifi".
     */
    public static List<Spot> getAllWifiSpots(MainActivity context) {
        return getSpotDao(context).queryBuilder().where(SpotDao.Properties.Type.eq("wifi")).orderAsc(SpotDao.Properties.Name).list();
    }
}
