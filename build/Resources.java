import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Packs the app's resources together with those of its unpacked AARs, as AGP would for an app, by
 * Debian's aapt: one resource file for Robolectric and an R class for the app and for each library,
 * all with the same ids. Debian's aapt predates two things the libraries' values use, so their res/
 * is copied first with each {@code <id name="x"/>} written as {@code <item type="id" name="x"/>},
 * and with the styleable entries for android:lStar (a platform attribute newer than Debian's
 * framework-res.apk) left out.
 * Usage: java Resources.java AAR_DIR MANIFEST APP_RES FRAMEWORK_APK TARGET_DIR (writes resources.ap_,
 * libres/ and generated-sources/r there)
 */
public class Resources {
    public static void main(String[] a) throws IOException, InterruptedException {
        Path aars = Paths.get(a[0]), out = Paths.get(a[4]);
        Pattern pkg = Pattern.compile("package=\"([^\"]+)\"");
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--non-constant-id", "--auto-add-overlay",
            "-M", a[1], "-S", a[2], "-I", a[3], "-F", out.resolve("resources.ap_").toString(), "-J", out.resolve("generated-sources/r").toString()));
        List<String> packages = new ArrayList<>();
        List<Path> libs;
        try (Stream<Path> s = Files.list(aars)) { libs = s.filter(d -> Files.isDirectory(d.resolve("res"))).sorted().toList(); }
        for (Path lib : libs) {
            Matcher m = pkg.matcher(Files.readString(lib.resolve("AndroidManifest.xml")));
            if (!m.find()) continue;
            Path res = out.resolve("libres").resolve(lib.getFileName()).resolve("res");
            List<Path> files;
            try (Stream<Path> s = Files.walk(lib.resolve("res"))) { files = s.filter(Files::isRegularFile).toList(); }
            if (files.isEmpty()) continue;
            for (Path f : files) {
                Path to = res.resolve(lib.resolve("res").relativize(f).toString());
                Files.createDirectories(to.getParent());
                if (f.toString().endsWith(".xml")) {
                    Files.writeString(to, Files.readString(f)
                        .replaceAll("<id name=\"([^\"]*)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                        .replaceAll("\\s*<attr name=\"android:lStar\"/>", ""));
                } else {
                    Files.copy(f, to, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            }
            cmd.add("-S");
            cmd.add(res.toString());
            packages.add(m.group(1));
        }
        Files.createDirectories(out.resolve("generated-sources/r"));
        cmd.add("--extra-packages");
        cmd.add(String.join(":", packages));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
    }
}
