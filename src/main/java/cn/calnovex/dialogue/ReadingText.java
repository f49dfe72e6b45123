/*
 * Turns markdown-like reply text into a list of typed blocks, then renders each block's inline
 * markup either as a small HTML subset or as plain text. It also splits long text into
 * size-limited pieces. blocks does the line-level pass, html handles inline spans within one
 * block's text, and plain chains the two before stripping tags and entities back out. chunks works
 * on any string on its own.
 */
package cn.calnovex.dialogue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Small, safe markdown renderer for readable replies (no raw HTML injection). */
public final class ReadingText {
    /**
     * kind is one of "body", "heading", "quote" or "list", as set by blocks; text has its line
     * markers removed and may hold newlines.
     */
    public static final class Block { public final String kind, text; Block(String kind, String text) { this.kind = kind; this.text = text; } }
    /**
     * Alternatives are tried left to right at each position, so double-asterisk bold wins over
     * single-asterisk italic. Groups 1 to 6 are the escaped char, link label, bold, underscore
     * bold, inline code and italic, and html branches on whichever group matched.
     */
    private static final Pattern TOKENS = Pattern.compile("\\\\([\\\\`*_{}\\[\\]()#+.!>~-])|\\[([^\\]]+)\\]\\([^)]*\\)|\\*\\*(.+?)\\*\\*|__(.+?)__|`([^`]+)`|\\*([^*\\n]+)\\*");
    /**
     * Paragraph lines build up in p until a blank line or any other block kind flushes them. Table
     * rows after the first become one quote each, with every cell labelled by its header cell:
     * header "|Name|Age|" and row "|Li|3|" give "Name：Li\nAge：3". Cells beyond the header width
     * get no label.
     */
    public static List<Block> blocks(String markdown) {
        List<Block> out = new ArrayList<>(); StringBuilder p = new StringBuilder();
        String normalized = markdown.replace("\r", "");
        String[] lines = normalized.split("\n"); boolean code = false; String[] tableHeader = null;
        for (String rawLine : lines) {
            String line = rawLine.trim();
            if (line.startsWith("```")) { flush(out, p); code = !code; continue; }
            // Blank lines are tested before the code check, so inside a fence they are dropped
            // rather than kept.
            if (line.isEmpty()) { flush(out, p); tableHeader = null; continue; }
            if (code) { flush(out, p); out.add(new Block("quote", line)); continue; }
            if (line.matches("[-*_]{3,}")) { flush(out, p); continue; }
            if (line.contains("|") && (line.startsWith("|") || line.endsWith("|"))) {
                // Separator rows such as |---|:--:| are skipped and leave the stored header in
                // place.
                flush(out, p); if (line.matches("[| :\\-]+")) continue;
                String[] cells = line.replaceAll("^\\||\\|$", "").split("\\|", -1);
                if (tableHeader == null) tableHeader = cells;
                else {
                    StringBuilder row = new StringBuilder();
                    for (int i = 0; i < cells.length; i++) {
                        if (row.length() > 0) row.append("\n");
                        if (i < tableHeader.length) row.append(tableHeader[i].trim()).append("：");
                        row.append(cells[i].trim());
                    }
                    out.add(new Block("quote", row.toString()));
                }
                continue;
            }
            // Any non-table line ends the current table.
            tableHeader = null;
            if (line.matches("^#{1,6}\\s+.*")) { flush(out, p); out.add(new Block("heading", line.replaceFirst("^#{1,6}\\s+", ""))); continue; }
            if (line.startsWith(">")) { flush(out, p); out.add(new Block("quote", line.replaceFirst("^>\\s?", ""))); continue; }
            // substring(2) drops the marker and one whitespace char, and trim removes any further
            // spacing.
            if (line.matches("^[-+*]\\s+.*")) { flush(out, p); out.add(new Block("list", "• " + line.substring(2).trim())); continue; }
            if (line.matches("^\\d+[.)、]\\s*.*")) { flush(out, p); out.add(new Block("list", line)); continue; }
            if (p.length() > 0) p.append('\n'); p.append(line);
        }
        flush(out, p); return out;
    }
    private static void flush(List<Block> out, StringBuilder p) { if (p.length() > 0) { out.add(new Block("body", p.toString())); p.setLength(0); } }
    /**
     * Text between and inside tokens goes through escape, so the only tags in the result are b, i
     * and br. A link keeps only its label and inline code loses its backticks: "a **b** <c>" gives
     * "a <b>b</b> &lt;c&gt;".
     */
    public static String html(String value) {
        Matcher m = TOKENS.matcher(value); StringBuilder html = new StringBuilder(); int last = 0;
        while (m.find()) {
            html.append(escape(value.substring(last, m.start()))); String text; String tag = "";
            if (m.group(1) != null) text = m.group(1); else if (m.group(2) != null) text = m.group(2);
            else if (m.group(3) != null) { text = m.group(3); tag = "b"; } else if (m.group(4) != null) { text = m.group(4); tag = "b"; }
            else if (m.group(5) != null) text = m.group(5); else { text = m.group(6); tag = "i"; }
            if (!tag.isEmpty()) html.append('<').append(tag).append('>');
            html.append(escape(text)); if (!tag.isEmpty()) html.append("</").append(tag).append('>');
            last = m.end();
        }
        return html.append(escape(value.substring(last))).toString();
    }
    /**
     * & is replaced first so the entities made by the next two replacements are not escaped a
     * second time.
     */
    private static String escape(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>"); }
    public static String plain(String markdown) {
        StringBuilder out = new StringBuilder();
        for (Block b : blocks(markdown)) {
            String s = html(b.text).replace("<br>", "\n").replaceAll("</?[bi]>", "");
            // &amp; is decoded last, mirroring escape(), so a literal "&lt;" in the source comes
            // back unchanged.
            s = s.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&").replaceAll("[0-9a-fA-F-]{36}:s\\d+", "");
            if (out.length() > 0) out.append('\n');
            out.append(s);
        }
        return out.toString().trim();
    }

    public static List<String> chunks(String text, int limit) {
        // With limit 1, a high surrogate would pull end back to start and the loop would never
        // advance.
        if (limit < 2) throw new IllegalArgumentException("Chunk limit too small");
        List<String> parts = new ArrayList<>();
        // Empty text yields an empty list.
        for (int start = 0; start < text.length();) {
            int end = Math.min(text.length(), start + limit);
            // Ending the chunk before a high surrogate keeps a surrogate pair in one piece.
            if (end < text.length() && Character.isHighSurrogate(text.charAt(end - 1))) end--;
            // Only non-final chunks look for a break, scanning back to just above the halfway
            // point and cutting after a sentence mark or newline. With limit 8, "Hello. World!"
            // splits into "Hello." and " World!".
            for (int i = end - 1; end < text.length() && i > start + limit / 2; i--)
                if ("。！？；\n.!?".indexOf(text.charAt(i)) >= 0) { end = i + 1; break; }
            parts.add(text.substring(start, end));
            start = end;
        }
        return parts;
    }
}
