/*
 * Sends one UDP broadcast to the detection port of the current Wi-Fi subnet, then gathers answers
 * on a new thread for one connection timeout. Each datagram that passes parseAnswer becomes a
 * ServerInfo, and the collected list is posted to the listener on the main looper. With Wi-Fi off
 * or no DHCP data the listener gets an empty list, and a send or receive error keeps whatever was
 * found up to that point.
 */
package com.seldafen.reallove;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.seldafen.remotecontrol.protocol.MessageCreator;
import com.seldafen.utils.Utils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

// 네트워크의 서버 검색
// Broadcasts the detection message on the Wi-Fi network and collects the servers' answers.
public class ServerSearcher {
	public interface OnSearchListener {
		void onSearchResult(List<ServerInfo> servers);
	}

	public final static int DETECTION_PORT = 2048;

	// Detection answer: header (type, size, session, sub type), TCP port, then the name
	private final static int ANSWER_HEADER_SIZE = 20;

	private OnSearchListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public void setOnSearchListener(OnSearchListener listener) {
		this.listener = listener;
	}

	// Returns at once; the listener gets the list on the UI thread
	public void run() {
		final Context context = RemoteControl.getInstance().getContext();

		new Thread(() -> {
			final List<ServerInfo> servers = search(context);
			// The callback has no null check, so setOnSearchListener must be called before run.
			handler.post(() -> listener.onSearchResult(servers));
		}).start();
	}

	private List<ServerInfo> search(Context context) {
		List<ServerInfo> servers	= new ArrayList<>();

		WifiManager wifiManager		= (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		if ((wifiManager == null) || !wifiManager.isWifiEnabled()) {
			return servers;
		}

		DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();

		if (dhcpInfo == null) {
			return servers;
		}

		int broadcast	= (dhcpInfo.ipAddress & dhcpInfo.netmask) | ~dhcpInfo.netmask;
		int timeout		= Integer.parseInt(Constant.CONNECTION_TIMEOUT_DEFAULT);

		try (DatagramSocket socket = new DatagramSocket()) {
			socket.setBroadcast(true);

			ByteBuffer data			= new MessageCreator(16).getServerDetectionData();
			InetAddress address		= InetAddress.getByName(Utils.convertAddress(broadcast));
			socket.send(new DatagramPacket(data.array(), data.position(), address, DETECTION_PORT));

			long end		= System.currentTimeMillis() + timeout;
			byte[] answer	= new byte[1024];

			// left is recomputed after each answer, so the whole wait stays within one timeout.
			// The left > 0 guard also keeps setSoTimeout from getting 0, which would block
			// forever.
			for (long left = timeout; left > 0; left = end - System.currentTimeMillis()) {
				DatagramPacket packet = new DatagramPacket(answer, answer.length);
				socket.setSoTimeout((int) left);
				// When no datagram arrives in time, this throws SocketTimeoutException, which is
				// the normal way the loop ends.
				socket.receive(packet);

				ServerInfo server = parseAnswer(packet);

				if (server != null) {
					servers.add(server);
				}
			}
		}
		catch (SocketTimeoutException e) {
			// 응답 수집 종료
		}
		catch (IOException e) {
			// 검색 실패: 그때까지 찾은 서버만 전달
		}

		return servers;
	}

	private ServerInfo parseAnswer(DatagramPacket packet) {
		int length = packet.getLength();

		// A datagram shorter than the 20-byte header has no port to read. One of exactly 20 bytes
		// gives an empty name.
		if (length < ANSWER_HEADER_SIZE) {
			return null;
		}

		ByteBuffer buffer = ByteBuffer.wrap(packet.getData(), 0, length).order(ByteOrder.LITTLE_ENDIAN);

		// Only a detection answer: type 4, sub type 1
		if ((buffer.getInt(0) != 4) || (buffer.getInt(12) != 1)) {
			return null;
		}

		int port	= buffer.getInt(16);
		String name	= new String(packet.getData(), ANSWER_HEADER_SIZE, length - ANSWER_HEADER_SIZE,
				StandardCharsets.UTF_8);

		// The address comes from the datagram's sender, not from a field of the answer.
		return new ServerInfo(name, packet.getAddress().getAddress(), port);
	}
}
