/*
 * Runs FindUDPport as separate JVM processes from target/classes, each writing combined output to
 * a temporary file that the tests poll for expected text; every process started is force-killed
 * after each test.
 */
package main;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FindUDPportTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private List<Process> processes = new ArrayList<>();

	private Process start(File out, String... args) throws Exception {
		// Uses the current JVM's java binary and the compiled classes, so the classes must be
		// built before these tests run.
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes", "main.FindUDPport"));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
		processes.add(process);
		return process;
	}

	/**
	 * Polls the file every 50 ms for up to 20 s and returns the last content even on timeout, so
	 * callers must still check that it contains the text.
	 */
	private String waitFor(File out, String text) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		String output;
		while(!(output = new String(Files.readAllBytes(out.toPath()))).contains(text) && System.currentTimeMillis() < end)
			Thread.sleep(50);
		return output;
	}

	private String startServer(File out) throws Exception {
		String port;
		// Asks the OS for a free TCP port and releases it before the server process starts on that
		// number.
		try(ServerSocket free = new ServerSocket(0)) {
			port = String.valueOf(free.getLocalPort());
		}
		start(out, "-s", "-p", port);
		waitFor(out, "Waiting for incoming connection");
		return port;
	}

	@After
	public void endProcesses() {
		for(Process process : processes)
			process.destroyForcibly();
	}

	@Test
	public void scanReportsEveryPortTheServerCanOpen() throws Exception {
		File serverOut = folder.newFile(), clientOut = folder.newFile();
		// Holding UDP port 65520 until both processes have exited keeps the server from opening
		// it, so it is the only port expected not to work.
		try(DatagramSocket busy = new DatagramSocket(65520)) {
			String port = startServer(serverOut);
			Process client = start(clientOut, "-p", port, "-a", "127.0.0.1", "-i", "65500", "-t", "1000", "-d", "0");
			assertTrue(client.waitFor(30, TimeUnit.SECONDS));
			assertTrue(processes.get(0).waitFor(30, TimeUnit.SECONDS));
		}
		String output = waitFor(clientOut, "All ports scanned!");
		assertTrue(output.contains("All ports scanned!"));
		// For example, 65519 must appear as working and 65520 must not.
		for(int udp = 65500; udp < 65536; udp++)
			assertTrue("port " + udp, output.contains("Port " + udp + " works") == (udp != 65520));
	}

	@Test
	public void stoppedClientStopsTheServer() throws Exception {
		File serverOut = folder.newFile(), clientOut = folder.newFile();
		String port = startServer(serverOut);
		Process client = start(clientOut, "-p", port, "-a", "127.0.0.1", "-i", "60000", "-t", "1000");
		// The client is stopped only after at least one probe succeeded, so the session is known
		// to be running.
		assertTrue(waitFor(clientOut, " works").contains(" works"));
		client.destroy();
		assertTrue(client.waitFor(30, TimeUnit.SECONDS));
		assertTrue(processes.get(0).waitFor(30, TimeUnit.SECONDS));
		assertTrue(waitFor(serverOut, "shutted down").contains("The other session was shutted down."));
	}

	@Test
	public void wrongArgumentsPrintUsage() throws Exception {
		// Covers no arguments, an unknown flag, and a port given without -s or an address.
		for(String[] args : new String[][] {{}, {"-x"}, {"-p", "5000"}}) {
			File out = folder.newFile();
			assertTrue(start(out, args).waitFor(30, TimeUnit.SECONDS));
			String output = waitFor(out, "Usage:");
			assertTrue(output.contains("java -jar FindUdpPort.jar -s -p <port>"));
			assertFalse(output.contains("Connect") || output.contains("Waiting"));
		}
	}
}
