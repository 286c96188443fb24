package qualetec.universalmediaplayer;

//Class for shared constants.
public class Constants {
    public static final String LOG_TAG = "Unity";
    /**
     * Stores minimal time interval for TimeChanged event.
     */
    public static final int TIME_CHANGE_OFFSET = 265;
}
