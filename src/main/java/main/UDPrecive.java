/*
 * Binds a UDP socket to one port and, on its own thread, waits for a single datagram of up to 32
 * bytes, logs it and sends the buffer back to its sender. A second thread closes the socket after
 * FindUDPport.timeout ms, which ends the wait.
 */
package main;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class UDPrecive implements Runnable{
	private DatagramSocket socket;
	private DatagramPacket packet;
	private byte[] data = new byte[32];
	/**
	 * Starts true and is cleared only when creating the socket fails in the constructor.
	 */
	private boolean success = true;
	
	public UDPrecive(int port) {
		try {
			this.socket = new DatagramSocket(port);
			this.packet = new DatagramPacket(data, data.length);
			new Thread(this).start();
		} catch (BindException e) {
			success = false;
			FindUDPport.print("Error with port " + port + ": " + e.toString());
		} catch (Exception e) {
			success = false;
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
			socket.receive(packet);
			FindUDPport.print(packet.getAddress()+":"+packet.getPort()+":\t"+new String(packet.getData()));
			this.socket.send(new DatagramPacket(data,data.length,packet.getAddress(),packet.getPort()));
		} catch (IOException e) {}
	}
	
	public boolean isSuccess() {
		return success;
	}

}
