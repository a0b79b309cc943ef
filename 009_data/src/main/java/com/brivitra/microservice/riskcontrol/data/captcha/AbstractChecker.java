/*
 * Base checker that pairs a fixed token with a captcha supplied by the subclass. It records
 * whether a check has run and whether it succeeded.
 */
package com.brivitra.microservice.riskcontrol.data.captcha;

import lombok.Setter;

@Setter
public abstract class AbstractChecker implements Checker {

    private final String token;

    private boolean isValidated = false;

    private boolean isValidSuccess = false;

    protected AbstractChecker(String token) {
        this.token = token;
    }

    @Override
    public String getToken() {
        return this.token;
    }

    @Override
    public boolean valid(Captcha captcha) {
        if (captcha == null) {
            throw new IllegalArgumentException("captcha is null");
        }
        this.isValidated = true;
        // The argument's own valid runs against this checker's captcha, so the argument's doValid
        // decides the result. Both flags are updated on every call.
        this.isValidSuccess = captcha.valid(this.getCaptcha());
        return this.isValidSuccess;
    }

    @Override
    public boolean isValidated() {
        return this.isValidated;
    }

    @Override
    public boolean isValidSuccess() {
        return this.isValidSuccess;
    }
}
