package nz.co.meldavia.android.appcompat.app;

import android.support.v7.app.ActionBarActivity;

/**
 * Base of the library's activities: the support library's action bar activity.
 */
@SuppressWarnings("deprecation")
public class JSAActionBarActivity extends ActionBarActivity {
}
