/*
 * Coordinates a UDP port probe between two copies of the program that are linked by one TCP
 * connection, with the -s flag choosing the server role. The client connects and forwards its
 * non-default options as one line. It then reads lines: each numeric line becomes a new UDPsend
 * for that port, and any other line goes to analizeTCPmessage, which may clear running. The server
 * accepts one connection, applies the received options and starts a background reader for stop
 * messages. It then walks portUDP upward to 65535, opening a UDPrecive per port and reporting each
 * port whose receiver reports success. Static state (socket, in, running) is shared by the main
 * thread, the reader thread and the shutdown hook.
 */
package main;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

public class FindUDPport {
	public static final int DEFAULT_START_PORT = 0;
	public static final int DEFAULT_TIMEOUT = 4000;
	public static final int DEFAULT_DELAY = 50;
	public static final int DEFAULT_DEBUG = 32;
	
	/**
	 * Captured at class load, so print timestamps count milliseconds since startup.
	 */
	public static final long startMs = System.currentTimeMillis();
	public static Socket socket;
	/**
	 * Created lazily by getTCPMessage and then reused, so lines already buffered are not lost
	 * between reads.
	 */
	public static BufferedReader in;
	public static boolean server = false;
	public static int portTCP = -1;
	
	public static int portUDP = DEFAULT_START_PORT;
	public static int timeout = DEFAULT_TIMEOUT;
	public static int delay = DEFAULT_DELAY;
	public static int debugPrintMessage = DEFAULT_DEBUG;
	
	public static InetAddress address = null;
	
	public static int[] commonPorts = new int[] {
			
	};
	
	/**
	 * Cleared on "stop", on "done" or at end of stream, which ends the client loop, the server
	 * scan and the stop-listener thread.
	 */
	public static boolean running = false;

	public static void main(String[] args) throws Exception {
		// Both checks return true on failure. analizeArgs runs first so that checkArgs sees the
		// parsed values, and any unknown token prints help.
		if(args.length == 0 || analizeArgs(args) || checkArgs()) {
			showHelp();
			return;
		}
	
		// If the JVM exits while a scan is running, the peer is told "stop" so that its loop also
		// ends.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				if(running) {
					sendTCPMessage("stop");
					running = false;
				}
				print("Exiting...");
			}
		});
		
		if(!server) {
			print("Connecting to "+address+":"+portTCP);
			socket = new Socket(address,portTCP);
			print("Connected. Exchanging additional argouments");
			sendArgs();
			print("Testing ports...");
			running = true;
			while(running) {
				try {
					String input = getTCPMessage();
					// Non-numeric lines such as "stop" or "done" yield -1 and are handled as
					// control messages instead.
					int port = parsePort(input);
					if(port < 0) {
						analizeTCPmessage(input);
						continue;
					} else
						new UDPsend(port);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			socket.close();
		} else {
			print("Waiting for incoming connection on port: "+portTCP);
			@SuppressWarnings("resource")
			ServerSocket serverSocket = new ServerSocket(portTCP);
			socket = serverSocket.accept();
			print("Connected. Reciving updated args");
			// The line holds only the flags that sendArgs wrote, for example "-t 2000 -i 500",
			// which override timeout and start port. An empty line splits into one empty token,
			// which analizeArgs rejects without changing anything.
			analizeArgs(getTCPMessage().split("\\s+"));
			print("Searching for an opened UDP port");
			running = true;
			// Started before scanning, so a "stop" from the client can end the loop below while it
			// runs.
			waitForStopRequest();
			while(portUDP < 65536 && running) {
				// With the default of 32, a progress line appears at ports 0, 32, 64 and so on.
				if(portUDP % debugPrintMessage == 0)
					print("Testing port "+portUDP);
				if(new UDPrecive(portUDP).isSuccess()) {
					sendTCPMessage(portUDP+"");
					// Pauses after each reported port; delay defaults to 50 ms.
					wait(delay);
				}
				portUDP++;
			}
			// portUDP reaches 65536 only when the loop ran to the end rather than being stopped by
			// running.
			if(portUDP == 65536) {
				running = false;
				print("All port checked");
				sendTCPMessage("done");
			}
			closeTCPConnection(serverSocket);
		}
	}
	
	public static void waitForStopRequest() {
		new Thread() {
			@Override
			public void run() {
				while(running) {
					try {
						System.out.print("");
						analizeTCPmessage(getTCPMessage());
					} catch (IOException e) {}
				}
			}
		}.start();
	}

	/**
	 * Returns -1 for any text that is not an integer, including null.
	 */
	public static int parsePort(String s) {
		try {
			return Integer.parseInt(s);
		} catch(NumberFormatException e) {
			return -1;
		}
	}

	public static void print(String s) {
		String ms = String.valueOf(System.currentTimeMillis()-startMs);
		// Pads the elapsed time to ten digits: 1234 ms gives "0000001234", because substring(4)
		// keeps six zeros. Line breaks are stripped so that each message stays on one line.
		System.out.println("[" + "0000000000".substring(ms.length()) + ms + "] " + s.replaceAll("\n", "").replaceAll("\r", ""));
	}
	
	public static String getTCPMessage() throws IOException {
        if(in == null) in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		// Returns null once the peer closes the stream, which analizeTCPmessage treats as a closed
		// connection.
		return in.readLine();
	}
	
	public static void sendTCPMessage(String message){
		try {
            DataOutputStream os = new DataOutputStream(socket.getOutputStream());
            // Each message is one newline-terminated line, matching readLine on the receiving
            // side.
            os.writeBytes(message + "\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void closeTCPConnection(ServerSocket serverSocket) {
		try {
			sendTCPMessage("closing");
			socket.close();
			serverSocket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static boolean checkArgs() {
		// Valid only when a TCP port was given and either server mode is on or an address was set.
		// Returns true to signal invalid input.
		if((server || address != null) && portTCP != -1) {
			return false;
		} else
			return true;
	}
	
	/**
	 * Unknown non-null messages, such as "closing", fall through the switch and are ignored.
	 */
	public static void analizeTCPmessage(String message) {
		if(message == null) {
			print("Connection closed.");
			running = false;
		} else
			switch (message) {
				case "stop":
					print("The other session was shutted down.");
					running = false;
					break;
				case "done":
					print("All ports scanned!");
					running = false;
					break;
			}
	}

	/**
	 * Each option that takes a value consumes the next token via ++i. Returns true on the first
	 * unrecognized token. A value flag given last, without its value, throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static boolean analizeArgs(String[] args) throws UnknownHostException {
		for(int i = 0; i < args.length; i++) {
			switch(args[i]) {
				case "-p":
					portTCP = Integer.parseInt(args[++i]);
					break;
				case "-t":
					timeout = Integer.parseInt(args[++i]);
					break;
				case "-d":
					delay = Integer.parseInt(args[++i]);
					break;
				case "-n":
					debugPrintMessage = Integer.parseInt(args[++i]);
					break;
				case "-a":
					address = InetAddress.getByName(args[++i]);
					break;
				case "-i":
					portUDP = Integer.parseInt(args[++i]);
					break;
				case "-s":
					server = true;
					break;
				default:
					return true;
			}
		}
		return false;
	}

	/**
	 * Sends only the options that differ from their defaults; for example, timeout 2000 and start
	 * 100 give "-t 2000 -i 100". The trailing space is trimmed, and with all defaults an empty
	 * line is sent.
	 */
	public static void sendArgs() {
		String s = "";
		if(timeout != DEFAULT_TIMEOUT)
			s += "-t " + timeout + " ";
		if(delay != DEFAULT_DELAY)
			s += "-d " + delay + " ";
		if(debugPrintMessage != DEFAULT_DEBUG)
			s += "-n " + debugPrintMessage + " ";
		if(portUDP != DEFAULT_START_PORT)
			s += "-i " + portUDP;
		if(s.length() > 0 && s.charAt(s.length()-1) == ' ') s = s.substring(0, s.length()-1);
		sendTCPMessage(s);
	}

	public static void showHelp() {
		System.out.println("Use this tool for find which UDP ports works between your client and your server.\n" +
		"Tool created by Alex Doe (https://contact.example/alexdoe)\n"+
		"Usage:\n"+
		"\t-s:\t\t switch to server mode.\n"+
		"\t-p <port>:\t Port for communication between client and server.\n"+
		"\t-t <timeout ms>: Timeout before a port is considered closed.\t\t\t\t\tDefault is: " + DEFAULT_TIMEOUT + "\n"+
		"\t-d <delay ms>:\t Delay between one test to another one (Server only).\t\t\t\tDefault is: " + DEFAULT_DELAY + "\n"+
		"\t-n <number>:\t Every how many message print how many ports has been tested(Server only).\tDefault is: " + DEFAULT_DEBUG + "\n"+
		"\t-i <port>:\t Port where start testing (Server only).\n"+
		"\t-a <address>:\t Address of the server (Client only).\n"+
		"Examples:\n"+
		"\tServer mode:\t java -jar FindUdpPort.jar -s -p <port>\n"+
		"\tClient mode:\t java -jar FindUdpPort.jar -p <port> -a <server address>");
	}
	
	/**
	 * Sleeps for ms milliseconds. If interrupted, it restores the thread's interrupt flag instead
	 * of throwing.
	 */
	public static void wait(int ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception ex) {
			Thread.currentThread().interrupt();
		}
	}

}
