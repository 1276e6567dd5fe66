/*
 * Lets the user enter a Wi-Fi SSID and password, pick one stored lamp or "All" from a spinner, and
 * send that profile as UDP datagrams to port 30977. onCreate loads the settings and lamp list from
 * the "Dimmer" preferences. The add button and menu item 1 set fields and start a SendAddProfile
 * thread, which reads ssid, password, select, flag, id and lampsNum from the activity, so those
 * fields must be set before the thread starts. onPause writes ssid and password back, including
 * any SSID the thread rewrote.
 */
package com.example.dimmer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

public class ConfigActivity extends Activity {
 
	private Button addbt;	
	public EditText ssidEdit;
	public EditText passwordEdit;
	private Spinner spinner;
	/**
	 * Count of stored lamps. The spinner holds lampsNum names plus a final "All" entry, so a
	 * selected position equal to lampsNum means "All".
	 */
	short lampsNum = 0;
	
	String ssid;
	String password;
	// Where the profile packets go; tests and tries point it at this machine (127.255.255.255).
	String broadcast;
	
	/**
	 * 0 sends the SSID/password profile and above 0 sends the fixed four-byte sequence.
	 * SendAddProfile reuses it as its loop counter and leaves it at 5.
	 */
	short flag = 0;
	
	/**
	 * Per-lamp 32-bit ids loaded from "ID0", "ID1" and so on; 201 slots cover the 200-lamp cap
	 * applied in onCreate.
	 */
	int[] id = new int[201];
	
	String[] lampNames = null;
	
	private ArrayAdapter<String> spinnerAdapter;
	
	int select = 0;
	
	
	public static final int WIFI_AP_STATE_DISABLING = 0;
	public static final int WIFI_AP_STATE_DISABLED = 1;
	public static final int WIFI_AP_STATE_ENABLING = 2;
	public static final int WIFI_AP_STATE_ENABLED = 3;
	public static final int WIFI_AP_STATE_FAILED = 4;
	
	public static final int WIFI_STATE_DISABLING = 0;
	public static final int WIFI_STATE_DISABLED = 1;
	public static final int WIFI_STATE_ENABLING = 2;
	public static final int WIFI_STATE_ENABLED = 3;
	public static final int WIFI_STATE_FAILED = 4;
	
	private Handler handler = new Handler() { 

	    @Override 
	    public void handleMessage(Message msg) { 
	     }
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config);
						
		addbt = (Button)findViewById(R.id.addNet);
		ssidEdit = (EditText)findViewById(R.id.editText2);
		passwordEdit = (EditText)findViewById(R.id.editText3);

		spinner = (Spinner)findViewById(R.id.spinner1);
		
		SharedPreferences set = getSharedPreferences("Dimmer", MODE_PRIVATE);
		
		ssid = set.getString("ssid", "");
		password = set.getString("password", "88888888");
		broadcast = set.getString("broadcast", "255.255.255.255");
		
		lampsNum = (short)set.getInt("LampNum", 0);
		
		// A stored count above 200 would not fit id, so it falls back to a single lamp.
		if (lampsNum > 200)
			lampsNum = 1;
		
		// One extra slot for the trailing "All" entry; with lampsNum 0 the list holds only "All".
		lampNames = new String[lampsNum+1];
						
		for (int i = 0; i < lampsNum; i++){
			id[i] = set.getInt("ID"+i, 0);
			lampNames[i] = set.getString("SSID"+i, "");
		}
		lampNames[lampsNum] = "All";

		spinnerAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, lampNames);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		spinner.setAdapter(spinnerAdapter);
		spinner.setSelection(0, true); 
		
		
		ssidEdit.setText(ssid);
		passwordEdit.setText(password);
										
 
		Drawable drawable = getResources().getDrawable(R.drawable.bkcolor);
		getWindow().setBackgroundDrawable(drawable);  
				
	 			
        addbt.setOnClickListener(new View.OnClickListener() {		

            @Override
            public void onClick(View v) 
            {           
            	// The worker reads these fields, not the views, so they are refreshed here on the
            	// UI thread before it starts.
            	password = passwordEdit.getText().toString();
            	ssid = ssidEdit.getText().toString();
            	flag = 0;
            	new Thread (new SendAddProfile()).start();
            }
        });
	        
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
        	@Override
        	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
        		// ArrayAdapter item ids equal positions, so select indexes both id and lampNames.
        		select = (int)spinner.getSelectedItemId();
        	}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}

		});        
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		SharedPreferences set = getSharedPreferences("Dimmer", MODE_PRIVATE);
		set.edit().putString("ssid", ssid)
		.putString("password", password)
		.commit();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, 1, 0, R.string.menu_default)
		.setIcon(android.R.drawable.ic_menu_always_landscape_portrait);
		menu.add(0, 2, 0, R.string.menu_exit)
		.setIcon(android.R.drawable.ic_menu_agenda);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean tf = true;
		/* 依据user选择的item id来分别处理 */
		switch (item.getItemId()) {
		// Item 1 sends the fixed four-byte sequence; item 2 opens the system Wi-Fi settings
		// screen.
		case 1:
			flag = 1; 
          	new Thread (new SendAddProfile()).start();
			break;
		case 2:
			startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
			break; 
		default:
			tf = false;
			break;
		}
		return tf;

	}	
	
	   public void showInfo(String message) {
		   (new AlertDialog.Builder(this))
			.setTitle("LED Dimmer")
			.setMessage(message)
		    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int which) {       
		    	}
		    })
		    .show();
	   }
		
	/**
	 * Runs off the UI thread because it sleeps between sends. Every datagram is built in one
	 * 210-byte buffer, zeroed first so unused name and password bytes go out as 0.
	 */
	class SendAddProfile implements Runnable {
 
	 
	   public void run() {
	   	InetAddress	netip = null;
	   	MulticastSocket socket = null;
	      	byte[] buf = new byte[210];
			
	    	byte[] bma = new byte[4];
	    	
	      	WifiManager wifiManager = (WifiManager)
	      	getSystemService(Context.WIFI_SERVICE);
	      	
	      	DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
	      	
	      	bma[0] = (byte) (dhcpInfo.ipAddress & 0xFF);
	      	bma[1] = (byte) ((dhcpInfo.ipAddress & 0xFF00) >> 8);
	      	bma[2] = (byte) ((dhcpInfo.ipAddress >> 16) & 0xFF);
	      	bma[3] = (byte) 0xFF;			      	

	      	try {
	               netip = InetAddress.getByName(broadcast);

					// Bound to local port 30978; packets go to port 30977 of the "broadcast"
					// setting. setBroadcast is needed to send to a broadcast address.
					socket = new MulticastSocket(30978);
		          	socket.setTimeToLive(1);
		          	socket.setBroadcast(true);
			} catch (IOException e) {
				e.printStackTrace();
			}
				byte[] c;
			java.util.Arrays.fill(buf, (byte)0);
			buf[0] = (byte)0xfb;    	
			
			
		// Fixed sequence: four datagrams FB E4 AA BB, then one FB E6 AA DD. Each is sent twice 100
		// ms apart, followed by a 200 ms pause, about 1.5 s in all.
		if (flag > 0){
			buf[0] = (byte)0xFB;
			buf[2] = (byte)0xAA;
			for (flag = 0; flag < 5; flag++){
				if (flag < 4){
					buf[1] = (byte)0xE4;
					buf[3] = (byte)0xBB;
				}else{
					buf[1] = (byte)0xE6;
					buf[3] = (byte)0xDD;
				}
		        DatagramPacket dPacket = new DatagramPacket(buf,4,netip,30977);
		        try {
					socket.send(dPacket);
					SystemClock.sleep(100);
					socket.send(dPacket);
					SystemClock.sleep(200);
				} catch (IOException e) {
					e.printStackTrace();
				}    			
			}
			socket.close();
			return;
		}
	      	

			// All lamps: the SSID is split into a base and a trailing decimal number, and each
			// lamp gets the base plus the next number.
			if (select >= lampsNum){
				// A local copy is cut, so the field keeps the whole SSID if onPause saves it meanwhile.
				String ssid = ConfigActivity.this.ssid;
				int ss;
				// Scans back to the last non-digit but stops at index 1, so the first character is
				// never part of the suffix. "Lamp12" stops at 'p' (3), giving base "Lamp" and
				// index 12. "Lamp" has no suffix and starts at 1. "123" gives base "1" and index
				// 23.
				for (ss = ssid.length()-1; ss > 0; ss--){
					char v = ssid.charAt(ss);
					if (v < '0'|| v > '9')break;
				}
				ss++;
				int index;
				if (ss < ssid.length()){
					String exnum = ssid.substring(ss);
					ssid = ssid.substring(0, ss);
					index = Integer.parseInt(exnum);
				}else
					index = 1;

			
				//add all
				for (int i = 0; i < lampsNum; i++){
					java.util.Arrays.fill(buf, (byte)0);
					buf[0] = (byte)0xfb;    	



					// The first lamp gets a 102-byte FB E1 packet. The name (base followed by the
					// decimal index) sits at offset 2, the password at 34, and the lamp id
					// little-endian at 98 to 101.
					if (i == 0){
						buf[1] = (byte) 0xE1;
						c = ssid.getBytes();
						System.arraycopy(c, 0, buf, 2, c.length);							
						c = Integer.toString(index).getBytes();
						System.arraycopy(c, 0, buf, ssid.length()+2, c.length);								
					
						c = password.getBytes();
						System.arraycopy(c, 0, buf, 34, c.length);
						
						buf[34+64] = (byte) (id[i] & 0xff);
			        	buf[35+64] = (byte) ((id[i] >> 8) & 0xff);
			        	buf[36+64] = (byte) ((id[i] >> 16) & 0xff);
			        	buf[37+64] = (byte) ((id[i] >> 24) & 0xff);
	
						DatagramPacket dPacket = new DatagramPacket(buf,66+36,netip,30977);
						try {
							socket.send(dPacket);
							SystemClock.sleep(50);
							socket.send(dPacket);
						} catch (IOException e) {
							e.printStackTrace();
						}    			
					}else{
						// Every other lamp gets a 202-byte FB E5 packet holding two profiles. The
						// first names base plus index/2. The second starts at offset 100 with FB
						// E1 and names base plus index, with its password at 134 and id at 198 to
						// 201. With index 13 the names are "Lamp6" and "Lamp13".
						buf[1] = (byte) 0xE5;

						buf[34+66] = (byte) 0xfb;
						buf[35+66] = (byte) 0xE1;
			        	
						c = ssid.getBytes();
						System.arraycopy(c, 0, buf, 2, c.length);							
						c = Integer.toString(index/2).getBytes();
						System.arraycopy(c, 0, buf, ssid.length()+2, c.length);								
					
						c = password.getBytes();
						System.arraycopy(c, 0, buf, 34, c.length);

						c = ssid.getBytes();
						System.arraycopy(c, 0, buf, 34+68, c.length);							
						c = Integer.toString(index).getBytes();
						System.arraycopy(c, 0, buf, ssid.length()+34+68, c.length);								
					
						c = password.getBytes();
						System.arraycopy(c, 0, buf, 34+100, c.length);

						buf[34+64+100] = (byte) (id[i] & 0xff);
			        	buf[35+64+100] = (byte) ((id[i] >> 8) & 0xff);
			        	buf[36+64+100] = (byte) ((id[i] >> 16) & 0xff);
			        	buf[37+64+100] = (byte) ((id[i] >> 24) & 0xff);
	
						DatagramPacket dPacket = new DatagramPacket(buf,66+36+100,netip,30977);
						try {
							socket.send(dPacket);
							SystemClock.sleep(50);
							socket.send(dPacket);
						} catch (IOException e) {
							e.printStackTrace();
						}    			
						
					}
					index++;
				}
				// Stores the last name handed out, so three lamps starting from "Lamp12" leave the
				// field at "Lamp14", which onPause then saves.
				ConfigActivity.this.ssid = ssid+(index-1);
				
				// Closing FB E6 AA DD packet; only the first four bytes of the reused buffer are
				// sent.
				buf[0] = (byte)0xFB;
				buf[1] = (byte)0xE6;
				buf[2] = (byte)0xAA;
				buf[3] = (byte)0xDD;
		        DatagramPacket dPacket = new DatagramPacket(buf,4,netip,30977);
		        try {
					socket.send(dPacket);
					SystemClock.sleep(50);
					socket.send(dPacket);
				} catch (IOException e) {
					e.printStackTrace();
				}    			
			}else{				
			//add one
				buf[1] = (byte) 0xE1;
				// Single lamp: same 102-byte layout as the first lamp under "All", but the SSID is
				// sent exactly as typed, with no index appended.
				c = ssid.getBytes();
				System.arraycopy(c, 0, buf, 2, c.length);							
	
				c = password.getBytes();
				System.arraycopy(c, 0, buf, 34, c.length);
	
				buf[34+64] = (byte) (id[select] & 0xff);
	        	buf[35+64] = (byte) ((id[select] >> 8) & 0xff);
	        	buf[36+64] = (byte) ((id[select] >> 16) & 0xff);
	        	buf[37+64] = (byte) ((id[select] >> 24) & 0xff);
	
				DatagramPacket dPacket = new DatagramPacket(buf,66+36,netip,30977);
				try {
					socket.send(dPacket);
					SystemClock.sleep(50);
					socket.send(dPacket);
				} catch (IOException e) {
					e.printStackTrace();
				}    			
			}
	    	
	        socket.close();
	   }
	}
	
	
}
