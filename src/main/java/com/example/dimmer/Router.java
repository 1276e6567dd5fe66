/*
 * Shows the WifiManager's current DhcpInfo as text in the router layout's netWork view, formatted
 * by DhcpInfo's own toString.
 */
package com.example.dimmer;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the Wi-Fi DhcpInfo (address, gateway, netmask, DNS, server, lease) that WifiManager has.
 */
public class Router extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.router);
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		TextView netWork = (TextView) findViewById(R.id.netWork);
		// String.valueOf gives the text "null" instead of throwing if getDhcpInfo returns null.
		netWork.setText(String.valueOf(wifi.getDhcpInfo()));
	}
}
