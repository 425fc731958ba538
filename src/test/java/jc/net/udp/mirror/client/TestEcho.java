package jc.net.udp.mirror.client;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;

import org.junit.Assert;

/**
 * Test helper: a UDP echo on 127.0.0.1 that sends each datagram back unchanged after a delay and
 * keeps a copy. It answers at most 200 datagrams and ends when closed or after 5 s without one.
 */
class TestEcho extends Thread {

	final DatagramSocket mSocket;
	private final long mDelayMs;
	private final BlockingQueue<ByteBuffer> mReceived = new LinkedBlockingQueue<ByteBuffer>();

	TestEcho(final int pPort, final long pDelayMs) throws SocketException {
		this.mSocket = new DatagramSocket(new InetSocketAddress("127.0.0.1", pPort));
		this.mSocket.setSoTimeout(5000);
		this.mDelayMs = pDelayMs;
		setDaemon(true);
		start();
	}

	@Override
	public void run() {
		final DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
		try {
			for (int i = 0; i < 200; i++) {
				packet.setLength(1024);
				this.mSocket.receive(packet);
				this.mReceived.add(ByteBuffer.wrap(Arrays.copyOf(packet.getData(), packet.getLength())));
				Thread.sleep(this.mDelayMs);
				this.mSocket.send(packet);
			}
		} catch (final Exception e) {
			// closed or timed out: the echo ends
		}
	}

	/** The next datagram received, or null after 5 s without one. */
	ByteBuffer next() throws InterruptedException {
		return this.mReceived.poll(5, TimeUnit.SECONDS);
	}

	/**
	 * Takes pCount datagrams and asserts that each is pLength bytes long, numbered 0, 1, 2, … at
	 * offset 8, and sent since pStartMs by the time at offset 0.
	 */
	void assertNumberedPackets(final int pCount, final int pLength, final long pStartMs) throws InterruptedException {
		for (int i = 0; i < pCount; i++) {
			final ByteBuffer packet = next();
			Assert.assertEquals(pLength, packet.limit());
			Assert.assertEquals(i, packet.getLong(8));
			Assert.assertTrue(packet.getLong(0) >= pStartMs && packet.getLong(0) <= System.currentTimeMillis());
		}
	}

	static Object field(final Object pObject, final String pName) throws Exception {
		final Field f = pObject.getClass().getDeclaredField(pName);
		f.setAccessible(true);
		return f.get(pObject);
	}

	/** Ends a frame's loops by closing its socket, and closes the frame. */
	static void stop(final JFrame pFrame) throws Exception {
		if (pFrame != null) {
			((DatagramSocket) field(pFrame, "mSocket")).close();
			pFrame.dispose();
		}
	}
}
