/*
 * Prepares Android inputs for a plain Java build in one pass. main first clears the output
 * folders. Each main AAR then gives its jars to target/classes, its R.txt lines to a per-package
 * symbol map and its rewritten res to one more -S overlay on the aapt command. Test-only AARs give
 * only their jars. After aapt links everything, its R.txt becomes a "type name" to value map,
 * which is used both to write the library R classes and to check the app R.java. The steps must
 * run in this order because both need aapt's output. Any fail call ends the JVM with status 1.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
  * Android build step, run by Maven in generate-sources with the target folder as argument.
  * Maven cannot use AARs, so this unpacks their classes, links all res with aapt1 into
  * target/app.ap_, writes the libraries' R classes, checks the committed app R.java against
  * aapt's ids and tells Robolectric where the linked resources are.
  */
public class AndroidPrep {
    /**
     * Names the app package, which locates the committed R.java and becomes android_custom_package
     * for Robolectric.
     */
    static final String APP = "cloud.tellevel.race";
    /**
     * Passed with -I, so framework resources and android: attributes resolve without being
     * packaged.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Matches a whole qualifier folder ending in -vN, for example "values-night-v31" gives 31.
     */
    static final Pattern VERSION = Pattern.compile(".*-v(\\d+)");
    /**
     * The body cannot contain '<', so only macros with plain text bodies are collected and
     * inlined.
     */
    static final Pattern MACRO_DEF = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");
    static final Pattern MACRO_USE = Pattern.compile("@macro/(\\w+)");
    static final Pattern ATTR = Pattern.compile("<attr [^>]*>");
    /**
     * Matches dimens whose value ends in a percent sign, such as 50%.
     */
    static final Pattern PERCENT = Pattern.compile("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>");

    public static void main(String[] args) throws Exception {
        // args[0] is required, and its parent is taken as the project root holding src/main.
        Path target = Path.of(args[0]).toAbsolutePath();
        Path base = target.getParent();
        Path gen = target.resolve("aapt"), libRes = target.resolve("libres");
        Path rSrc = target.resolve("generated-sources/r");
        // Clearing all three folders keeps output from an earlier run, such as a library no longer
        // present, from leaking into this one; libres and the R sources are recreated later
        // through createDirectories.
        for (Path p : List.of(gen, libRes, rSrc)) deleteTree(p);
        Files.createDirectories(gen);

        // Library symbols by package: several AARs may share one.
        Map<String, List<String>> symbols = new TreeMap<>();
        // aapt1 gives the leftmost -S the highest precedence, so app res overrides library
        // overlays appended later, and --auto-add-overlay lets those overlays add new names;
        // --output-text-symbols writes the R.txt read back at 62.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--non-constant-id", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", FRAMEWORK, "-J", gen.toString(), "--output-text-symbols", gen.toString(),
                "-F", target.resolve("app.ap_").toString(), "-S", base.resolve("src/main/res").toString()));
        // File names of main AARs, so that an AAR also present under aar/test is not unpacked a
        // second time.
        Set<String> mainAars = new HashSet<>();
        for (Path aar : list(target.resolve("aar/main"))) {
            mainAars.add(aar.getFileName().toString());
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                extractJars(zip, target.resolve("classes"));
                // Called for every main AAR, so an AAR whose manifest has no package stops the
                // build even if it has no R.txt.
                String pkg = manifestPackage(zip);
                ZipEntry rTxt = zip.getEntry("R.txt");
                // Lines accumulate per package; duplicates from AARs sharing a package are dropped
                // later in writeLibraryR.
                if (rTxt != null) symbols.computeIfAbsent(pkg, k -> new ArrayList<>()).addAll(lines(zip, rTxt));
                Path res = libRes.resolve(aar.getFileName().toString());
                // Only an AAR that kept at least one res file adds an overlay.
                if (copyRes(zip, res)) aapt.addAll(List.of("-S", res.toString()));
            }
        }
        // Test AARs (those Robolectric brings) only need their classes.
        for (Path aar : list(target.resolve("aar/test"))) {
            if (mainAars.contains(aar.getFileName().toString())) continue;
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                extractJars(zip, target.resolve("test-classes"));
            }
        }

        // inheritIO sends aapt's messages straight into the build log.
        Process p = new ProcessBuilder(aapt).inheritIO().start();
        if (p.waitFor() != 0) fail("aapt failed (exit " + p.exitValue() + ")");

        Map<String, String> merged = new HashMap<>();
        // An R.txt line looks like "int drawable icon 0x7f080000"; limiting the split to 4 keeps
        // an int[] value such as "{ 0x7f010000, 0x7f010001 }" whole in f[3].
        for (String line : Files.readAllLines(gen.resolve("R.txt"))) {
            String[] f = line.split(" ", 4);
            if (f.length == 4) merged.put(f[1] + " " + f[2], f[3]);
        }
        // symbols is a TreeMap, so R classes are written in package-name order.
        for (Map.Entry<String, List<String>> e : symbols.entrySet()) {
            writeLibraryR(rSrc, e.getKey(), e.getValue(), merged);
        }
        checkAppR(base.resolve("src/main/java/" + APP.replace('.', '/') + "/R.java"), merged);

        // Robolectric looks up this properties file on the test class path to find the merged
        // manifest, the linked resource APK and the package for R.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml")
                + "\nandroid_resource_apk=" + target.resolve("app.ap_")
                + "\nandroid_custom_package=" + APP + "\n");
    }

    /** Unpacks classes.jar and libs/*.jar of an AAR into a class folder (always on the class path). */
    static void extractJars(ZipFile aar, Path dest) throws IOException {
        for (ZipEntry jar : Collections.list(aar.entries())) {
            String n = jar.getName();
            if (!n.equals("classes.jar") && !(n.startsWith("libs/") && n.endsWith(".jar"))) continue;
            // The inner jar is read as a stream straight from the AAR, with no temporary file.
            try (ZipInputStream in = new ZipInputStream(aar.getInputStream(jar))) {
                for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                    // Each jar carries its own manifest, and copying them would only overwrite one
                    // another.
                    if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
                    Path out = dest.resolve(e.getName()).normalize();
                    // Entries whose normalized path would land outside dest, such as "../x.class",
                    // are skipped.
                    if (!out.startsWith(dest)) continue;
                    Files.createDirectories(out.getParent());
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static String manifestPackage(ZipFile aar) throws IOException {
        // The whole manifest is joined so the package attribute can be found even when the
        // manifest is spread over several lines.
        String m = String.join("\n", lines(aar, aar.getEntry("AndroidManifest.xml")));
        Matcher pm = Pattern.compile("package=\"([^\"]+)\"").matcher(m);
        // fail exits the JVM, so group(1) is read only after a match.
        if (!pm.find()) fail(aar.getName() + ": no package in AndroidManifest.xml");
        return pm.group(1);
    }

    /** Copies an AAR's res, rewritten so that aapt1 links it against API 29; false if it has none. */
    static boolean copyRes(ZipFile aar, Path dest) throws IOException {
        List<ZipEntry> files = new ArrayList<>();
        Map<String, String> macros = new HashMap<>();
        for (ZipEntry e : Collections.list(aar.entries())) {
            String[] part = e.getName().split("/");
            if (e.isDirectory() || part.length != 3 || !part[0].equals("res")) continue;
            // aapt1 knows no qualifier past API 29.
            Matcher v = VERSION.matcher(part[1]);
            // For example drawable-v21 and values-v29 are kept, while values-v30 and values-v31
            // are dropped.
            if (v.matches() && Integer.parseInt(v.group(1)) > 29) continue;
            files.add(e);
            // Definitions are gathered from every kept values folder before any file is written,
            // so a use can be inlined whatever file order the AAR has.
            if (part[1].startsWith("values")) {
                Matcher m = MACRO_DEF.matcher(text(aar, e));
                while (m.find()) macros.put(m.group(1), m.group(2));
            }
        }
        for (ZipEntry e : files) {
            // substring(4) strips "res/", so "res/values/values.xml" lands at
            // dest/values/values.xml.
            Path out = dest.resolve(e.getName().substring(4));
            Files.createDirectories(out.getParent());
            // Non-XML files such as PNGs are copied byte for byte without rewriting.
            if (!e.getName().endsWith(".xml")) {
                try (InputStream in = aar.getInputStream(e)) {
                    Files.copy(in, out);
                }
                continue;
            }
            String s = text(aar, e);
            // aapt2 macros: inlined at each use, definitions dropped.
            s = MACRO_DEF.matcher(s).replaceAll("");
            s = MACRO_USE.matcher(s).replaceAll(m -> Matcher.quoteReplacement(macros.get(m.group(1))));
            if (e.getName().startsWith("res/values")) {
                // Turns <id name="x"/> into <item type="id" name="x"/> in values files.
                s = s.replace("<id name=\"", "<item type=\"id\" name=\"");
                // A styleable may not redeclare the format of a framework attribute.
                s = ATTR.matcher(s).replaceAll(m -> Matcher.quoteReplacement(m.group().contains("name=\"android:")
                        ? m.group().replaceAll(" format=\"[^\"]*\"", "") : m.group()));
                // For example <dimen name="w">50%</dimen> becomes <item type="dimen"
                // format="fraction" name="w">50%</item>.
                s = PERCENT.matcher(s).replaceAll("<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
                // android:lStar is API 31: a private attr keeps the styleable index core reads.
                s = s.replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>");
            } else {
                // In layouts and other non-values XML, "@id/x references become "@+id/x, which
                // declares the id when it is used.
                s = s.replace("\"@id/", "\"@+id/");
            }
            Files.writeString(out, s);
        }
        // Also false when every file was filtered out, for example an AAR whose res holds only
        // values-v31.
        return !files.isEmpty();
    }

    /** One R class per library package, with the values of the merged R.txt (0 where dropped). */
    static void writeLibraryR(Path root, String pkg, List<String> rTxt, Map<String, String> merged)
            throws IOException {
        // One body per resource type, kept in a TreeMap so the nested classes come out in sorted
        // order.
        Map<String, StringBuilder> types = new TreeMap<>();
        Set<String> seen = new HashSet<>();
        for (String line : rTxt) {
            String[] f = line.split(" ", 4);
            // The first declaration of each type and name wins, which merges the R.txt lines of
            // AARs sharing a package; lines with fewer than three fields are ignored.
            if (f.length < 3 || !seen.add(f[1] + " " + f[2])) continue;
            boolean array = f[0].equals("int[]");
            // A symbol aapt did not link, for example one defined only in a dropped -v30 folder,
            // gets 0, or an empty array for int[].
            String value = merged.getOrDefault(f[1] + " " + f[2], array ? "{ }" : "0");
            // Fields are public static but not final, in line with aapt's --non-constant-id.
            types.computeIfAbsent(f[1], k -> new StringBuilder())
                    .append("    public static ").append(f[0]).append(' ').append(f[2])
                    .append(" = ").append(value).append(";\n");
        }
        StringBuilder src = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        types.forEach((type, body) ->
                src.append("  public static final class ").append(type).append(" {\n").append(body).append("  }\n"));
        Path out = root.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(out.getParent());
        Files.writeString(out, src.append("}\n"));
    }

    /** The committed R.java must agree with aapt wherever a field is a linked resource. */
    static void checkAppR(Path rJava, Map<String, String> merged) throws IOException {
        // Group 1 tracks the current nested class, such as drawable; groups 2 and 3 only match
        // "static int name = value;", so static final and int[] fields are not checked.
        Pattern field = Pattern.compile("class (\\w+)|static int (\\w+) = (-?\\w+);");
        Matcher m = field.matcher(Files.readString(rJava));
        List<String> wrong = new ArrayList<>(), absent = new ArrayList<>();
        String type = null;
        while (m.find()) {
            if (m.group(1) != null) {
                type = m.group(1);
                continue;
            }
            // merged uses the same "type name" key as the R.txt parse at 64.
            String name = type + "." + m.group(2), linked = merged.get(type + " " + m.group(2));
            if (linked == null) {
                absent.add(name);
            } else if (!Integer.decode(m.group(3)).equals(Integer.decode(linked))) {
                wrong.add(name + " = " + m.group(3) + " but aapt gave " + linked + " (" + Integer.decode(linked) + ")");
            }
        }
        // Fields with no linked resource are only counted, and the build continues.
        if (!absent.isEmpty()) System.out.println(absent.size() + " R.java fields not in res (allowed)");
        if (!wrong.isEmpty()) {
            wrong.forEach(w -> System.err.println("R.java id drift: " + w));
            // Ends the build only after every differing id has been printed.
            fail(wrong.size() + " R.java ids differ from aapt's; pin them in res/values/public.xml");
        }
    }

    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (var s = Files.list(dir)) {
            // Only .aar files are returned, in sorted order, so overlay order and class overwrite
            // order are the same on every run.
            return s.filter(p -> p.toString().endsWith(".aar")).sorted().toList();
        }
    }

    static String text(ZipFile zip, ZipEntry e) throws IOException {
        try (InputStream in = zip.getInputStream(e)) {
            // Resource XML, manifests and R.txt are all decoded as UTF-8.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static List<String> lines(ZipFile zip, ZipEntry e) throws IOException {
        return text(zip, e).lines().toList();
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (var s = Files.walk(p)) {
            // Reverse path order puts children before their parents, so every directory is empty
            // by the time it is deleted.
            for (Path f : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(f);
        }
    }

    static void fail(String message) {
        System.err.println("AndroidPrep: " + message);
        // Exits with status 1 so the calling build step fails and no later step runs.
        System.exit(1);
    }
}
