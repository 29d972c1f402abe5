/*
 * Shows a fixed help text, covering operating steps and common questions, in a scrollable text
 * view on a window with no title bar.
 */
package syvovio.zk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Window;
import android.widget.TextView;

import syvovio.zk.R;

public class HelpActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView; Android rejects window
		// features requested after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.help_layout);
		
		// The help is one literal string with two numbered sections, so it doesn't change with the
		// device language. The blank lines at the end leave space below the last line when
		// scrolled to the bottom. The view scrolls by itself through ScrollingMovementMethod, so
		// the layout needs no ScrollView.
		String help = "一、操作使用说明：\n" +
				"    1.点击桌面上的示例遥控图标，进入程序。\n" +
				"    2.出现选择界面，选择需要控制的电视并按连接后进行控制。\n" +
				"    3.进入控制界面，你可以选择使用遥控，语音，鼠标，键盘输入辅助你的控制，你也可以点开底部导航栏选择控制、影视、分享、游戏、EPG、应用和设置等功能。\n" +
				"    4.进入遥控器功能后，进入遥控TV界面，此时可以对选中的电视进行控制，上下滑动可出现遥控器第二和第三个界面。\n" +
				"    5.点击或者滑动至语音功能后，进入语音操作界面(电视机必须支持语音功能)，可以语音对选中的电视进行控制。\n" +
				"    6.点击鼠标功能后，进入鼠标操作界面，可以使用鼠标对电视机支持鼠标的功能进行控制。\n" +
				"    7.点击影视功能后，进入影视推荐界面。选择切换可以将排行榜和分类中的影视推送到连接中的电视播放。\n" +
				"    8.点击游戏功能后，进入游戏控制界面，可以对游戏控制器支持的游戏进行操作\n" +
				"    9.点击共享功能后，进入选择共享设备界面，可以选择对本机或者已安装pc客户端并连接中电脑中进行操作。\n" +
				"    10.选择共享中My Phone功能后，进入本地共享界面，可以将本机中的图片，音乐和视频推送到连接中的电视播放。\n" +
				"    11.选择搜索到的PC后，进入PC共享界面（pc必须安装pc客户端），可以将pc中的图片，视频，和音乐推动到电视机播放。\n" +
				"    12.点击EPG功能后(电视机必须支持EPG功能)，能将电视中的DTV节目表单共享到手机，你可以选择进行播放，预约和取消预约等操作。\n" +
				"    13.点击应用功能后(电视机必须支持应用功能)，能将电视中已安装应用共享到手机，你可以选择进行运行，卸载等操作。\n" +
				"    14.鼠标操作方法，左键：单指单击，右键：双指单击，滚轮：双指滑动。\n" +
				"二、常见问题：\n" +
				"    1.使用电视功能前必须联网，最多可搜索到在同一网段内的100台电视。\n" +
				"    2.滑动屏幕即可出现遥控器的数字键和智能控制界面。\n" +
				"    3.语音出现初始化失败，可能是由于手机芯片不支持，可重启手机试验。\n" +
				"    4.资源共享模块中，图片支持jpg等格式，视频支持大部分主流的媒体格式，音频支持mp3和wma等。\n" +
				"    5.EPG需要电视机支持DTV功能，应用需要电视端应用市场数据支持,请不要多台手机同时请求一台电视的数据。\n" +
				"    6.语音功能和游戏功能需电视端支持，pc共享pc端必须安装客户端 。 \n" +
				"    7.本软件对网络的要求较高，连接不稳定请使用知名品牌的路由器，电视端使用无线时，请选用较好的无线网卡，推荐使用有线。由于手机和其他设备的原因，网络传输的速度会有很大差异，遮挡和穿墙会大大衰减无线信号的强度，降低传输的速度。  \n\n\n" +
				"示例遥控 \n" +
				"示例科技集团   版权所有\n" +
				"[客服电话：000-0000-0000]\n\n\n";
		
		((TextView) findViewById(R.id.text)).setText(help);
		((TextView) findViewById(R.id.text)).setMovementMethod(ScrollingMovementMethod.getInstance());
	}
}
