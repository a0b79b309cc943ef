package com.brivitra.microservice.riskcontrol.data;

/**
 *  风控接口
 */
public interface DataRiskControl {
    /**
     * 获取状态
     * @return
     */
    StateEnum getState();

    /**
     * 获取sessionId
     * 比如用户进行登录时，就可以取到JSESSIONID
     * @return
     */
    String getSessionId();

    /**
     * 效验签名sig是否有效
     * @param sig
     * @return
     */
    boolean validSig(String sig);
}
