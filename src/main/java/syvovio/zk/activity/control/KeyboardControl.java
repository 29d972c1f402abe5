/*
 * Keyboard page: text typed in its box is sent over the application's shared socket, and the host
 * activity calls the static input and delete methods from its key dispatch. The static fields are
 * set in onCreate, so those methods work only after this page activity has been created, and a
 * later instance overwrites them.
 */
package syvovio.zk.activity.control;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

public class KeyboardControl extends Activity{

	private static Context mContext;
	private static EditText mEditText;
	private static InputMethodManager imm;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.control_keyboard_layout);

		mContext = this;
		mEditText = (EditText) findViewById(R.id.keyboard);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	/**
	 * A null or broken socket throws inside the try and is only logged, so the text is lost.
	 */
	private static void SendToTVMsg(String Msg) {
		Socket s = ((SyvovioApplication)mContext.getApplicationContext()).socket;
		try
		{
			PrintWriter out = new PrintWriter(new BufferedWriter(
					new OutputStreamWriter(s.getOutputStream())), true);
			out.write(Msg);		
			out.flush();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

	}
	
	/**
	 * The box is cleared first either way; e.g. "abc。 " becomes "abc" and "INPUT:abc" is sent,
	 * while text that trims to empty sends nothing.
	 */
	public static void input() {
		String input = mEditText.getText().toString();
		mEditText.setText("");

		// 去除中文句号和空格
		input = input.replace('。', ' ').trim();

		// 发送输入内容到电视
		if (input.length() > 0)
			SendToTVMsg("INPUT:" + input);

		// 隐藏键盘
		if (imm != null) {
			imm.hideSoftInputFromWindow(mEditText.getWindowToken(),0);
		}
	}

	/**
	 * Removes the character before the cursor (selection end) and leaves the cursor at the
	 * shortened point; nothing happens with the cursor at 0. E.g. "abcd" with the cursor after "b"
	 * becomes "acd" with the cursor at 1.
	 */
	public static void delete() {
		String textInBox = mEditText.getText().toString();
		if (textInBox.length() > 0) {
			String textSelect = textInBox.substring(0, mEditText.getSelectionEnd());
			String textLast = "";
			if (textInBox.length() > textSelect.length())
				textLast = textInBox.substring(mEditText.getSelectionEnd());
			if (textSelect.length() > 0) {
				textSelect = textSelect.substring(0, textSelect.length() - 1);
				mEditText.setText(textSelect + textLast);
				mEditText.setSelection(textSelect.length());

			}
		}
	}
}
