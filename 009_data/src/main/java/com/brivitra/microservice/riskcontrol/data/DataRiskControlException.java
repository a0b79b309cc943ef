/*
 * Exception type for the data risk-control code. It carries a message, optionally with an error
 * code and a cause, and passes each of them straight to BaseException.
 */
package com.brivitra.microservice.riskcontrol.data;

import com.brivitra.commons.exception.BaseException;

public class DataRiskControlException extends BaseException {
    public DataRiskControlException(String errMessage) {
        super(errMessage);
    }

    public DataRiskControlException(String errCode, String errMessage) {
        super(errCode, errMessage);
    }

    public DataRiskControlException(String errCode, String errMessage, Throwable e) {
        super(errCode, errMessage, e);
    }

}
