/*
 * Imports only AccessLog into a minimal app and, through MockMvc and captured console output,
 * checks two cases. A normal call logs request and response entries, and a failing call logs an
 * exception entry while the exception still reaches the caller. The log pattern prints the
 * requestNO MDC value, the logger's short name and the message.
 */
package com.brivitra.microservice.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import com.brivitra.microservice.config.log.access.AccessLog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.rule.OutputCapture;
import org.springframework.context.annotation.Import;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The aspect imported by an application without {@code @EnableDefaultConfigure}.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = AccessLogAspectTest.FailingController.class, properties = "logging.pattern.console=[%X{requestNO}] %logger{0} %m%n")
@AutoConfigureMockMvc
public class AccessLogAspectTest {

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @Import(AccessLog.class)
    @RestController
    static class FailingController {
        @GetMapping("/fail")
        String fail(@RequestParam boolean fail) {
            if (fail) {
                throw new IllegalStateException("controller failure");
            }
            return "passed";
        }
    }

    @Rule
    public OutputCapture output = new OutputCapture();

    @Autowired
    private MockMvc mvc;

    @Test
    public void accessLogAspectLogsAndRethrowsControllersException() throws Exception {
        mvc.perform(get("/fail?fail=false")).andExpect(content().string("passed"));
        // ACCESS is the logger's short name, and each entry's message starts on a new line, which
        // gives this text.
        assertTrue(output.toString().contains("ACCESS \n【request】"));
        assertTrue(output.toString().contains("ACCESS \n【response】"));
        Exception thrown = null;
        try {
            // MockMvc wraps the controller's exception, so its cause is checked below; if nothing
            // escaped, thrown stays null and the test fails there.
            mvc.perform(get("/fail?fail=true"));
        } catch (Exception e) {
            thrown = e;
        }
        assertEquals("controller failure", thrown.getCause().getMessage());
        assertTrue(output.toString().contains("ACCESS \n【exception】"));
    }
}
