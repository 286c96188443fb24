package qualetec.universalmediaplayer;

import android.app.Fragment;

import java.util.LinkedList;
import java.util.List;

/**
 * Lifecycle listener fragment.
 * With this fragment you will know about application/activity status change.
 */
public class LifecycleFragment extends Fragment {
    /**
     * Listeners are never removed, so each one is notified for the whole life of this fragment.
     */
    private List<CustomLifecycleCallbacks> mCallbacks;

    /**
     * Constructor.
     */
    public LifecycleFragment() {
        // Starts empty; every lifecycle method below does nothing until a listener is added.
        mCallbacks = new LinkedList<>();
    }

    /**
     * Adds listener.
     * @param listener Listener that will be notified about changes.
     */
    public void AddLifecycleListener(CustomLifecycleCallbacks listener){
        // Duplicates are not checked, so adding the same listener twice makes it notified twice
        // per event.
        mCallbacks.add(listener);
    }

    /**
     * Each override calls super first, so listeners see the fragment already in the new state.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (mCallbacks != null && !mCallbacks.isEmpty()) {
            for (CustomLifecycleCallbacks listener: mCallbacks) {
                listener.onStarted();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mCallbacks != null && !mCallbacks.isEmpty()) {
            for (CustomLifecycleCallbacks listener: mCallbacks) {
                listener.onResumed();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mCallbacks != null && !mCallbacks.isEmpty()) {
            for (CustomLifecycleCallbacks listener: mCallbacks) {
                listener.onPaused();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mCallbacks != null && !mCallbacks.isEmpty()) {
            for (CustomLifecycleCallbacks listener: mCallbacks) {
                listener.onStopped();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mCallbacks != null && !mCallbacks.isEmpty()) {
            for (CustomLifecycleCallbacks listener: mCallbacks) {
                listener.onDestroyed();
            }
        }
    }
}
