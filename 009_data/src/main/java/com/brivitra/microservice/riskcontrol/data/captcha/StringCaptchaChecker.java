/*
 * Checker for string captchas. Each instance gets a random UUID token and a fresh StringCaptcha
 * that is not yet generated, which the caller must generate before drawing it or checking expiry.
 */
package com.brivitra.microservice.riskcontrol.data.captcha;

import java.util.UUID;

public class StringCaptchaChecker extends AbstractChecker {

    private StringCaptcha captcha;

    public StringCaptchaChecker() {
        super(generateToken());
        this.captcha = new StringCaptcha();
    }

    @Override
    public Captcha<String> getCaptcha() {
        return this.captcha;
    }

    private static String generateToken() {
        return UUID.randomUUID().toString();
    }

    public void setCaptcha(final StringCaptcha captcha) {
        this.captcha = captcha;
    }
}
