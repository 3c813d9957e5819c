/*
 * Checks that while overwrite is on, system properties take precedence over the fields set on
 * Configuration. Values that do not parse are expected to give false for the boolean and to fall
 * back to the field for the port.
 */
package com.torlelin.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Test;

public class ConfigurationTest {

	@After
	public void clearProperties() {
		// Cleared after each test so the properties do not leak into other tests in the same JVM.
		System.clearProperty("host");
		System.clearProperty("port");
		System.clearProperty("findAgentPort");
	}

	@Test
	public void systemPropertiesOverrideFieldsWhileOverwriteIsSet() {
		Configuration conf = new Configuration();
		conf.setHost("field-host");
		System.setProperty("host", "property-host");
		assertEquals("property-host", conf.getHost());
		conf.setOverwriteConfSetting(false);
		assertEquals("field-host", conf.getHost());

		conf.setOverwriteConfSetting(true);
		conf.setFindAgentPort(true);
		System.setProperty("findAgentPort", "yes");
		// The field is true, yet the property "yes" is expected to yield false.
		assertFalse(conf.isFindAgentPort());
		conf.setPort(1234);
		System.setProperty("port", "abc");
		assertEquals(1234, conf.getPort());
	}
}
