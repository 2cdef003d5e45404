package com.vmware.endusercatalog.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HtmlUtils {
    private HtmlUtils() { }

    /**
     * Method replaces all new lines in text with html (<br>)
     *
     * @param text - text
     * @return updated text
     */
    public static String replaceNewLinesToHtml(final String text) {
        // A single trailing line break is dropped first so the result does not end in "<br>". Only
        // one is removed, so "a\n\n" becomes "a<br>".
        final StringBuilder textStringBuilder;

        if (text.endsWith("\r\n")) {
            textStringBuilder = new StringBuilder(text.substring(0, text.length() - 2));
        }
        else if (text.endsWith("\n")) {
            textStringBuilder = new StringBuilder(text.substring(0, text.length() - 1));
        } else {
            textStringBuilder = new StringBuilder(text);
        }

        // "\r\n" is listed before "\n" so a CRLF pair becomes one "<br>", not two. A lone "\r" is
        // left as is.
        final Pattern pattern = Pattern.compile("\\r\\n|[\\n]");
        final Matcher matcher = pattern.matcher(textStringBuilder);
        return matcher.replaceAll("<br>");
    }

    /**
     * Method wraps text with the paragraph markup. It returns updated text.
     *
     * @param text - text
     * @return updated text
     */
    public static String wrapTextInParagraphMarkup(final String text) {
        // A null text throws NullPointerException here.
        final StringBuilder textStringBuilder = new StringBuilder(text);

        textStringBuilder.insert(0, "<p>");
        textStringBuilder.append("</p>");

        return textStringBuilder.toString();
    }

    /**
     * Method replaces possibly unsafe HTML characters in the text by HTML encoding (like '&' to '&amp')
     *
     * @param text - text
     * @return updated text
     */
    public static String escapeHtmlCharacters(final String text) {
        final StringBuilder textStringBuilder = new StringBuilder(text);

        // Ampersands are replaced first so the '&' added by "&lt" and "&gt" is not escaped again.
        // Example: "a<b&c" becomes "a&ltb&ampc".
        final Pattern patternAmp = Pattern.compile("&");
        final Matcher matcherAmp = patternAmp.matcher(textStringBuilder);
        final String replacedAmp = matcherAmp.replaceAll("&amp");

        final Pattern patternLt = Pattern.compile("[<]");
        final Matcher matcherLt = patternLt.matcher(new StringBuilder(replacedAmp));
        final String replacedLt = matcherLt.replaceAll("&lt");

        final StringBuilder replacedAmpAndLtStringBuilder = new StringBuilder(replacedLt);

        final Pattern patternGt = Pattern.compile("[>]");
        final Matcher matcherGt = patternGt.matcher(replacedAmpAndLtStringBuilder);
        return matcherGt.replaceAll("&gt");
    }
}
