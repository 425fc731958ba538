/*
 * Checks the private nested RingBuffer of JcUdpMirrorClient through reflection: a fixed-length
 * window whose average covers every slot and whose oldest value is overwritten on wrap-around.
 */
package jc.net.udp.mirror.client;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.junit.Test;

/** The rules of JcUdpMirrorClient.RingBuffer; JcPingClient holds the same code. */
public class RingBufferTest {

	private static Object newBuffer(final int pLength) throws Exception {
		final Constructor<?> c = Class.forName("jc.net.udp.mirror.client.JcUdpMirrorClient$RingBuffer").getDeclaredConstructor(int.class);
		c.setAccessible(true);
		return c.newInstance(pLength);
	}

	private static double call(final Object pBuffer, final String pName, final Object... pArgs) throws Exception {
		// Only no-argument or single-double methods are looked up; void results, such as
		// addValue's, come back as 0.
		final Method m = pArgs.length == 0 ? pBuffer.getClass().getDeclaredMethod(pName) : pBuffer.getClass().getDeclaredMethod(pName, double.class);
		m.setAccessible(true);
		final Object result = m.invoke(pBuffer, pArgs);
		return result == null ? 0 : ((Double) result).doubleValue();
	}

	@Test
	public void testAverageCountsNeverWrittenSlots() throws Exception {
		final Object buffer = newBuffer(20);
		for (int i = 0; i < 5; i++) {
			call(buffer, "addValue", 40.0);
		}
		// 5 × 40 = 200 spread over all 20 slots gives 10, not 40.
		assertEquals(10, call(buffer, "getAverage"), 1e-9);
	}

	@Test
	public void testCachedSumFollowsWritesAfterWrapAround() throws Exception {
		final Object buffer = newBuffer(3);
		for (int i = 1; i <= 3; i++) {
			call(buffer, "addValue", (double) i);
		}
		assertEquals(6, call(buffer, "getAccumulator"), 1e-9);
		// Overwrites the oldest value, 1, so the sum becomes 2 + 3 + 10 = 15.
		call(buffer, "addValue", 10.0);
		assertEquals(15, call(buffer, "getAccumulator"), 1e-9);
	}

	@Test
	public void testStandardDeviationOverWindow() throws Exception {
		final Object buffer = newBuffer(20);
		for (int i = 0; i < 20; i++) {
			call(buffer, "addValue", i < 10 ? 10.0 : 30.0);
		}
		// The mean is 20 and every value lies 10 from it, so the population deviation is 10;
		// dividing by 19 would give about 10.26.
		assertEquals(10, call(buffer, "getStandardDeviation"), 1e-9);
	}
}
