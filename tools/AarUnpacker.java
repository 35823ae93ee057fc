/*
 * Rebuilds the generated outputs from scratch: main clears the unpacked resources and generated R
 * sources, then walks the sorted AARs. Each pass unpacks one archive and adds to two shared
 * values, the aapt argument list (one -S per resource directory) and the set of package names.
 * Only after every AAR is unpacked does it run aapt, because the command names the res directories
 * that unpacking creates. It then writes the properties file that points at the manifest and the
 * apk aapt just built.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build helper run by the pom (antrun, generate-sources), JDK only. Unpacks the AARs that
 * maven-dependency-plugin copied: classes.jar and libs/*.jar into target/classes (test AARs into
 * target/test-classes), res/ and the manifest into target/aar/NAME. Then runs aapt once to make the R
 * classes of the SDK and of every AAR package plus a resources apk, and writes the Robolectric
 * test_config.properties. Usage: java AarUnpacker.java BASEDIR TARGETDIR
 */
public class AarUnpacker {
    /**
     * Captures the first quoted package attribute value, so package = "a.b" yields a.b.
     */
    static final Pattern PACKAGE = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"");
    /**
     * Matches self-closing id elements; unpack rewrites each one as an item with type id and the
     * same name.
     */
    static final Pattern ID = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*/>");

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]), target = Paths.get(args[1]);
        Path unpacked = target.resolve("aar"), gen = target.resolve("generated-sources/r");
        Path apk = target.resolve("aapt/resources.ap_");
        // A full clear means that AARs dropped since the last run leave no res directories or R
        // classes behind.
        delete(unpacked);
        delete(gen);
        Files.createDirectories(gen);
        // aapt writes the apk with -F, so its parent directory must exist first.
        Files.createDirectories(apk.getParent());

        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--non-constant-id", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-S", base.resolve("src/main/res").toString()));
        // A sorted set drops packages repeated across AARs and keeps the argument order stable.
        Set<String> packages = new TreeSet<>();
        for (Path aar : list(target.resolve("aars"))) {
            // The AAR's name minus its extension becomes the directory, so foo-1.0.aar unpacks to
            // aar/foo-1.0.
            Path dir = unpacked.resolve(aar.getFileName().toString().replaceAll("\\.aar$", ""));
            unpack(aar, target.resolve("classes"), dir);
            Path manifest = dir.resolve("AndroidManifest.xml");
            if (Files.exists(manifest)) {
                Matcher m = PACKAGE.matcher(Files.readString(manifest));
                // A manifest without a package attribute adds nothing.
                if (m.find()) packages.add(m.group(1));
            }
            // Overlays come after the main -S, in the sorted order of the AAR names.
            if (Files.isDirectory(dir.resolve("res"))) {
                cmd.add("-S");
                cmd.add(dir.resolve("res").toString());
            }
        }
        for (Path aar : list(target.resolve("test-aars"))) {
            // Passing null means test AARs only contribute classes; their resources never reach
            // aapt.
            unpack(aar, target.resolve("test-classes"), null);
        }
        // This package is already the main manifest's own, so it is not listed as an extra
        // package.
        packages.remove("com.melvarel.sdk");
        if (!packages.isEmpty()) {
            cmd.add("--extra-packages");
            // Packages are joined with colons, so {a.b, c.d} becomes a.b:c.d.
            cmd.add(String.join(":", packages));
        }
        cmd.addAll(List.of("-J", gen.toString(), "-F", apk.toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // aapt's output goes to this console, and a nonzero exit stops the build and reports the
        // full command.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));

        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_custom_package=com.melvarel.sdk\n");
    }

    static List<Path> list(Path dir) throws IOException {
        // A missing directory counts as no AARs, so a build without test AARs still runs.
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(f -> f.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
    }

    /** Unpacks the class jars into classesDir and, when keepDir is set, res/ and the manifest into keepDir. */
    static void unpack(Path aar, Path classesDir, Path keepDir) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String name = e.getName();
                if (e.isDirectory()) continue;
                // Each nested jar is read as a stream, and its files are copied under their entry
                // names.
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    try (ZipInputStream in = new ZipInputStream(zip.getInputStream(e))) {
                        for (ZipEntry c; (c = in.getNextEntry()) != null; ) {
                            if (!c.isDirectory()) copy(in, classesDir.resolve(c.getName()));
                        }
                    }
                } else if (keepDir != null && (name.startsWith("res/") || name.equals("AndroidManifest.xml"))) {
                    Path out = keepDir.resolve(name);
                    // Values XML is decoded as UTF-8 so ids can be rewritten; every other file is
                    // copied byte for byte.
                    if (name.startsWith("res/values") && name.endsWith(".xml")) {
                        String xml = new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                        Files.createDirectories(out.getParent());
                        Files.writeString(out, ID.matcher(xml).replaceAll("<item type=\"id\" name=\"$1\"/>"));
                    } else {
                        copy(zip.getInputStream(e), out);
                    }
                }
            }
        }
    }

    static void copy(InputStream in, Path out) throws IOException {
        Files.createDirectories(out.getParent());
        // If two jars hold the same path, the file copied last replaces the earlier one.
        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
    }

    static void delete(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Deepest paths sort first in reverse order, so files go before the directories that
            // hold them.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
