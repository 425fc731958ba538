/*
 * Drives JcPingClient windows as a user and network would: a local echo answers pings late and a
 * screen capture checks the drawn reply, synthetic wheel events set the opacity, and a
 * press-then-drag moves the window. tearDown passes each test's mFrame to TestEcho.stop, which
 * closes the frame's socket and disposes the frame.
 */
package jc.net.udp.mirror.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.Test;

public class JcPingClientTest {

	private JcPingClient mFrame;

	@After
	public void tearDown() throws Exception {
		TestEcho.stop(this.mFrame);
	}

	@Test
	public void testPingsPinghostAndDrawsDelayedReply() throws Exception {
		// The client must ping port 10111 without any setup; four 16-byte numbered datagrams are
		// awaited on this socket.
		final TestEcho echo = new TestEcho(10111, 60);
		try {
			final long start = System.currentTimeMillis();
			this.mFrame = new JcPingClient();
			echo.assertNumberedPackets(4, 16, start);
			Thread.sleep(250);
			// reply 3, held back 60 ms, is a cyan bar 30 px down column 3
			final BufferedImage shot = new Robot().createScreenCapture(this.mFrame.getBounds());
			final Color c = new Color(shot.getRGB(3, 25));
			assertTrue(c.toString(), c.getRed() < 64 && c.getGreen() > 128 && c.getBlue() > 128);
		} finally {
			// Closed in finally so the fixed port is freed even when an assertion fails.
			echo.mSocket.close();
		}
	}

	private void wheel(final int pRotation) {
		this.mFrame.dispatchEvent(new MouseWheelEvent(this.mFrame, MouseWheelEvent.MOUSE_WHEEL, System.currentTimeMillis(), 0, 10, 10, 0, false,
				MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, pRotation));
	}

	@Test
	public void testMouseWheelChangesOpacity() throws Exception {
		this.mFrame = new JcPingClient();
		wheel(1);
		assertEquals(0.55f, this.mFrame.getOpacity(), 0.001f);
		// A known start of 0.5 makes the downward notch read as one 0.05 step.
		this.mFrame.setOpacity(0.5f);
		wheel(-1);
		assertEquals(0.45f, this.mFrame.getOpacity(), 0.001f);
	}

	private void mouse(final int pId, final int pX, final int pY) {
		this.mFrame.dispatchEvent(new MouseEvent(this.mFrame, pId, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, pX, pY, 1, false,
				MouseEvent.BUTTON1));
	}

	@Test
	public void testDragMovesWindow() throws Exception {
		this.mFrame = new JcPingClient();
		Thread.sleep(500);
		final Point before = this.mFrame.getLocation();
		mouse(MouseEvent.MOUSE_PRESSED, 40, 20);
		mouse(MouseEvent.MOUSE_DRAGGED, -60, 180);
		Thread.sleep(500);
		// The drag offset from the press point, (-60 - 40, 180 - 20) = (-100, +160), must equal
		// the window's move.
		assertEquals(new Point(before.x - 100, before.y + 160), this.mFrame.getLocation());
	}
}
