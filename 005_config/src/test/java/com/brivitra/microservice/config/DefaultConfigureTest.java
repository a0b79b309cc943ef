/*
 * Boots a full app with @EnableDefaultConfigure on a random port and checks the features it
 * brings: masked access logging, the request number passed on to Feign, JSON and validation
 * defaults, extra MVC interceptors, multipart limits, optional Redis configuration and the Jaeger
 * tracer. The properties set the service name the tracer must report, a log pattern that prints
 * requestNO and the logger's short name, and the 1MB file and 2MB request limits.
 */
package com.brivitra.microservice.config;

import static org.hamcrest.Matchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.brivitra.microservice.config.mvc.InterceptorRegistryFactory;
import com.brivitra.microservice.config.redis.RedisClusterConfigure;
import com.fasterxml.jackson.databind.ObjectMapper;

import feign.RequestInterceptor;
import feign.RequestTemplate;
import io.jaegertracing.internal.JaegerSpan;
import io.opentracing.Tracer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.MultipartConfigElement;
import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;
import javax.validation.constraints.NotBlank;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.rule.OutputCapture;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.core.type.StandardAnnotationMetadata;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.HandlerInterceptor;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = DefaultConfigureTest.App.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {"spring.application.name=config-test",
        "logging.pattern.console=[%X{requestNO}] %logger{0} %m%n", "spring.mvc.request.file.max-size=1MB", "spring.mvc.request.max-size=2MB"})
@AutoConfigureMockMvc
public class DefaultConfigureTest {

    public static class Dto {
        @NotBlank
        public String name;
        /**
         * Defaulting tags to an empty list lets mvcDefaults show that empty collections, not just
         * nulls, are left out of the JSON.
         */
        public List<String> tags = Collections.emptyList();
    }

    @SpringBootApplication
    @EnableDefaultConfigure
    @RestController
    static class App {
        @Autowired
        RequestInterceptor requestNoHeaderInterceptor;

        @Bean
        InterceptorRegistryFactory extraInterceptors() {
            // The factory lambda supplies one extra HandlerInterceptor; the X-Extra header it sets
            // shows in mvcDefaults that such interceptors run, even when validation fails.
            return () -> Collections.singletonList(new HandlerInterceptor() {
                @Override
                public boolean preHandle(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response, Object handler) {
                    response.setHeader("X-Extra", "1");
                    return true;
                }
            });
        }

        @PostMapping("/echo")
        String echo(@RequestBody String body, HttpServletRequest request) {
            // Returning the request's class name shows that the controller got the caching wrapper
            // and could still read the body after it was logged.
            return request.getClass().getSimpleName() + body;
        }

        @GetMapping("/query")
        String query(@RequestParam String phone) {
            return phone;
        }

        @PostMapping("/valid")
        String valid(@Valid @RequestBody Dto dto) {
            return dto.name;
        }

        @GetMapping("/feign")
        String feign() {
            RequestTemplate template = new RequestTemplate();
            requestNoHeaderInterceptor.apply(template);
            return String.valueOf(template.headers().get("request-no"));
        }
    }

    @Rule
    public OutputCapture output = new OutputCapture();

    @Autowired
    private MockMvc mvc;

    @Autowired
    private ApplicationContext context;

    @Autowired
    private TestRestTemplate rest;

    @Test
    public void accessLogWritesMaskedRequestAndResponseEntries() throws Exception {
        String body = "{\"phone\":\"13812345678\"}";
        mvc.perform(post("/echo").header("request-no", "RN-1").contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(content().string("AccessLogHttpServletRequestWrapper" + body));
        String log = output.toString();
        // The request-no value RN-1 appears as the requestNO prefix, and both entries come from
        // the AccessLogInterceptor logger.
        assertTrue(log.contains("[RN-1] AccessLogInterceptor \n【request】"));
        assertTrue(log.contains("[RN-1] AccessLogInterceptor \n【response】"));
        assertTrue(log.contains("\"requestUri\":\"/echo\""));
        // The 11-digit phone 13812345678 keeps its first three and last three digits, and the five
        // between become stars.
        assertTrue(log.contains("\"body\":{\"phone\":\"138*****678\"}"));
        assertTrue(log.contains("\"execTime\""));

        mvc.perform(get("/query?phone=13812345678")).andExpect(content().string("13812345678"));
        // For a GET, the parameter map is logged as a JSON string and masked the same way, which
        // is why the quotes are escaped.
        assertTrue(output.toString().contains("\"params\":\"{\\\"phone\\\":[\\\"138*****678\\\"]}\""));

        // Clearing the capture first means the checks below see only the text/plain call, which
        // must leave no access entry.
        output.reset();
        mvc.perform(post("/echo").contentType(MediaType.TEXT_PLAIN).content("plain"))
                .andExpect(content().string(containsString("plain")));
        assertFalse(output.toString().contains("【request】"));
        assertFalse(output.toString().contains("AccessLogHttpServletRequestWrapper"));
    }

    @Test
    public void uploadOverFileLimitThroughAccessLogGetsSizeLimitError() {
        // like curl -F, the part carries no Content-Length, so the limit is hit while reading it
        String body = "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"big.bin\"\r\n\r\n"
                + String.join("", Collections.nCopies(1200 * 1024, "a")) + "\r\n--b--\r\n";
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.parseMediaType("multipart/form-data; boundary=b"));
        // A real HTTP call is used instead of MockMvc, so the servlet container applies the
        // multipart limits.
        String answer = rest.postForObject("/echo", new HttpEntity<>(body, headers), String.class);
        // 1200 × 1024 = 1228800 bytes goes over the 1048576-byte file limit but stays under the
        // 2097152-byte request limit, so the file limit is the one reported.
        assertTrue(answer, answer.contains("exceeds its maximum permitted size of 1048576 bytes"));
    }

    @Test
    public void feignRequestCarriesRequestNumberOfTheLoggedCall() throws Exception {
        mvc.perform(get("/feign").header("request-no", "RN-2")).andExpect(content().string("[RN-2]"));
        // Without an incoming header, a number is generated; the pattern expects 14 digits
        // followed by 20 letters.
        String generated = mvc.perform(get("/feign")).andReturn().getResponse().getContentAsString();
        assertTrue(generated, generated.matches("\\[\\d{14}[a-zA-Z]{20}]"));
        RequestTemplate template = new RequestTemplate();
        // Outside any request, here on the test thread, the interceptor adds no request-no header.
        context.getBean(RequestInterceptor.class).apply(template);
        assertFalse(template.headers().containsKey("request-no"));
    }

    @Test
    public void mvcDefaults() throws Exception {
        ObjectMapper mapper = context.getBean(ObjectMapper.class);
        // A Dto with a null name and empty tags is written as {}, and the unknown field in the
        // input is ignored rather than failing.
        assertEquals("{}", mapper.writeValueAsString(new Dto()));
        assertEquals("a", mapper.readValue("{\"name\":\"a\",\"unknown\":1}", Dto.class).name);
        // A blank name fails @NotBlank and gives 400, yet the extra interceptor's header is still
        // present.
        mvc.perform(post("/valid").contentType(MediaType.APPLICATION_JSON).content("{\"name\":\" \"}"))
                .andExpect(status().isBadRequest()).andExpect(header().string("X-Extra", "1"));
        MultipartConfigElement multipart = context.getBean(MultipartConfigElement.class);
        // The 1MB and 2MB properties come out as 1048576 and 2097152 bytes.
        assertEquals(1024 * 1024, multipart.getMaxFileSize());
        assertEquals(2 * 1024 * 1024, multipart.getMaxRequestSize());
    }

    // This class only carries the annotation, so that its metadata can be handed to the selector
    // directly.
    @EnableDefaultConfigure(type = ConfigureTypeEnum.NON_REDIS)
    static class NonRedis {
    }

    @Test
    public void redisConfigureOnlyForTypeAll() {
        assertNotNull(context.getBean(RedisClusterConfigure.class));
        // The default type on App brings in RedisClusterConfigure, while NON_REDIS leaves it out
        // of the selected imports.
        String[] imports = new DefaultConfigurationSelector().selectImports(new StandardAnnotationMetadata(NonRedis.class));
        assertFalse(Arrays.asList(imports).contains(RedisClusterConfigure.class.getName()));
    }

    @Test
    public void jaegerTracerFinishesSpanForServiceName() {
        // A span that is started and then finished reports the service name from
        // spring.application.name and a duration of zero or more.
        JaegerSpan span = (JaegerSpan) context.getBean(Tracer.class).buildSpan("work").start();
        span.finish();
        assertEquals("config-test", span.getServiceName());
        assertTrue(span.getDuration() >= 0);
    }
}
