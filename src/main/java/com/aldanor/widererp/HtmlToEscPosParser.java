package com.aldanor.widererp;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

/**
 * Flattens HTML into one string of [L], [C] and [R] alignment markers and <b> and <qrcode> tags,
 * with one printed line per newline.
 */
public class HtmlToEscPosParser {

    private static final int MAX_WIDTH = 48; 
    private static final String DIVIDER = "--------------------------------";

    public static String parse(String html) {
        if (html == null || html.isEmpty()) return "";
        
        StringBuilder builder = new StringBuilder();
        Document doc = Jsoup.parse(html);
        Element body = doc.body();
        
        processElement(body, builder);
        
        return builder.toString();
    }

    private static void processElement(Element element, StringBuilder builder) {
        // Child elements are visited in order with the text that sits between them; blank text is
        // skipped.
        for (Node node : element.childNodes()) {
            if (node instanceof TextNode && !((TextNode) node).isBlank()) builder.append(((TextNode) node).text());
            if (!(node instanceof Element)) continue;
            Element child = (Element) node;
            String tagName = child.tagName().toLowerCase();

            switch (tagName) {
                case "br":
                    builder.append("\n");
                    break;
                case "hr":
                    builder.append(DIVIDER).append("\n");
                    break;
                case "div":
                case "p":
                    if (child.childrenSize() == 0) builder.append(child.text());
                    else processElement(child, builder); // Process content inside
                    builder.append("\n"); // Ensure new line after block
                    break;
                case "h1":
                case "h2":
                case "h3":
                    // child.text() flattens any nested tags, so markup inside a heading is lost.
                    builder.append("[C]<b>").append(child.text()).append("</b>\n");
                    break;
                case "h4":
                case "h5":
                case "h6":
                case "b":
                case "strong":
                case "th": // Headers in tables basically act as bold
                    builder.append("<b>");
                    if (child.hasText()) builder.append(child.text());
                    else processElement(child, builder); // If nested spans etc
                    builder.append("</b>");
                    break;
                case "center":
                     builder.append("[C]");
                     if (child.childrenSize() == 0) builder.append(child.text());
                     else processElement(child, builder);
                     break;
                case "qrcode":
                     builder.append("<qrcode size='20'>");
                     builder.append(child.text());
                     builder.append("</qrcode>");
                     break;
                case "img":
                     // Images are not rendered; only the alt text is printed.
                     if(child.hasAttr("alt")) builder.append("[C]").append(child.attr("alt")).append("\n");
                     break;
                case "table":
                     processTable(child, builder);
                     break;
                default:
                    // For unhandled tags, try to get text, or recurse
                    if (child.hasText() && child.childrenSize() == 0) {
                        builder.append(child.text());
                    } else {
                        processElement(child, builder);
                    }
                    break;
            }
        }
    }

    private static void processTable(Element table, StringBuilder builder) {
        // select searches all descendants, so rows and cells of a nested table are picked up here
        // too.
        Elements rows = table.select("tr");
        for (Element row : rows) {
            Elements cols = row.select("td, th");
            if (cols.isEmpty()) continue;

            String line = "";
            int size = cols.size();
            
            // Detect if it's a header row (contains TH) or a right-aligned row
            boolean isHeader = !row.select("th").isEmpty();
            // This is an exact substring match with a single space, and only single-column rows
            // use it.
            boolean isRightAlign = row.attr("style").contains("text-align: right");

            // Attempt simple column alignment
            if (size == 1) {
                line = cols.get(0).text();
                if (isRightAlign) line = "[R]" + line;
            } else if (size == 2) {
                line = "[L]" + cols.get(0).text() + "[R]" + cols.get(1).text();
            } else if (size == 3) {
                 line = "[L]" + cols.get(0).text() + "[C]" + cols.get(1).text() + "[R]" + cols.get(2).text();
            } else if (size == 4) {
                // Last two columns share the right-aligned slot
                line = "[L]" + cols.get(0).text() + "[C]" + cols.get(1).text() + "[R]" + cols.get(2).text()+ " " + cols.get(3).text();
            } else if (size == 5) {
                String c1 = truncate(cols.get(0).text(), 16); // first column truncated to 16 chars
                String c2 = cols.get(1).text();
                String c3 = cols.get(2).text();
                String c4 = cols.get(3).text();
                String c5 = cols.get(4).text();

                // Fixed-width columns: first left-aligned (16), the rest right-aligned (4, 5, 8, 9)
                // Already padded with spaces, so only left alignment is applied
                line = "[L]" + String.format("%-16s %4s %5s %8s %9s", c1, c2, c3, c4, c5);
            } else {
                // Fallback for more columns, join with space
                for (Element col : cols) {
                    // Each cell is followed by one space, including the last.
                    line += col.text() + " ";
                }
            }

            // Header rows are printed bold
            if (isHeader) {
               line = "<b>" + line + "</b>";
            }
            
            // Special check for known bold footers like "Total"
            String rowText = row.text().toLowerCase();
            // A header row whose text also contains one of these words ends up wrapped in <b>
            // twice.
            if (rowText.contains("total") || rowText.contains("taxable") || rowText.contains("gst")) {
               line = "<b>" + line + "</b>";
            }
            
            builder.append(line).append("\n");
            
            if (isHeader) {
               builder.append(DIVIDER).append("\n");
            }
        }
        // Every table ends with a divider, even one with no usable rows.
        builder.append(DIVIDER).append("\n");
    }
    
    private static String truncate(String val, int len) {
        if (val == null) return "";
        if (val.length() > len) return val.substring(0, len);
        return val;
    }
}
