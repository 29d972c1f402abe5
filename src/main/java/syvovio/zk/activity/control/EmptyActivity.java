/*
 * Empty activity used as every tab's content.
 */
package syvovio.zk.activity.control;

import android.app.Activity;

public class EmptyActivity extends Activity{

}
