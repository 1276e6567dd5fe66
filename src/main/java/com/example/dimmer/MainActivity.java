/*
 * Controls LED lamps over Wi-Fi by broadcasting UDP commands to the local subnet and listening for
 * lamp replies. Three screens (colour wheel, sliders, lamp list) edit shared state: the colour
 * levels in ledValues, the effect code, the speed and the per-lamp arrays. UI callbacks only set
 * pending counters (ledValues[0], ctrlChange). A sender thread polls those counters and turns them
 * into packets. onStart starts a receiver thread, which works out the broadcast address, starts
 * the sender and registers lamps that answer. Both loops run while runing is true. Settings are
 * saved to the "Dimmer" preferences on pause, config and exit, and restored in onCreate.
 */
package com.example.dimmer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;
import java.util.Arrays;

public class MainActivity extends Activity implements
		SeekBar.OnSeekBarChangeListener {

	/**
	 * Menu ids; ids 0 to 2 are also the panel numbers passed to showPanel.
	 */
	private static final int MENU_COLOR_WHEEL = 0;
	private static final int MENU_COLOR_ROD = 1;
	private static final int MENU_SELECT = 2;
	private static final int MENU_SETTING = 3;
	private static final int MENU_ROUTER = 4;
	private static final int MENU_CONFIG = 5;
	private static final int MENU_EXIT = 6;

	String[] lampNames = null;
	/**
	 * 0 means every checked lamp; n means only the lamp at index n-1, matching the sender's
	 * filter.
	 */
	short selectLamp = 0;
	short lampsNum = 0;
	/**
	 * The receiver stops adding lamps at 200, so indexes stay inside these arrays.
	 */
	int[] lampIds = new int[201];
	String[] ssid = new String[202];
	boolean[] selected = new boolean[202];
	/**
	 * Nonzero once a lamp has replied in this session; it picks the row icon and puts the lamp in
	 * check packets.
	 */
	byte[] state = new byte[202];
	String[] lamps = new String[202];
	Context mContext;
	DimmerView mDimmerView;
	ListView list;
	/**
	 * chkNum is the number of check packets still to send; chktm counts idle sender passes of
	 * about 50 ms, and a check goes out when it reaches 60, roughly every 3 s.
	 */
	int chkNum = 5;
	int chktm = 58;
	long lastBackTime = 0;
	/**
	 * Index 0 is the count of pending colour packets; indexes 1 to 5 hold red, green, blue, white1
	 * and white2. The wheel view shares this same array.
	 */
	Short[] ledValues = new Short[6];
	/**
	 * Pending effect packets; choosing an effect sets it to 2, so the effect command is broadcast
	 * twice.
	 */
	short ctrlChange = 0;
	/**
	 * Read by both network threads; clearing it ends their loops.
	 */
	boolean runing = false;
	MyAdapter adapter = null;
	TextView red, green, blue, white1, white2;
	SeekBar seekbarR, seekbarG, seekbarB, seekbarW1, seekbarW2, seekbarS;
	TextView textSpeed;
	/**
	 * Starts at a value no menu uses, so the first showPanel(0) builds the wheel layout.
	 */
	int panel = 5;
	/**
	 * Subnet broadcast destination for the sender; null until the receiver computes it.
	 */
	InetAddress localIpAddress = null;
	short speed = 20;
	short ctrlType = 0;
	private LinearLayout layout1;
	private Spinner spinner;
	private Spinner spinled;
	TextView styleView;
	private ArrayAdapter<String> lampAdapter;
	private ArrayAdapter<String> effectAdapter;
	/**
	 * The list position of each entry is the effect code sent as ctrlType.
	 */
	String[] slspin = { "00 Static state", "01 Full-color",
			"02 Monochrome shade", "03 Monochrome fade",
			"04 Monochrome light", "05 Mixed color shade",
			"06 Mixed color fade", "07 Mixed color light", "08 Red fade",
			"09 Green fade", "10 Blue fade", "11 Monochrome transition",
			"12 Mixed color transition", "13 Seven-color transition" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// Every lamp starts as not yet seen in this session.
		Arrays.fill(state, (byte) 0);
		lamps[0] = "No lighting";
		for (int i = 0; i < 6; i++)
			ledValues[i] = new Short((short) 0);
		// Restored before the first panel is built, so sliders, spinners and lamp names start from
		// saved values.
		restorePrefs();
		showPanel(0);
		Resources resources = getResources();
		Drawable drawable = resources.getDrawable(R.drawable.bkcolor);
		getWindow().setBackgroundDrawable(drawable);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_COLOR_WHEEL, 0, R.string.menu_colorwheel)
		.setIcon(android.R.drawable.ic_menu_compass);
		menu.add(0, MENU_COLOR_ROD, 0, R.string.menu_colorrod).setIcon(
				android.R.drawable.ic_menu_slideshow);
		menu.add(0, MENU_SELECT, 0, R.string.menu_select).setIcon(
				android.R.drawable.ic_menu_search);
		menu.add(0, MENU_ROUTER, 0, R.string.menu_router).setIcon(
				android.R.drawable.ic_menu_crop);
		menu.add(0, MENU_CONFIG, 0, R.string.menu_config).setIcon(
				android.R.drawable.ic_menu_preferences);
		menu.add(0, MENU_EXIT, 0, R.string.menu_exit).setIcon(
				android.R.drawable.ic_menu_agenda);
		return true;
	}

	/**
	 * Does nothing if nPanel is already shown; 2 builds the lamp list, 1 the sliders, and any
	 * other value the wheel. Each switch calls setContentView again and re-finds its views.
	 */
	void showPanel(int nPanel) {
		if (nPanel != panel) {
			// Keep the edits made in the lamp list before leaving it
			if (panel == 2) {
				// List rows are recycled, so child i shows lamp position i plus the first visible
				// position.
				int firstVisibleItem = list.getFirstVisiblePosition();
				for (int i = 0; i < list.getChildCount(); i++) {
					View child = list.getChildAt(i);
					if (child == null)
						break;
					ViewHolder vHollder = (ViewHolder) child.getTag();
					if (vHollder != null) {
						selected[i + firstVisibleItem] = vHollder.chk
								.isChecked();
						lamps[i + firstVisibleItem] = vHollder.title.getText()
								.toString();
					}
				}
			}
			panel = nPanel;
			if (panel == 2) {
				setContentView(R.layout.lampslist);
				list = (ListView) findViewById(R.id.listView1);
				adapter = new MyAdapter(this);
				list.setAdapter(adapter);
				// Copies checkbox and name edits back on every scroll, before a row is reused for
				// another lamp and getView overwrites its contents.
				list.setOnScrollListener(new AbsListView.OnScrollListener() {
					public void onScroll(AbsListView view, int firstVisibleItem,
							int visibleItemCount, int totalItemCount) {
						for (int i = 0; i < visibleItemCount; i++) {
							View child = list.getChildAt(i);
							if (child != null) {
								ViewHolder vHollder = (ViewHolder) child
										.getTag();
								if (vHollder != null) {
									selected[i + firstVisibleItem] = vHollder.chk
											.isChecked();
									lamps[i + firstVisibleItem] = vHollder.title
											.getText().toString();
								}
							}
						}
					}

					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
					}
				});
			} else if (panel == 1) {
				setContentView(R.layout.activity_seekbar);
				red = (TextView) findViewById(R.id.Red);
				green = (TextView) findViewById(R.id.Green);
				blue = (TextView) findViewById(R.id.Blue);
				white1 = (TextView) findViewById(R.id.White1);
				white2 = (TextView) findViewById(R.id.White2);
				textSpeed = (TextView) findViewById(R.id.Speed);
				seekbarR = (SeekBar) findViewById(R.id.seekBar1);
				seekbarG = (SeekBar) findViewById(R.id.seekBar2);
				seekbarB = (SeekBar) findViewById(R.id.seekBar3);
				seekbarW1 = (SeekBar) findViewById(R.id.seekBar4);
				seekbarW2 = (SeekBar) findViewById(R.id.seekBar5);
				seekbarS = (SeekBar) findViewById(R.id.seekBar6);
				seekbarR.setOnSeekBarChangeListener(this);
				seekbarG.setOnSeekBarChangeListener(this);
				seekbarB.setOnSeekBarChangeListener(this);
				seekbarW1.setOnSeekBarChangeListener(this);
				seekbarW2.setOnSeekBarChangeListener(this);
				seekbarS.setOnSeekBarChangeListener(this);
				// A progress that differs from the bar's current value fires onProgressChanged,
				// which also queues a colour packet.
				seekbarR.setProgress(ledValues[1].shortValue());
				seekbarG.setProgress(ledValues[2].shortValue());
				seekbarB.setProgress(ledValues[3].shortValue());
				seekbarW1.setProgress(ledValues[4].shortValue());
				seekbarW2.setProgress(ledValues[5].shortValue());
				seekbarS.setProgress(speed);
			} else {
				setContentView(R.layout.dimmer_wheel);
				mDimmerView = (DimmerView) findViewById(R.id.dimmerView1);
				spinner = (Spinner) findViewById(R.id.spinner1);
				spinled = (Spinner) findViewById(R.id.spinner2);
				styleView = (TextView) findViewById(R.id.textView1);
				// The wheel view gets a reference to the same array, so its colour changes reach
				// the sender directly.
				mDimmerView.ledValues = ledValues;
				for (int i = 0; i < 6; i++)
					mDimmerView.ledValues[i] = ledValues[i];
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				mDimmerView.srcWid = dm.widthPixels;
				// Hides the style label unless height exceeds width by more than 160 px; for
				// example, 800x480 landscape hides it (480 <= 960) and 480x800 portrait shows it.
				if (dm.heightPixels <= dm.widthPixels + 160)
					styleView.setVisibility(android.view.View.GONE);
				// Limits run from 38% to 62% of the screen width; at 1080 px that is 410 and 669
				// after integer division.
				mDimmerView.startX = dm.widthPixels * 19 / 50;
				mDimmerView.endX = dm.widthPixels * 31 / 50;
				effectAdapter = new ArrayAdapter<String>(this,
						android.R.layout.simple_spinner_item, slspin);
				effectAdapter
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

				spinner.setAdapter(effectAdapter);

				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// For an ArrayAdapter the item id equals the position, so ctrlType becomes
						// the effect code.
						ctrlType = (short) spinner.getSelectedItemId();
						ctrlChange = 2;

					}

					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
				// Restores the saved effect; the listener this can fire queues the effect command
				// again.
				spinner.setSelection(ctrlType, true);

				// Rebuilt on every visit to the wheel, so lamps found since the last visit appear;
				// entry 0 is the multi-select choice.
				lampNames = new String[lampsNum + 1];
				lampNames[0] = "Multi select";
				for (int i = 0; i < lampsNum; i++)
					lampNames[i + 1] = lamps[i];
				lampAdapter = new ArrayAdapter<String>(this,
						android.R.layout.simple_spinner_item, lampNames);
				lampAdapter
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinled.setAdapter(lampAdapter);

				spinled.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						selectLamp = (short) spinled.getSelectedItemId();
					}

					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
				// Each visit to the wheel resets the target to all checked lamps.
				spinled.setSelection(0, true);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Wheel, sliders and lamp list map their ids straight onto panel numbers; the exit item
		// opens the system Wi-Fi settings.
		boolean bRet = true;
		switch (item.getItemId()) {
		case MENU_COLOR_WHEEL:
		case MENU_COLOR_ROD:
		case MENU_SELECT:
			showPanel(item.getItemId());
			break;
		case MENU_SETTING:
			break;
		case MENU_EXIT:
			startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
			break;
		case MENU_CONFIG:
			// Stops both network threads and saves before leaving; because runing is false,
			// onStart starts them again on return.
			runing = false;
			savePrefs();
			startActivity(new Intent(this, ConfigActivity.class));
			break;
		case MENU_ROUTER:
			startActivity(new Intent(this, Router.class));
			break;
		default:
			bRet = false;
		}
		return bRet;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (seekBar == seekbarR) {
			red.setText(Integer.toString(progress));
			ledValues[1] = (short) progress;
		} else if (seekBar == seekbarG) {
			green.setText(Integer.toString(progress));
			ledValues[2] = (short) progress;
		} else if (seekBar == seekbarB) {
			blue.setText(Integer.toString(progress));
			ledValues[3] = (short) progress;
		} else if (seekBar == seekbarW1) {
			white1.setText(Integer.toString(progress));
			ledValues[4] = (short) progress;
		} else if (seekBar == seekbarW2) {
			white2.setText(Integer.toString(progress));
			ledValues[5] = (short) progress;
		} else if (seekBar == seekbarS) {
			// Speed is kept at 1 or more: a progress of 0 becomes 1.
			if (progress < 1)
				speed = 1;
			else
				speed = (short) progress;
			textSpeed.setText(Integer.toString(speed));
		}
		// Number of colour packets still to send
		ledValues[0] = 1;
	}

	@Override
	public void onStartTrackingTouch(SeekBar arg0) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar arg0) {
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Starts the threads only if they are not already running. If Wi-Fi is off, runing stays
		// false, so the next onStart tries again.
		if (!runing) {
			WifiManager wifi;
			wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			try {
				if (wifi.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
					Toast.makeText(mContext, "Please open WIFI!",
							Toast.LENGTH_SHORT).show();
					startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			runing = true;
			// Cleared so the sender never uses an address from an earlier run; the receiver sets
			// it before starting the sender.
			localIpAddress = null;
			new Thread(new ReceiveUPD()).start();
		}
	}

	@Override
	protected void onPause() {
		// Both loops exit at their next flag check; the receiver can take up to its 5 s receive
		// timeout.
		runing = false;
		savePrefs();
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// From the sliders or the list, Back returns to the wheel; on the wheel, two presses
			// within 1500 ms end the process.
			if (panel != 0)
				showPanel(0);
			else {
				long tm = SystemClock.uptimeMillis();
				if (tm < lastBackTime + 1500) {
					runing = false;
					// The 500 ms pause lets the loops, which sleep 30 to 50 ms per pass, see the
					// cleared flag before the process ends.
					SystemClock.sleep(500);
					savePrefs();
					System.exit(0);
					return super.onKeyDown(keyCode, event);
				}
				Toast.makeText(mContext, "Press again to exit!",
						Toast.LENGTH_SHORT).show();
				lastBackTime = SystemClock.uptimeMillis();
			}
		} else
			bRet = super.onKeyDown(keyCode, event);
		return bRet;
	}

	/**
	 * Colour levels come from ledValues when the wheel view's isOpen is set, and otherwise from
	 * the view's own colour fields. Per-lamp entries use the lamp index as a key suffix, e.g.
	 * "ID3".
	 */
	private void savePrefs() {
		SharedPreferences set = getSharedPreferences("Dimmer", MODE_PRIVATE);
		if (mDimmerView.isOpen) {
			set.edit().putInt("Red", ledValues[1].shortValue())
					.putInt("Green", ledValues[2].shortValue())
					.putInt("Blue", ledValues[3].shortValue())
					.putInt("White1", ledValues[4].shortValue())
					.putInt("White2", ledValues[5].shortValue()).commit();
		} else {
			set.edit().putInt("Red", mDimmerView.red)
					.putInt("Green", mDimmerView.green)
					.putInt("Blue", mDimmerView.blue)
					.putInt("White1", mDimmerView.white1)
					.putInt("White2", mDimmerView.white2).commit();
		}
		// Saved after the colours; restorePrefs reads LampNum to know how many indexed entries to
		// load.
		set.edit().putInt("LampNum", lampsNum)
				.putInt("Speed", speed).putInt("CtrlType", ctrlType).commit();

		for (int i = 0; i < lampsNum; i++) {
			set.edit().putBoolean("Select" + i, selected[i])
					.putInt("ID" + i, lampIds[i])
					.putString("SSID" + i, ssid[i])
					.putString("Lamps" + i, lamps[i]).commit();
		}
	}

	/**
	 * Any missing key falls back to a default: colour 0, speed 20, effect 0, and selected true for
	 * each lamp.
	 */
	private void restorePrefs() {
		SharedPreferences set = getSharedPreferences("Dimmer", MODE_PRIVATE);
		ledValues[1] = (short) set.getInt("Red", 0);
		ledValues[2] = (short) set.getInt("Green", 0);
		ledValues[3] = (short) set.getInt("Blue", 0);
		ledValues[4] = (short) set.getInt("White1", 0);
		ledValues[5] = (short) set.getInt("White2", 0);
		speed = (short) set.getInt("Speed", 20);
		lampsNum = (short) set.getInt("LampNum", 0);
		// A stored count above 200 is reset to 1, which keeps the loop below inside the
		// 202-element arrays.
		if (lampsNum > 200)
			lampsNum = 1;
		ctrlType = (short) set.getInt("CtrlType", 0);

		for (int i = 0; i < lampsNum; i++) {
			selected[i] = set.getBoolean("Select" + i, true);
			lamps[i] = set.getString("Lamps" + i, "");
			lampIds[i] = set.getInt("ID" + i, 0);
			ssid[i] = set.getString("SSID" + i, "");
		}
	}

	/**
	 * Shows a modal message whose OK button only dismisses it.
	 */
	public void showInfo(String info) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("LED Dimmer");
		builder.setMessage(info);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}

	/**
	 * Builds lamp list rows straight from the lamps, selected and state arrays. The count is at
	 * least 1, so with no lamps the list still shows the lamps[0] placeholder row.
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			if (lampsNum > 1)
				return lampsNum;
			return 1;
		}

		@Override
		public Object getItem(int position) {
			// Rows read the shared arrays directly, so no item object is needed.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated once and its views cached in a ViewHolder tag; recycled rows
			// reuse that holder.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.activity_main, null);
				holder.img = (ImageView) convertView.findViewById(R.id.img);
				holder.title = (EditText) convertView.findViewById(R.id.title);
				holder.chk = (CheckBox) convertView
						.findViewById(R.id.checkBox1);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (state[position] != 0)
				holder.img.setBackgroundResource(R.drawable.lamp_open);
			else
				holder.img.setBackgroundResource(R.drawable.lamp_close);
			holder.title.setText(lamps[position]);
			holder.chk.setChecked(selected[position]);
			return convertView;
		}
	}

	/**
	 * Holds the row views found at inflation, so recycled rows need no new lookups and the scroll
	 * listener can read the user's edits back.
	 */
	public final class ViewHolder {
		public ImageView img;
		public EditText title;
		public CheckBox chk;
	}

	/**
	 * Runs on the main thread; the receiver sends message 1 here so the lamp list is rebuilt
	 * outside the network thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				adapter = new MyAdapter(mContext);
				list.setAdapter(adapter);
			}
		}
	};

	/**
	 * Listens on port 30978 for lamp replies. The 5 s timeout makes receive return regularly, so
	 * the loop can re-check runing.
	 */
	class ReceiveUPD implements Runnable {

		public void run() {
			byte[] rbuf = new byte[4];
			InetAddress br = null;
			MulticastSocket socket = null;
			try {
				// Only used as the receive packet's address, which each received datagram
				// overwrites.
				br = InetAddress.getByName("255.255.255.255");
				socket = new MulticastSocket(30978);
				socket.setTimeToLive(1);
				socket.setBroadcast(true);
				socket.setSoTimeout(5000);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Broadcast address of the local subnet (x.x.x.255)
			WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			DhcpInfo di = wifi.getDhcpInfo();
			rbuf[0] = (byte) (di.ipAddress & 0xff);
			rbuf[1] = (byte) ((di.ipAddress & 0xff00) >> 8);
			rbuf[2] = (byte) ((di.ipAddress >> 16) & 0xff);
			rbuf[3] = (byte) (0xff);
			try {
				localIpAddress = InetAddress.getByAddress(rbuf);
			} catch (UnknownHostException e1) {
			}
			// The sender starts only after localIpAddress is set, so its packets have a
			// destination.
			new Thread(new SendUPD()).start();
			// The packet uses 1024 of the 1025 bytes.
			rbuf = new byte[1025];
			DatagramPacket rPacket = new DatagramPacket(rbuf,
					rbuf.length - 1, br, 30978);

			while (runing) {
				try {
					socket.receive(rPacket);
					// Lamp reply: header, 32-bit lamp id, SSID length, SSID
					if (rPacket.getLength() >= 8) {
						// Bytes 0 and 1 must be 0xFA 0xEA. The id in bytes 4 to 7 is
						// little-endian: 01 02 03 04 gives 0x04030201.
						if (rbuf[0] == (byte) 0xFA && rbuf[1] == (byte) 0xEA) {
							int lampId = (rbuf[4] & 0xff)
									| ((rbuf[5] & 0xff) << 8)
									| ((rbuf[6] & 0xff) << 16)
									| ((rbuf[7] & 0xff) << 24);
							short j;
							// j stops at the index of a known id, or equals lampsNum if the id is
							// new.
							for (j = 0; j < lampsNum; j++) {
								if (lampIds[j] == lampId)
									break;
							}
							// Once 200 lamps are stored, replies from new ids are dropped, but
							// known lamps still update.
							if (j >= lampsNum && lampsNum >= 200)
								continue;
							// An SSID length outside 1 to 31 is read as 1 byte.
							if (rbuf[8] < 1 || rbuf[8] > 31)
								rbuf[8] = 1;
							byte[] buffer = new byte[rbuf[8]];
							System.arraycopy(rbuf, 9, buffer, 0, rbuf[8]);
							// A new lamp is appended with the default name "Lamp" plus its 1-based
							// number, and starts out checked.
							if (j >= lampsNum) {
								lampIds[j] = lampId;
								lamps[j] = "Lamp" + (j + 1);
								selected[j] = true;
								lampsNum++;
							}
							ssid[j] = new String(buffer);
							// On a lamp's first reply this session, it is marked seen, a fresh run
							// of 6 checks is queued with the first one two idle passes away, and
							// the open list is refreshed.
							if (state[j] == 0) {
								chkNum = 6;
								chktm = 58;
								state[j] = 1;
								if (panel == 2)
									handler.sendEmptyMessage(1);
							}
						}
					}
				} catch (IOException e) {
				}
			}
			socket.close();
		}
	}

	/**
	 * Each pass sends at most one packet, in priority order: effect, then colour, then a timed
	 * check. Every packet starts 0xFB plus a type byte, carries values in bytes 2 to 6, and lists
	 * 4-byte little-endian lamp ids from byte 7. It goes to port 30977.
	 */
	class SendUPD implements Runnable {
		public void run() {
			byte[] buf = new byte[880];
			MulticastSocket socket = null;
			try {
				socket = new MulticastSocket(30978);
				socket.setTimeToLive(1);
				socket.setBroadcast(true);
			} catch (IOException e) {
				e.printStackTrace();
			}
			Arrays.fill(buf, (byte) 0x0);
			buf[0] = (byte) 0xfb;
			buf[1] = (byte) 0xeb;
			DatagramPacket dPacket = null;
			while (runing) {
				dPacket = null;
				if (ctrlChange > 0) {
					// Effect command: mode and speed for the selected lamps
					ctrlChange--;
					buf[1] = (byte) 0xec;
					buf[2] = (byte) ctrlType;
					buf[3] = (byte) speed;
					// The length is 7 plus 4 per listed lamp; for example, three lamps give 19
					// bytes, and 200 lamps give 807, within the 880-byte buffer.
					int k = 7;
					for (int i = 0; i < lampsNum; i++) {
						// In multi-select mode only checked lamps are listed; otherwise only the
						// lamp at index selectLamp-1.
						if (selectLamp == 0 && !selected[i]
								|| (selectLamp != 0 && selectLamp != i + 1))
							continue;
						buf[k] = (byte) (lampIds[i] & 0xff);
						buf[k + 1] = (byte) ((lampIds[i] >> 8) & 0xff);
						buf[k + 2] = (byte) ((lampIds[i] >> 16) & 0xff);
						buf[k + 3] = (byte) ((lampIds[i] >> 24) & 0xff);
						k += 4;
					}
					dPacket = new DatagramPacket(buf, k, localIpAddress, 30977);
				} else if (ledValues[0].shortValue() > 0) {
					// Colour command: five channel levels for the selected lamps
					ledValues[0]--;
					buf[1] = (byte) 0xeb;
					buf[2] = (byte) (ledValues[1].shortValue() & 0xff);
					buf[3] = (byte) (ledValues[2].shortValue() & 0xff);
					buf[4] = (byte) (ledValues[3].shortValue() & 0xff);
					buf[5] = (byte) (ledValues[4].shortValue() & 0xff);
					buf[6] = (byte) (ledValues[5].shortValue() & 0xff);
					int k;
					k = 7;
					for (int i = 0; i < lampsNum; i++) {
						if (selectLamp == 0 && !selected[i]
								|| (selectLamp != 0 && selectLamp != i + 1))
							continue;
						buf[k] = (byte) (lampIds[i] & 0xff);
						buf[k + 1] = (byte) ((lampIds[i] >> 8) & 0xff);
						buf[k + 2] = (byte) ((lampIds[i] >> 16) & 0xff);
						buf[k + 3] = (byte) ((lampIds[i] >> 24) & 0xff);
						k += 4;
					}
					dPacket = new DatagramPacket(buf, k, localIpAddress, 30977);
				} else if (chkNum > 0) {
					// Periodic check of the lamps already seen
					if (chktm >= 60) {
						chktm = 1;
						chkNum--;
						buf[1] = (byte) 0xe9;
						int k = 7;
						for (int i = 0; i < lampsNum; i++) {
							// Check packets list only lamps that have replied in this session.
							if (state[i] > 0) {
								buf[k] = (byte) (lampIds[i] & 0xff);
								buf[k + 1] = (byte) ((lampIds[i] >> 8) & 0xff);
								buf[k + 2] = (byte) ((lampIds[i] >> 16) & 0xff);
								buf[k + 3] = (byte) ((lampIds[i] >> 24) & 0xff);
								k += 4;
							}
						}
						dPacket = new DatagramPacket(buf, k, localIpAddress, 30977);
					} else
						chktm++;
				}
				// Idle passes sleep 50 ms and passes that send sleep 30 ms; these pauses set the
				// rate of the check timer and of repeated commands.
				if (dPacket == null) {
					SystemClock.sleep(50);
					continue;
				}
				try {
					socket.send(dPacket);
					SystemClock.sleep(30);
				} catch (IOException e) {
				}
			}
			socket.close();
		}
	}

}
