/*
 * Unchecked business exception that carries an error code and an error message. Lombok @Getter
 * generates getErrCode and getErrMessage. The message is also passed to RuntimeException, so
 * getMessage returns the same text.
 */
package com.brivitra.commons.exception;

import lombok.Getter;

/**
 * 业务异常基类，保存错误码与错误信息
 */
@Getter
public class BaseException extends RuntimeException {

    private final String errCode;

    private final String errMessage;

    public BaseException(String errMessage) {
        // The one-argument form leaves errCode null.
        this(null, errMessage);
    }

    public BaseException(String errCode, String errMessage) {
        super(errMessage);
        this.errCode = errCode;
        this.errMessage = errMessage;
    }

    public BaseException(String errCode, String errMessage, Throwable e) {
        // Keeps e as the cause so its stack trace is chained.
        super(errMessage, e);
        this.errCode = errCode;
        this.errMessage = errMessage;
    }
}
