/*
 * Tests JcUdpMirrorClient against a zero-delay TestEcho on a free local port, whose address setUp
 * stores in the client's preferences before each frame is built. The tests read the frame's status
 * text, fields and socket by reflection and find buttons by label. They wait on the status line
 * until it matches, since replies are handled on another thread.
 */
package jc.net.udp.mirror.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class JcUdpMirrorClientTest {

	private final Preferences mPrefs = Preferences.userNodeForPackage(JcUdpMirrorClient.class);
	private TestEcho mEcho;
	private JcUdpMirrorClient mFrame;

	@Before
	public void setUp() throws Exception {
		this.mEcho = new TestEcho(0, 0);
		this.mPrefs.put(JcUdpMirrorClient.PREF_ADDRESS, "127.0.0.1:" + this.mEcho.mSocket.getLocalPort());
	}

	@After
	public void tearDown() throws Exception {
		TestEcho.stop(this.mFrame);
		this.mEcho.mSocket.close();
	}

	/**
	 * Depth-first search of nested containers for the first JButton whose text equals pText; null
	 * if there is none.
	 */
	private static JButton button(final Container pParent, final String pText) {
		for (final Component c : pParent.getComponents()) {
			if (c instanceof JButton && pText.equals(((JButton) c).getText())) {
				return (JButton) c;
			}
			final JButton b = c instanceof Container ? button((Container) c, pText) : null;
			if (b != null) {
				return b;
			}
		}
		return null;
	}

	private String status(final String pRegex) throws Exception {
		final JTextField status = (JTextField) TestEcho.field(this.mFrame, "gTxtStatus");
		// read once a round: setText from the receiver thread is not atomic
		String text = status.getText();
		// Up to 50 tries 100 ms apart, about 5 s; the last text is returned even when unmatched,
		// so the caller's assertion shows it.
		for (int i = 0; i < 50 && !text.matches(pRegex); i++) {
			Thread.sleep(100);
			text = status.getText();
		}
		return text;
	}

	@Test
	public void testGoSendsNumberedPacketsAndStoresAddress() throws Exception {
		final long start = System.currentTimeMillis();
		this.mFrame = new JcUdpMirrorClient();
		this.mEcho.assertNumberedPackets(3, 512, start);
		assertTrue(status("ping RTT: \\d+ ms, avg: \\d+, .*").startsWith("ping RTT: "));

		final String address = "localhost:" + this.mEcho.mSocket.getLocalPort();
		((JTextField) TestEcho.field(this.mFrame, "gTxtAddress")).setText(address);
		// Clicking Go! should save the typed address under the "address" key.
		button(this.mFrame.getContentPane(), "Go!").doClick();
		assertEquals(address, this.mPrefs.get("address", null));
	}

	@Test
	public void testPortOutOfRangeShowsError() throws Exception {
		// 99999 exceeds the highest UDP port, 65535.
		this.mPrefs.put(JcUdpMirrorClient.PREF_ADDRESS, "localhost:99999");
		this.mFrame = new JcUdpMirrorClient();
		assertTrue(status("ERROR: .*").startsWith("ERROR: "));
	}

	@Test
	public void testOnTopButtonFlips() throws Exception {
		this.mFrame = new JcUdpMirrorClient();
		final boolean before = this.mFrame.isAlwaysOnTop();
		button(this.mFrame.getContentPane(), "On Top").doClick();
		assertEquals(!before, this.mFrame.isAlwaysOnTop());
	}

	/** Asserts that the status line shows pErrors and a wait of at least the initial 100 ms. */
	private void assertErrorsAndWaitKept(final String pErrors) throws Exception {
		final String status = status(".*ER: " + pErrors + ", .*");
		// The groups allow a sign, since a duplicate reply shows ER: -1.
		final Matcher m = Pattern.compile("ER: (-?\\d+), WT: (-?\\d+),").matcher(status);
		assertTrue(status, m.find());
		assertEquals(status, pErrors, m.group(1));
		assertTrue(status, Integer.parseInt(m.group(2)) >= 100);
	}

	@Test
	public void testFirstRepliesCountNoLossAndKeepTheWait() throws Exception {
		this.mFrame = new JcUdpMirrorClient();
		for (int i = 0; i < 15; i++) {
			// Each call to next blocks until the client's datagram reaches the echo, which sends
			// it straight back.
			this.mEcho.next();
		}
		// Lets the last replies reach the client before the status is read.
		Thread.sleep(200);
		assertErrorsAndWaitKept("0");
	}

	@Test
	public void testDuplicateReplyCountsNegativeAndKeepsTheWait() throws Exception {
		this.mFrame = new JcUdpMirrorClient();
		final byte[] first = this.mEcho.next().array();
		// The client's own port, read by reflection, lets the copy go straight to it.
		final int port = ((DatagramSocket) TestEcho.field(this.mFrame, "mSocket")).getLocalPort();
		// Resending the first datagram means the client sees that reply twice, once from the
		// echo's loop and once from here.
		this.mEcho.mSocket.send(new DatagramPacket(first, first.length, new InetSocketAddress("127.0.0.1", port)));
		assertErrorsAndWaitKept("-1");
	}
}
