/*
 * Probes one UDP port by sending its number as text to FindUDPport.address, and reports it as
 * working only if a reply arrives before a watchdog thread closes the socket after
 * FindUDPport.timeout.
 */
package main;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class UDPsend implements Runnable{
	private DatagramSocket socket;
	private byte[] data = new byte[32];
	private int port;
	
	public UDPsend(int port) {
		this.port = port;
		try {
			this.socket = new DatagramSocket();
			new Thread(this).start();
		} catch (SocketException e) {
			FindUDPport.print("Error with port " + port + ": " + e.toString());
		}
	}
	
	@Override
	public void run() {
		try {
			new Thread() {
				@Override
				public void run() {
					FindUDPport.wait(FindUDPport.timeout);
					socket.close();
				}
			}.start();
			byte[] message = String.valueOf(port).getBytes();
			socket.send(new DatagramPacket(message, message.length, FindUDPport.address, port));
			// Closing the socket makes this blocking receive throw, and the empty catch swallows
			// it, so a silent port prints nothing.
			socket.receive(new DatagramPacket(data, data.length));
			FindUDPport.print("Port " + port + " works");
		} catch (IOException e) {}
	}

}
