/*
 * Streams phone sensor readings as UDP text. onCreate registers one listener for the
 * accelerometer, magnetic field, orientation and temperature sensors at game rate. It also takes
 * the socket shared through the application object, opening it on port 7777 when it is absent or
 * closed. Each event copies its first three values into x, y and z and formats them with a
 * per-sensor code, and sendlocation sends the text from a new thread to the application's
 * currentIp.
 */
package syvovio.zk.service;

import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import syvovio.zk.SyvovioApplication;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

//for sensor client

public class SensorService extends Service {   
	/**
	 * Re-resolved from currentIp before every packet, so a change to that address takes effect on
	 * the next send.
	 */
	private InetAddress tvAddress;
	float x = 123.456789f;
	float y = 0;
	float z = 0;
	SensorManager sensormanager = null;
	    
	Sensor accSensor = null;        
	Sensor mgcSensor = null;
	Sensor ornSensor = null;
	Sensor temSensor = null;
	/**
	 * Both the local port the shared socket binds to and the destination port of every packet.
	 */
	int PORT=7777;

	/**
	 * Same object as the application's mUDPClient; it stays null if opening the socket fails, and
	 * each send then ends in sendlocation's catch.
	 */
	private DatagramSocket client = null;

	@Override   
	public IBinder onBind(Intent intent) {   	
		
		// Returning null means the service can only be started, not bound.
		return null;
	}   
	
	@Override
	public void onCreate() {   
		
		sensormanager = (SensorManager) (getSystemService(SENSOR_SERVICE));
		accSensor = sensormanager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);      
		mgcSensor = sensormanager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		ornSensor = sensormanager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		temSensor = sensormanager.getDefaultSensor(Sensor.TYPE_TEMPERATURE);  
		
	    // The one listener serves all four sensors and tells them apart by comparing e.sensor with
	    // these fields.
	    sensormanager.registerListener(lsn, accSensor, SensorManager.SENSOR_DELAY_GAME);   
	    sensormanager.registerListener(lsn, mgcSensor, SensorManager.SENSOR_DELAY_GAME);   
	    sensormanager.registerListener(lsn, ornSensor, SensorManager.SENSOR_DELAY_GAME);
	    sensormanager.registerListener(lsn, temSensor, SensorManager.SENSOR_DELAY_GAME);   

	    try {
			// Reusing the open socket avoids binding port 7777 a second time when the service is
			// created again.
			if(((SyvovioApplication) getApplication()).mUDPClient==null || ((SyvovioApplication) getApplication()).mUDPClient.isClosed()){
				((SyvovioApplication) getApplication()).mUDPClient=new DatagramSocket(PORT);
				client = ((SyvovioApplication)getApplication()).mUDPClient;
			}else{
				Log.i("sensor","sensor");
				client = ((SyvovioApplication)getApplication()).mUDPClient;
			}
			tvAddress = InetAddress.getByName(((SyvovioApplication) getApplication()).currentIp);
			

		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}   
	
	
   final String TAG="sensor";   
   SensorEventListener lsn = new SensorEventListener()    
   {   
		public void onAccuracyChanged(Sensor s, int accuracy){}   
		   
		public void onSensorChanged(SensorEvent e){ 
			
			// Message codes are 1 accelerometer, 2 orientation, 3 magnetic field and 4
			// temperature.
			if (e.sensor == accSensor){
				x = e.values[0];    
				y = e.values[1]; 
				z = e.values[2];
				
				// When the application's sensorChange flag is set, X and Y are swapped and negated
				// while Z stays the same: x=1.5, y=-2.0, z=9.8 sends X=2.0Y=-1.5Z=9.8 instead of
				// X=1.5Y=-2.0Z=9.8.
				if(!((SyvovioApplication)getApplication()).sensorChange){
									sendlocation("SENSOR:1/VALUE:X="+x+"Y="+y+"Z="+z);
				}else{
									sendlocation("SENSOR:1/VALUE:X="+-y+"Y="+-x+"Z="+z);
				}

			}
			
			
			if (e.sensor == ornSensor){
				x = e.values[0];    
				y = e.values[1]; 
				z = e.values[2]; 
				
				if(!((SyvovioApplication)getApplication()).sensorChange){
									sendlocation("SENSOR:2/VALUE:X="+x+"Y="+y+"Z="+z);
				}else{
									sendlocation("SENSOR:2/VALUE:X="+-y+"Y="+-x+"Z="+z);
				}

			}
			
			
			if (e.sensor == mgcSensor){
				x = e.values[0];    
				y = e.values[1]; 
				z = e.values[2]; 
				
				if(!((SyvovioApplication)getApplication()).sensorChange){
									sendlocation("SENSOR:3/VALUE:X="+x+"Y="+y+"Z="+z);
				}else{
									sendlocation("SENSOR:3/VALUE:X="+-y+"Y="+-x+"Z="+z);
				}

			}
			
			
			if (e.sensor == temSensor){
				x = e.values[0];    
				y = e.values[1]; 
				z = e.values[2]; 
				
				if(!((SyvovioApplication)getApplication()).sensorChange){
							sendlocation("SENSOR:4/VALUE:X="+x+"Y="+y+"Z="+z);
				}else{
							sendlocation("SENSOR:4/VALUE:X="+-y+"Y="+-x+"Z="+z);
				}

			}

		}   
	};   
	
	
   @Override
public void onStart(Intent intent, int startId) {
	
}
public void sendlocation(String locastr) {
	// Each packet gets its own thread, which keeps network I/O off the main thread where these
	// callbacks run; sends on different threads may leave in any order.
	new Thread() {
		public void run() {
			try {
				tvAddress = InetAddress.getByName(((SyvovioApplication) getApplication()).currentIp);
			
				byte sendBuf[] = locastr.getBytes();
				

	
				DatagramPacket sendPacket = new DatagramPacket(sendBuf, sendBuf.length, tvAddress,
						PORT);
				
			
				client.send(sendPacket);
				

			} catch (Exception e) {
				e.printStackTrace();
			}

		};
	}.start();
}
   

	  @Override   
	   public void onDestroy() {   
	   // Only the listener is removed; the socket stays open in the application object for the
	   // next onCreate to reuse.
	   sensormanager.unregisterListener(lsn, accSensor);   
	   sensormanager.unregisterListener(lsn, mgcSensor);   
	   sensormanager.unregisterListener(lsn, ornSensor);
	   sensormanager.unregisterListener(lsn, temSensor);		   
	  }   
	    
	  void showResult(String type)  
	  {   
	   Toast.makeText(this, "["+type+"]x="+ x + ",y=" + y + ",z=" + z, Toast.LENGTH_SHORT).show();   
	  } 
}
