/*
 * Turns an encoded play code into a video address. getVideoUrlStr decodes the code into a file
 * name, then resolveHost asks the jump servers in turn for the host of that file, read from an XML
 * reply, and the address points at port 81 of that host. Lookup failures escape unchanged through
 * sneakyThrow.
 */
package com.zalnera.android.player;

import android.util.Base64;
import android.util.Log;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class PlayCodeUtil {
	
	private static String clientType = "aphone";
	
	//jump服务器列表
	private static String jumplist[] ={"host-a.example","host-b.example","host-c.example","203.0.113.10"};
	
	private static int connectTimeout = 10000;
	
	private static int readTimeout = 10000;
	
	private static String resolveHost(String fileName){
		String jumpServer= "";
		//解析XML 
		try {
			SAXParserFactory factory=SAXParserFactory.newInstance();
			SAXParser parser=factory.newSAXParser();
			XMLReader xmlReader=parser.getXMLReader();
			// 禁止解析外部实体
			try {
				// A parser that rejects either feature throws SAXException, which is ignored so
				// parsing goes on with its defaults.
				xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException ignored) {
			}
			
			JumpXmlHandler handler=new JumpXmlHandler();
			xmlReader.setContentHandler(handler);
			
			Exception lastError = null;
			String jumpUrlStr = "";
			
			for(int i=0;i<jumplist.length;i++){
				String domain = jumplist[i];
				URL url = null;
				jumpUrlStr = "";
				// With a null or empty file name the URL string stays empty, so new URL throws and
				// the attempt is only recorded as the last error.
				if(fileName!=null && !"".equals(fileName))
					jumpUrlStr = "http://"+domain+"/"+fileName+"dt?type="+clientType;
				
				Log.i("PlayCodeUtil", "getJumpUrlStr  jumpUrlStr:"+jumpUrlStr);
				try{
					url = new URL(jumpUrlStr);
						
					HttpURLConnection conn = (HttpURLConnection)url.openConnection();
					conn.setDoInput(true);
					conn.setConnectTimeout(connectTimeout);
					conn.setReadTimeout(readTimeout);
					
					conn.connect();
					InputStream is = conn.getInputStream();
					xmlReader.parse(new InputSource(is));
					jumpServer = handler.getJumpUrl();
				}catch(Exception e){
					lastError = e;
				}
				
				if(jumpServer != null && !"".equals(jumpServer))
					break;
			}
			
			// If no host gave a URL, the last recorded error is rethrown; if none failed yet none
			// gave a URL, a bare Exception is thrown.
			if(jumpServer!=null&&!"".equals(jumpServer))
				return jumpServer;
			if(lastError!=null)
				throw lastError;
			throw new Exception();
		} catch (ParserConfigurationException e2) {
			throw PlayCodeUtil.<RuntimeException>sneakyThrow(e2);
		} catch (SAXException e2) {
			throw PlayCodeUtil.<RuntimeException>sneakyThrow(e2);
		} catch (Exception e2) {
			throw PlayCodeUtil.<RuntimeException>sneakyThrow(e2);
		} 
	}

	/**
	 * 取视频地址
	 * 
	 */
	public static String getVideoUrlStr(String playCode) throws UnsupportedEncodingException {
		Log.i("PlayCodeUtil", "getFileName playCode:"+playCode);
		String result = URLDecoder.decode(playCode);
		byte[] src = Base64.decode(result, Base64.DEFAULT);
		byte[] keys = PlayCodeCipher.getKey();

		final byte[] bytes = new byte[src.length];
		// The key repeats over the data: with a three-byte key, src[4] has keys[1] subtracted from
		// it.
		for (int i = 0; i < src.length; i++)
			bytes[i] = (byte) (src[i] - keys[i % keys.length]);

		String fileName = new String(bytes, "UTF-8");
		int separatorIndex;
		// Only text after the first "||" is kept, and only if something precedes it: "ab||f.mp4"
		// gives index 2 and "f.mp4", while "||f.mp4" gives index 0 and an empty name.
		fileName = (!fileName.equals("") && (separatorIndex = fileName.indexOf("||")) > 0)
				? fileName.substring(separatorIndex + 2, fileName.length()) : "";
		Log.i("PlayCodeUtil", "getFileName fileName:"+fileName);
		
		String jumpServer = resolveHost(fileName);
		
		String videoUrlStr = "http://"+ jumpServer +":81/"+fileName;
		Log.i("PlayCodeUtil", "getVideoUrlStr videoUrlStr:"+videoUrlStr);
		return videoUrlStr;
	}

	// 不声明受检异常而原样抛出
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
