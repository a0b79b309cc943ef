/*
 * Base for captchas that hold a generated code of type T and the time it was made. generate() runs
 * the subclass's doGenerate() and then stamps createTime, and valid() forwards to doValid().
 * isExpire() adds fifteen minutes to that stamp and compares the result with the current local
 * time, so it needs generate() or a preset createTime first.
 */
package com.brivitra.microservice.riskcontrol.data.captcha;

import com.alibaba.fastjson.annotation.JSONField;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import lombok.Setter;

@Setter
public abstract class AbstractCaptcha<T> implements Captcha<T> {

    protected T code;

    /**
     * Written as a formatted string when stored as JSON, so only whole seconds are kept.
     */
    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    protected Date createTime;

    @Override
    public T get() {
        return this.code;
    }

    @Override
    public void generate() {
        this.doGenerate();
        // The stamp is set after doGenerate, so a subclass only has to fill code.
        this.createTime = new Date();
    }

    @Override
    public Date getCreateTime() {
        return this.createTime;
    }

    abstract protected void doGenerate();

    @Override
    public boolean valid(Captcha<T> other) {
        return this.doValid(other);
    }

    abstract protected boolean doValid(Captcha<T> other);

    protected boolean isGenerated() {
        return this.code != null;
    }

    /**
     * Left out of JSON output, so serializing a captcha never runs the expiry check, which throws
     * when createTime is unset.
     */
    @JSONField(serialize = false)
    @Override
    public boolean isExpire() {
        //有效期15分钟
        final int validatePeriod = 15;
        if (this.getCreateTime() == null) {
            throw new IllegalStateException("验证码未生成");
        }
        Instant instant = this.getCreateTime().toInstant();
        LocalDateTime localDateTime = LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
        LocalDateTime expireLocalDateTime = localDateTime.plusMinutes(validatePeriod);

        LocalDateTime nowDateTime = LocalDateTime.now();
        // Example: a code created at 10:00 expires at 10:15. At exactly 10:15 isAfter is false, so
        // the code still counts as valid.
        if (nowDateTime.isAfter(expireLocalDateTime)) {
            return true;
        }
        return false;
    }
}
