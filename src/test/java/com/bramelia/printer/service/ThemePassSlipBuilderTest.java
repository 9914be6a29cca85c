package com.bramelia.printer.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class ThemePassSlipBuilderTest {

    private static final String TOKEN = "PASS_0123456789-abc";
    private static final String RASTER = "\u001dv0\u0000";
    private static final String BOLD_VENUE = "\u001bE\u0001Fun Park\n\u001bE\u0000";

    private static String slip(Map<String, Object> venue, Map<String, Object> pass) {
        return new String(ThemePassSlipBuilder.build(Map.of("venue", venue, "passes", List.of(pass))),
                StandardCharsets.ISO_8859_1);
    }

    private static String png(int width, int height, Color color) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        var g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    @Test
    void aMissingOrMalformedTokenIsRefused() {
        for (Object token : new Object[] {null, "short", "has space in the token", "x".repeat(65), "bad/slash_12345678"}) {
            Map<String, Object> pass = new HashMap<>();
            pass.put("token", token);
            assertThatThrownBy(() -> slip(Map.of(), pass)).isInstanceOf(IllegalArgumentException.class)
                    .hasMessage("Pass code is missing or malformed");
        }
    }

    @Test
    void aSlipHoldsTheQrAndTokenAndWrapsItsText() {
        String slip = slip(Map.of("name", "Fun Park"), Map.of("token", TOKEN, "visitorNo", 2, "visitorCount", 3,
                "customerName", "A customer name that is much longer than one line"));
        assertThat(slip).startsWith("\u001b@\u001ba\u0001" + BOLD_VENUE)
                .contains("A customer name that is much\nlonger than one line\n", "Visitor 2 of 3\n")
                .containsSubsequence(RASTER, "\n" + TOKEN + "\n", ThemePassSlipBuilder.TEAR_LINE)
                .endsWith("\u001dV\u0001");
        assertThat(ThemePassSlipBuilder.wrap("x".repeat(40) + " tail", 32)).containsExactly("x".repeat(32), "xxxxxxxx tail");
        assertThat(ThemePassSlipBuilder.wrap("", 32)).containsExactly("");
    }

    @Test
    void aLogoReplacesTheVenueNameUnlessItCannotBeUsed() throws IOException {
        Map<String, Object> pass = Map.of("token", TOKEN, "visitorCount", 1);
        String withLogo = slip(Map.of("name", "Fun Park", "logoPng", png(100, 40, Color.BLACK)), pass);
        assertThat(withLogo).startsWith("\u001b@\u001ba\u0001" + RASTER).doesNotContain("Fun Park");

        for (String unusable : List.of("not base64!", png(385, 10, Color.BLACK), png(10, 201, Color.BLACK),
                png(50, 50, Color.WHITE))) {
            assertThat(slip(Map.of("name", "Fun Park", "logoPng", unusable), pass)).contains(BOLD_VENUE);
        }
    }
}
