package qualetec.universalmediaplayer;

import android.app.Fragment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Lifecycle listener fragment.
 * With this fragment you will know about application/activity status change.
 */
public class LifecycleFragment extends Fragment {
    /**
     * A listener is notified until it is removed. The list may change while it is notified, as a
     * player released in onDestroyed removes itself.
     */
    private List<CustomLifecycleCallbacks> mCallbacks;

    /**
     * Constructor.
     */
    public LifecycleFragment() {
        // Starts empty; every lifecycle method below does nothing until a listener is added.
        mCallbacks = new CopyOnWriteArrayList<>();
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
     * Removes listener.
     * @param listener Listener that will no longer be notified.
     */
    public void RemoveLifecycleListener(CustomLifecycleCallbacks listener){
        mCallbacks.remove(listener);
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
