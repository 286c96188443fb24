package qualetec.universalmediaplayer;

/**
 * In this interface implemented all needed callbacks for Fragments lifecycle.
 */
public interface CustomLifecycleCallbacks {
	/**
	 * Called from the fragment's onStart, after the platform's own handling.
	 */
	void onStarted();
	void onResumed();
	void onPaused();
	void onStopped();
	void onDestroyed();
}
