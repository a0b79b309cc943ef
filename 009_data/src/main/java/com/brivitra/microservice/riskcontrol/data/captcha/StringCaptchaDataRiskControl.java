/*
 * Keeps one client session's captcha state in Redis as a JSON Holder, under a key built from the
 * session id. The constructor loads the Holder or creates it. getCaptchaImage stores a new checker
 * under its token. valid checks a user's answer and, on success, issues a sig mapped to that
 * token. validSig confirms the sig and then deletes the whole session entry. Every change is
 * written back with a fifteen-minute expiry, so an idle session disappears from Redis. Each change
 * holds the session's lock in Redis and loads the Holder again first, so overlapping requests for one
 * session change it one after another.
 */
package com.brivitra.microservice.riskcontrol.data.captcha;

import com.alibaba.fastjson.JSON;
import com.brivitra.microservice.riskcontrol.data.DataRiskControlException;
import com.brivitra.microservice.riskcontrol.data.StateEnum;
import com.brivitra.microservice.riskcontrol.data.captcha.dto.CaptchaImageDTO;
import com.brivitra.microservice.riskcontrol.data.captcha.dto.CaptchaValidDTO;

import java.util.Collections;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import lombok.Data;
import org.springframework.data.redis.core.BoundValueOperations;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.data.redis.core.script.RedisScript;

public class StringCaptchaDataRiskControl implements CaptchaDataRiskControl<String> {

    /**
     * Deletes the session's lock only while it still holds this instance's value.
     */
    private static final RedisScript<Long> UNLOCK_SCRIPT = new DefaultRedisScript<>(
            "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) end return 0", Long.class);

    private final StringRedisTemplate redisTemplate;

    private final String csessionId;

    /**
     * Working copy of the stored state. Changes reach Redis only through save().
     */
    private Holder dataHolder;

    private final String lockValue = UUID.randomUUID().toString();

    public StringCaptchaDataRiskControl(StringRedisTemplate redisTemplate, String csessionId) {

        if (redisTemplate == null) {
            throw new IllegalArgumentException("redisTemplate is null");
        }
        if (csessionId == null) {
            throw new IllegalArgumentException("csessionId is null");
        }

        this.redisTemplate = redisTemplate;
        this.csessionId = csessionId;
        // Loading happens here; each change loads again under the session's lock.
        this.init(this.csessionId);
    }


    @Override
    public CaptchaImageDTO getCaptchaImage() {
        StringCaptchaChecker checker = new StringCaptchaChecker();
        String token = checker.getToken();
        // The captcha must be generated first, because getImage throws on an empty code.
        checker.getCaptcha().generate();
        String base64Captcha = checker.getCaptcha().getImage();
        // Stored by token so that valid can find it later. A session can hold several outstanding
        // captchas at once.
        this.lock();
        try {
            dataHolder.getStringStringCaptchaCheckerHashMap().put(token, checker);
            this.save();
        } finally {
            this.unlock();
        }
        return new CaptchaImageDTO(token, base64Captcha);
    }

    @Override
    public CaptchaValidDTO valid(String captchaToken, String captcha) {
        this.lock();
        try {
            //获取验证码Checker
            StringCaptchaChecker checker = dataHolder.stringStringCaptchaCheckerHashMap.get(captchaToken);
            // A missing token and an expired captcha both raise code 0000004, so callers cannot tell
            // the two cases apart.
            if (checker == null) {
                throw new DataRiskControlException("0000004", "验证码失效");
            }
            // The expired checker is removed and the change saved before throwing, so a retry with the
            // same token fails as missing.
            if (checker.getCaptcha().isExpire()) {
                dataHolder.getStringStringCaptchaCheckerHashMap().remove(captchaToken);
                this.save();
                throw new DataRiskControlException("0000004", "验证码失效");
            }
            //验证用户输入验证码与真实验证码是否一致
            boolean validSuccess = checker.valid(new StringCaptcha(captcha));
            //生成验证DTO
            CaptchaValidDTO dto = new CaptchaValidDTO();
            dto.setValidSuccess(validSuccess);
            //验证成功后的验证码
            if (validSuccess) {
                // On success the checker stays stored with isValidSuccess set, which lets validSig
                // confirm it through the sig later.
                String sig = UUID.randomUUID().toString();
                dataHolder.getSigHashMap().put(sig, captchaToken);
                dto.setSig(sig);
            } else {
                //验证失败后该验证码作废，需重新获取
                dataHolder.getStringStringCaptchaCheckerHashMap().remove(captchaToken);
            }

            // This save persists either the new sig mapping or the removal of the failed checker.
            this.save();
            return dto;
        } finally {
            this.unlock();
        }
    }

    @Override
    public StateEnum getState() {
        return dataHolder.getStateEnum();
    }

    @Override
    public String getSessionId() {
        return this.csessionId;
    }

    @Override
    public boolean validSig(String sig) {
        this.lock();
        try {
            //判断是否有对应的验证码sig
            if (!this.dataHolder.getSigHashMap().containsKey(sig)) {
                // An unknown sig throws, whereas a known sig whose check did not succeed returns
                // false.
                throw new IllegalStateException("验证码已失效");
            }
            //有对应的sig存在，再根据存储的验证码token判断是否是一次有效的验证结果存在
            String token = this.dataHolder.getSigHashMap().get(sig);
            // A sig alone is not enough: the checker for its token must still be present and marked
            // successful.
            if (this.dataHolder.getStringStringCaptchaCheckerHashMap().containsKey(token)) {
                //判断是否是一次有效的验证
                if (this.dataHolder.getStringStringCaptchaCheckerHashMap().get(token) != null && this.dataHolder.getStringStringCaptchaCheckerHashMap().get(token).isValidSuccess()) {
                    // Success deletes the whole session key in Redis, so the sig, every other captcha
                    // and the state go at once and the sig cannot be reused.
                    this.delete();
                    return true;
                }
            }
            return false;
        } finally {
            this.unlock();
        }
    }

    @Data
    public static class Holder {

        private HashMap<String, StringCaptchaChecker> stringStringCaptchaCheckerHashMap;

        private HashMap<String, String> sigHashMap;

        private StateEnum stateEnum;

        /**
         * New sessions start with empty maps and state INIT. Nothing in this class changes
         * stateEnum afterwards.
         */
        public Holder() {
            this.stringStringCaptchaCheckerHashMap = new HashMap<>();
            this.sigHashMap = new HashMap<>();
            this.stateEnum = StateEnum.INIT;
        }
    }

    private void init(String csessionId) {
        String key = this.getRedisKey(csessionId);
        BoundValueOperations valueOperations = this.redisTemplate.boundValueOps(key);
        this.dataHolder = JSON.parseObject((String) valueOperations.get(), Holder.class);
        // When nothing is stored the parse yields no Holder, so a new one is created and saved at
        // once, which starts the session's fifteen-minute lifetime. It is saved only if still
        // absent, so it never overwrites what an overlapping request saved meanwhile.
        if (this.dataHolder == null) {
            this.dataHolder = new Holder();
            valueOperations.setIfAbsent(JSON.toJSONString(this.dataHolder), 15L, TimeUnit.MINUTES);
        }
    }

    /**
     * Waits for the session's lock in Redis, which lapses after ten seconds should its holder
     * never release it, then loads the stored state again.
     */
    private void lock() {
        while (!Boolean.TRUE.equals(this.redisTemplate.opsForValue().setIfAbsent(this.getLockKey(), this.lockValue, 10L, TimeUnit.SECONDS))) {
            LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(10L));
        }
        this.init(this.csessionId);
    }

    private void unlock() {
        this.redisTemplate.execute(UNLOCK_SCRIPT, Collections.singletonList(this.getLockKey()), this.lockValue);
    }

    private String getLockKey() {
        return this.getRedisKey(this.csessionId) + ":lock";
    }

    private void save() {
        BoundValueOperations valueOperations = this.redisTemplate.boundValueOps(this.getRedisKey(csessionId));

        String data = JSON.toJSONString(this.dataHolder);

        // Every save resets the expiry, so a session lasts fifteen minutes after its last change,
        // the same span as a captcha's validity.
        valueOperations.set(data, 15L, TimeUnit.MINUTES);
    }

    private void delete() {
        this.redisTemplate.delete(this.getRedisKey(this.csessionId));
    }

    private String getRedisKey(String csessionId) {
        // Example: session id abc maps to the key datarisk:captcha:string:abc.
        return "datarisk:captcha:string:" + csessionId;
    }
}
