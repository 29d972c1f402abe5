/*
 * Lazily created single instance holding one IP string that callers set and read through it.
 */
package syvovio.zk.util;

public class Client {
	private static Client mClient = null;
	
	private String ip = null;
	
	public static Client getInstatnce(){
		if(mClient == null){
			mClient = new Client();
		}
		return mClient;
	}

	public void setIPAddress(String ip){
		this.ip = ip;
	}
	
	public String getIPAddress(){
		return this.ip;
	}
	
	
}
