/*
 * Checks that MQUtil sorts reason codes into fatal ones, ones that call for a reconnect, and
 * others. No listed fatal code counts as a reconnect, and one code belongs to neither group.
 */
package com.norrifen.adapters.mqadapter.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MQUtilTest {

	@Test
	public void fatalReconnectAndOtherCodesAreToldApart() {
		int[] fatal = { 2009, 2018, 2053, 2056, 2059, 2063, 2071, 2101, 2102, 2162, 2195, 2203, 2223, 2224, 2285, 2289 };
		for (int code : fatal) {
			assertTrue(code + " is fatal", MQUtil.isFatalMQError(code));
			assertFalse(MQUtil.isReconnectMQError(code));
		}
		assertTrue(MQUtil.isReconnectMQError(2017));
		assertFalse(MQUtil.isFatalMQError(2017));
		assertFalse(MQUtil.isFatalMQError(2033));
		assertFalse(MQUtil.isReconnectMQError(2033));
	}
}
