/*
 * Produces HTML API documentation from inside a MockMvc test. It fetches the Swagger JSON from
 * /v2/api-docs, saves it as target/swagger.json, converts that file to AsciiDoc with
 * Swagger2Markup, and renders the AsciiDoc to HTML with Asciidoctor. Each stage reads the file the
 * previous stage wrote, so the steps must run in this order.
 */
package com.brivitra.microservice.config.swagger;

import io.github.swagger2markup.GroupBy;
import io.github.swagger2markup.Swagger2MarkupConfig;
import io.github.swagger2markup.Swagger2MarkupConverter;
import io.github.swagger2markup.builder.Swagger2MarkupConfigBuilder;
import io.github.swagger2markup.markup.builder.MarkupLanguage;

import java.io.BufferedWriter;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.asciidoctor.Asciidoctor;
import org.asciidoctor.Attributes;
import org.asciidoctor.AttributesBuilder;
import org.asciidoctor.Options;
import org.asciidoctor.OptionsBuilder;
import org.asciidoctor.Placement;
import org.asciidoctor.SafeMode;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.test.web.servlet.result.MockMvcResultMatchers;

public final class SwaggerUtils {

    /**
     * Path without an extension, relative to the working directory; the final conversion reads
     * this path plus ".adoc", so the two must stay in step.
     */
    private static String ASCIIDOC_PATH = "api-doc/asciidoc/all";

    public static void generate(MockMvc mockMvc) throws Exception {
        // If the endpoint does not answer 200, andExpect throws, and generation stops before any
        // file is written.
        MvcResult mvcResult = mockMvc.perform(MockMvcRequestBuilders.get("/v2/api-docs")
                .accept(MediaType.APPLICATION_JSON))
                .andExpect(MockMvcResultMatchers.status().isOk())
                .andReturn();

        MockHttpServletResponse response = mvcResult.getResponse();
        String swaggerJson = response.getContentAsString();

        //写入 swagger.json 到本地 target 目录
        Path swaggerJsonPath = Paths.get("target","swagger.json");
        // The target directory must already exist because no parent directories are created; an
        // existing swagger.json is overwritten.
        BufferedWriter writer = Files.newBufferedWriter(swaggerJsonPath, StandardCharsets.UTF_8);
        writer.write(swaggerJson);
        writer.flush();
        // Closing flushes the JSON to disk before the converter below reads it back from the same
        // path.
        writer.close();

        //将swagger.json 转换成Asciidoc文件
        Swagger2MarkupConfig config = new Swagger2MarkupConfigBuilder()
                .withMarkupLanguage(MarkupLanguage.ASCIIDOC)
                .withPathsGroupedBy(GroupBy.TAGS)
                .withGeneratedExamples()
                .build();
        Swagger2MarkupConverter.from(swaggerJsonPath)
                .withConfig(config)
                .build()
                .toFile(Paths.get(ASCIIDOC_PATH));

        //将生成的Asciidoc文件加载到Asciidoctor中
        Asciidoctor asciidoctor = Asciidoctor.Factory.create();
        // Render settings: coderay highlighting, book layout, table of contents on the left and
        // section numbers down to level 3.
        Attributes attributes = AttributesBuilder.attributes()
                .sourceHighlighter("coderay")
                .docType("book")
                .tableOfContents(Placement.LEFT)
                .sectNumLevels(3)
                .get();

        // UNSAFE lifts Asciidoctor's file-access restrictions during conversion.
        Options options = OptionsBuilder.options()
                .backend("html")
                .safe(SafeMode.UNSAFE)
                .attributes(attributes)
                .get();

        //生成html格式的API文档
        asciidoctor.convertFile(new File(ASCIIDOC_PATH +".adoc"),options);
    }
}
