/*
 * Builds a StarterConfig by hand and checks its config.ini line: level 0 drops a bundle, a
 * negative level falls back to defaultLevel 4, and autoStart false omits :start.
 */
package com.garvanix.easyservice.run;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StarterConfigTest {

	private static BundleConfig b(String name, int level, boolean start) {
		BundleConfig b = new BundleConfig();
		b.name = name;
		b.startLevel = level;
		b.autoStart = start;
		return b;
	}

	@Test
	public void startLevelsAndAutoStart() {
		StarterConfig cfg = new StarterConfig();
		cfg.defaultLevel = 4;
		cfg.bundles.add(b("a", 2, true));
		cfg.bundles.add(b("skipped", 0, true));
		cfg.bundles.add(b("b", -1, true));
		cfg.bundles.add(b("lib", 3, false));
		assertEquals("osgi.bundles=a@2\\:start,b@4\\:start,lib@3", cfg.toConfigIniString());
	}
}
