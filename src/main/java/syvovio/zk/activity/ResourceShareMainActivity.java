/*
 * Hosts the resource share screens as embedded activities inside one container. Photo, music,
 * movie and the phone playlist each run under an id in this group's LocalActivityManager, and only
 * their decor view is placed in mguid_activitycontainer. Each switch first clears the container
 * and then adds the new view, so at most one embedded screen is shown at a time. Two radio buttons
 * switch between the category view (show-all) and the playlist. Three image buttons pick the
 * category and highlight their own tab. The device, the device list and the views that
 * restart_playlist uses are static, so they are shared across instances and need launch and
 * onCreate to have run first.
 */
package syvovio.zk.activity;

import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsoluteLayout;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;
import syvovio.zk.api.SliderPannelBind;
import syvovio.zk.device.Device;
import syvovio.zk.widget.NavigateView;

import dalvik.system.VMRuntime;

import java.util.List;

public class ResourceShareMainActivity extends ActivityGroup {
    private ImageButton home_banner_slidingdraw;
    private NavigateView navigateview;
    private SliderPannelBind pannelBind;
    private LinearLayout mMainContainer, innercontainer;
    private RelativeLayout ll_slidder;
    private ListView listview;
    private static RadioButton iv_showall, iv_playlist;
    private static Device mCurrent;
    /**
     * mContext holds this activity so that the static restart_playlist can reach its
     * LocalActivityManager and resources. It is valid only after onCreate has run.
     */
    private static Context mContext;

    public static List<Device> mDeviceList;
    public static RelativeLayout mguid_activitycontainer;
    private RelativeLayout rl_mguid_suggest, rl_mguid_classify,
            rl_mguid_ranglist;
    private ImageView imv_photo, imv_music, imv_movie;

    /**
     * The device and list travel in static fields, not in the Intent. FLAG_ACTIVITY_CLEAR_TOP
     * brings an existing instance to the front and closes the activities above it.
     */
    public static void launch(Context context, Device current,
            List<Device> listDevice) {
        mCurrent = current;
        mDeviceList = listDevice;
        Intent intent = new Intent(context, ResourceShareMainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
        System.gc();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VMRuntime.getRuntime()
                .setTargetHeapUtilization(
                        ((SyvovioApplication) getApplication()).TARGER_HEAP_UTILIZATION);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.resource_share_main);
        mContext = ResourceShareMainActivity.this;

        mguid_activitycontainer = (RelativeLayout) findViewById(R.id.mguid_activitycontainer);
        iv_showall = (RadioButton) findViewById(R.id.iv_showall);
        iv_playlist = (RadioButton) findViewById(R.id.iv_playlist);
        // Show-all is checked before its listener is set, so no firstIn call fires here. firstIn
        // runs explicitly at the end of onCreate.
        iv_showall.setChecked(true);
        iv_showall
				.setBackgroundDrawable(getResources().getDrawable(R.drawable.rshare_local_focuse));
        imv_photo = (ImageView) findViewById(R.id.iv_photo);
        imv_music = (ImageView) findViewById(R.id.iv_music);
        imv_movie = (ImageView) findViewById(R.id.iv_movie);
        imv_photo.setOnClickListener(new myOnClickListener());
        imv_music.setOnClickListener(new myOnClickListener());
        imv_movie.setOnClickListener(new myOnClickListener());
        innercontainer = (LinearLayout) findViewById(R.id.mguid_innercontainer);
        ll_slidder = (RelativeLayout) findViewById(R.id.global_slidder);
        listview = (ListView) findViewById(R.id.sliderpannel_listview);
        navigateview = (NavigateView) findViewById(R.id.navigate_view);

        // launch must have set mCurrent and mDeviceList before this runs. A screen the system
        // restores in a new process has neither, so it closes.
        if (mCurrent == null) {
            finish();
            return;
        }
        navigateview.init(mCurrent.mDeviceName);
        navigateview.setDeviceBind(mDeviceList, R.layout.spinner_device_item,
                R.id.spinner_iv_icon, R.id.spinner_tv_icon);
        // Slider index 4 matches the HomeActivity.isSlide entry that onKeyDown checks and the
        // Disslider call made there.
        navigateview.SetSlidderAction(innercontainer, ll_slidder, 4);

        pannelBind = new SliderPannelBind(ResourceShareMainActivity.this,
                listview, mCurrent, mDeviceList);
        listview.setAdapter(pannelBind);

        iv_showall
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
                        if (isChecked) {
							iv_showall
									.setBackgroundDrawable(getResources().getDrawable(
											R.drawable.rshare_local_focuse));
							iv_playlist
									.setBackgroundDrawable(getResources().getDrawable(
											R.drawable.rshare_list_default));
                            firstIn();
                        }
                    }
                });
        iv_playlist.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
                if (isChecked) {
                    // exitPhoto runs before switching away from the photo screen. The music and
                    // movie buttons do the same, but the photo button and firstIn do not.
                    ResourceShareMainPhotoActivity.exitPhoto();
                    mguid_activitycontainer.removeAllViews();
                    iv_showall
							.setBackgroundDrawable(getResources().getDrawable(
									R.drawable.rshare_local_default));
                    iv_playlist
							.setBackgroundDrawable(getResources().getDrawable(
									R.drawable.rshare_list_focuse));
                    imv_photo
							.setBackgroundResource(R.drawable.rshare_main_photo_navi_default);
                    imv_music
							.setBackgroundResource(R.drawable.rshare_main_music_navi_default);
					imv_movie
							.setBackgroundResource(R.drawable.rshare_main_movie_navi_default);
					mguid_activitycontainer.addView(((ActivityGroup) mContext)
							.getLocalActivityManager()
							.startActivity(
									"phoneplaylist",
									new Intent(mContext,
											ResourceSharePhonePlaylistActivity.class)
											.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
							.getDecorView());
					// Show-all becomes clickable again, which undoes the setClickable(false) set
					// by the category buttons.
					iv_showall.setClickable(true);
                }
            }
        });
        firstIn();
    }

    private class myOnClickListener implements View.OnClickListener {

        @Override
		public void onClick(View v) {
			// Each category click first resets both radio backgrounds to show-all focused, then
			// empties the container and right-aligns it before adding the chosen screen.
			iv_showall
					.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.rshare_local_focuse));
			iv_playlist
					.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.rshare_list_default));
            mguid_activitycontainer.removeAllViews();
            mguid_activitycontainer.setGravity(Gravity.RIGHT);
            switch (v.getId()) {
            case R.id.iv_photo:
                mguid_activitycontainer.addView(getLocalActivityManager()
						.startActivity("photo",
								new Intent(ResourceShareMainActivity.this,
										ResourceShareMainPhotoActivity.class)
										.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
						.getDecorView());
				imv_photo
						.setBackgroundResource(R.drawable.rshare_main_photo_navi_focuse);
				imv_music
						.setBackgroundResource(R.drawable.rshare_main_music_navi_default);
				imv_movie
						.setBackgroundResource(R.drawable.rshare_main_movie_navi_default);
                // The playlist button is unchecked, and show-all stays unclickable while a
                // category screen is open, until the playlist button is checked again.
                iv_playlist.setChecked(false);
                iv_showall.setClickable(false);
                break;
            case R.id.iv_music:

                ResourceShareMainPhotoActivity.exitPhoto();
                mguid_activitycontainer.addView(getLocalActivityManager()
						.startActivity("music",
								new Intent(ResourceShareMainActivity.this,
										ResourceShareMainMusicActivity.class)
										.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
						.getDecorView());
				imv_photo
						.setBackgroundResource(R.drawable.rshare_main_photo_navi_default);
				imv_music
						.setBackgroundResource(R.drawable.rshare_main_music_navi_focuse);
				imv_movie
						.setBackgroundResource(R.drawable.rshare_main_movie_navi_default);
                iv_playlist.setChecked(false);
                iv_showall.setClickable(false);
                break;
            case R.id.iv_movie:
                ResourceShareMainPhotoActivity.exitPhoto();
                mguid_activitycontainer.addView(getLocalActivityManager()
						.startActivity("movie",
								new Intent(ResourceShareMainActivity.this,
										ResourceShareMainMovieActivity.class)
										.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
						.getDecorView());
				imv_photo
						.setBackgroundResource(R.drawable.rshare_main_photo_navi_default);
				imv_music
						.setBackgroundResource(R.drawable.rshare_main_music_navi_default);
				imv_movie
						.setBackgroundResource(R.drawable.rshare_main_movie_navi_focuse);

                iv_playlist.setChecked(false);
                iv_showall.setClickable(false);
                break;
            default:
                break;
            }
        }
    }

    /**
     * This is the default view: the photo screen with the photo tab highlighted. It runs at the
     * end of onCreate and each time show-all becomes checked.
     */
    private void firstIn() {
        mguid_activitycontainer.removeAllViews();
        mguid_activitycontainer.setGravity(Gravity.RIGHT);
		imv_photo.setBackgroundResource(R.drawable.rshare_main_photo_navi_focuse);
		imv_music.setBackgroundResource(R.drawable.rshare_main_music_navi_default);
		imv_movie.setBackgroundResource(R.drawable.rshare_main_movie_navi_default);
		mguid_activitycontainer.addView(getLocalActivityManager()
				.startActivity("photo",
						new Intent(ResourceShareMainActivity.this,
								ResourceShareMainPhotoActivity.class).addFlags(
								Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView());
    }

    /**
     * This static entry switches to the playlist screen through mContext. Unlike the
     * checked-change path, it does not reset the category tab images or call exitPhoto.
     */
    public static void restart_playlist() {
		iv_showall
				.setBackgroundDrawable(mContext.getResources().getDrawable(
						R.drawable.rshare_local_default));
		iv_playlist
				.setBackgroundDrawable(mContext.getResources().getDrawable(
						R.drawable.rshare_list_focuse));
        mguid_activitycontainer.removeAllViews();
        mguid_activitycontainer.addView(((ActivityGroup) mContext)
				.getLocalActivityManager()
				.startActivity(
						"phoneplaylist",
						new Intent(mContext,
								ResourceSharePhonePlaylistActivity.class)
								.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
				.getDecorView());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // While the slider at index 4 is open, Back closes it and the key is consumed.
            // Otherwise the default Back handling applies.
            if (HomeActivity.isSlide[4] == 1) {
                navigateview.Disslider(innercontainer, ll_slidder, 4);
                result = true;
            } else {
                result = super.onKeyDown(keyCode, event);
            }
            break;
        default:
            result = super.onKeyDown(keyCode, event);
            break;
        }
        return result;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The three images are laid out left to right, each sized from the photo image; this runs
        // on both focus gain and loss. With w 200, the photo sits at x 0, the music at x 185
        // overlapping it by 15, and the movie at x 370 with width 230. The photo keeps its w and
        // h, so repeated calls give the same layout.
        ViewGroup.LayoutParams p = imv_photo.getLayoutParams();
        int w = p.width;
        int h = p.height;
        AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(w, h, 0, 0);
        imv_photo.setLayoutParams(params);
        params = new AbsoluteLayout.LayoutParams(w, h, w - 15, 0);
        imv_music.setLayoutParams(params);
        params = new AbsoluteLayout.LayoutParams(w + 30, h, w * 2 - 30, 0);
        imv_movie.setLayoutParams(params);

        super.onWindowFocusChanged(hasFocus);
    }

}
