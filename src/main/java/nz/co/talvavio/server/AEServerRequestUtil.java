/*
 * Holds a private nested subclass of JSABackgroundJobIntentService. Its two constructors forward
 * the job, a thread count (one when none is given) and a third argument, which is 30 * 1000 when
 * AEApplication.isDebugging() is true and 0 otherwise.
 */
package nz.co.talvavio.server;

import nz.co.talvavio.core.AEApplication;
import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.background.JSABackgroundJobIntentService;

public class AEServerRequestUtil {

    private static class LoggedBackgroundJobIntentService extends JSABackgroundJobIntentService {

        LoggedBackgroundJobIntentService(final JSABackgroundJob<?> backgroundJob) {
            super(backgroundJob, 1, AEApplication.isDebugging() ? 30 * 1000 : 0);
        }

        LoggedBackgroundJobIntentService(final JSABackgroundJob<?> backgroundJob, final int numberOfThreads) {
            super(backgroundJob, numberOfThreads, AEApplication.isDebugging() ? 30 * 1000 : 0);
        }

    }

}
