/*
 * Stand-in for the outside html-builder library's builder, obfuscated in this code as
 * com.d.a.a.a (written a_2 here), which is not served here. It keeps the obfuscated names its one
 * caller (news/WeatherNewsDialog) uses: a() opens a <font> tag, b() opens an underline tag that
 * stays open, b(String) appends text, and toString() gives the HTML for Html.fromHtml.
 */
package com.d.a.a;

public class a_2 {

    private final StringBuilder html = new StringBuilder();

    public Font a() {
        return new Font();
    }

    public a_2 b() {
        html.append("<u>");
        return this;
    }

    public a_2 b(String text) {
        html.append(text);
        return this;
    }

    @Override
    public String toString() {
        return html.toString();
    }

    /** A <font> tag: a(int) sets its colour, b(String) its text, b() closes it. */
    public class Font {
        private String color;
        private final StringBuilder text = new StringBuilder();

        public Font a(int color) {
            this.color = String.format("#%06X", 0xFFFFFF & color);
            return this;
        }

        public Font b(String text) {
            this.text.append(text);
            return this;
        }

        public a_2 b() {
            html.append(color == null ? "<font>" : "<font color=\"" + color + "\">").append(text).append("</font>");
            return a_2.this;
        }
    }
}
