/*
 * Lets the user choose a server, either by typing an address, port and password or by running a
 * search, and authenticates it through the RemoteControl singleton before closing. The fields are
 * prefilled from intent extras or from preferences keyed by the current WiFi SSID, and a broadcast
 * receiver keeps the SSID label current. On success the values are saved back under those SSID
 * keys, and a "CONNECTED" broadcast carries the address to listeners such as MainActivity. Search
 * results come back through onSearchResult.
 */
package com.seldafen.reallove;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.seldafen.utils.Utils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

public class ConnectActivity extends Activity 
	implements View.OnClickListener, ServerSearcher.OnSearchListener {
	
	/**
	 * Forwards a tap in the chooser to onServerSelected. The tap index equals the list position
	 * because the chooser's names are built in list order, so setServers must get the same list
	 * before the dialog is shown.
	 */
	class ServerOnClickListener implements DialogInterface.OnClickListener {
		private List<ServerInfo> servers;
		
		public void setServers(List<ServerInfo> servers) {
			this.servers = servers;
		}

		@Override
		public void onClick(DialogInterface dialog, int index) {
			// 선택된 서버에 접속 요청
			onServerSelected(servers.get(index));
		}
	}
	
	/**
	 * Registered in onCreate and unregistered in onDestroy. Each WiFi state or network state
	 * broadcast refreshes the SSID label.
	 */
	class WifiMonitor extends BroadcastReceiver {
		private ConnectActivity parent;
		
		public WifiMonitor(ConnectActivity activity) {
			this.parent = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			parent.updateWifiStatus();
		}
	}
	
	////////////////////////////////////////////////////////////
	
	private EditText ipEdit;
	private EditText portEdit;
	private EditText passEdit;
	private TextView ssidTextView;
	
	private SharedPreferences prefs;
	private WifiManager wifiManager;
	private WifiMonitor wifiMonitor;
	
	// SSID에 따른 서버 검색
	private ServerSearcher serverSearcher;
	// 서버 선택 대화상자 클릭 시 이벤트 처리기
	private ServerOnClickListener serverOnClickListener = new ServerOnClickListener();
	
	// 로딩 대화상자
	// - 서버 검색 중에 사용자 터치를 방지하기 위해 사용
	private Dialog loadingDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_connect);
		
		// initUI assigns prefs and the edit fields, and initWifiManager assigns wifiManager. Both
		// must run before the configuration step below reads them.
		initUI();
		initWifiMonitor();
		initWifiManager();
		
		Intent intent		= getIntent();		
		String address 		= intent.getStringExtra("address");
		
		if ((address == null) || (address.length() <= 0)) {
			// 마지막으로 사용했던 정보를 읽음
			setDefaultConfiguration();
		}
		else {
			// A caller that passes an address but no port gets 2048. A null password leaves the
			// password field as it is.
			int port			= intent.getIntExtra("port",	2048);
			String password		= intent.getStringExtra("password");
			setConfiguration(address, port, password);
		}
		
		// SSID에 따른 서버 검색
		serverSearcher = new ServerSearcher();
		serverSearcher.setOnSearchListener(this);
		
		// Not cancelable, so the user cannot dismiss it during a search. onSearchResult closes it.
		loadingDialog = createLoadingDialog();
	}

	private void initWifiMonitor() {
		// WiFi 상태를 모니터링 하기 위한 처리기 생성
		wifiMonitor = new WifiMonitor(this);
		
		// 디폴트 WiFi 설정, SSID 변화를 수신하는 방송 수신기 설정
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		
		// 방송 수신기 등록
		registerReceiver(wifiMonitor, filter);
	}
	
	private void initWifiManager() {
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
	}

	public Dialog createLoadingDialog() {
		Resources res		= getResources();
		
		ProgressDialog dlg	= new ProgressDialog(this);
		dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dlg.setMessage(res.getString(R.string.detecting_server));
		dlg.setCancelable(false);

		return dlg;
	}
	
	/**
	 * Returns null for an empty list. onSearchResult calls it only with two or more servers.
	 */
	public Dialog createServerSelectionDialog(List<ServerInfo> servers) {
		int count			= servers.size();
		
		if (count == 0) {
			return null;
		}
		
		// 서버 식별자 리스트 생성
		String[] serverNames = new String[count];
		
		for (int i = 0; i < count; i++) {
			ServerInfo info = servers.get(i);
			serverNames[i] = info.getName();
		}

		// 서버 선택 대화상자 생성
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.server_selection);
		builder.setCancelable(true);
		builder.setItems(serverNames, serverOnClickListener);		
		
		return builder.create();
	}
		
	@Override
	protected void onDestroy() {
		unregisterReceiver(wifiMonitor);
		
		super.onDestroy();
	}

	/**
	 * Never returns null. A missing manager, missing connection info or missing SSID all give "".
	 */
	private String getSSID() {
		String ssid = "";
		
		if (wifiManager != null) {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();

			if (wifiInfo != null) {
				// SSID가 없으면 빈 문자열 사용
				ssid = wifiInfo.getSSID();
				
				if (ssid == null) {
					ssid = "";
				}
			}
		}
		
		return ssid;
	}
	
	/**
	 * Keys are the SSID plus a suffix. For example, SSID "lab" reads "lab_hostname", "lab_port"
	 * (default 2048) and "lab_password" (default ""). With WiFi off or no DHCP info, nothing is
	 * prefilled, not even the SSID label.
	 */
	private void setDefaultConfiguration() {
		// WiFi가 켜져 있고 DHCP 정보가 있을 때만 설정값을 생성함
		
		if (!wifiManager.isWifiEnabled()) {
			return;
		}
		
		DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
		
		if (dhcpInfo == null) {
			return;
		}
		
		String ssid = getSSID();
		
		// SSID에 해당하는 Hostname을 먼저 읽고 없으면 IP를 변환하여 사용함
		String address = prefs.getString(ssid + "_hostname", null); 
		
		if (address == null) {
			address		= Utils.convertAddress(dhcpInfo.ipAddress);
			address		= address.substring(0, address.lastIndexOf('.') + 1);
		}
		
    	int port		= prefs.getInt		(ssid + "_port",		2048);
    	String pass		= prefs.getString	(ssid + "_password",	"");

    	setConfiguration(address, port, pass);
		
    	if (ssidTextView != null) {
        	ssidTextView.setText(ssid);
    	}
	}
	
	private void setConfiguration(String address, int port, String pass) {
		if (address != null) {
			ipEdit.setText(address);
		}

		port = Utils.checkPort(port);
		portEdit.setText(Integer.toString(port));

		if (pass != null) {
			passEdit.setText(pass);
		}
	}

	private void initUI() {
		ipEdit 			= findViewById(R.id.IPEditText);
		portEdit		= findViewById(R.id.PortEditText);
		passEdit		= findViewById(R.id.PassEditText);
		ssidTextView	= findViewById(R.id.ssid_textview);
		
		int ids[] = {
				R.id.connect_button	,	R.id.cancel_button,
				R.id.ssid_button	,	R.id.server_detection_button};
		
		for (int i = 0; i < ids.length; i++) {
			Button button = findViewById(ids[i]);
			
			if (button != null) {
				button.setOnClickListener(this);
			}
		}
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
	}
	
	///////////////////////////////////////////////////////////
	// 버튼 클릭 이벤트 처리
	
	@Override
	public void onClick(View v) {
    	int id					= v.getId();
    	
    	RemoteControl remote	= RemoteControl.getInstance();
		remote.initialize(this);
		
    	if (id == R.id.connect_button) { // 접속
    		String address		= ipEdit	.getEditableText().toString();
    		String portNumber	= portEdit	.getEditableText().toString();
    		String pass			= passEdit	.getText().toString();

    		int port;
    		
    		// A non-numeric port, or one outside 1..65535 such as 0 or 70000, ends as
    		// NumberFormatException and shows the port toast. An address InetAddress cannot
    		// resolve shows the unknown-host toast. In both cases no authentication is attempted.
    		try {
    			// 포트 번호의 유효성 검사
    			port = Integer.parseInt(portNumber);
    			
    			if ((port < 1) || (port > 65535)) {
    				throw new NumberFormatException();
    			}
    			
        		// IP 주소의 형식을 검사함 
    			// - IP 주소가 유효하지 않으면 UnknownHostException 예외 발생 
        		InetAddress.getByName(address);
    		}
    		catch(NumberFormatException e) {
        		Toast toast = Toast.makeText(this, R.string.port_number_error, Toast.LENGTH_SHORT);
        		toast.show();

        		return;
    		}
    		catch(UnknownHostException e) {
        		Toast toast = Toast.makeText(this, R.string.unknown_host_error, Toast.LENGTH_SHORT);
        		toast.show();
        		
        		return;
    		}
    		
    		// 접속 성공 여부 검사
    		// 비밀번호가 유효한지 검사
    		int result = remote.authenticate(address, port, pass);
    		
    		// A result of 0 is success, and any other result goes to toastConnectionFailure. The
    		// typed path stores an empty server name.
    		if (result == 0) { // 접속 성공
    			// 최근 접속 정보 저장
    			completeConnectionSuccess(address, port, pass, "");
    			
        		// 자신을 종료함
        		finish();
    		}
    		else { // 접속 실패
    			toastConnectionFailure(result);
    		}
    	}
    	else if (id == R.id.cancel_button) {
    		finish();
    	}
    	else if (id == R.id.ssid_button) { // WiFi 설정 
    		startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
    	}
    	else if (id == R.id.server_detection_button) {
    		// 서버 검색
    		serverSearcher.run();
    		loadingDialog.show();
    	}    	
	}
	
	/**
	 * Writes the same keys setDefaultConfiguration reads, so the next start on this SSID prefills
	 * these values. A MAC reported by RemoteControl is stored as a long under "<ssid>_mac". commit
	 * finishes the write before the broadcast is sent.
	 */
	private void completeConnectionSuccess(String address, int port, String password, String name) {
		// 최근 접속 정보를 SharedPreferences에 저장함		

		String ssid					= getSSID();
		
		RemoteControl remote		= RemoteControl.getInstance();
		
		SharedPreferences.Editor p	= prefs.edit();
		
		// 주소, 비밀번호, 포트
		p.putString	(ssid + "_hostname",	address);
		p.putString	(ssid + "_password",	password);				
		p.putInt	(ssid + "_port",		port);
		
		// MAC 주소
		
		byte[] mac = remote.getServerMacAddress();
		
		if (mac != null) {
			long macConverted = Utils.convertMacAddress(mac);
			p.putLong	(ssid + "_mac",	macConverted);
		}		

		p.commit();

		// 접속 정보 방송
		Intent intent		= new Intent("CONNECTED");
		String packageName	= getPackageName();
		
		intent.putExtra	(packageName + ".name",	name);
		intent.putExtra	(packageName + ".ip",	address);
		
		sendBroadcast(intent);
	}
	
	/**
	 * Only -1 has its own message. Every other code shows the generic connection failure.
	 */
	private void toastConnectionFailure(int errorCode) {
		int id;
		
		switch (errorCode) {
		case -1:		id = R.string.authentication_failure;	break; // 비밀번호가 맞지 않는 경우
		default:		id = R.string.connection_failure;		break; // 접속 실패
		}
		
		Toast toast = Toast.makeText(this, id, Toast.LENGTH_SHORT);
		toast.show();
	}

	private void toastConnectionSuccess(ServerInfo serverInfo) {
		// 접속 성공 시 화면에 접속 정보를 표시함
		String message	= serverInfo.getName()			+ "\n"
						+ Utils.convertAddress(serverInfo.getIp())		+ "\n"
						+ getResources().getString(R.string.connection_success);
		
		Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, 230);
		toast.show();
	}	

	///////////////////////////////////////////////////////////
	
	public void updateWifiStatus() {
		String ssid	= getSSID(); 
		
		ssidTextView.setText(ssid);
	}
	
	/**
	 * Zero servers gives a toast, and exactly one connects without asking. Two or more open the
	 * chooser after its listener receives the list.
	 */
	@Override
	public void onSearchResult(List<ServerInfo> servers) {
		loadingDialog.cancel();
		
		int count = servers.size();
		
		if (count == 0) { // 검색 결과가 없음
			Toast toast = Toast.makeText(this, R.string.detection_failure, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, 230);
			toast.show();
		}
		else if (count == 1) { // 서버가 1대일 때 선택 과정을 생략하고 바로 접속함 
			ServerInfo server = servers.get(0);
			onServerSelected(server);						
		}
		else {
			serverOnClickListener.setServers(servers);
			Dialog dlg = createServerSelectionDialog(servers);
			dlg.show();
		}		
	}

	/**
	 * Servers found by search are authenticated with an empty password. On failure the activity
	 * stays open for another try.
	 */
	public void onServerSelected(ServerInfo server) {
		RemoteControl remote	= RemoteControl.getInstance();
		
		byte[] ip	= server.getIp();
		int port	= server.getPort();
		String name	= server.getName();
		String pass	= "";
		
		// 접속 테스트
		int result = remote.authenticate(ip, port, pass);
		
		if (result == 0) {
			// 접속 성공
			completeConnectionSuccess(Utils.convertAddress(ip), port, pass, name);
			toastConnectionSuccess(server);			
			finish();
		}			
		else {
			toastConnectionFailure(result);
		}
	}
}
