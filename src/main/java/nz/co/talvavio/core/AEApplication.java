/*
 * Android application subclass that keeps itself in a static field so static helpers can reach the
 * context, the database helper, the application model and a shared Jackson ObjectMapper from
 * anywhere. onCreate records the main thread's handler and id, which runOnUiThread compares
 * against to decide whether to post the action or run it directly. initialiseApplication starts
 * the background services for bookmarks, contents and glossary, and onTerminate closes the
 * database helper.
 */
package nz.co.talvavio.core;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.fasterxml.jackson.databind.ObjectMapper;

import nz.co.talvavio.eo.AEJobUtil;
import nz.co.talvavio.eo.database.AEDbHelper;
import nz.co.meldavia.android.app.JSAApplication;
import nz.co.meldavia.android.model.JSAModel;

public final class AEApplication extends JSAApplication {

    public static final boolean DEBUG_PROXY = false;
    public static final boolean DEBUG_CREATE_ACTIVITY_RELOAD_MODEL = false;
    public static final boolean DEBUG_INITIALISE_DATABASE = true;

    private static AEApplication sInstance;
    private static AEDbHelper sDbHelper;

    protected static ObjectMapper sObjectMapper;
    private static AEApplicationModel sApplicationModel;
    protected static Handler             sUiThreadHandler;
    protected static long                  sUiThreadId;

    public AEApplication() {
        super();
        // Stored before onCreate so the static accessors below have an instance; getContext and
        // getApplicationModel would throw NullPointerException without it.
        sInstance = this;
    }

    @Override
    protected JSAModel constructModel() {
        // getApplicationModel casts the model back to AEApplicationModel, and that cast relies on
        // this factory.
        return new AEApplicationModel(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The no-argument Handler binds to the looper of the thread running onCreate, so
        // runOnUiThread needs onCreate to have run first.
        sUiThreadHandler = new Handler();
        sUiThreadId = Thread.currentThread().getId();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        getDbHelper().close();
    }

    @Override
    public boolean isDebugProxy() {
        return DEBUG_PROXY;
    }

    @Override
    protected String getDebugProxyHost() {
        return AEConstants.DEBUG_PROXY_HOST_IP;
    }

    @Override
    protected int getDebugProxyHostPort() {
        return AEConstants.DEBUG_PROXY_HOST_PORT;
    }

    @Override
    protected boolean onDebugRegisterActivityCreationReloadModel(Activity activity) {
        // With DEBUG_CREATE_ACTIVITY_RELOAD_MODEL false, this returns false whatever isDebug says.
        return isDebug() && DEBUG_CREATE_ACTIVITY_RELOAD_MODEL;
    }

    public static boolean isDebugging() {
        return sInstance != null ? sInstance.isDebug() : false;
    }

    public static Context getContext() {
        return sInstance.getApplicationContext();
    }

    public synchronized static AEDbHelper getDbHelper() {
        // Created lazily and at most once under the class lock, and null is returned while no
        // application instance exists yet.
        if (sDbHelper == null && sInstance != null) {
            sDbHelper = new AEDbHelper(sInstance.getApplicationContext());
        }
        return sDbHelper;
    }

    public static AEApplicationModel getApplicationModel() {
        return (AEApplicationModel) sInstance.getModel();
    }

    public static synchronized ObjectMapper getObjectMapper() {
        if (sObjectMapper == null) {
            sObjectMapper = new ObjectMapper();
        }
        return sObjectMapper;
    }

    public final static void runOnUiThread(Runnable action) {
        if (Thread.currentThread().getId() != sUiThreadId) {
            // we are running in a non ui thread
            // post the action to be run from a ui thread
            sUiThreadHandler.post(action);
        } else {
            action.run();
        }
    }

    @Override
    protected void initialiseApplication() {
        super.initialiseApplication();
        AEJobUtil.GetBookmarkIntentService.startService(this);
        AEJobUtil.CacheContentsListIntentService.startService(this);
        AEJobUtil.CacheModelGlossaryIntentService.startService(this);
    }
}
