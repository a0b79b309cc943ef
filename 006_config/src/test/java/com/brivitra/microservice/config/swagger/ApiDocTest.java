/*
 * Boots a minimal application with one controller inside the documented package and queries the
 * spec through MockMvc. It checks that /v2/api-docs lists that controller's operation and
 * parameters and nothing from outside the package. A second test checks that SwaggerUtils.generate
 * writes a JSON spec plus AsciiDoc and HTML renderings. Those files are read relative to the
 * working directory.
 */
package com.brivitra.microservice.config.swagger;

import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.brivitra.microservice.config.EnableApiDoc;

import io.swagger.annotations.ApiOperation;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Boot's own /error controller lies outside the documented package.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = ApiDocTest.App.class)
@AutoConfigureMockMvc
public class ApiDocTest {

    @SpringBootApplication
    @EnableApiDoc(apiBasePackage = "com.brivitra.microservice.config.swagger")
    @Import(UserController.class)
    static class App {
    }

    @RestController
    static class UserController {
        /**
         * The notes hold Markdown bold, inline code and a bulleted link. The generate test uses
         * them to check the conversion to AsciiDoc markup and to HTML.
         */
        @ApiOperation(value = "Find a user", notes = "Returns the **user** with the given `id`.\n\n- see [docs](http://example.com/docs)")
        @GetMapping("/users/{id}")
        public String find(@PathVariable long id, @RequestParam(required = false) String fields) {
            return "user";
        }
    }

    @Autowired
    private MockMvc mvc;

    @Test
    public void apiDocsListOnlyThePackagesControllers() throws Exception {
        // The JsonPath collects the name of every parameter of GET /users/{id}, and
        // containsInAnyOrder requires exactly id and fields. The whole body must not mention
        // /error.
        mvc.perform(get("/v2/api-docs"))
                .andExpect(jsonPath("$.paths['/users/{id}'].get.parameters[*].name").value(containsInAnyOrder("id", "fields")))
                .andExpect(content().string(not(containsString("/error"))));
    }

    @Test
    public void generateWritesJsonAsciiDocAndHtml() throws Exception {
        // The MockMvc instance is passed in so generate can fetch the spec in-process. The files
        // checked below are then expected on disk.
        SwaggerUtils.generate(mvc);
        assertTrue(new String(Files.readAllBytes(Paths.get("target/swagger.json")), StandardCharsets.UTF_8).contains("/users/{id}"));
        String adoc = new String(Files.readAllBytes(Paths.get("api-doc/asciidoc/all.adoc")), StandardCharsets.UTF_8);
        assertTrue(adoc.contains("/users/{id}"));
        // |=== is the AsciiDoc table delimiter, so its presence shows that parameters were
        // rendered as a table.
        assertTrue(adoc.contains("|==="));
        // Markdown **user** must become AsciiDoc *user*, and the bullet link must become an
        // AsciiDoc link macro. The whole document serves as the failure message.
        assertTrue(adoc, adoc.contains("Returns the *user* with the given `id`.") && adoc.contains("* see http://example.com/docs[docs]"));
        String html = new String(Files.readAllBytes(Paths.get("api-doc/asciidoc/all.html")), StandardCharsets.UTF_8);
        // The HTML must contain a table and render the Markdown bold as a strong element.
        assertTrue(html.contains("/users/{id}") && html.contains("<table") && html.contains("<strong>user</strong>"));
    }
}
