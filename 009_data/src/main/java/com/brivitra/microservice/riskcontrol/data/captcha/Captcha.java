package com.brivitra.microservice.riskcontrol.data.captcha;

import java.util.Date;

/**
 * 验证码对象
 */
public interface Captcha<T> {

    /**
     * 获取验证码
     * @return
     */
    T get();

    /**
     * 生成验证码
     */
    void generate();

    /**
     * 生成时间
     * @return
     */
    Date getCreateTime();

    /**
     * 验证码是否已过期
     * @return
     */
    boolean isExpire();

    /**
     * 是否有效验证
     * @param other
     * @return
     */
    boolean valid(Captcha<T> other);

    /**
     * 获取验证码图片
     * @return base64字符串
     */
    String getImage();
}
