/*
 * Runs one network search and, when at least one server answers, opens ConnectActivity for the
 * first answer, passing its address and port as extras. The result arrives on the UI thread
 * through ServerSearcher's handler. initialize must be called before run, and
 * RemoteControl.initialize must be called too, because the searcher takes its context from there.
 */
package com.seldafen.reallove;

import android.content.Context;
import android.content.Intent;

import com.seldafen.utils.Utils;

import java.util.List;

// 시작 시 서버 검색
// Searches once; a server that answers opens the connect screen with its address and port.
public class ServerDetector implements ServerSearcher.OnSearchListener {
	private final static ServerDetector instance = new ServerDetector();

	private Context context;

	public static ServerDetector getInstance() {
		return instance;
	}

	public void initialize(Context context) {
		this.context = context;
	}

	public void run() {
		ServerSearcher searcher = new ServerSearcher();
		searcher.setOnSearchListener(this);
		searcher.run();
	}

	@Override
	public void onSearchResult(List<ServerInfo> servers) {
		if (servers.isEmpty()) {
			return;
		}

		ServerInfo server	= servers.get(0);

		Intent intent		= new Intent(context, ConnectActivity.class);
		intent.putExtra("address",	Utils.convertAddress(server.getIp()));
		intent.putExtra("port",		server.getPort());

		context.startActivity(intent);
	}
}
