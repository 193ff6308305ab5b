// Stand-in for sherpa-onnx's LibraryUtils (stubs/; not part of the mod jar).
package com.k2fsa.sherpa.onnx;

import java.nio.file.Files;
import java.nio.file.Path;

/** Checks that the native libraries were extracted where {@code sherpa_onnx.native.path} says; loads nothing. */
public final class LibraryUtils {

    private LibraryUtils() {
    }

    public static void load() {
        String dir = System.getProperty("sherpa_onnx.native.path");
        if (dir == null) {
            throw new UnsatisfiedLinkError("sherpa_onnx.native.path is not set");
        }
        for (String lib : new String[]{"onnxruntime", "sherpa-onnx-jni"}) {
            if (!Files.isRegularFile(Path.of(dir, System.mapLibraryName(lib)))) {
                throw new UnsatisfiedLinkError("no " + lib + " in " + dir);
            }
        }
    }
}
