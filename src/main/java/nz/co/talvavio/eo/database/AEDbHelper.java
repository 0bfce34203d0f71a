/*
 * ORMLite open helper for the app's SQLite database, which has one table, for AEBookmark, created
 * when the database is first created. getTable hands out DAOs per entity class and keeps them in a
 * map so later calls reuse them.
 */
package nz.co.talvavio.eo.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.util.HashMap;
import java.util.Map;

import nz.co.talvavio.R;
import nz.co.talvavio.eo.database.object.AEBookmark;

public class AEDbHelper extends OrmLiteSqliteOpenHelper {

    public static final int SCHEMA_VERSION_1 = 1;
    public static final int FIRST_SCHEMA_VERSION = SCHEMA_VERSION_1;
    /**
     * Raising CURRENT_SCHEMA_VERSION makes the open helper call onUpgrade, which has no step to run
     * yet.
     */
    public static final int CURRENT_SCHEMA_VERSION = SCHEMA_VERSION_1;

    private Map<Class<?>, Dao<?, ?>> mTableMap;

    public AEDbHelper(Context context) {
        // The database takes its name from the app_name string resource, with no cursor factory.
        super(context, context.getString(R.string.app_name), null, CURRENT_SCHEMA_VERSION);
        mTableMap = new HashMap<Class<?>, Dao<?, ?>>();
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, AEBookmark.class);
        } catch (Exception e) {
            // Failures are printed and not rethrown.
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Schema version 1 is the only one, so there is nothing to migrate. The superclass's
        // onUpgrade(database, oldVersion, newVersion) calls back into this method.
    }

    public <T, ID> Dao<T, ID> getTable(Class<T> clazz) {
        // Unchecked cast: only this method fills the map, and it keys each entry by the class
        // whose DAO it holds.
        Dao<T, ID> entry = (Dao<T, ID>) mTableMap.get(clazz);
        if (entry == null) {
            try {
                // On failure nothing is cached and null is returned, so the next call for the same
                // class tries again, and callers must handle null.
                entry = this.getDao(clazz);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            mTableMap.put(clazz, entry);
        }
        return entry;
    }
}
