/*
 * Declares an activity with no behaviour of its own.
 */
package syvovio.zk.activity.movie;

import android.app.Activity;

public class Playlist extends Activity {

}
