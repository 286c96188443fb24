/*
 * Holds the log tag used by the player classes' log calls.
 */
package qualetec.mobilemediaplayer;

public class Constants
{
	public static final String LOG_TAG = "Unity";
}
