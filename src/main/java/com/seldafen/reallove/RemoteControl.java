/*
 * Keeps one TCP connection to the answer server as a process-wide singleton and does all network
 * work on one worker thread. authenticate blocks its caller until the login finishes, sendText
 * queues writes, and deinitialize queues close behind those writes and waits for it. The worker
 * runs tasks one at a time in the order they were submitted, so a login, the sends after it and a
 * close never overlap. initialize must come first, because ServerSearcher takes its Wi-Fi context
 * from here.
 */
package com.seldafen.reallove;

import android.content.Context;

import com.seldafen.remotecontrol.protocol.MessageCreator;
import com.seldafen.utils.Utils;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// 서버 연결 및 명령어 전송
// The network I/O runs on one worker thread, since Android forbids it on the UI thread.
public class RemoteControl {
	public final static int STATE_NONE			= 0;
	public final static int STATE_CONNECTED		= 2;

	// A result that is neither accepted (0) nor a wrong password (-1)
	public final static int ERROR_CONNECTION	= -2;

	// Login answer: header (type, size, session, sub type), result, 6-byte MAC
	private final static int LOGIN_ANSWER_SIZE	= 26;

	private final static RemoteControl instance = new RemoteControl();

	/**
	 * Single-threaded, so queued tasks run in submission order, and a daemon thread, so an idle
	 * worker does not keep the JVM alive.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "RemoteControl");
		thread.setDaemon(true);
		return thread;
	});

	private final MessageCreator messageCreator = new MessageCreator(65536);

	private Context context;
	/**
	 * Volatile because getState reads it on the caller's thread while only the worker assigns it.
	 * It is non-null from an accepted login until close or a failed write.
	 */
	private volatile Socket socket;
	private byte[] serverMacAddress;

	public static RemoteControl getInstance() {
		return instance;
	}

	// Keeps an open connection: it is called before every button of the connect screen
	public void initialize(Context context) {
		this.context = context.getApplicationContext();
	}

	// The context of the last initialize, used by ServerSearcher for Wi-Fi
	Context getContext() {
		return context;
	}

	// Closes the connection after the messages already queued are written
	public void deinitialize() {
		try {
			worker.submit(this::close).get();
		}
		catch (Exception e) {
			// 워커가 중단된 경우
		}
	}

	public int getState() {
		return (socket != null) ? STATE_CONNECTED : STATE_NONE;
	}

	public byte[] getServerMacAddress() {
		return serverMacAddress;
	}

	public int authenticate(byte[] ip, int port, String password) {
		return authenticate(Utils.convertAddress(ip), port, password);
	}

	public int authenticate(String address, int port, String password) {
		try {
			// Waits for the login, so it runs after any sends already queued. An interrupted wait,
			// or an unchecked exception thrown inside login, returns ERROR_CONNECTION.
			return worker.submit(() -> login(address, port, password)).get();
		}
		catch (Exception e) {
			return ERROR_CONNECTION;
		}
	}

	public void sendText(String text) {
		ByteBuffer data = messageCreator.getSendTextData(text);

		if (data != null) {
			// Copies only the encoded bytes, from 0 to position, so the queued task holds its own
			// array instead of the creator's buffer.
			byte[] message = Arrays.copyOf(data.array(), data.position());
			worker.execute(() -> write(message));
		}
	}

	////////////////////////////////////////////////////////////////////

	private int login(String address, int port, String password) {
		close();

		int timeout		= Integer.parseInt(Constant.CONNECTION_TIMEOUT_DEFAULT);
		Socket s		= new Socket();

		try {
			s.connect(new InetSocketAddress(InetAddress.getByName(address), port), timeout);
			// The same timeout bounds both the connect and each read. A server that never answers
			// ends in SocketTimeoutException, which is caught below as an IOException.
			s.setSoTimeout(timeout);

			ByteBuffer data = messageCreator.getServerAuthenticateData(password);
			s.getOutputStream().write(data.array(), 0, data.position());

			byte[] answer = new byte[LOGIN_ANSWER_SIZE];
			new DataInputStream(s.getInputStream()).readFully(answer);

			// The fields are little-endian ints: session at offset 8, result at 16, and the MAC in
			// bytes 20 to 25. A result of 00 00 00 00 at 16 means accepted.
			ByteBuffer buffer	= ByteBuffer.wrap(answer).order(ByteOrder.LITTLE_ENDIAN);
			int session			= buffer.getInt(8);
			int result			= buffer.getInt(16);

			// Any nonzero result, -1 or another code, is returned unchanged, and the new socket is
			// closed without becoming current.
			if (result != 0) {
				closeQuietly(s);
				return result;
			}

			messageCreator.setSession(session);
			serverMacAddress	= Arrays.copyOfRange(answer, 20, LOGIN_ANSWER_SIZE);
			// Assigned last, after the session and MAC are set, so getState reports CONNECTED only
			// once the login is complete.
			socket				= s;

			return 0;
		}
		catch (IOException e) {
			closeQuietly(s);
			return ERROR_CONNECTION;
		}
	}

	private void write(byte[] message) {
		if (socket == null) {
			return;
		}

		try {
			socket.getOutputStream().write(message);
		}
		catch (IOException e) {
			// A failed write drops the connection, so later sends are skipped and getState reports
			// NONE.
			close();
		}
	}

	private void close() {
		if (socket != null) {
			closeQuietly(socket);
			socket = null;
		}
	}

	private static void closeQuietly(Socket s) {
		try {
			s.close();
		}
		catch (IOException e) {
			// 이미 닫힌 연결
		}
	}
}
