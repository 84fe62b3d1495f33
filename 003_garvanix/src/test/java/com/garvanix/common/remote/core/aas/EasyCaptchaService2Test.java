/*
 * Checks that the captcha service returns image bytes that decode to a picture 200 pixels wide and
 * stores the expected text in the current session under KAPTCHA_SESSION_KEY. That text passes
 * exactly once, and a wrong text never passes.
 */
package com.garvanix.common.remote.core.aas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garvanix.common.es.ISession;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * A captcha image and its check against the session.
 */
public class EasyCaptchaService2Test {

	@Test
	public void imageAndValidation() throws Exception {
		ISession session = AasTestSupport.newSession("s1");
		EasyCaptchaService2 cs = new EasyCaptchaService2();
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(cs.getImage()));
		assertEquals(200, img.getWidth());
		String text = (String) session.getAttribute("KAPTCHA_SESSION_KEY");
		assertFalse(cs.validate(text + "x"));
		assertTrue(cs.validate(text));
		assertFalse("a captcha passes once", cs.validate(text));
		// The text has already failed once it was used. Making a new session s2 current also
		// checks that it fails against a session that never held it.
		AasTestSupport.newSession("s2");
		assertFalse(cs.validate(text));
	}
}
