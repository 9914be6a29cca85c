package com.bramelia.printer.service;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Builds ESC/POS byte streams for theme pass thermal slips.
 * Text is printable ASCII wrapped at 32 columns; QR codes and small venue
 * logos are rasterized as GS v 0 monochrome bitmaps. Pure byte building —
 * no printer I/O.
 */
public final class ThemePassSlipBuilder {

    private static final byte ESC = 0x1B;
    private static final byte GS = 0x1D;

    static final int COLS = 32;
    static final int MAX_QR_DOTS = 288;
    /** Printable head width in dots; wider logos fall back to text. */
    static final int HEAD_DOTS = 384;
    static final int MAX_LOGO_ROWS = 200;
    static final String TEAR_LINE = "- - - - - tear here - - - - -";

    private ThemePassSlipBuilder() { }

    /** Build the ESC/POS slip bytes for every pass in the job. */
    @SuppressWarnings("unchecked")
    public static byte[] build(Map<String, Object> job) {
        // A missing or non-map venue becomes empty. getOrDefault falls back to venueName only when
        // the name key is absent, not when it maps to null.
        Map<String, Object> venue = job.get("venue") instanceof Map<?, ?> v
                ? (Map<String, Object>) v : Map.of();
        String venueName = ascii(venue.getOrDefault("name", job.get("venueName")), "");
        String jobPlan = ascii(job.get("planName"), "");
        boolean reprint = Boolean.TRUE.equals(job.get("reprint"));
        // The logo is decoded once per job and reused for every pass.
        boolean[][] logo = logoDots(venue.get("logoPng"));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The passes list must be present; each element is used as a map.
        List<Map<String, Object>> passes = (List<Map<String, Object>>) job.get("passes");

        for (Map<String, Object> p : passes) {
            String token = ascii(p.get("token"), "");
            // The QR holds a bare token; never let a malformed one reach the raster.
            if (!token.matches("[A-Za-z0-9_-]{16,64}")) {
                throw new IllegalArgumentException("Pass code is missing or malformed");
            }
            // ESC @ resets the printer for each slip, so bold or alignment left by the previous
            // pass does not carry over.
            write(out, ESC, '@');                      // init ESC/POS
            write(out, ESC, 'a', 1);                   // center
            if (logo != null) {
                // GS v 0 bitmap logo
                raster(out, logo);
            } else if (!venueName.isEmpty()) {
                write(out, ESC, 'E', 1);
                lines(out, venueName);
                write(out, ESC, 'E', 0);
            }
            String address = join(", ", ascii(venue.get("address1"), ""), ascii(venue.get("address2"), ""), ascii(venue.get("city"), ""));
            if (!address.isEmpty()) lines(out, address);
            String phone = ascii(venue.get("phone"), "");
            String contact = join(" | ", phone.isEmpty() ? "" : "Ph " + phone, ascii(venue.get("website"), ""));
            if (!contact.isEmpty()) lines(out, contact);
            text(out, "-".repeat(COLS));
            write(out, ESC, 'E', 1);
            lines(out, reprint ? "THEME PASS (REPRINT)" : "THEME PASS");
            write(out, ESC, 'E', 0);
            String customer = ascii(p.get("customerName"), "");
            if (!customer.isEmpty()) lines(out, customer);
            String plan = ascii(p.get("planName"), jobPlan);
            if (!plan.isEmpty()) lines(out, "Plan: " + plan);
            // The visitor line is printed whenever visitorCount is not exactly "1", including when
            // it is absent.
            if (!String.valueOf(p.get("visitorCount")).equals("1"))
                lines(out, "Visitor " + p.get("visitorNo") + " of " + p.get("visitorCount"));
            Object games = p.get("games");
            if (games instanceof List<?> list) {
                for (Object g : list) {
                    // Each games element must be a Map.
                    Map<String, Object> m = (Map<String, Object>) g;
                    Object n = m.get("entriesAllowed");
                    String entries = n + (String.valueOf(n).equals("1") ? " entry" : " entries");
                    lines(out, ascii(m.get("gameName"), "Game") + " : " + entries);
                }
            }
            qr(out, token);
            lines(out, token);                         // token line under the QR
            // The getOrDefault call prefers validUntilDisplay whenever that key exists. The
            // regexes turn "yyyy-MM-ddTHH:mm:ss.fff" into "yyyy-MM-dd HH:mm:ss".
            String valid = ascii(p.getOrDefault("validUntilDisplay", p.get("validUntil")), "")
                    .replaceAll("^(\\d{4}-\\d{2}-\\d{2})T", "$1 ").replaceAll("\\.\\d+$", "");
            if (!valid.isEmpty()) lines(out, "Valid : " + valid);
            String issued = ascii(p.get("issuedDisplay"), "");
            if (!issued.isEmpty()) lines(out, "Issued: " + issued);
            String bill = ascii(p.get("billNo"), "");
            if (!bill.isEmpty()) lines(out, "Bill  : " + bill);
            lines(out, "Show this QR at the entry gate");
            write(out, ESC, 'd', 2);                   // feed before the tear line
            lines(out, TEAR_LINE);
            write(out, ESC, 'd', 4);                   // tail feed below the tear line
            write(out, GS, 'V', 1);                    // partial cut
        }
        return out.toByteArray();
    }

    // --- QR rasterization (GS v 0) ---

    /** Encode {@code data} as a QR and emit it as a GS v 0 monochrome raster. */
    static void qr(ByteArrayOutputStream out, String data) {
        raster(out, qrDots(data));
    }

    /**
     * Decode a venue logo PNG into a monochrome dot grid (true = print), or
     * null when there's no usable logo. Fails safe to null — the text venue
     * name is the fallback — and skips images wider than the head or taller
     * than the logo row cap.
     */
    static boolean[][] logoDots(Object base64Png) {
        String b64 = base64Png == null ? "" : String.valueOf(base64Png);
        if (b64.isBlank()) return null;
        boolean[][] dots;
        boolean any;
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(b64)));
            if (img == null || img.getWidth() > HEAD_DOTS || img.getHeight() > MAX_LOGO_ROWS) return null;
            dots = new boolean[img.getHeight()][img.getWidth()];
            any = false;
            for (int y = 0; y < img.getHeight(); y++) {
                for (int x = 0; x < img.getWidth(); x++) {
                    int argb = img.getRGB(x, y);
                    int alpha = (argb >>> 24) & 0xFF;
                    // These are integer BT.601 weights: pure red (255,0,0) gives 76 and prints,
                    // while mid grey (128,128,128) gives 128 and does not.
                    int lum = (((argb >> 16) & 0xFF) * 299 + ((argb >> 8) & 0xFF) * 587 + (argb & 0xFF) * 114) / 1000;
                    // Transparent counts as white; BT.601 luma under 128 prints.
                    dots[y][x] = alpha >= 128 && lum < 128;
                    any |= dots[y][x];
                }
            }
        } catch (Exception | Error e) { // any decoding failure means no logo
            return null;
        }
        // An all-white or fully transparent image returns null, so the venue name is printed as
        // text instead.
        return any ? dots : null;
    }

    /**
     * Emit a monochrome dot grid as a centered GS v 0 raster block. Each row
     * is padded with white (unprinted) dots out to the head width.
     */
    static void raster(ByteArrayOutputStream out, boolean[][] dots) {
        int h = dots.length;
        int gridW = dots[0].length;
        // Rows are padded out to at least the head width and the image is centered; a 200-dot QR
        // gets a 92-dot left margin.
        int w = Math.max(gridW, HEAD_DOTS);
        int offset = (w - gridW) / 2;                  // left margin on the head
        // A width of 384 dots gives 48 bytes per row.
        int bytesPerRow = (w + 7) / 8;
        // Width in bytes and height in dots are sent low byte first, so a height of 264 goes out
        // as 8, 1.
        write(out, GS, 'v', '0', 0,                    // normal density, 1:1
                bytesPerRow % 256, bytesPerRow / 256,
                h % 256, h / 256);
        for (boolean[] row : dots) {
            for (int bx = 0; bx < bytesPerRow; bx++) {
                int b = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int x = bx * 8 + bit - offset;
                    // Bit 7 of each byte is the leftmost dot.
                    if (x >= 0 && x < gridW && row[x]) b |= 0x80 >> bit;
                }
                out.write(b);
            }
        }
        write(out, '\n');
    }

    /** Encode {@code data} as a QR module grid (true = print), scaled and clamped. */
    static boolean[][] qrDots(String data) {
        try {
            Map<EncodeHintType, Object> hints = Map.of(
                    EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M,
                    EncodeHintType.MARGIN, 0);
            // A requested size of 0 with margin 0 returns one cell per module, so n is the module
            // count.
            BitMatrix m = new QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, 0, 0, hints);
            int n = m.getWidth();
            // The encoder margin is 0, so the quiet zone is drawn here as white dots.
            int quiet = 4;                              // quiet zone, in modules
            // The scale fits the code plus its quiet zone into MAX_QR_DOTS, capped at 8. For n =
            // 25 this is 288 / 33 = 8, giving a 264-dot square.
            int scale = Math.max(1, Math.min(8, MAX_QR_DOTS / (n + 2 * quiet)));
            int size = (n + 2 * quiet) * scale;
            boolean[][] dots = new boolean[size][size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    int mx = x / scale - quiet, my = y / scale - quiet;
                    dots[y][x] = mx >= 0 && my >= 0 && mx < n && my < n && m.get(mx, my);
                }
            }
            return dots;
        } catch (Exception e) {
            throw new IllegalArgumentException("QR could not be drawn: " + e.getMessage(), e);
        }
    }

    static void write(ByteArrayOutputStream out, int... bytes) {
        for (int b : bytes) out.write(b);
    }

    // --- text helpers ---
    // All slip text is limited to printable ASCII (0x20-0x7E). The token goes
    // through the same stripping, so the printed token line matches what the
    // QR encodes.

    static String join(String sep, String... parts) {
        StringBuilder b = new StringBuilder();
        for (String s : parts) {
            if (s == null || s.isEmpty()) continue;
            if (b.length() > 0) b.append(sep);
            b.append(s);
        }
        return b.toString();
    }

    private static void text(ByteArrayOutputStream out, String s) {
        byte[] b = (s + "\n").getBytes(StandardCharsets.US_ASCII);
        out.write(b, 0, b.length);
    }

    private static void lines(ByteArrayOutputStream out, String s) {
        for (String line : wrap(s, COLS)) text(out, line);
    }

    /** Word-wrap to fit {@code cols} columns, hard-breaking an overlong token. */
    static List<String> wrap(String s, int cols) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        for (String word : s.split(" ")) {
            // A 40-character word at 32 columns becomes one 32-character line, and the remaining 8
            // characters carry on.
            while (word.length() > cols) {          // one token wider than a line
                if (cur.length() > 0) { out.add(cur.toString()); cur.setLength(0); }
                out.add(word.substring(0, cols));
                word = word.substring(cols);
            }
            if (cur.length() > 0 && cur.length() + 1 + word.length() > cols) {
                out.add(cur.toString());
                cur.setLength(0);
            }
            if (cur.length() > 0) cur.append(' ');
            cur.append(word);
        }
        // Empty input still yields one empty line, so lines() always prints at least one line.
        if (cur.length() > 0 || out.isEmpty()) out.add(cur.toString());
        return out;
    }

    static String ascii(Object v, String fallback) {
        String s = v == null ? fallback : String.valueOf(v);
        // Characters outside printable ASCII are removed, not replaced, and then the result is
        // trimmed, so "Café" becomes "Caf". The fallback is filtered the same way.
        return s.replaceAll("[^\\x20-\\x7E]", "").trim();
    }
}
