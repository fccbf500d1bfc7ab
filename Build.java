/*
 * Turns the AAR lists that Maven writes into BUILD_DIR into unpacked AAR folders, merged class
 * trees and one aapt run. main reads both lists and unpacks each AAR not yet unpacked. For main
 * AARs it also collects res folders and manifest package names, then builds the aapt command from
 * them. list, newest and unzip are its helpers. A folder under BUILD_DIR/aars marks an AAR whose
 * classes were already copied, so deleting that tree makes the next run extract again.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The build step Maven runs before compiling (java Build.java PROJECT_DIR BUILD_DIR): unpacks the
 * support library AARs that dependency:build-classpath listed, puts their classes into
 * BUILD_DIR/classes (test-only AARs into BUILD_DIR/test-aar-classes), and runs Debian's aapt once
 * for the app's and every library's R classes and the resource package Robolectric reads.
 */
public class Build {
    /**
     * Passed to aapt with -I, so the app's and libraries' resources can refer to android:
     * resources.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        Path project = Paths.get(args[0]);
        Path build = Paths.get(args[1]);
        List<String> mainAars = list(build.resolve("aars-main.txt"));
        List<String> allAars = list(build.resolve("aars-all.txt"));
        List<String> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        Path manifest = project.resolve("src/main/AndroidManifest.xml");
        Path appRes = project.resolve("src/main/res");
        for (String aar : allAars) {
            // An AAR listed only in aars-all.txt counts as test-only. Its classes go to
            // test-aar-classes, and its res and package stay out of the aapt call.
            boolean main = mainAars.contains(aar);
            // Two AARs may share a file name, so each gets a folder named after its whole path.
            Path dir = build.resolve("aars").resolve(
                    Integer.toHexString(aar.hashCode()) + "-" + new File(aar).getName());
            // Classes are copied only when the folder is first created. On later runs that copy is
            // skipped, but the res and package collection below still runs.
            if (!Files.isDirectory(dir)) {
                unzip(Files.newInputStream(Paths.get(aar)), dir, null);
                Path classes = build.resolve(main ? "classes" : "test-aar-classes");
                List<Path> jars = new ArrayList<>();
                jars.add(dir.resolve("classes.jar"));
                if (Files.isDirectory(dir.resolve("libs"))) {
                    try (Stream<Path> libs = Files.list(dir.resolve("libs"))) {
                        libs.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
                    }
                }
                for (Path jar : jars) {
                    if (Files.exists(jar)) {
                        // Entries under META-INF/ are skipped; a class already written by an
                        // earlier jar is replaced by this one.
                        unzip(Files.newInputStream(jar), classes, "META-INF/");
                    }
                }
            }
            if (main) {
                if (Files.isDirectory(dir.resolve("res"))) {
                    resDirs.add(dir.resolve("res").toString());
                }
                String text = new String(Files.readAllBytes(dir.resolve("AndroidManifest.xml")),
                        StandardCharsets.UTF_8);
                // Only the first package="..." in the manifest text is taken. A manifest without
                // one adds nothing, and a name already collected is not added twice.
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(text);
                if (m.find() && !packages.contains(m.group(1))) {
                    packages.add(m.group(1));
                }
            }
        }
        // Only the app's res tree and manifest are compared with the time of resources.ap_, and
        // both outputs must already exist for the run to be skipped.
        Path gen = build.resolve("generated-sources/r");
        Path apk = build.resolve("resources.ap_");
        // aapt rewrites every R.java, which recompiles everything: run it only after a change.
        if (Files.exists(apk) && Files.exists(gen)
                && newest(appRes) < Files.getLastModifiedTime(apk).toMillis()
                && Files.getLastModifiedTime(manifest).toMillis()
                        < Files.getLastModifiedTime(apk).toMillis()) {
            return;
        }
        Files.createDirectories(gen);
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m",
                "--auto-add-overlay", "--no-version-vectors", "-M", manifest.toString(),
                "-I", FRAMEWORK, "-J", gen.toString(), "-F", apk.toString(),
                "--extra-packages", String.join(":", packages), "-S", appRes.toString()));
        // The app's res folder is the first -S; each main AAR's res folder follows in list order.
        for (String res : resDirs) {
            cmd.add("-S");
            cmd.add(res);
        }
        Process process = new ProcessBuilder(cmd).inheritIO().start();
        // inheritIO shows aapt's output on the console. A nonzero exit fails the build with the
        // whole command line in the message.
        if (process.waitFor() != 0) {
            throw new IOException("aapt failed: " + String.join(" ", cmd));
        }
    }

    /**
     * The file holds paths joined by the platform path separator, so "a.aar:b.aar" on Linux gives
     * two entries. trim drops the trailing newline and empty pieces are skipped, so an empty file
     * gives an empty list.
     */
    static List<String> list(Path file) throws IOException {
        List<String> result = new ArrayList<>();
        for (String path : new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim()
                .split(File.pathSeparator)) {
            if (!path.isEmpty()) {
                result.add(path);
            }
        }
        return result;
    }

    /**
     * Latest modification time in milliseconds over the directory itself and everything under it;
     * a missing directory makes Files.walk throw.
     */
    static long newest(Path dir) throws IOException {
        try (Stream<Path> files = Files.walk(dir)) {
            return files.mapToLong(p -> p.toFile().lastModified()).max().orElse(0);
        }
    }

    /**
     * Files.copy reads only the current entry, because ZipInputStream ends each entry at its
     * boundary. Closing the ZipInputStream also closes in.
     */
    static void unzip(InputStream in, Path to, String skipPrefix) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.isDirectory() || (skipPrefix != null && e.getName().startsWith(skipPrefix))) {
                    continue;
                }
                Path out = to.resolve(e.getName()).normalize();
                Files.createDirectories(out.getParent());
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
