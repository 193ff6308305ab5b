// Stand-in for the downloadable speech models and voices: placeholder files in their archive layouts (stubs/; not part of the mod jar).
package stubweb;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

/**
 * Makes the files listed in stubs/web/models (once): each in the format and layout its downloader
 * unpacks, holding a line of text instead of a model, padded with zeros after the archive's end to
 * the exact size when one is given (Piper checks it).
 */
final class Placeholders {
    private static final byte[] TEXT = "placeholder made by stubs/ (not a real model)\n".getBytes(StandardCharsets.UTF_8);

    private Placeholders() {
    }

    static void build(Path list, Path into) throws IOException {
        for (String line : Files.readAllLines(list)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.trim().split("\\s+");
            Path file = into.resolve(f[0]);
            long size = f.length > 2 ? Long.parseLong(f[2]) : -1;
            if (Files.isRegularFile(file) && (size < 0 || Files.size(file) == size)) continue;
            Files.createDirectories(file.getParent());
            String name = file.getFileName().toString();
            // The folder inside an archive is named after the archive.
            String top = name.replaceFirst("\\.(zip|tar\\.bz2)$", "");
            Path part = file.resolveSibling(name + ".part");
            switch (f[1]) {
                // Each archive holds only some of the files a real download ships: a Vosk model
                // has more under ivector/ and graph/, and a Piper voice's espeak-ng-data/ holds
                // far more than phontab.
                case "vosk" -> zip(part, top, "README", "am/final.mdl", "conf/model.conf", "conf/mfcc.conf",
                        "graph/HCLr.fst", "graph/Gr.fst", "graph/phones/word_boundary.int", "ivector/final.ie");
                case "whisper" -> Files.write(part, TEXT);
                // A Piper voice: its .onnx model named after the voice, tokens.txt and espeak-ng-data/.
                case "vits" -> tar(part, top, top.replaceFirst("^vits-piper-", "") + ".onnx", "tokens.txt",
                        "espeak-ng-data/phontab");
                case "supertonic" -> tar(part, top, "duration_predictor.int8.onnx", "text_encoder.int8.onnx",
                        "vector_estimator.int8.onnx", "vocoder.int8.onnx", "tts.json", "unicode_indexer.bin", "voice.bin");
                default -> throw new IOException("unknown layout " + f[1] + " in " + list);
            }
            if (size >= 0) {
                try (RandomAccessFile r = new RandomAccessFile(part.toFile(), "rw")) {
                    if (r.length() > size) throw new IOException(f[0] + " is larger than " + size);
                    r.setLength(size);
                }
            }
            Files.move(part, file, StandardCopyOption.REPLACE_EXISTING);
            System.out.println("[web] made " + f[0]);
        }
    }

    private static void zip(Path file, String top, String... names) throws IOException {
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(file))) {
            z.putNextEntry(new ZipEntry(top + "/"));
            for (String n : names) {
                z.putNextEntry(new ZipEntry(top + "/" + n));
                z.write(TEXT);
            }
        }
    }

    private static void tar(Path file, String top, String... names) throws IOException {
        try (OutputStream out = Files.newOutputStream(file);
             TarArchiveOutputStream t = new TarArchiveOutputStream(new BZip2CompressorOutputStream(out))) {
            t.putArchiveEntry(new TarArchiveEntry(top + "/"));
            t.closeArchiveEntry();
            for (String n : names) {
                TarArchiveEntry e = new TarArchiveEntry(top + "/" + n);
                e.setSize(TEXT.length);
                t.putArchiveEntry(e);
                t.write(TEXT);
                t.closeArchiveEntry();
            }
        }
    }
}
