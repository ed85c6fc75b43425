/*
 * Drives the node manager window against node agents started in this JVM, through input checks,
 * connection tests, sync, starting and stopping tracing, and listing and downloading trace files.
 * A second test answers as a node agent on a raw socket and splits one reply block across two
 * writes. That checks that the manager reads fixed-size blocks whole.
 */
package com.evvelix.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JTextField;

import org.junit.Test;

import com.evvelix.aspect.AspectUtil;
import com.evvelix.aspect.JoinPointMap;
import com.evvelix.aspect.WorkFolder;

import fixture.trace.App;

/**
 * A node agent in this JVM, driven from NodeManagerWindow.
 */
public class NodeManagerTest {

	/**
	 * Clicks up to 50 times, 100 ms apart, so about five seconds at most, until the button reads
	 * Tested, which gives the agent time to start listening.
	 */
	private static void testUntilTested(JButton test) throws Exception {
		for(int wait = 0; wait < 50 && !"Tested".equals(test.getText()); wait++) {
			Thread.sleep(100);
			Windows.clickForMessage(test);
		}
	}

	@Test(timeout = 60000)
	public void nodesAreTracedFromTheNodeManagerWindow() throws Exception {
		WorkFolder.clean();
		// Binding port 0 lets the system pick a free port; the socket is closed at once so that an
		// agent can bind that number later.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		socket = new ServerSocket(0);
		int left = socket.getLocalPort();
		socket.close();

		NodeManagerWindow.main(new String[0]);
		Frame frame = Windows.findFrame("EvveLix - Capture trace files in multiple JVMs");
		ArrayList fields = Windows.find(frame, JTextField.class);
		JTextField host = (JTextField) fields.get(0);
		JTextField portField = (JTextField) fields.get(1);
		JButton test = Windows.button(frame, "Test Connection");
		JButton sync = Windows.button(frame, "Synchronize Nodes");
		// The checks come in order: an empty host first, then a port that is not a number, then a
		// port with no agent behind it.
		assertEquals("Host name cannot be empty", Windows.clickForMessage(test));
		host.setText("localhost");
		portField.setText("agent");
		assertEquals("Port number must be a number", Windows.clickForMessage(test));
		portField.setText("" + port);
		assertEquals("Couldn't connect to localhost:" + port + ". Check if the EvveLix node agent is running.", Windows.clickForMessage(test));
		// Sync refuses while any entered node is untested.
		assertEquals("Connections to all nodes are not tested. Test and sync again.", Windows.clickForMessage(sync));

		// An agent now listens on that port, so repeated tests end with the button reading Tested.
		AspectUtil.startNodeAgent(port);
		testUntilTested(test);
		// a second node is tested, then left out of the sync: stop must not wait on it
		JButton testLeft = Windows.button(frame, "Test Connection");
		((JTextField) fields.get(2)).setText("localhost");
		((JTextField) fields.get(3)).setText("" + left);
		AspectUtil.startNodeAgent(left);
		testUntilTested(testLeft);
		((JTextField) fields.get(2)).setText("");
		// Only the first node takes part in the sync, since the second row's host was cleared
		// after its test.
		assertEquals("Nodes are synchronized.", Windows.clickForMessage(sync));

		// The same button both starts and stops tracing.
		JButton startStop = Windows.button(frame, "Start Tracing");
		Windows.click(startStop);
		// Waits up to about five seconds for recording to turn on in this JVM, because the start
		// reaches the agent over a socket.
		for(int wait = 0; wait < 50 && !JoinPointMap.getAddJoinPoint(); wait++) {
			Thread.sleep(100);
		}
		new App().run(1);
		// Field 10 holds the path that trace files are written under on stop, so its folder must
		// exist first.
		new File("traces").mkdir();
		((JTextField) fields.get(10)).setText("traces" + File.separator + "scenario");
		Windows.click(startStop);
		// The second editor pane lists the node messages, which must name the node and the file
		// written for the worker thread.
		JEditorPane messages = (JEditorPane) Windows.find(frame, JEditorPane.class).get(1);
		String listed = messages.getText();
		assertTrue(listed, listed.indexOf("On localhost:" + port) != -1);
		assertTrue(listed, listed.indexOf("_scenario_worker.ser") != -1);

		File folder = new File("downloads");
		folder.mkdir();
		((JTextField) fields.get(11)).setText(folder.getPath());
		// Field 11 is the download folder; three files are expected, one of them covering all
		// threads and named after the local host.
		assertEquals("3 trace file(s) are downloaded to downloads", Windows.clickForMessage(Windows.button(frame, "Download Trace Files From All Nodes")));
		File[] downloaded = folder.listFiles();
		assertEquals(3, downloaded.length);
		String allThreads = InetAddress.getLocalHost().getHostName() + "_scenario_AllThreads.ser";
		assertTrue(allThreads, new File(folder, allThreads).isFile());
		// The downloaded all-threads file must hold as many entries as the one written under
		// traces.
		assertEquals(JoinPointMap.loadTraceFile(new File("traces", allThreads).getPath()).size(),
				JoinPointMap.loadTraceFile(new File(folder, allThreads).getPath()).size());

		// A second start and stop with nothing traced in between makes the node report an empty
		// trace.
		Windows.click(startStop);
		Windows.click(startStop);
		assertTrue(messages.getText().indexOf("Call trace is empty on ") != -1);
	}

	/**
	 * Twenty bytes: the number's ASCII digits at the front, with every remaining byte set to -128.
	 */
	private static byte[] block(String number) {
		byte[] block = new byte[20];
		Arrays.fill(block, (byte) -128);
		System.arraycopy(number.getBytes(), 0, block, 0, number.length());
		return block;
	}

	@Test
	public void aDownloadBlockThatArrivesInPiecesIsReadWhole() throws Exception {
		final ServerSocket agent = new ServerSocket(0);
		// Answers as a node agent would: reads one request line, then writes its reply blocks and
		// closes.
		new Thread() {
			public void run() {
				try {
					Socket node = agent.accept();
					new BufferedReader(new InputStreamReader(node.getInputStream())).readLine();
					OutputStream out = node.getOutputStream();
					// The first block goes out in two halves 300 ms apart, so the reader sees a
					// short read and must keep reading until all 20 bytes arrive.
					out.write(block("1"), 0, 10);
					out.flush();
					Thread.sleep(300);
					out.write(block("1"), 10, 10);
					// The rest arrives at once: two more blocks, then the bytes of a.serxy; the
					// test expects a single file, a.ser, holding two bytes.
					out.write(block("2"));
					out.write(block("5"));
					out.write("a.serxy".getBytes());
					out.flush();
					node.close();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		EvveLixNodeManager manager = new EvveLixNodeManager();
		// testNodeAlive returns null on success, and the download that follows goes to the node
		// just tested.
		assertEquals(null, manager.testNodeAlive("localhost", agent.getLocalPort()));
		File folder = new File("pieces");
		folder.mkdir();
		// One file, with exactly two bytes in a.ser, shows that the split first block was read
		// whole and not cut off after 10 bytes.
		assertEquals(1, manager.downloadTracefiles(folder.getPath()));
		assertEquals(2, new File(folder, "a.ser").length());
	}
}
