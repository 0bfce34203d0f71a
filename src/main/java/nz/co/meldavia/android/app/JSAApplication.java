package nz.co.meldavia.android.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import nz.co.meldavia.android.model.JSAModel;
import nz.co.meldavia.android.util.JSAApplicationUtil;

/**
 * Base of an application that holds one model. When created it builds the model with
 * {@link #constructModel()}, then calls {@link #initialiseApplication()}.
 */
public abstract class JSAApplication extends Application {

	// Instance Variables ===============================================================================================

	private JSAModel mModel;

	// Public Methods ===================================================================================================

	@Override
	public void onCreate() {
		super.onCreate();

		// when debugging through a proxy, HTTP goes through that host and port
		if (isDebug() && isDebugProxy()) {
			System.setProperty("http.proxyHost", getDebugProxyHost());
			System.setProperty("http.proxyPort", String.valueOf(getDebugProxyHostPort()));
		}

		mModel = constructModel();

		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				if (onDebugRegisterActivityCreationReloadModel(activity)) {
					mModel = constructModel();
				}
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}
		});

		initialiseApplication();
	}

	public JSAModel getModel() {
		return mModel;
	}

	/**
	 * @return the application's debuggable flag
	 */
	public boolean isDebug() {
		return JSAApplicationUtil.isDebugBuild(this);
	}

	public boolean isDebugProxy() {
		return false;
	}

	// Protected Methods ================================================================================================

	protected abstract JSAModel constructModel();

	/**
	 * Called once the model is built; subclasses start their start-up work here.
	 */
	protected void initialiseApplication() {
	}

	protected String getDebugProxyHost() {
		return null;
	}

	protected int getDebugProxyHostPort() {
		return 0;
	}

	/**
	 * Asked as each activity is created; answering true rebuilds the model.
	 */
	protected boolean onDebugRegisterActivityCreationReloadModel(Activity activity) {
		return false;
	}

}
