package com.brivitra.microservice.riskcontrol.data.captcha;

/**
 * 验证器接口
 */
public interface Checker {
    /**
     * 获取token
     * @return
     */
    String getToken();

    /**
     * 获取验证码对象
     * @return
     */
    Captcha getCaptcha();

    /**
     * 验证验证码是否正确
     * @param captcha
     * @return
     */
    boolean valid(Captcha captcha);

    /**
     * 是否已经验证过了
     * @return
     */
    boolean isValidated();

    /**
     * 验证是否成功
     * @return
     */
    boolean isValidSuccess();
}
