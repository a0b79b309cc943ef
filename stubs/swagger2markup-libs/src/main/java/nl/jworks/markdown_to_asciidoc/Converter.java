/*
 * Stand-in for markdown_to_asciidoc's Converter (not served by Maven Central): converts the
 * Markdown that API descriptions use (headings, bold, italics, inline code, links, list items) to
 * AsciiDoc, line by line; plain text passes through.
 */
package nl.jworks.markdown_to_asciidoc;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Converter {

    private static final Pattern HEADING = Pattern.compile("^(#{1,6})\\s+(.*?)\\s*#*$");

    private static final Pattern UNORDERED_ITEM = Pattern.compile("^(\\s*)[-+*]\\s+(.*)$");

    private static final Pattern ORDERED_ITEM = Pattern.compile("^(\\s*)\\d+\\.\\s+(.*)$");

    private static final Pattern CODE = Pattern.compile("`[^`]*`");

    public static String convertMarkdownToAsciiDoc(String markdown) {
        if (markdown == null) {
            return null;
        }
        StringBuilder asciiDoc = new StringBuilder();
        for (String line : markdown.split("\r?\n", -1)) {
            Matcher matcher;
            if ((matcher = HEADING.matcher(line)).matches()) {
                line = repeat('=', matcher.group(1).length()) + " " + matcher.group(2);
            } else if ((matcher = UNORDERED_ITEM.matcher(line)).matches()) {
                line = repeat('*', matcher.group(1).length() / 2 + 1) + " " + matcher.group(2);
            } else if ((matcher = ORDERED_ITEM.matcher(line)).matches()) {
                line = repeat('.', matcher.group(1).length() / 2 + 1) + " " + matcher.group(2);
            }
            asciiDoc.append(asciiDoc.length() > 0 ? "\n" : "").append(convertInline(line));
        }
        return asciiDoc.toString();
    }

    /**
     * Converts the text outside inline code spans, which stay as they are.
     */
    private static String convertInline(String line) {
        StringBuilder result = new StringBuilder();
        Matcher code = CODE.matcher(line);
        int start = 0;
        while (code.find()) {
            result.append(convertText(line.substring(start, code.start()))).append(code.group());
            start = code.end();
        }
        return result.append(convertText(line.substring(start))).toString();
    }

    private static String convertText(String text) {
        return text.replaceAll("\\[([^\\]]*)]\\(([^)\\s]+)\\)", "$2[$1]")
                .replaceAll("(\\*\\*|__)(\\S(?:.*?\\S)?)\\1", "\u0000$2\u0000")
                .replaceAll("\\*(\\S(?:.*?\\S)?)\\*", "_$1_")
                .replace('\u0000', '*');
    }

    private static String repeat(char c, int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(c);
        }
        return builder.toString();
    }
}
