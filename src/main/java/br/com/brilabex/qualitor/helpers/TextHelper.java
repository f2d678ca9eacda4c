/*
 * Turns text into plain display text: null or empty gives "", and line separators become <br /> so
 * Html.fromHtml keeps them as breaks.
 */
package br.com.brilabex.qualitor.helpers;

import android.text.Html;

public class TextHelper {
    public static String parseHtml(String text) {
        if (text == null || text.length() == 0) {
            return "";
        } else {
            String lineSeparator =System.getProperty("line.separator");
            String resultLineSeparator = "<br />";

            String strNewData = text.replace(lineSeparator, resultLineSeparator);

        return Html.fromHtml(strNewData).toString();
        }
    }
}
