/*
 * Tests the string captcha control against a running Redis. It creates a new
 * StringCaptchaDataRiskControl for each step, as separate requests would. The control keeps
 * per-session state as one JSON document under datarisk:captcha:string: plus the session id. The
 * tests read and edit that document directly to learn the answer or to age a captcha. The cases
 * are image format, state and expiry, answer checks, wrong and expired tokens, one-time use of the
 * sig, and two instances seeing each other's writes.
 */
package com.brivitra.microservice.riskcontrol.data.captcha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.brivitra.microservice.riskcontrol.data.DataRiskControlException;
import com.brivitra.microservice.riskcontrol.data.StateEnum;
import com.brivitra.microservice.riskcontrol.data.captcha.dto.CaptchaImageDTO;
import com.brivitra.microservice.riskcontrol.data.captcha.dto.CaptchaValidDTO;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * Runs against the Redis server on 127.0.0.1:6379; each step uses a new instance, as a new request would.
 */
public class StringCaptchaDataRiskControlTest {

    /**
     * Opened once in connect and destroyed in disconnect. It is shared by all tests.
     */
    private static LettuceConnectionFactory connectionFactory;

    private static StringRedisTemplate redis;

    /**
     * JUnit creates a new test instance per test method, so each test gets its own session and
     * Redis key.
     */
    private final String sessionId = UUID.randomUUID().toString();

    /**
     * Must match the key the control writes, or the helpers below find nothing.
     */
    private final String key = "datarisk:captcha:string:" + sessionId;

    @BeforeClass
    public static void connect() {
        connectionFactory = new LettuceConnectionFactory("127.0.0.1", 6379);
        // Called by hand because no Spring container is present. The factory must be initialised
        // before the template can open connections.
        connectionFactory.afterPropertiesSet();
        redis = new StringRedisTemplate(connectionFactory);
    }

    @AfterClass
    public static void disconnect() {
        connectionFactory.destroy();
    }

    private StringCaptchaDataRiskControl control() {
        return new StringCaptchaDataRiskControl(redis, sessionId);
    }

    private JSONObject storedCaptcha(JSONObject holder, String token) {
        // Inside the stored JSON, the map stringStringCaptchaCheckerHashMap is keyed by token.
        // Each entry's captcha object holds code and createTime.
        return holder.getJSONObject("stringStringCaptchaCheckerHashMap").getJSONObject(token).getJSONObject("captcha");
    }

    private String answer(String token) {
        // The test solves a captcha by reading its code from Redis rather than from the image.
        return storedCaptcha(JSON.parseObject(redis.opsForValue().get(key)), token).getString("code");
    }

    private void assertInvalidToken(String token) {
        try {
            // The answer ABCD is arbitrary. The call must throw DataRiskControlException with
            // error code 0000004.
            control().valid(token, "ABCD");
            fail();
        } catch (DataRiskControlException e) {
            assertEquals("0000004", e.getErrCode());
        }
    }

    @Test
    public void captchaImageIsKeptInRedisForTheSession() throws Exception {
        CaptchaImageDTO image = control().getCaptchaImage();
        byte[] png = Base64.getDecoder().decode(image.getImage());
        // A PNG file starts with a signature whose bytes 1 to 3 read PNG in ASCII.
        assertEquals("PNG", new String(png, 1, 3, "ASCII"));
        BufferedImage picture = ImageIO.read(new ByteArrayInputStream(png));
        assertEquals(100, picture.getWidth());
        assertEquals(40, picture.getHeight());
        // A separate instance for the same session reads back the state, which is still INIT after
        // only an image was requested.
        assertEquals(StateEnum.INIT, control().getState());
        assertEquals(4, answer(image.getToken()).length());
        long ttl = redis.getExpire(key);
        // The whole session key expires within 15 minutes.
        assertTrue(ttl > 0 && ttl <= 15 * 60);
    }

    @Test
    public void validChecksTheAnswer() {
        String token = control().getCaptchaImage().getToken();
        // The stored answer is lower-cased before checking, yet it must still pass. So a correct
        // answer is accepted regardless of letter case.
        CaptchaValidDTO success = control().valid(token, answer(token).toLowerCase());
        assertTrue(success.isValidSuccess());
        assertNotNull(success.getSig());

        String wrong = control().getCaptchaImage().getToken();
        // A wrong answer returns false, and the same token is then rejected as invalid. So a token
        // gets a single attempt.
        assertFalse(control().valid(wrong, "----").isValidSuccess());
        assertInvalidToken(wrong);

        String expired = control().getCaptchaImage().getToken();
        JSONObject holder = JSON.parseObject(redis.opsForValue().get(key));
        // Backdating createTime by 16 minutes, one more than the key's 15-minute TTL, in the same
        // date format, and writing the document back makes the captcha expired for the next
        // instance.
        String created = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis() - 16 * 60 * 1000);
        storedCaptcha(holder, expired).put("createTime", created);
        redis.opsForValue().set(key, holder.toJSONString());
        assertInvalidToken(expired);
    }

    @Test
    public void sigIsValidOnce() {
        String token = control().getCaptchaImage().getToken();
        String sig = control().valid(token, answer(token)).getSig();
        assertTrue(control().validSig(sig));
        // A successful validSig deletes the session key. A second call then finds no state and
        // throws IllegalStateException.
        assertFalse(redis.hasKey(key));
        try {
            control().validSig(sig);
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void overlappingRequestsSeeEachOthersChanges() {
        StringCaptchaDataRiskControl first = control();
        StringCaptchaDataRiskControl second = control();
        String token = first.getCaptchaImage().getToken();
        // second was created before first wrote its token. If second saved a stale copy of the
        // document, token would be lost and the valid call below would fail.
        second.getCaptchaImage();
        String sig = control().valid(token, answer(token)).getSig();
        first = control();
        second = control();
        // Both instances are recreated after validation, so each reads current state. The first
        // validSig consumes the sig, and the other must then throw.
        assertTrue(first.validSig(sig));
        try {
            second.validSig(sig);
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
