/*
 * Part of the backend stand-in (see BackendServer): writes the files it serves. PDF manuals are
 * written by hand as minimal valid PDFs (Helvetica text in uncompressed streams, one page and one
 * outline entry per section, so a reader finds and searches their text); images are plain
 * placeholders, one solid colour each.
 */
package com.evvaren.instructionmanualapp.stub;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

final class Media {
    private Media() {
    }

    /** A PDF with a title line on every page; sections are [heading, text] pairs. */
    static byte[] pdf(String title, List<String[]> sections) {
        int n = sections.size();
        // objects: 1 catalog, 2 pages, 3 outlines, 4 font, then per section: page, contents, outline item
        List<String> objs = new ArrayList<>();
        objs.add("<< /Type /Catalog /Pages 2 0 R /Outlines 3 0 R /PageMode /UseOutlines >>");
        StringBuilder kids = new StringBuilder();
        for (int k = 0; k < n; k++) kids.append(5 + 3 * k).append(" 0 R ");
        objs.add("<< /Type /Pages /Kids [" + kids + "] /Count " + n + " >>");
        objs.add("<< /Type /Outlines /First " + (7) + " 0 R /Last " + (7 + 3 * (n - 1)) + " 0 R /Count " + n + " >>");
        objs.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        for (int k = 0; k < n; k++) {
            int page = 5 + 3 * k;
            String[] sec = sections.get(k);
            objs.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents "
                    + (page + 1) + " 0 R >>");
            StringBuilder text = new StringBuilder("BT /F1 11 Tf 50 800 Td (" + esc(title) + " - page " + (k + 1) + ") Tj\n");
            text.append("/F1 18 Tf 0 -40 Td (").append(esc((k + 1) + ". " + sec[0])).append(") Tj\n/F1 12 Tf\n");
            for (String line : wrap(sec[1], 80)) text.append("0 -20 Td (").append(esc(line)).append(") Tj\n");
            text.append("ET");
            byte[] stream = text.toString().getBytes(StandardCharsets.ISO_8859_1);
            objs.add("<< /Length " + stream.length + " >>\nstream\n" + text + "\nendstream");
            objs.add("<< /Title (" + esc((k + 1) + ". " + sec[0]) + ") /Parent 3 0 R"
                    + (k > 0 ? " /Prev " + (page - 1) + " 0 R" : "") + (k < n - 1 ? " /Next " + (page + 5) + " 0 R" : "")
                    + " /Dest [" + page + " 0 R /XYZ 0 842 0] >>");
        }
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int k = 0; k < objs.size(); k++) {
            offsets.add(out.length());
            out.append(k + 1).append(" 0 obj\n").append(objs.get(k)).append("\nendobj\n");
        }
        int xref = out.length();
        out.append("xref\n0 ").append(objs.size() + 1).append("\n0000000000 65535 f \n");
        for (int off : offsets) out.append(String.format("%010d 00000 n \n", off));
        out.append("trailer\n<< /Size ").append(objs.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String esc(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '(' || c == ')' || c == '\\') b.append('\\');
            b.append(c < 0x80 ? c : '?');
        }
        return b.toString();
    }

    private static List<String> wrap(String text, int width) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            if (line.length() > 0 && line.length() + word.length() + 1 > width) {
                lines.add(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) line.append(' ');
            line.append(word);
        }
        if (line.length() > 0) lines.add(line.toString());
        return lines;
    }

    /** A solid square PNG of the given colour ("#RRGGBB"). */
    static byte[] png(String color, int size) throws IOException {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.decode(color).getRGB();
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
