package com.brivitra.microservice.riskcontrol.data.captcha.dto;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * @description 验证码token与验证码图片
 */
@Data
@AllArgsConstructor
public class CaptchaImageDTO {

    /**
     * 验证码token，验证时传回
     */
    private String token;

    /**
     * PNG图片的Base64字符串
     */
    private String image;
}
