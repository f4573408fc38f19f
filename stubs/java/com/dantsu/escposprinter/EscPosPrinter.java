/*
 * Stand-in for the ESC/POS printer library, which no registry serves here (see README.md).
 * Turns the app's print markup into ESC/POS commands on a DeviceConnection. One line of markup is
 * one printed line: [L] [C] [R] start a column placed left, centred or right within the line's
 * characters; <b> and <font size='big|tall|wide|normal'> style the text; <img>hex</img>
 * sends a raster image command (PrinterTextParserImg); <qrcode size='mm'>data</qrcode> and
 * <qr>data</qr> print a QR code.
 */
package com.dantsu.escposprinter;

import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each markup line goes through formatLine, which splits off image and QR blocks, while formatText
 * lays out the columns and writeCells emits the style changes. Unlike the library, which handles
 * barcode tags, this stub does not match them, so they print as literal text.
 */
public class EscPosPrinter {
    private static final byte ESC = 0x1B;
    private static final byte GS = 0x1D;
    private static final int SIZE_NORMAL = 0x00;
    private static final int SIZE_TALL = 0x01;
    private static final int SIZE_WIDE = 0x10;
    private static final int SIZE_BIG = 0x11;

    private static final Pattern BLOCK = Pattern.compile(
            "<img>(.*?)</img>|<qrcode([^>]*)>(.*?)</qrcode>|<qr>(.*?)</qr>");
    /**
     * Only b and font tags are recognised here, whereas the library also handles u underline tags;
     * here a u tag prints as its own characters.
     */
    private static final Pattern TOKEN = Pattern.compile("\\[[LCR]]|</?(?:b|font)\\b[^>]*>");
    private static final Pattern SIZE_ATTRIBUTE = Pattern.compile("size\\s*=\\s*['\"]?(\\w+)");

    private final DeviceConnection connection;
    private final int printerDpi;
    private final float printerWidthMM;
    private final int printerNbrCharactersPerLine;

    public EscPosPrinter(DeviceConnection connection, int printerDpi, float printerWidthMM,
                         int printerNbrCharactersPerLine) throws EscPosConnectionException {
        connection.connect();
        this.connection = connection;
        this.printerDpi = printerDpi;
        this.printerWidthMM = printerWidthMM;
        this.printerNbrCharactersPerLine = printerNbrCharactersPerLine;
    }

    /** The printable width in dots, the widest image the printer takes. */
    public int getPrinterWidthPx() {
        return Math.round(printerWidthMM * printerDpi / 25.4f);
    }

    public EscPosPrinter printFormattedText(String text) throws EscPosConnectionException {
        connection.write(format(text));
        return this;
    }

    public EscPosPrinter printFormattedTextAndCut(String text) throws EscPosConnectionException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] body = format(text);
        out.write(body, 0, body.length);
        // This stub cuts directly after the text, while the library's printFormattedTextAndCut
        // first feeds paper and then cuts.
        writeCommand(GS, 'V', 1, out); // partial cut
        connection.write(out.toByteArray());
        return this;
    }

    private byte[] format(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String[] lines = text.split("\n", -1);
        // A final newline ends the last line; it does not start another one.
        int count = text.endsWith("\n") ? lines.length - 1 : lines.length;
        for (int i = 0; i < count; i++) {
            formatLine(lines[i], out);
        }
        return out.toByteArray();
    }

    /** Images and QR codes are printed on their own, between the text around them. */
    private void formatLine(String line, ByteArrayOutputStream out) {
        Matcher block = BLOCK.matcher(line);
        int position = 0;
        while (block.find()) {
            String before = line.substring(position, block.start());
            char align = lastAlignment(before);
            if (hasText(before)) {
                formatText(before, out);
            }
            writeCommand(ESC, 'a', align == 'C' ? 1 : align == 'R' ? 2 : 0, out);
            if (block.group(1) != null) {
                byte[] image = hexToBytes(block.group(1).trim());
                out.write(image, 0, image.length);
            } else if (block.group(3) != null) {
                writeQrCode(block.group(3), qrModuleSize(block.group(2)), out);
            } else {
                writeQrCode(block.group(4), qrModuleSize(null), out);
            }
            writeCommand(ESC, 'a', 0, out);
            position = block.end();
        }
        String rest = line.substring(position);
        if (position == 0 || hasText(rest)) {
            formatText(rest, out);
        }
    }

    /** Whether the markup prints any character besides its tags. */
    private static boolean hasText(String markup) {
        return !TOKEN.matcher(markup).replaceAll("").trim().isEmpty();
    }

    private static char lastAlignment(String markup) {
        int left = markup.lastIndexOf("[L]");
        int center = markup.lastIndexOf("[C]");
        int right = markup.lastIndexOf("[R]");
        if (center > left && center > right) return 'C';
        if (right > left && right > center) return 'R';
        return 'L';
    }

    /** One printed character with the style it is printed in. */
    private static final class Cell {
        final char c;
        final boolean bold;
        final int size;

        Cell(char c, boolean bold, int size) {
            this.c = c;
            this.bold = bold;
            this.size = size;
        }

        int width() {
            return (size & SIZE_WIDE) != 0 ? 2 : 1;
        }
    }

    private static final class Column {
        final char align;
        final List<Cell> cells = new ArrayList<>();

        Column(char align) {
            this.align = align;
        }

        int width() {
            int width = 0;
            for (Cell cell : cells) width += cell.width();
            return width;
        }
    }

    private void formatText(String line, ByteArrayOutputStream out) {
        List<Column> columns = new ArrayList<>();
        boolean bold = false;
        int size = SIZE_NORMAL;
        Column column = null;
        Matcher token = TOKEN.matcher(line);
        int position = 0;
        while (position <= line.length()) {
            boolean found = token.find(position);
            int end = found ? token.start() : line.length();
            if (end > position) {
                if (column == null) columns.add(column = new Column('L'));
                for (char c : line.substring(position, end).toCharArray()) {
                    column.cells.add(new Cell(c, bold, size));
                }
            }
            if (!found) break;
            String tag = token.group();
            if (tag.startsWith("[")) {
                columns.add(column = new Column(tag.charAt(1)));
            } else if (tag.startsWith("<b")) {
                bold = true;
            } else if (tag.startsWith("</b")) {
                bold = false;
            } else if (tag.startsWith("<font")) {
                size = fontSize(tag);
            } else {
                size = SIZE_NORMAL;
            }
            position = token.end();
        }

        List<Cell> printed = new ArrayList<>();
        int cursor = 0;
        for (int i = 0; i < columns.size(); i++) {
            Column current = columns.get(i);
            int width = current.width();
            int start;
            if (current.align == 'C') {
                start = (printerNbrCharactersPerLine - width) / 2;
            } else if (current.align == 'R') {
                int rest = width;
                for (int j = i + 1; j < columns.size(); j++) rest += 1 + columns.get(j).width();
                start = printerNbrCharactersPerLine - rest;
            } else {
                start = cursor;
            }
            // Columns that do not fit keep their order, one space apart.
            start = Math.max(start, i == 0 ? 0 : cursor + 1);
            for (; cursor < start; cursor++) printed.add(new Cell(' ', false, SIZE_NORMAL));
            printed.addAll(current.cells);
            cursor += width;
        }
        writeCells(printed, out);
    }

    private static int fontSize(String tag) {
        Matcher attribute = SIZE_ATTRIBUTE.matcher(tag);
        String name = attribute.find() ? attribute.group(1).toLowerCase() : "normal";
        switch (name) {
            case "big":
                return SIZE_BIG;
            case "tall":
                return SIZE_TALL;
            case "wide":
                return SIZE_WIDE;
            default:
                return SIZE_NORMAL;
        }
    }

    private static void writeCells(List<Cell> cells, ByteArrayOutputStream out) {
        boolean bold = false;
        int size = SIZE_NORMAL;
        StringBuilder run = new StringBuilder();
        for (Cell cell : cells) {
            if (cell.bold != bold || cell.size != size) {
                writeText(run, out);
                if (cell.bold != bold) writeCommand(ESC, 'E', (bold = cell.bold) ? 1 : 0, out);
                if (cell.size != size) writeCommand(GS, '!', size = cell.size, out);
            }
            run.append(cell.c);
        }
        writeText(run, out);
        if (bold) writeCommand(ESC, 'E', 0, out);
        if (size != SIZE_NORMAL) writeCommand(GS, '!', SIZE_NORMAL, out);
        out.write('\n');
    }

    private static void writeText(StringBuilder run, ByteArrayOutputStream out) {
        byte[] bytes = run.toString().getBytes(StandardCharsets.ISO_8859_1);
        out.write(bytes, 0, bytes.length);
        run.setLength(0);
    }

    private static void writeCommand(byte prefix, char command, int value, ByteArrayOutputStream out) {
        out.write(prefix);
        out.write(command);
        out.write(value);
    }

    /** size='n' is the code's width in millimetres, turned into dots per module for ~25 modules. */
    private int qrModuleSize(String attributes) {
        Matcher attribute = attributes == null ? null : SIZE_ATTRIBUTE.matcher(attributes);
        if (attribute == null || !attribute.find() || !attribute.group(1).matches("\\d+")) {
            return 6;
        }
        int dots = Math.round(Integer.parseInt(attribute.group(1)) * printerDpi / 25.4f);
        return Math.max(1, Math.min(16, dots / 25));
    }

    /** GS ( k: model 2, module size, error correction M, store the data, print it. */
    private static void writeQrCode(String data, int moduleSize, ByteArrayOutputStream out) {
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        int length = bytes.length + 3;
        byte[] setup = {
                GS, '(', 'k', 4, 0, 49, 65, 50, 0,
                GS, '(', 'k', 3, 0, 49, 67, (byte) moduleSize,
                GS, '(', 'k', 3, 0, 49, 69, 49,
                GS, '(', 'k', (byte) (length & 0xFF), (byte) (length >> 8), 49, 80, 48};
        out.write(setup, 0, setup.length);
        out.write(bytes, 0, bytes.length);
        byte[] print = {GS, '(', 'k', 3, 0, 49, 81, 48};
        out.write(print, 0, print.length);
    }

    private static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
