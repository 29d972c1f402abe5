/*
 * Reads comment entries from numbered text files in a remote FTP directory and can append a
 * registration line to one of those files, using Apache Commons Net. dispMessages lists the
 * directory, picks the last or second-to-last name, streams that file and turns each line's first
 * two whitespace-separated tokens into a Comment. The instance field fileName is shared state:
 * dispMessages sets it, changeNewTxt moves it to the next number once a file has been read past 19
 * lines, and appendRegister appends to whatever file it names at that moment. Every operation
 * opens its own connection and closes it in a finally block, and failures set serverNoback.
 */
package syvovio.zk.util;

import android.util.Log;

import syvovio.zk.api.Comment;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class CommentInfo {
	/**
	 * Static, so it is shared by every instance: true makes each transfer switch to local passive
	 * mode, false to active mode.
	 */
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
	/**
	 * Starts as "1.txt", is replaced by dispMessages and changeNewTxt, and is the target of
	 * appendRegister, so the upload goes to whichever file the last read left here.
	 */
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

	public CommentInfo() {
		FtpServer = "ftp.vendor.example";
		FtpPort = 21;
		FtpUser = "FTP_USER";
		FtpPass = "FTP_PASSWORD";
		FtpPath = "/comment";
		fileName = "1.txt";
	}

	/**
	 * Always returns true, without contacting the server.
	 */
	public boolean CheckRegisterState() {
		return true;
	}

	/**
	 * CurrentPageSize 0 selects the last listed name and 1 the one before it; any other value
	 * keeps the previous fileName. Returns null only when the login reply is not a positive
	 * completion. Otherwise it returns the list, which may be partial if an exception stops the
	 * read.
	 */
	public ArrayList<Comment> dispMessages(int CurrentPageSize) {
		// Counts readLine calls, including the final one that returns null, so a 20-line file ends
		// with 21.
		int lineNum = 0;// 最近读取的行数

		ArrayList<Comment> mCommentList = new ArrayList<Comment>();
		FTPClient ftpClient = new FTPClient();
		try {
			ftpClient.connect(FtpServer, FtpPort);
			ftpClient.login(FtpUser, FtpPass);
			if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
				ftpClient.disconnect();
				return null;
			}
			ftpClient.changeWorkingDirectory(FtpPath);
			// The entries come in the order the server returns them, so "last" means the last
			// entry in that reply, not the highest number.
			String str[] = ftpClient.listNames();
			Log.i("name", str.length + "");
			for (int i = 0; i < str.length; i++) {
				Log.i("name1", str[i] + "");
			}
			// When the last entry is "." or "..", no name is picked and the previous fileName is
			// used.
			if (!str[str.length - 1].equals(".")
					&& !str[str.length - 1].equals("..")) {
				if (CurrentPageSize == 0) {
					// fileName取列表中最后一个文件的名字，比如17.txt
					fileName = str[str.length - 1];
				} else if (CurrentPageSize == 1) {
					// 取倒数第二个，比如16.txt
					fileName = str[str.length - 2];
				}
				Log.i("fileName", fileName + "");
			}
			// Applies to data transfers made after this point, which here is the retrieval below.
			if (pasvMode)
				ftpClient.enterLocalPassiveMode();
			else
				ftpClient.enterLocalActiveMode();
			// Re-reading the GBK bytes as ISO-8859-1 maps each byte to one char, so the client's
			// default ISO-8859-1 control encoding sends the original GBK bytes to the server.
			String remote = new String(fileName.getBytes("GBK"), "iso-8859-1");
			InputStream is = ftpClient.retrieveFileStream(remote);
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader reader = new BufferedReader(isr);
			String server_str;

			while (true) {
				lineNum = lineNum + 1;
				server_str = reader.readLine();
				if (null == server_str) {
					is.close();
					break;
				}
				try {
					// Example: "alice hello world" gives name "alice" and info "hello", and later
					// tokens are dropped. A blank line or a one-token line throws on msg[1], and
					// the inner catch skips just that line.
					String[] msg = server_str.trim().split("\\s+");
					String name = msg[0];
					String info = msg[1];
					Comment mComment = new Comment();
					mComment.setName(name);
					mComment.setInfo(info);
					mCommentList.add(mComment);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			// On failure the flag is set and the file number can still advance by the lines
			// counted so far, and the comments read so far are returned.
			serverNoback = true;
			changeNewTxt(lineNum);
			return mCommentList;
		} finally {
			if (ftpClient.isConnected()) {
				try {
					ftpClient.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// Example: 17.txt with 19 lines leaves lineNum at 20, so fileName becomes 18.txt for the
		// next call.
		changeNewTxt(lineNum);
		return mCommentList;
	}

	/*
	 * locatino - 1. 表示str位于=左侧。 2. 表示str位于=右侧。 3. 表示str需要整行比较。 4. 表示 接收一个单词，在文件中比较出现频率
	 */
	private boolean find_str_in_remote(String str, String remotefile,
			int location) {
		// Connects on the client's default port, not FtpPort. Modes 1–3 return true on the first
		// match and false otherwise. Mode 4 adds one to usedCount for each line equal to str,
		// never resets it, and always returns false. Any other location reads the whole file and
		// returns false.
		FTPClient ftpClient = new FTPClient();

		try {
			ftpClient.connect(FtpServer);
			ftpClient.login(FtpUser, FtpPass);
			if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
				ftpClient.disconnect();
				return false;
			}
			ftpClient.changeWorkingDirectory(FtpPath);
			if (pasvMode)
				ftpClient.enterLocalPassiveMode();
			else
				ftpClient.enterLocalActiveMode();
			String remote = new String(remotefile.getBytes("GBK"), "iso-8859-1");
			InputStream is = ftpClient.retrieveFileStream(remote);
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader reader = new BufferedReader(isr);
			String server_str = null;
			boolean ret = false;

			// Only the search string is trimmed, so the file lines are compared as read: for "abc
			// =1", the key in mode 1 is "abc " and does not match "abc".
			str = str.trim();
			while (null != (server_str = reader.readLine())) {
				if (location == 4) {
					if (server_str.equals(str)) {
						usedCount++;
						continue;
					}
					continue;
				}
				if (location == 1) {
					// Example: the line "abc=123" matches str "abc" in mode 1 and "123" in mode 2.
					// A line with no "=" ends the search with false.
					int index = server_str.indexOf("=");
					// 遇到没有"="的行时停止查找
					if (index == -1)
						break;
					if (!server_str.substring(0, index).equals(str))
						continue;
					ret = true;
					break;
				} else if (location == 2) {
					int index = server_str.indexOf("=");
					if (index == -1)
						break;
					if (!server_str.substring(index + 1).equals(str))
						continue;
					ret = true;
					break;
				} else if (location == 3) {
					if (server_str.equals(str)) {
						ret = true;
						break;
					}
					continue;
				}
			}
			is.close();
			return ret;
		} catch (Exception e) {
			serverNoback = true;
			return false;
		} finally {
			if (ftpClient.isConnected()) {
				try {
					ftpClient.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns 0 when the append succeeded and 9 otherwise, and also 9 if building or sending the
	 * line throws.
	 */
	public int appendRegister(String MacAddr, String date) {
		int ret = 9;
		try {
			ret = upload_mac_to_server(MacAddr, date);
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * append a line with the mac address to the remote ftp file by apache
	 * api
	 * 
	 * @throws Exception
	 */
	private int upload_mac_to_server(String mac, String date) throws Exception {
		// The appended record is the prefix 用户, the MAC, two spaces and the date, ending with
		// CRLF.
		StringBuffer content = new StringBuffer("用户" + mac + "  " + date + "\r\n");
		boolean uploaded = uploadFileByApacheByBinary(content, FtpServer,
				FtpUser, FtpPass, FtpPath, fileName);
		int ret = uploaded ? 0 : 9;
		return ret;
	}

	/**
	 * Uses the port from FtpPort, not a parameter. result becomes true once appendFile returns
	 * without throwing, and its boolean reply is not checked.
	 */
	private boolean uploadFileByApacheByBinary(StringBuffer fileContent,
			String server, String userName, String userPassword, String path,
			String fileName) {
		boolean result = false;
		FTPClient ftpClient = new FTPClient();
		// The content is encoded with the platform default charset.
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
			// Binary type sends the bytes unchanged, so the CRLF ending stays as written.
			ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
			String remote = new String(fileName.getBytes("GBK"), "iso-8859-1");
			// The FTP APPE command adds to the end of the remote file and creates the file if it
			// does not exist.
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

	/**
	 * Needs a name shaped like "<integer>.<ext>": "17.txt" becomes "18.txt". A name like "a.txt"
	 * (not a number) or one with no dot throws inside the try and is left unchanged. Any extension
	 * is replaced by ".txt".
	 */
	private void changeNewTxt(int lineNum) {
		if (lineNum <= 19)
			return;
		try {
			int beforName = Integer.parseInt(fileName.substring(0,
					fileName.indexOf(".")));
			fileName = (beforName + 1) + ".txt";
		} catch (Exception e) {
		}
	}

}
