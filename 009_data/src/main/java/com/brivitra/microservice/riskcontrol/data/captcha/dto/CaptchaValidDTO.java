/*
 * Captcha check result holder; Lombok @Data generates accessors, equals and toString.
 */
package com.brivitra.microservice.riskcontrol.data.captcha.dto;

import lombok.Data;

/**
 * @description 验证码校验结果
 */
@Data
public class CaptchaValidDTO {

    /**
     * 校验是否通过
     */
    private boolean validSuccess;

    /**
     * Stays null unless set, just as validSuccess defaults to false.
     */
    private String sig;
}
