/*
 * Shows one movie's details from the launching intent's extras and lets the user play it on a TV
 * over the socket held by the application object. The play button checks the application's
 * connection flag and, if it is down, reconnects to the stored IP. It then sends one of two codes
 * chosen by the application's myAppIconFlag, followed by "URL:" plus the movie URL. The bottom bar
 * is set up in onCreate and its receiver is unregistered in onDestroy.
 */
package syvovio.zk.activity.huanmovie;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;
import syvovio.zk.util.AsyncImageLoader;
import syvovio.zk.widget.BottomBar;
import syvovio.zk.widget.HuanMovieTitleBar;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.HashMap;

public class MovieActivity extends Activity {

	private Context mContext = null;
	
	private HuanMovieTitleBar  mTitleBar;
	
	private BottomBar  mBottomBar;
	
	private String movieUrl = null;

	/** Opens the detail of a movie of the portal: its fields are the extras read below. */
	public static void launch(Activity activity, HashMap<String, String> movie) {
		Intent intent = new Intent(activity, MovieActivity.class);
		for (String key : movie.keySet()) {
			intent.putExtra(key, movie.get(key));
		}
		activity.startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		mBottomBar.unregisterBottomBarChangBroadcastReceiver();
		super.onDestroy();
	}

	// 连接电视成功后发送相应的代码
	private void sendCode(String code) {
		Socket socket = ((SyvovioApplication) this.getApplication()).socket;
		PrintWriter out;
		try {
			// Auto-flush on PrintWriter only fires on println, printf and format, so write needs
			// the explicit flush below. The writer is not closed because closing it would close
			// the shared socket's stream. Any error, including a null socket, is printed and
			// dropped.
			out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(
					socket.getOutputStream())), true);
			out.write(code);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 重新连接电视
	private boolean reConnectTv() {
		boolean isConnect = false;
		String serverIp = ((SyvovioApplication) this.getApplication()).currentIp;
		((SyvovioApplication) this.getApplication()).preConnect(serverIp);
		((SyvovioApplication) this.getApplication()).socketConnect(serverIp);
		if (((SyvovioApplication) this.getApplication()).isConnected) {
			isConnect = true;
		}
		return isConnect;
	}

	// 复位电视
	private void resetTv() {
		// Flag 1 sends "16" and flag 2 sends "76", each followed by a one-second pause before the
		// caller sends the URL. Any other flag value sends nothing.
		if (((SyvovioApplication) this.getApplication()).myAppIconFlag == 1) {
			sendCode("16");
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {

			}
		} else if (((SyvovioApplication) this.getApplication()).myAppIconFlag == 2) {
			sendCode("76");
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {

			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.huanmovie_layout);

		mContext = this;
		((SyvovioApplication) this.getApplication()).mActivityList.add(this);
		
		mTitleBar = (HuanMovieTitleBar)findViewById(R.id.titlebar);
		mTitleBar.init(mContext, this.getResources().getString(R.string.titlebar_movie));
		
		mBottomBar = (BottomBar)findViewById(R.id.bottombar);
		mBottomBar.init(mContext);
		
		Button playMovieButton = (Button) findViewById(R.id.playMovieButton);
		playMovieButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both branches send the same code sequence. The else branch first tries a
				// reconnect and shows the "connect the TV first" toast only if that fails.
				if (((SyvovioApplication) MovieActivity.this.getApplication()).isConnected) {
					resetTv();
					sendCode("URL:" + movieUrl);
					Toast.makeText(MovieActivity.this, "请稍候...",
							Toast.LENGTH_LONG).show();
				} else {
					if (reConnectTv()) {
						resetTv();
						sendCode("URL:" + movieUrl);
						Toast.makeText(MovieActivity.this, "请稍候...",
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(MovieActivity.this, "请先连接电视",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String name = extras.getString("title");
			String actors = "主演:" + extras.getString("actors");
			String director = "导演:" + extras.getString("director");
			String score = extras.getString("score");
			String desc = extras.getString("desc");
			String imageUrl = extras.getString("url");
			// The score extra must parse as a float. A missing or non-numeric score throws here,
			// before any view is filled.
			float rating = Float.parseFloat(score);
			movieUrl = extras.getString("movieUrl");

			TextView movieName = (TextView) findViewById(R.id.name);
			movieName.setText(name);
			TextView actorsView = (TextView) findViewById(R.id.actors);
			actorsView.setText(actors);
			TextView directorView = (TextView) findViewById(R.id.director);
			directorView.setText(director);
			TextView descriptionTextView = (TextView) findViewById(R.id.desc);
			descriptionTextView.setText(desc);
			RatingBar ratingBar = (RatingBar) findViewById(R.id.RatingBar01);
			// The score is halved for the bar, so a score of "8.6" shows as 4.3.
			ratingBar.setRating(rating / 2);
			ImageView iv = (ImageView) findViewById(R.id.ImageView01);

			Drawable cachedImage = ((SyvovioApplication) this.getApplication()).asyncImageLoader
					.loadDrawable(imageUrl, new AsyncImageLoader.ImageCallback() {

						@Override
						public void imageLoaded(Drawable imageDrawable,
								String imageUrl) {
							// The view is looked up again and null-checked, since the callback may
							// run after this lookup point.
							ImageView imageView = (ImageView) MovieActivity.this
									.findViewById(R.id.ImageView01);
							if (imageView != null) {
								imageView.setImageDrawable(imageDrawable);
							}
						}

					});
			// A non-null return from loadDrawable is shown at once. On null, the logo stays as a
			// placeholder until the callback sets the loaded image.
			if (cachedImage == null) {
				iv.setImageResource(R.drawable.logo);
			} else {
				iv.setImageDrawable(cachedImage);
			}
		}
	}
}
