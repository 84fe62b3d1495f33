/*
 * Produces captcha images and checks answers within the current session. getImage takes a random
 * text from a Kaptcha producer shared by all instances, stores it in the session under
 * KAPTCHA_SESSION_KEY and returns the text drawn as PNG bytes, and validate compares an input with
 * that stored text. getImage must therefore run in the same session before validate can succeed.
 */
package com.garvanix.common.remote.core.aas;

import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.annotations.es.ScopeType;
import com.garvanix.common.es.SessionContext;
import com.garvanix.common.security.auth.IEasyCaptchaService;
import com.google.code.kaptcha.impl.DefaultKaptcha;
import com.google.code.kaptcha.util.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.imageio.ImageIO;

@EasyService(scope = ScopeType.CONVERSATION)
public class EasyCaptchaService2 implements IEasyCaptchaService {
    /**
     * Static, and configured once by the initializer below, which only turns on a border; every
     * other setting keeps the library default.
     */
    private static DefaultKaptcha producer = new DefaultKaptcha();
    static {
        Properties properties = new Properties();
        properties.setProperty("kaptcha.border", "yes");
        Config config = new Config(properties);
        producer.setConfig(config);
    }
    @Override
    public byte[] getImage() throws IOException {
        String text=producer.createText();
        // Storing the text replaces any earlier challenge in this session, so only the most recent
        // image can be answered.
        SessionContext.getSession().setAttribute("KAPTCHA_SESSION_KEY", text);
        BufferedImage challenge = producer.createImage(text);
        ByteArrayOutputStream pngOutputStream = new ByteArrayOutputStream();
        ImageIO.write(challenge, "png", pngOutputStream);
        return  pngOutputStream.toByteArray();
    }

    public boolean validate(String input) {
        String captchaId = (String) SessionContext.getSession().getAttribute("KAPTCHA_SESSION_KEY");
        // An exact, case-sensitive match; if no image has been requested yet, the stored value is
        // null and validation fails.
        boolean valid = captchaId != null && captchaId.equals(input);
        if (valid) {
            // Removed only on success, so each correct answer works once, while a wrong guess
            // leaves the challenge in place for another try.
            SessionContext.getSession().removeAttribute("KAPTCHA_SESSION_KEY");
        }
        return valid;
    }
}
