/*
 * Steers the virtual printers through two JVM-wide system properties: one sets the folder they
 * write into and one sets the printer list. It also reads every file in that folder back as text,
 * keyed by file name. Tests call use before printing and printed afterwards.
 */
package com.bramelia.printer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

/** Points the virtual printers (stubs/) at a fresh folder and reads what they printed. */
public final class TestPrinters {

    private TestPrinters() { }

    public static void use(Path folder, String printers) {
        System.setProperty("virtual.printers.dir", folder.toString());
        // Null removes the list property entirely, which differs from an empty string: an empty
        // string means no printers at all.
        if (printers == null) {
            System.clearProperty("virtual.printers");
        } else {
            System.setProperty("virtual.printers", printers);
        }
    }

    /** File name ("POS-80 Thermal-1.prn") to its bytes as ISO-8859-1 text. */
    public static Map<String, String> printed() {
        // Path.of throws on null, so this works only after use has set the folder property.
        Path folder = Path.of(System.getProperty("virtual.printers.dir"));
        // TreeMap keeps the file names sorted, so the map order does not depend on the directory
        // listing.
        Map<String, String> files = new TreeMap<>();
        // If nothing has printed yet and the folder does not exist, the result is an empty map
        // rather than an error.
        if (!Files.isDirectory(folder)) {
            return files;
        }
        try (Stream<Path> list = Files.list(folder)) {
            for (Path file : list.toList()) {
                // ISO-8859-1 maps each byte to one character, so printer control bytes survive
                // unchanged in the text.
                files.put(file.getFileName().toString(), Files.readString(file, StandardCharsets.ISO_8859_1));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return files;
    }
}
