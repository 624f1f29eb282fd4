package org.galteza.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Opens sockets whose connection attempt gives up after a given time.
 */
public class TimedSocket {
	private TimedSocket() {
	}

	/**
	 * Connect a socket to the given address and port.
	 * @param addr the address to connect to
	 * @param port the port to connect to
	 * @param timeout how long to wait for the connection, in milliseconds; 0 waits for ever
	 * @return the connected socket
	 * @throws IOException if the connection fails or the time runs out
	 *   ({@link java.net.SocketTimeoutException})
	 */
	public static Socket getSocket(InetAddress addr, int port, int timeout) throws IOException {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(addr, port), timeout);
		} catch (IOException e) {
			socket.close();
			throw e;
		}
		return socket;
	}
}
