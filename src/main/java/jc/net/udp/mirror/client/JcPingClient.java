/*
 * Shows a small undecorated, translucent, always-on-top window near the top right of the screen
 * and graphs UDP round-trip times to a fixed host and port in it. The constructor builds the
 * window and then calls gBtnGo_Click, which opens one socket shared by three threads. A sender
 * stamps each 16-byte packet with the current time and a running number every 333 ms. A receiver
 * reads the echoed stamps back to get the delay, and a third loop keeps the window restored and in
 * front. Sender and receiver paint straight onto the panel's graphics at column running number
 * modulo panel width, and stop once the socket is closed or their thread field no longer refers to
 * them.
 */
package jc.net.udp.mirror.client;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

public class JcPingClient extends JFrame {

	private static final long serialVersionUID = -1840721989455090487L;
	public static final int VERSION = 2;
	public static String TITLE = "JC Ping Client v" + JcPingClient.VERSION;
	public static final String PREF_ADDRESS = "address";
	private static final int GRAPH_MIN_Y = 15;

	public static void main(final String[] args) {
		new JcPingClient();
	}

	/**
	 * Fixed-size window of the last values written, with its sum and standard deviation cached.
	 * Each write bumps mLastChangeIndex, and a getter recomputes only when its own stamp differs
	 * from it.
	 */
	private static class RingBuffer {
		private final int mLength;
		private final double[] mBuffer;
		private int mBufferIndex = 0;// the position of the next change/write
		/**
		 * Count of writes so far; the cached results compare their stamps against it.
		 */
		private long mLastChangeIndex = 0;

		private double mAcc = 0;
		private long mAccLastChangeIndex = 0;

		private double mSD = 0;
		private long mSDLastChangeIndex = 0;

		public RingBuffer(final int pLength) {

			this.mLength = pLength;
			this.mBuffer = new double[pLength];
		}

		/**
		 * Overwrites the oldest slot. With length 20, writing at index 19 moves the index to 20,
		 * which wraps to 0.
		 */
		public void addValue(final double pValue) {

			this.mLastChangeIndex++;
			this.mBuffer[this.mBufferIndex] = pValue;
			this.mBufferIndex++;
			if (this.mBufferIndex >= this.mLength) {
				this.mBufferIndex -= this.mLength;
			}
		}

		/**
		 * Divides by the full length, so slots not yet written count as zero: after a single value
		 * of 40 in a 20-slot buffer the average is 2, and it matches the true mean only once every
		 * slot has been filled.
		 */
		public double getAverage() {

			return getAccumulator() / this.mLength;
		}

		/**
		 * Population standard deviation over all slots, unwritten zeros included; it uses the
		 * cached average and is recomputed only after a write.
		 */
		public double getStandardDeviation() {

			if (this.mLastChangeIndex != this.mSDLastChangeIndex) {

				double acc = 0;
				final double avg = getAverage();
				for (final double value : this.mBuffer) {
					final double diff = value - avg;
					acc += diff * diff;
				}

				// Root of the mean squared deviation from the average over the window.
				this.mSD = Math.sqrt(acc / this.mLength);
				this.mSDLastChangeIndex = this.mLastChangeIndex;
			}

			return this.mSD;
		}

		/**
		 * Sum of every slot, recomputed by a full pass only when a write happened since the last
		 * call.
		 */
		public double getAccumulator() {

			if (this.mLastChangeIndex != this.mAccLastChangeIndex) {
				double acc = 0;
				for (final double value : this.mBuffer) {
					acc += value;
				}
				this.mAcc = acc;
				this.mAccLastChangeIndex = this.mLastChangeIndex;
			}
			return this.mAcc;
		}
	}

	// form fields
	private final JPanel gPanDisplay = new JPanel();

	/**
	 * Shared by the sender and receiver threads; closing it ends both loops.
	 */
	private DatagramSocket mSocket;
	/**
	 * Each loop stores its own thread here and runs only while the field still refers to it.
	 */
	private volatile Thread mReceiverThread;
	private volatile Thread mSenderThread;

	public JcPingClient() {

		// create form
		this.gPanDisplay.setBorder(new LineBorder(Color.BLACK));
		setContentPane(this.gPanDisplay);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setTitle(JcPingClient.TITLE);

		setUndecorated(true);
		// Toggles the always-on-top flag; a new frame starts with it off, so this turns it on.
		setAlwaysOnTop(true ^ isAlwaysOnTop());
		setType(Window.Type.UTILITY);

		final MouseAdapter dragger = new MouseAdapter() {
			private Point mPressPoint;

			@Override
			public void mousePressed(final MouseEvent pE) {
				// Kept so mouseDragged can move the window by the pointer's offset from this
				// point; Swing delivers the press before any drag.
				this.mPressPoint = pE.getPoint();
			}

			@Override
			public void mouseDragged(final MouseEvent pE) {

				System.out.println("JcPingClient.JcPingClient().new MouseAdapter() {...}.mouseDragged()");

				// Moves the window by the distance the pointer moved from where it was pressed.
				final int x = getX() + pE.getX() - this.mPressPoint.x;
				final int y = getY() + pE.getY() - this.mPressPoint.y;

				setLocation(x, y);
			}
		};
		addMouseListener(dragger);
		addMouseMotionListener(dragger);

		addMouseWheelListener(new MouseWheelListener() {
			@Override
			public void mouseWheelMoved(final MouseWheelEvent pE) {

				// Positive rotation scales opacity by 1.1, up to 1, and zero or negative rotation
				// scales it by 0.9.
				final float dir = pE.getWheelRotation() > 0 ? 1.1f : 0.9f;
				setOpacity(Math.min(getOpacity() * dir, 1f));
			}
		});

		addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(final KeyEvent pE) {
				if (pE.getKeyCode() == KeyEvent.VK_ESCAPE) {
					System.exit(0);
				}
			}
		});

		final Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();

		final int w = 100;
		final int h = 50;

		// Places the 100 by 50 window 20 pixels from the right and top screen edges; setting
		// opacity works here because the frame is undecorated.
		setBounds(screen.width - w - 20, 20, w, h);
		setOpacity(0.5f);

		setVisible(true);

		// Called after setVisible so the panel is displayable when the loops ask it for graphics.
		gBtnGo_Click();
	}

	protected void gBtnGo_Click() {

		try {

			final String adr = "pinghost.example";
			final int port = 10111;

			// Closes any earlier socket first, which also ends loops still reading from or sending
			// on it.
			if (this.mSocket != null) {
				this.mSocket.close();
			}
			// Binds to any free local port; the replies come back to this port.
			this.mSocket = new DatagramSocket();

			new Thread(new Runnable() {
				@Override
				public void run() {
					runReceiverLoop();
				}
			}, "runReceiverLoop()").start();

			new Thread(new Runnable() {
				@Override
				public void run() {
					runSenderLoop(adr, port);
				}
			}, "runSenderLoop()").start();

			new Thread(new Runnable() {
				@Override
				public void run() {
					runGuiLoop();
				}
			}, "runGuiLoop()").start();

		} catch (final NumberFormatException e) {
			JOptionPane.showMessageDialog(this, "Wrong number format! Could not convert port to number!");
		} catch (final ArrayIndexOutOfBoundsException e) {
			JOptionPane.showMessageDialog(this, "Wrong format! Please specify address and port! Example: google.de:80");
		} catch (final Exception e) {
			JOptionPane.showMessageDialog(this, "Unknown Exception: " + e);
		}

	}

	protected void runGuiLoop() {

		final Thread thread = Thread.currentThread();

		// keep the window restored and in front
		while(thread == Thread.currentThread()) {
			setState(JFrame.NORMAL);
			setAlwaysOnTop(false);
			setAlwaysOnTop(true);

			try {
				// Interruptions are ignored and the loop simply goes on to its next pass.
				Thread.sleep(3000);
			} catch (InterruptedException e) {}
		}

	}

	protected void runReceiverLoop() {

		this.mReceiverThread = Thread.currentThread();
		final RingBuffer pingAvg = new RingBuffer(20);

		// Larger than the 16 bytes the sender puts in each packet; only bytes 0 to 15 are read.
		final byte[] packetBuffer = new byte[10240];
		final ByteBuffer bb = ByteBuffer.wrap(packetBuffer);
		final DatagramPacket packet = new DatagramPacket(packetBuffer, packetBuffer.length);
		long minPingMs = Integer.MAX_VALUE;

		// Closing the socket makes a blocked receive throw; the exception is printed and this
		// check then ends the loop.
		while (!this.mSocket.isClosed() && (this.mReceiverThread == Thread.currentThread())) {
			try {
				this.mSocket.receive(packet);

				// Absolute gets leave the buffer position alone, so one ByteBuffer serves every
				// packet. The time was taken from this machine's clock when sending, so if the far
				// end returns the 16 bytes unchanged the difference is the round trip.
				final long sendTimeMs = bb.getLong(0);
				final long receivedRunningNumber = bb.getLong(8);

				final long deltaMs = System.currentTimeMillis() - sendTimeMs;
				if (deltaMs < minPingMs) {
					minPingMs = deltaMs;
				}
				pingAvg.addValue((int) deltaMs);
				final double avg = pingAvg.getAverage();
				final int stdDev = (int) pingAvg.getStandardDeviation();

				final Graphics g = this.gPanDisplay.getGraphics();
				final int SCALE = 2;
				// With SCALE 2, a delay of 80 ms gives a cyan bar 40 pixels long from the top, and
				// the average and deviation are marked as single points at half their values.
				final int barSize = (int) deltaMs / SCALE;
				final int avgSize = (int) (avg / SCALE);
				final int sdSize = stdDev / SCALE;
				// The column follows the packet number, not arrival order: number 250 on a
				// 100-pixel-wide panel lands in column 50, so the graph wraps across the panel.
				final int displayX = (int) (receivedRunningNumber % this.gPanDisplay.getWidth());

				final int textY = getHeight() - 10;

				// Erases the column, and the area at the bottom left where the previous delay was
				// printed, before drawing the new values.
				g.setColor(this.gPanDisplay.getBackground());
				g.drawLine(displayX, 0, displayX, getHeight());
				g.fillRect(0, textY, 30, textY);

				g.setColor(Color.CYAN);
				g.drawLine(displayX, 0, displayX, barSize);

				g.setColor(Color.RED);
				g.drawLine(displayX, avgSize, displayX, avgSize);

				g.setColor(Color.BLUE);
				g.drawLine(displayX, sdSize, displayX, sdSize);
				g.drawString("" + deltaMs, 0, getHeight());
				// A new Graphics is fetched for every packet, so each one is released here.
				g.dispose();

			} catch (final IOException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Runs until the socket closes or mSenderThread refers to another thread.
	 */
	void runSenderLoop(final String pAdr, final int pPort) {
		this.mSenderThread = Thread.currentThread();

		long runningNumber = 0;

		try {

			final byte[] packetBuffer = new byte[16];
			final ByteBuffer bb = ByteBuffer.wrap(packetBuffer);
			final DatagramPacket packet = new DatagramPacket(packetBuffer, packetBuffer.length);
			packet.setSocketAddress(new InetSocketAddress(pAdr, pPort));

			while (!this.mSocket.isClosed() && (this.mSenderThread == Thread.currentThread())) {
				try {
					// Bytes 0 to 7 hold the send time and bytes 8 to 15 the running number; the
					// receiver reads them back at the same offsets.
					bb.putLong(0, System.currentTimeMillis()); // time
					bb.putLong(8, runningNumber);// runningNumber
					this.mSocket.send(packet);

					final Graphics g = this.gPanDisplay.getGraphics();
					// Shifts all drawing below down by GRAPH_MIN_Y pixels.
					g.translate(0, JcPingClient.GRAPH_MIN_Y);
					final int displayX = (int) (runningNumber % this.gPanDisplay.getWidth());

					g.setColor(Color.GRAY);
					// Marks the column just sent in gray and draws the next column in black, so a
					// dark cursor runs just ahead of the newest data.
					g.drawLine(displayX, 0, displayX, getHeight());
					g.setColor(Color.BLACK);
					g.drawLine(displayX + 1, 0, displayX + 1, getHeight());
					g.dispose();

					runningNumber++;

					try {
						// Paces sends at about three per second; interruptions are ignored.
						Thread.sleep(333);
					} catch (final Exception e) {
					}

				} catch (final IOException e) {
					// A failed send is reported and the loop retries with the same number, since
					// runningNumber only advances after a successful send.
					System.err.println("Exception: " + e);
				}
			}

		} catch (final Exception e) {
			e.printStackTrace();
		}
	}
}
