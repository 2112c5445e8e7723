/*
 * Renders a Mustache template from templates/ on the classpath with the given model and returns
 * the resulting text.
 */
package com.hs.platfromservice.utils;

import com.samskivert.mustache.Mustache;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.springframework.core.io.ClassPathResource;

/**
 * 用Mustache渲染classpath下templates/中的模板
 */
public class TemplateRendererUtil {

    public static String process(String templateName, Map<String, ?> model) {
        // templateName may hold subfolders, e.g. conf/AhasConfig.java resolves to
        // templates/conf/AhasConfig.java.
        ClassPathResource resource = new ClassPathResource("templates/" + templateName);
        try (Reader reader = new InputStreamReader(resource.getInputStream(), StandardCharsets.UTF_8)) {
            // HTML escaping is off, so characters such as < or & in model values are inserted
            // literally.
            return Mustache.compiler().escapeHTML(false).compile(reader).execute(model);
        } catch (IOException e) {
            // A missing template or a read error becomes an unchecked IllegalStateException that
            // names the template.
            throw new IllegalStateException("Cannot render template " + templateName, e);
        }
    }
}
