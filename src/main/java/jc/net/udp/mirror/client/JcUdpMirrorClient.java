/*
 * Lets the user enter a host:port, then measures UDP round trips to it and adapts the send rate to
 * packet loss. gBtnGo_Click saves the address, replaces the socket and starts a sender thread and
 * a receiver thread. The sender stamps each 512-byte packet with the send time and a running
 * number and sleeps mWaitTimeMs between sends. The receiver reads the echoed stamps, graphs the
 * delays, counts gaps in the numbers and raises or lowers mWaitTimeMs, the value through which it
 * sets the sender's pace. After each reply the status line shows the receiver's counters.
 */
package jc.net.udp.mirror.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class JcUdpMirrorClient extends JFrame {

	private static final long serialVersionUID = -1840721989455090487L;
	public static final int VERSION = 1;
	public static String TITLE = "JC UDP Mirror Client v" + JcUdpMirrorClient.VERSION;
	public static final String PREF_ADDRESS = "address";
	private static final int GRAPH_MIN_Y = 15;

	public static void main(final String[] args) {
		new JcUdpMirrorClient();
	}

	/**
	 * Fixed-size window of recent values; the sum and standard deviation are cached and recomputed
	 * only after a write changes mLastChangeIndex.
	 */
	private static class RingBuffer {
		private final int mLength;
		private final double[] mBuffer;
		private int mBufferIndex = 0;// the position of the next change/write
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
		 * Overwrites the oldest slot; the index wraps from mLength back to 0.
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
		 * Divides by the full length, so unwritten slots count as zero until the buffer has been
		 * filled once.
		 */
		public double getAverage() {

			return getAccumulator() / this.mLength;
		}

		/**
		 * Population standard deviation over all slots, recomputed only after a write.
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

	/**
	 * Per-user store under this class's package node; keeps the last address entered across runs.
	 */
	private final Preferences mPrefs = Preferences.userNodeForPackage(getClass());

	// form fields
	private final JTextField gTxtAddress;
	private final JPanel gPanDisplay;
	private JTextField gTxtStatus;

	private DatagramSocket mSocket;
	private volatile Thread mReceiverThread;
	private volatile Thread mSenderThread;
	/**
	 * Pause between sends. Only the receiver thread changes it; the sender reads it before each
	 * sleep.
	 */
	private volatile int mWaitTimeMs = 100;

	public JcUdpMirrorClient() {

		// create form
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setTitle(JcUdpMirrorClient.TITLE);

		setLayout(new BorderLayout());

		final JPanel p = new JPanel(new BorderLayout());
		add(p, BorderLayout.NORTH);
		p.add(new JLabel("Address [address:port]: "), BorderLayout.WEST);
		p.add(this.gTxtAddress = new JTextField());
		// Restores the last saved address, or the default text on the first run.
		this.gTxtAddress.setText(this.mPrefs.get(JcUdpMirrorClient.PREF_ADDRESS, "pinghost.example:10111"));

		final JButton b = new JButton("Go!");
		b.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent pEvent) {
				gBtnGo_Click();
			}
		});
		p.add(b, BorderLayout.EAST);

		this.gPanDisplay = new JPanel();
		add(this.gPanDisplay);
		this.gPanDisplay.setBorder(new TitledBorder("Ping Graph"));

		final Dimension d = new Dimension(640, 250);
		this.gPanDisplay.setMinimumSize(d);
		this.gPanDisplay.setPreferredSize(d);
		// Fixed at 640 by 250; the width sets how many packet numbers fit before the graph wraps.
		this.gPanDisplay.setMaximumSize(d);

		final JPanel p1 = new JPanel(new BorderLayout());
		add(p1, BorderLayout.SOUTH);
		p1.add(new JLabel("Status: "), BorderLayout.WEST);
		p1.add(this.gTxtStatus = new JTextField());

		final JButton b1 = new JButton("On Top");
		b1.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent pEvent) {
				gBtnOnTop_Click();
			}
		});
		p1.add(b1, BorderLayout.EAST);

		pack();
		setVisible(true);
		// The frame starts not on top, so this first toggle puts it on top.
		gBtnOnTop_Click();
		gBtnGo_Click();
	}

	protected void gBtnOnTop_Click() {

		try {
			// Each press flips the current setting; any exception is swallowed.
			setAlwaysOnTop(true ^ isAlwaysOnTop());
		} catch (final Exception e) {
		}
	}

	protected void gBtnGo_Click() {

		// Saved before parsing, so even text that fails to parse is kept for the next run.
		this.mPrefs.put(JcUdpMirrorClient.PREF_ADDRESS, this.gTxtAddress.getText());

		try {

			// "host:80" splits into host and 80. Text without a colon has no second part and shows
			// the format message, and a non-numeric port shows the number message.
			final String[] fullAdA = this.gTxtAddress.getText().split(":");
			final String adr = fullAdA[0];
			final int port = Integer.parseInt(fullAdA[1]);

			// Clearing the thread fields the old loops compare against and closing the old socket
			// end the previous loops, even before the new threads store themselves.
			this.mReceiverThread = null;
			this.mSenderThread = null;
			if (this.mSocket != null) {
				this.mSocket.close();
			}
			// Any free local port; the replies arrive here.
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

		} catch (final NumberFormatException e) {
			JOptionPane.showMessageDialog(this, "Wrong number format! Could not convert port to number!");
		} catch (final ArrayIndexOutOfBoundsException e) {
			JOptionPane.showMessageDialog(this, "Wrong format! Please specify address and port! Example: google.de:80");
		} catch (final Exception e) {
			JOptionPane.showMessageDialog(this, "Unknown Exception: " + e);
		}

	}

	protected void runReceiverLoop() {

		this.mReceiverThread = Thread.currentThread();
		final RingBuffer pingAvg = new RingBuffer(20);
		// Holds the gap counts of the last 20 replies; its sum is the loss figure errorCount.
		final RingBuffer errorCounter = new RingBuffer(20);
		// Sums the last 100 errorCount values. The seed 1000 sits in slot 0 until the 100th reply
		// overwrites it, so for the first 99 replies the sum stays high and the wait time does not
		// shrink unless negative counts outweigh it.
		final RingBuffer errorCounter2 = new RingBuffer(100);
		// Reply 0 is the one expected first.
		long myRunningNumber = -1;
		errorCounter2.addValue(1000);

		final byte[] packetBuffer = new byte[10240];
		final ByteBuffer bb = ByteBuffer.wrap(packetBuffer);
		final DatagramPacket packet = new DatagramPacket(packetBuffer, packetBuffer.length);
		long minPingMs = Integer.MAX_VALUE;
		// Wait time in force when the current error-free stretch began; 0 means no such stretch is
		// running.
		long lastErrorFreeWaitTime = 0;

		while (!this.mSocket.isClosed() && (this.mReceiverThread == Thread.currentThread())) {
			try {
				this.mSocket.receive(packet);

				final long sendTimeMs = bb.getLong(0);
				final long receivedRunningNumber = bb.getLong(8);

				final long deltaMs = System.currentTimeMillis() - sendTimeMs;
				if (deltaMs < minPingMs) {
					minPingMs = deltaMs;
				}
				pingAvg.addValue((int) deltaMs);
				final double avg = pingAvg.getAverage();
				final int stdDev = (int) pingAvg.getStandardDeviation();

				// A jump from 7 to 10 counts 2 lost packets. A duplicate or late reply counts
				// negative.
				errorCounter.addValue((int) (receivedRunningNumber - myRunningNumber - 1));
				final int errorCount = (int) errorCounter.getAccumulator();

				// 1 when this delay is more than three times the lowest seen: with a minimum of 10
				// ms, a reply taking 31 ms counts.
				final int slowPingAdd = deltaMs > minPingMs * 3 ? 1 : 0;

				// Runs for every reply while the newest number is a multiple of 10. The compound
				// assignment truncates, so 100 plus sqrt(5) plus 1 gives 103. A negative sum adds
				// nothing.
				if ((myRunningNumber % 10) == 0) {
					this.mWaitTimeMs += Math.sqrt(Math.max(errorCount, 0)) + slowPingAdd;
				}

				errorCounter2.addValue(errorCount);
				final double error2Count = errorCounter2.getAccumulator();
				// Below 1 only when the last 100 loss figures add up to zero or less, that is, no
				// net loss over that window.
				if (error2Count < 1) {
					// OK
					if (lastErrorFreeWaitTime == 0) {
						// Set once, at the first clean reply after a bad one or at the start.
						lastErrorFreeWaitTime = this.mWaitTimeMs;
					}
					// Above the wait time that first ran clean, the wait drops by 1 ms every 10th
					// number. At or below it, the wait drops every 50th number. It stops at 0.
					final int slowWait = this.mWaitTimeMs > lastErrorFreeWaitTime ? 10 : 50;
					if ((myRunningNumber % slowWait) == 0 && this.mWaitTimeMs > 0) {
						this.mWaitTimeMs--;
					}
				} else {
					// Bad
					lastErrorFreeWaitTime = 0;
				}

				// ER is the 20-reply gap sum, WT the current wait, ER² the 100-reply sum, MP the
				// lowest delay and FW the recorded clean wait time.
				gTxtStatus.setText("ping RTT: " + deltaMs + " ms, avg: " + (int) avg + ", SD: " + stdDev + ", ER: " + errorCount + ", WT: " + this.mWaitTimeMs + ", ER\u00b2: "
						+ (int) error2Count + ", MP: " + minPingMs + ", FW: " + lastErrorFreeWaitTime);

				final Graphics g = this.gPanDisplay.getGraphics();
				// Shifts the graph down by GRAPH_MIN_Y pixels; with SCALE 2 a 60 ms delay draws a
				// 30-pixel bar.
				g.translate(0, JcUdpMirrorClient.GRAPH_MIN_Y);
				final int SCALE = 2;
				final int barSize = (int) deltaMs / SCALE;
				final int avgSize = (int) (avg / SCALE);
				final int sdSize = stdDev / SCALE;
				// Packet 700 on a 640-pixel-wide panel lands in column 60.
				final int displayX = (int) (receivedRunningNumber % this.gPanDisplay.getWidth());
				System.out.println("Drawing to " + displayX);
				// Clears the column, removing the sender's gray mark and the bar from the previous
				// lap.
				g.setColor(getBackground());
				g.drawLine(displayX, 0, displayX, getHeight());

				// Only a reply newer than any before advances myRunningNumber; this comes after
				// the gap count and the multiple-of-10 test, which both need the previous value.
				if (receivedRunningNumber > myRunningNumber) {

					myRunningNumber = receivedRunningNumber;

					g.setColor(Color.CYAN);
					g.drawLine(displayX, 0, displayX, barSize);

					g.setColor(Color.RED);
					g.drawLine(displayX, avgSize, displayX, avgSize);

					g.setColor(Color.BLUE);
					g.drawLine(displayX, sdSize, displayX, sdSize);

				} else {

					// A late or duplicate reply is drawn as a yellow bar only and leaves the
					// newest number unchanged.
					g.setColor(Color.YELLOW);
					g.drawLine(displayX, 0, displayX, barSize);
				}
				g.dispose();

			} catch (final IOException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Ends when the socket closes or mSenderThread is cleared or taken over by a newer run.
	 */
	void runSenderLoop(final String pAdr, final int pPort) {
		this.mSenderThread = Thread.currentThread();

		long runningNumber = 0;

		try {

			// Only the first 16 bytes are written; the rest of the 512-byte packet stays zero and
			// goes out with every send.
			final byte[] packetBuffer = new byte[512];
			final ByteBuffer bb = ByteBuffer.wrap(packetBuffer);
			final DatagramPacket packet = new DatagramPacket(packetBuffer, packetBuffer.length);
			// A port outside 0 to 65535 makes InetSocketAddress throw IllegalArgumentException,
			// which is shown in the status field.
			packet.setSocketAddress(new InetSocketAddress(pAdr, pPort));

			while (!this.mSocket.isClosed() && (this.mSenderThread == Thread.currentThread())) {
				try {
					bb.putLong(0, System.currentTimeMillis()); // time
					bb.putLong(8, runningNumber);// runningNumber
					this.mSocket.send(packet);

					final Graphics g = this.gPanDisplay.getGraphics();
					g.translate(0, JcUdpMirrorClient.GRAPH_MIN_Y);
					final int displayX = (int) (runningNumber % this.gPanDisplay.getWidth());

					// Marks the column of the packet just sent; the receiver clears that column
					// when the reply arrives.
					g.setColor(Color.GRAY);
					g.drawLine(displayX, 0, displayX, getHeight());
					g.dispose();

					runningNumber++;
					try {
						// mWaitTimeMs is read anew for each pause, so changes made by the receiver
						// apply to the next sleep.
						Thread.sleep(this.mWaitTimeMs);
					} catch (final Exception e) {
					}

				} catch (final IOException e) {
					// A failed send is reported and retried with the same number, since
					// runningNumber advances only after a successful send.
					System.err.println("Exception: " + e);
				}
			}

		} catch (final IllegalArgumentException e) {
			this.gTxtStatus.setText("ERROR: " + e.getLocalizedMessage());
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}
}
