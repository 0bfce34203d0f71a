/*
 * Pairs each background job with two runners: an intent service subclass with a static
 * startService helper, and an AsyncTask subclass built with a context. The jobs insert or remove a
 * bookmark by page number, load bookmarks, and cache the contents list or the glossary. Insert and
 * remove pass the page number to the job through the bundle their job class builds, and the other
 * jobs take no arguments. AEApplication starts the bookmark, contents and glossary services when
 * it initialises.
 */
package nz.co.talvavio.eo;

import android.content.Context;

import nz.co.talvavio.core.AEApplication;
import nz.co.talvavio.eo.database.job.AEGetBookmarkJob;
import nz.co.talvavio.eo.database.job.AEInsertBookmarkJob;
import nz.co.talvavio.eo.database.job.AERemoveBookmarkJob;
import nz.co.talvavio.eo.model.job.AECacheModelContentsJob;
import nz.co.talvavio.eo.model.job.AECacheModelGlossaryJob;
import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.background.JSABackgroundJobAsyncTask;
import nz.co.meldavia.android.background.JSABackgroundJobIntentService;

public final class AEJobUtil {

    /**
     * Base for every intent service here, fixing the constructor arguments passed to
     * JSABackgroundJobIntentService.
     */
    private static class LoggedBackgroundJobIntentService extends JSABackgroundJobIntentService {

        LoggedBackgroundJobIntentService(JSABackgroundJob<?> job) {
            // Uses a maxThreadCount of 1. The last argument is 30 * 1000 = 30000 while
            // AEApplication.isDebugging is true and 0 otherwise, which includes the case where no
            // application instance exists yet.
            super(job, 1, AEApplication.isDebugging() ? 30 * 1000 : 0);
        }

        LoggedBackgroundJobIntentService(JSABackgroundJob<?> job, int maxThreadCount) {
            super(job, maxThreadCount, AEApplication.isDebugging() ? 30 * 1000 : 0);
        }
    }

    public static class InsertBookmarkIntentService extends LoggedBackgroundJobIntentService {

        public InsertBookmarkIntentService() {
            super(new AEInsertBookmarkJob());
        }

        public static void startService(Context context, Integer pageno) {
            // Passes a new service instance, while the remove, glossary and contents helpers pass
            // the service class.
            startService(context, new InsertBookmarkIntentService(), AEInsertBookmarkJob.buildBundle(pageno));
        }
    }

    public static class InsertBookmarkAsyncTask extends JSABackgroundJobAsyncTask<Boolean> {

        public InsertBookmarkAsyncTask(Context context, Integer pageno) {
            // Each AsyncTask variant creates a new job for every task and is typed with Boolean.
            super(new AEInsertBookmarkJob(), context, AEInsertBookmarkJob.buildBundle(pageno));
        }
    }

    public static class RemoveBookmarkIntentService extends LoggedBackgroundJobIntentService {

        public RemoveBookmarkIntentService() {
            super(new AERemoveBookmarkJob());
        }

        public static void startService(Context context, Integer pageno) {
            startService(context, RemoveBookmarkIntentService.class, AERemoveBookmarkJob.buildBundle(pageno));
        }
    }

    public static class RemoveBookmarkAsyncTask extends JSABackgroundJobAsyncTask<Boolean> {

        public RemoveBookmarkAsyncTask(Context context, Integer pageno) {
            super(new AERemoveBookmarkJob(), context, AERemoveBookmarkJob.buildBundle(pageno));
        }
    }

    public static class GetBookmarkIntentService extends LoggedBackgroundJobIntentService {

        public GetBookmarkIntentService() {
            super(new AEGetBookmarkJob());
        }

        public static void startService(Context context) {
            // No bundle is passed, because the bookmark load takes no page number.
            startService(context, new GetBookmarkIntentService());
        }
    }

    public static class GetBookmarkAsyncTask extends JSABackgroundJobAsyncTask<Boolean> {

        public GetBookmarkAsyncTask(Context context) {
            super(new AEGetBookmarkJob(), context);
        }
    }

    public static class CacheModelGlossaryIntentService extends LoggedBackgroundJobIntentService {

        public CacheModelGlossaryIntentService() {
            super(new AECacheModelGlossaryJob());
        }

        public static void startService(Context context) {
            startService(context, CacheModelGlossaryIntentService.class);
        }
    }

    public static class CacheModelGlossaryAsyncTask extends JSABackgroundJobAsyncTask<Boolean> {

        public CacheModelGlossaryAsyncTask(Context context) {
            super(new AECacheModelGlossaryJob(), context);
        }
    }

    public static class CacheContentsListIntentService extends LoggedBackgroundJobIntentService {

        public CacheContentsListIntentService() {
            super(new AECacheModelContentsJob());
        }

        public static void startService(Context context) {
            startService(context, CacheContentsListIntentService.class);
        }
    }
    public static class CacheContentsListAsyncTask extends JSABackgroundJobAsyncTask<Boolean> {

        public CacheContentsListAsyncTask(Context context) {
            super(new AECacheModelContentsJob(), context);
        }
    }
}
