/*
 * Lists the states that DataRiskControl.getState reports for a risk-control check.
 */
package com.brivitra.microservice.riskcontrol.data;

public enum  StateEnum {
    INIT,
    /**
     * 提供验证码等待验证
     */
    WAIT_VALID,
    /**
     * 验证通过
     */
    SUCCESS;
}
