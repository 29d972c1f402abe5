/*
 * Appends one usage record to a remote FTP file each time an object is built. The constructor
 * fills in the connection fields and then, on the calling thread, formats "DEVICE:brand/model
 * MAC:mac  DATE:timestamp" and appends it to count.txt in the /statistics directory. The call
 * blocks until the transfer ends or fails, and the result is discarded.
 */
package syvovio.zk.util;

import android.content.Context;
import android.os.Build;

import syvovio.zk.SyvovioApplication;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class StatisticsInfo {
	private static boolean pasvMode = true;
	public boolean soft_registered = false;
	/** server name(or IP) */
	private String FtpServer = null;
	/** server port, default 21 */
	private int FtpPort;
	/** loginUserName */
	private String FtpUser = null;
	/** loginPassWord */
	private String FtpPass = null;
	/** sever storePath */
	private String FtpPath = null;
	private String fileName = null;
	public int usedCount = 0;
	public int allowedCount = 0;
	public boolean serverNoback = false;
	public String contactNum = null;
	private boolean superpower = false;
	private boolean retn = false;
	public boolean initial_ok = false;
	public boolean last_ret = false;
	public int userRequestcount = 0;

	/**
	 * The context's application context must be a SyvovioApplication, or the cast throws out of
	 * the constructor. A null wifiMac is written as the text "null".
	 */
	public StatisticsInfo(Context mContext) {
		FtpServer = "ftp.vendor.example";
		FtpPort = 21;
		FtpUser = "FTP_USER";
		FtpPass = "FTP_PASSWORD";
		FtpPath = "/statistics";
		fileName = "count.txt";
		SyvovioApplication app = (SyvovioApplication) mContext
				.getApplicationContext();
		String mac = app.wifiMac;
		appendRegister(getDeviceInfo(), mac, getDate());
	}

	/**
	 * Returns 0 when the append succeeded and 9 otherwise, and also 9 if building the line throws.
	 */
	public int appendRegister(String device, String mac, String date) {
		int ret = 9;
		try {
			ret = upload_mac_to_server(device, mac, date);
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * append a line with device, mac address and date to the remote ftp file
	 * by apache api
	 * 
	 * @throws Exception
	 */
	private int upload_mac_to_server(String device, String mac, String date)
			throws Exception {
		// The three parts are separated by two spaces each, and the record ends with CRLF so each
		// call adds one line.
		StringBuffer content = new StringBuffer(device + "  MAC:" + mac
				+ "  DATE:" + date + "\r\n");
		boolean uploaded = uploadFileByApacheByBinary(content, FtpServer,
				FtpUser, FtpPass, FtpPath, fileName);
		int ret = uploaded ? 0 : 9;
		return ret;
	}

	/**
	 * Uses the port from FtpPort, not a parameter. result becomes true when appendFile returns
	 * without throwing.
	 */
	private boolean uploadFileByApacheByBinary(StringBuffer fileContent,
			String server, String userName, String userPassword, String path,
			String fileName) {
		boolean result = false;
		FTPClient ftpClient = new FTPClient();
		InputStream is = new ByteArrayInputStream(fileContent.toString()
				.getBytes());
		try {
			ftpClient.connect(server, FtpPort);
			ftpClient.login(userName, userPassword);
			int replyCode = ftpClient.getReplyCode();
			if (!FTPReply.isPositiveCompletion(replyCode)) {
				ftpClient.disconnect();
				if (ftpClient.isConnected()) {
					try {
						ftpClient.disconnect();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return false;
			}
			ftpClient.changeWorkingDirectory(path);
			if (pasvMode)
				ftpClient.enterLocalPassiveMode();
			else
				ftpClient.enterLocalActiveMode();
			ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
			// Turns GBK bytes into ISO-8859-1 chars, so the client's default ISO-8859-1 control
			// encoding sends the name's GBK bytes unchanged.
			String remote = new String(fileName.getBytes("GBK"), "iso-8859-1");
			ftpClient.appendFile(remote, is);
			is.close();
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (ftpClient.isConnected()) {
				try {
					ftpClient.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	private String getDate() {
		String nowString = "lost";
		try {
			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyy-MM-dd/HH:mm:ss     ");
			Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
			nowString = formatter.format(curDate);
		} catch (Exception e) {
		}
		return nowString;
	}

	private String getDeviceInfo() {
		// MODEL and BRAND are static fields reached through an instance. "lost" stays only if
		// reading one of them throws.
		Build build = new Build();
		String model = "lost";
		try {
			model = build.MODEL;
		} catch (Exception e) {
		}
		String brand = "lost";
		try {
			brand = build.BRAND;
		} catch (Exception e) {
		}
		return "DEVICE:" + brand + "/" + model;
	}
}
