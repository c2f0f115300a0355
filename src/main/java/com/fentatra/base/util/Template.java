package com.fentatra.base.util;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills the numbered placeholders @1@, @2@, ... of a text resource with arguments. Shell text such
 * as ${xmx} or $PATH is left untouched.
 */
public final class Template {
    private static final Pattern PLACEHOLDER = Pattern.compile("@(\\d+)@");

    private Template() {
    }

    /**
     * @param resource The classpath resource holding the template.
     * @param args     The values of @1@, @2@, ... in that order. An argument is inserted as is: a
     *                 placeholder inside it is not replaced again.
     * @return The filled text.
     */
    public static String process(String resource, Object... args) {
        String template = new String(IOUtils.copyToByteArray(resource), StandardCharsets.UTF_8);
        Matcher matcher = PLACEHOLDER.matcher(template);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            int index = Integer.parseInt(matcher.group(1)) - 1;
            if (index < 0 || index >= args.length) {
                throw new IllegalArgumentException("No argument for " + matcher.group() + " in " + resource);
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(String.valueOf(args[index])));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
