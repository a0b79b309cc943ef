package com.brivitra.microservice.riskcontrol.data.captcha;

import com.brivitra.microservice.riskcontrol.data.DataRiskControl;
import com.brivitra.microservice.riskcontrol.data.captcha.dto.CaptchaImageDTO;
import com.brivitra.microservice.riskcontrol.data.captcha.dto.CaptchaValidDTO;

/**
 * 带有验证码的生成的风控对象
 */
public interface CaptchaDataRiskControl<T> extends DataRiskControl {

    /**
     * 获得验证码token和验证码图片
     * @return
     */
    CaptchaImageDTO getCaptchaImage();

    /**
     * 验证验证码
     * @param captchaToken
     * @param captcha
     * @return
     */
    CaptchaValidDTO valid(String captchaToken, T captcha);
}
