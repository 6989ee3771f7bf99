/*
 * Holds one detection answer. The ip array is stored and returned as given, so every holder shares
 * the same array.
 */
package com.seldafen.reallove;

// A server found on the network: its name, IP and TCP port
public class ServerInfo {
	private String name;
	private byte[] ip;
	private int port;

	public ServerInfo(String name, byte[] ip, int port) {
		this.name	= name;
		this.ip		= ip;
		this.port	= port;
	}

	public String getName() {
		return name;
	}

	public byte[] getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}
}
