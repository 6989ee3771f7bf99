/*
 * Stand-in for the PC server program that the app sends its answers to; the real one can't be had here.
 * It logs the app in (MD5 of its password, a session for each connection, its machine's MAC in the answer),
 * prints each text message it receives, and answers detection datagrams on UDP 2048 with its TCP port and name.
 * Run by hand: java stubs/AnswerServer.java [port] [password] [name]   (defaults: 2048, "", the host name)
 */
package stubs;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AnswerServer implements Closeable {
    public static final int DETECTION_PORT = 2048;

    private final ServerSocket server;
    private final DatagramSocket detection;
    private final byte[] passwordMd5;
    private final String name;
    private final byte[] mac;
    private final AtomicInteger lastSession = new AtomicInteger();
    private final BlockingQueue<String> texts = new LinkedBlockingQueue<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 2048;
        String password = args.length > 1 ? args[1] : "";
        String name = args.length > 2 ? args[2] : InetAddress.getLocalHost().getHostName();
        AnswerServer answerServer = new AnswerServer(port, password, name);
        System.out.println("\"" + name + "\" listening on TCP " + answerServer.getPort() + ", detection on UDP " + DETECTION_PORT);
    }

    /** Port 0 takes a free one. */
    public AnswerServer(int port, String password, String name) throws IOException {
        this.passwordMd5 = md5(password);
        this.name = name;
        this.mac = machineMac();
        server = new ServerSocket(port);
        detection = new DatagramSocket(null);
        detection.setReuseAddress(true);
        detection.bind(new InetSocketAddress(DETECTION_PORT));
        new Thread(this::acceptConnections, "accept").start();
        new Thread(this::answerDetections, "detection").start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The next text received, or null after the timeout. */
    public String nextText(long millis) throws InterruptedException {
        return texts.poll(millis, TimeUnit.MILLISECONDS);
    }

    @Override
    public void close() throws IOException {
        detection.close();
        server.close();
    }

    private void acceptConnections() {
        try {
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket), "connection").start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void serve(Socket socket) {
        int session = lastSession.incrementAndGet();
        boolean loggedIn = false;
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                byte[] header = new byte[16];
                in.readFully(header);
                ByteBuffer h = littleEndian(header);
                byte[] body = new byte[h.getInt(4) - header.length];
                in.readFully(body);
                int type = h.getInt(0);
                int subType = h.getInt(12);
                if (type == 4 && subType == 0) {
                    int result = Arrays.equals(body, passwordMd5) ? 0 : -1;
                    ByteBuffer answer = message(4, 26, session, 0).putInt(result).put(mac);
                    s.getOutputStream().write(answer.array());
                    System.out.println("session " + session + (result == 0 ? ": logged in" : ": wrong password"));
                    if (result != 0) {
                        return;
                    }
                    loggedIn = true;
                } else if (type == 7 && loggedIn && h.getInt(8) == session) {
                    int byteCount = littleEndian(body).getInt(4);
                    String text = new String(body, 8, byteCount, StandardCharsets.UTF_8);
                    System.out.print("session " + session + ": " + text);
                    texts.add(text);
                }
            }
        } catch (IOException e) {
            System.out.println("session " + session + ": closed");
        }
    }

    private void answerDetections() {
        byte[] buffer = new byte[1024];
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                detection.receive(packet);
                ByteBuffer m = littleEndian(buffer);
                if (packet.getLength() >= 16 && m.getInt(0) == 4 && m.getInt(12) == 1) {
                    int size = 20 + nameBytes.length;
                    ByteBuffer answer = message(4, size, 0, 1).putInt(getPort()).put(nameBytes);
                    detection.send(new DatagramPacket(answer.array(), size, packet.getSocketAddress()));
                }
            }
        } catch (IOException e) {
            // closed
        }
    }

    private static ByteBuffer message(int type, int size, int session, int subType) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(type).putInt(size).putInt(session).putInt(subType);
    }

    private static ByteBuffer littleEndian(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] md5(String text) {
        try {
            return MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] machineMac() throws IOException {
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            byte[] address = networkInterface.getHardwareAddress();
            if (address != null && address.length == 6) {
                return address;
            }
        }
        return new byte[6];
    }
}
