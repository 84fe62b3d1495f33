package com.garvanix.common.security.auth;

import java.io.IOException;

/**
 * Captcha images for the current session.
 */
public interface IEasyCaptchaService {

	/**
	 * @return a new captcha as PNG bytes; its text is kept in the session
	 */
	byte[] getImage() throws IOException;

	/**
	 * @return true when the input is the text of the session's last captcha
	 */
	boolean validate(String input);
}
