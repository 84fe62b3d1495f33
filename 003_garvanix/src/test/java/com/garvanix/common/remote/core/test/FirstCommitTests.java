package com.garvanix.common.remote.core.test;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * Runs the JUnit classes of the first commit that live under src/main.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({ TestJsonBinding.class })
public class FirstCommitTests {
}
