/*
 * Returns the greeting text with id 1 together with a per-session visit count.
 */
package com.brivitra.microservice.example;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 读取问候语，并在会话中计数
 */
@RestController
public class GreetingController {

    private final GreetingMapper greetingMapper;

    public GreetingController(GreetingMapper greetingMapper) {
        this.greetingMapper = greetingMapper;
    }

    @GetMapping("/greeting")
    public Map<String, Object> greeting(HttpSession session) {
        Integer count = (Integer) session.getAttribute("count");
        // With no attribute on the first visit the count becomes 1; a session holding 3 gives 4.
        count = count == null ? 1 : count + 1;
        // The count is written back because Integer is immutable, so incrementing the local
        // variable changes nothing stored.
        session.setAttribute("count", count);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("text", greetingMapper.findText(1));
        result.put("count", count);
        return result;
    }
}
