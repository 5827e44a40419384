/*
 * Stand-in for the outside html-builder library's builder, which is not served here, under the
 * library's own name. It has what its one caller (news/WeatherNewsDialog) uses:
 * font() opens a <font> tag, underline() opens an underline tag that stays open, append(String)
 * adds text, and toString() gives the HTML for Html.fromHtml.
 */
package com.jrummyapps.android.util;

public class HtmlBuilder {

    private final StringBuilder html = new StringBuilder();

    public Font font() {
        return new Font();
    }

    public HtmlBuilder underline() {
        html.append("<u>");
        return this;
    }

    public HtmlBuilder append(String text) {
        html.append(text);
        return this;
    }

    @Override
    public String toString() {
        return html.toString();
    }

    /** A <font> tag: color(int) sets its colour, text(String) its text, close() closes it. */
    public class Font {
        private String color;
        private final StringBuilder text = new StringBuilder();

        public Font color(int color) {
            this.color = String.format("#%06X", 0xFFFFFF & color);
            return this;
        }

        public Font text(String text) {
            this.text.append(text);
            return this;
        }

        public HtmlBuilder close() {
            html.append(color == null ? "<font>" : "<font color=\"" + color + "\">").append(text).append("</font>");
            return HtmlBuilder.this;
        }
    }
}
