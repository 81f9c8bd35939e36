/*
 * Prepares Android library archives for a build that runs the older aapt and the JDK alone,
 * choosing one of four steps by the first argument. extract unpacks every archive's jars into one
 * class tree and writes each library's resources, R.txt and package name, passing XML through
 * rewrite so that only names framework-res defines survive. frameworkNames supplies those names by
 * running aapt dump on the same framework-res that aapt package compiles against. rclasses reads a
 * merged symbol table to give every library package its own R.java, and sync mirrors a tree by
 * copying only changed files and deleting stray ones.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build helper for the Maven build (JDK only, run with the source launcher).
 *
 * extract AAR_DIR CLASSES_OUT RES_OUT
 *   merges each AAR's classes.jar and libs/*.jar into CLASSES_OUT (first copy wins) and writes its res/,
 *   rewritten for Debian's aapt 1, its R.txt and its package name under RES_OUT/NAME.
 * sync SRC DEST EXCLUDED_LIST
 *   mirrors SRC into DEST less the files that EXCLUDED_LIST names (one path under SRC a line, # comments).
 * aapt MANIFEST APP_RES LIB_RES_ROOT OUT_APK GEN_DIR
 *   packages the app's res/ and every library's res/ (as overlays) into OUT_APK, with R.java and R.txt in GEN_DIR
 *   (the manifest less the android: attributes framework-res lacks).
 * rclasses APP_GEN MERGED_R_TXT OUT RES_ROOT... -- EXTRA_PACKAGE...
 *   writes one R.java per library package with the ids of the merged table, and copies the app's R under
 *   the extra packages that the code imports.
 */
public class AndroidLibs {
    /**
     * Used both as the include base for aapt package and as the source of the names that rewrite
     * keeps.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        // A missing first argument throws ArrayIndexOutOfBoundsException before any step runs.
        switch (args[0]) {
            case "extract" -> extract(Path.of(args[1]), Path.of(args[2]), Path.of(args[3]));
            case "sync" -> sync(Path.of(args[1]), Path.of(args[2]), Path.of(args[3]));
            case "aapt" -> aapt(args);
            case "rclasses" -> rClasses(args);
            default -> throw new IllegalArgumentException(args[0]);
        }
    }

    // ---------------------------------------------------------------- extract

    static void extract(Path aarDir, Path classesOut, Path resOut) throws Exception {
        Files.createDirectories(classesOut);
        List<Path> aars;
        try (Stream<Path> s = Files.list(aarDir)) {
            // Sorted by file name, so the first-copy-wins merge of classes is the same on every
            // run.
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        // Shared by all archives, so a class path taken from an earlier archive is skipped in
        // every later one.
        Set<String> seen = new HashSet<>();
        Set<String> framework = frameworkNames();
        // Shared across archives and filled before any file is rewritten, so a macro from one
        // library resolves references in another; a name defined twice keeps the later archive's
        // body.
        Map<String, String> macros = new HashMap<>();
        // Keeps the sorted archive order for the writing pass.
        Map<String, Map<String, byte[]>> resByAar = new LinkedHashMap<>();
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Map<String, byte[]> res = new TreeMap<>();
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        mergeJar(zip.getInputStream(e), classesOut, seen);
                    } else if (n.startsWith("res/")) {
                        res.put(n, zip.getInputStream(e).readAllBytes());
                    } else if (n.equals("R.txt") || n.equals("AndroidManifest.xml")) {
                        res.put(n, zip.getInputStream(e).readAllBytes());
                    }
                }
            }
            for (Map.Entry<String, byte[]> e : res.entrySet()) {
                if (e.getKey().startsWith("res/values")) {
                    // Only macros with plain text bodies are collected, since the body may not
                    // contain '<'.
                    Matcher m = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>")
                            .matcher(new String(e.getValue(), StandardCharsets.UTF_8));
                    while (m.find()) macros.put(m.group(1), m.group(2).trim());
                }
            }
            resByAar.put(name, res);
        }
        // Runs only after every archive has been read, so the macro table is complete.
        for (Map.Entry<String, Map<String, byte[]>> aar : resByAar.entrySet()) {
            Path dir = resOut.resolve(aar.getKey());
            for (Map.Entry<String, byte[]> e : aar.getValue().entrySet()) {
                String n = e.getKey();
                if (n.equals("AndroidManifest.xml")) {
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                            .matcher(new String(e.getValue(), StandardCharsets.UTF_8));
                    // package.txt is written only when the manifest has a package attribute;
                    // rclasses skips a library without it.
                    if (m.find()) write(dir.resolve("package.txt"), m.group(1).getBytes(StandardCharsets.UTF_8));
                    continue;
                }
                if (n.equals("R.txt")) {
                    write(dir.resolve("R.txt"), e.getValue());
                    continue;
                }
                // For an entry such as res/layout-v21/item.xml this gives layout-v21.
                String folder = n.split("/")[1];
                Matcher v = Pattern.compile("-v(\\d+)(-|$)").matcher(folder);
                // values-v31 or drawable-night-v31 is dropped, while values-v21 and
                // values-sw600dp-v13 are kept.
                if (v.find() && Integer.parseInt(v.group(1)) > 29) continue;
                byte[] data = e.getValue();
                // Only XML is rewritten; images and other files are copied byte for byte.
                if (n.endsWith(".xml")) data = rewrite(folder, new String(data, StandardCharsets.UTF_8), macros, framework)
                        .getBytes(StandardCharsets.UTF_8);
                // The path keeps its res/ prefix, which is the res directory the aapt step looks
                // for under each library.
                write(dir.resolve(n), data);
            }
        }
    }

    static void mergeJar(InputStream in, Path out, Set<String> seen) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            String n = e.getName();
            // module-info classes are dropped.
            if (e.isDirectory() || n.endsWith("module-info.class")) continue;
            // From META-INF only Kotlin module files and service registrations are kept.
            if (n.startsWith("META-INF/") && !n.endsWith(".kotlin_module") && !n.startsWith("META-INF/services/")) continue;
            // Within one jar the order is the jar's own entry order, so the first of two
            // same-named entries wins there too.
            if (!seen.add(n)) continue;
            write(out.resolve(n), zin.readAllBytes());
        }
    }

    static void write(Path p, byte[] data) throws IOException {
        Files.createDirectories(p.getParent());
        Files.write(p, data);
    }

    /** Names (type/name) that framework-res defines, read with aapt. */
    static Set<String> frameworkNames() throws Exception {
        // stderr is merged into stdout and read line by line; a line such as "spec resource
        // 0x01010098 android:attr/textColor:" adds "attr/textColor".
        Process p = new ProcessBuilder("aapt", "dump", "resources", FRAMEWORK).redirectErrorStream(true).start();
        Set<String> names = new HashSet<>();
        Pattern spec = Pattern.compile("spec resource 0x\\w+ android:(\\w+)/([\\w.]+):");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                Matcher m = spec.matcher(line);
                if (m.find()) names.add(m.group(1) + "/" + m.group(2));
            }
        }
        p.waitFor();
        return names;
    }

    static boolean knownRefs(String text, Set<String> fw) {
        Matcher m = Pattern.compile("[@?]android:(?:(\\w+)/)?([\\w.]+)").matcher(text);
        while (m.find()) {
            String type = m.group(1) == null ? "attr" : m.group(1);
            if (!fw.contains(type + "/" + m.group(2).replace('.', '_')) && !fw.contains(type + "/" + m.group(2))) return false;
        }
        return true;
    }

    /** Rewrites an aapt2 resource file into what aapt 1 reads. */
    static String rewrite(String folder, String xml, Map<String, String> macros, Set<String> fw) {
        // Up to five passes, so a macro whose body names another macro is expanded too; an unknown
        // macro becomes @null, and the loop ends early once no @macro/ reference is left.
        for (int i = 0; i < 5 && xml.contains("@macro/"); i++) {
            Matcher m = Pattern.compile("@macro/([\\w.]+)").matcher(xml);
            StringBuilder sb = new StringBuilder();
            while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), "@null")));
            m.appendTail(sb);
            xml = sb.toString();
        }
        if (folder.startsWith("values")) {
            // Macro definitions are dropped once their uses have been expanded.
            xml = xml.replaceAll("<macro name=\"[^\"]+\">[^<]*</macro>", "");
            // Both the self-closing and the empty-body form of an id declaration become an id
            // item.
            xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
            // A percentage dimension becomes a fraction item, for example <dimen
            // name="w">50%</dimen> turns into <item type="dimen" format="fraction"
            // name="w">50%</item>.
            xml = xml.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>",
                    "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
            // Items and attrs that name what framework-res (API 29) lacks.
            Matcher items = Pattern.compile("<item name=\"android:([\\w.]+)\"[^>]*?(/>|>.*?</item>)", Pattern.DOTALL).matcher(xml);
            StringBuilder sb = new StringBuilder();
            while (items.find()) {
                // An android: style item is kept only when the attr exists in framework-res and
                // every reference in its body does as well.
                boolean keep = fw.contains("attr/" + items.group(1)) && knownRefs(items.group(0), fw);
                items.appendReplacement(sb, Matcher.quoteReplacement(keep ? items.group(0) : ""));
            }
            items.appendTail(sb);
            xml = sb.toString();
            // A second sweep over every value element of these kinds removes the whole element
            // when any reference in it is unknown; the lookahead stops <attr from matching a
            // longer tag name, and the back-reference pairs each element with its own closing tag.
            Matcher anyItem = Pattern.compile("<(item|color|dimen|drawable|string|integer|bool|attr)(?=[\\s/>])[^>]*?(/>|>.*?</\\1>)", Pattern.DOTALL).matcher(xml);
            sb = new StringBuilder();
            while (anyItem.find()) {
                anyItem.appendReplacement(sb, Matcher.quoteReplacement(knownRefs(anyItem.group(0), fw) ? anyItem.group(0) : ""));
            }
            anyItem.appendTail(sb);
            xml = sb.toString();
            Matcher styleable = Pattern.compile("(<declare-styleable[^>]*>)(.*?)(</declare-styleable>)", Pattern.DOTALL).matcher(xml);
            sb = new StringBuilder();
            while (styleable.find()) {
                // Reset for each declare-styleable, so the same attr may appear once in every
                // styleable.
                Set<String> names = new HashSet<>();
                Matcher attr = Pattern.compile("<attr\\b([^>]*?)(/>|>(.*?)</attr>)", Pattern.DOTALL).matcher(styleable.group(2));
                StringBuilder body = new StringBuilder();
                while (attr.find()) {
                    Matcher nm = Pattern.compile("name=\"([^\"]+)\"").matcher(attr.group(1));
                    String name = nm.find() ? nm.group(1) : "";
                    String rep = attr.group(0);
                    // A repeated name is removed; an attr without a name counts as "", so only the
                    // first nameless one stays.
                    if (!names.add(name)) rep = "";
                    else if (name.startsWith("android:")) {
                        // substring(8) strips the "android:" prefix; a known framework attr is
                        // reduced to a bare reference, an unknown one is removed, and the
                        // library's own attrs pass unchanged.
                        rep = fw.contains("attr/" + name.substring(8)) ? "<attr name=\"" + name + "\"/>" : "";
                    }
                    attr.appendReplacement(body, Matcher.quoteReplacement(rep));
                }
                attr.appendTail(body);
                styleable.appendReplacement(sb, Matcher.quoteReplacement(styleable.group(1) + body + styleable.group(3)));
            }
            styleable.appendTail(sb);
            xml = sb.toString();
        } else {
            // Turns plain id references in layouts into declarations, so an id first named in a
            // layout is created there.
            if (folder.startsWith("layout")) xml = xml.replace("\"@id/", "\"@+id/");
            // Every android: attribute whose name framework-res lacks, or whose value holds an
            // unknown reference, is removed together with its leading whitespace.
            Matcher attr = Pattern.compile("\\s(android:[\\w]+)=\"([^\"]*)\"").matcher(xml);
            StringBuilder sb = new StringBuilder();
            while (attr.find()) {
                boolean keep = fw.contains("attr/" + attr.group(1).substring(8)) && knownRefs(attr.group(2), fw);
                attr.appendReplacement(sb, Matcher.quoteReplacement(keep ? attr.group(0) : ""));
            }
            attr.appendTail(sb);
            xml = sb.toString();
        }
        return xml;
    }

    // ---------------------------------------------------------------- sync

    static void sync(Path src, Path dest, Path excludedList) throws IOException {
        Set<String> excluded = new HashSet<>();
        for (String line : Files.readAllLines(excludedList)) {
            // Lines are trimmed, so indented entries and comments are recognised; blank lines are
            // skipped.
            String t = line.trim();
            if (!t.isEmpty() && !t.startsWith("#")) excluded.add(t);
        }
        Set<Path> keep = new HashSet<>();
        try (Stream<Path> s = Files.walk(src)) {
            for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // Matched against the exclusion list with forward slashes, for example
                // "ui/Main.java", on any platform.
                String rel = src.relativize(f).toString().replace(File.separatorChar, '/');
                if (excluded.contains(rel)) continue;
                Path target = dest.resolve(rel);
                keep.add(target);
                // A file with the same modification time and size is taken as unchanged;
                // COPY_ATTRIBUTES below carries the time over, so the next run finds the match.
                if (Files.exists(target) && Files.getLastModifiedTime(target).equals(Files.getLastModifiedTime(f))
                        && Files.size(target) == Files.size(f)) continue;
                Files.createDirectories(target.getParent());
                Files.copy(f, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
        // Deletes every regular file in DEST that did not come from SRC on this run, including
        // files that are now excluded; directories are left in place.
        if (Files.isDirectory(dest)) {
            try (Stream<Path> s = Files.walk(dest)) {
                for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                    if (!keep.contains(f)) Files.delete(f);
                }
            }
        }
    }

    // ---------------------------------------------------------------- aapt

    static void aapt(String[] args) throws Exception {
        Path gen = Path.of(args[5]);
        // args[5] is the generated-sources directory and args[4] the output package file.
        Files.createDirectories(gen);
        Files.createDirectories(Path.of(args[4]).getParent());
        // The manifest may name attributes newer than framework-res (android:localeConfig, API 33): aapt gets a copy without them.
        Path manifest = gen.resolve("AndroidManifest.xml");
        // The folder name "manifest" leads rewrite to its attribute filter alone, without the
        // values or layout rules.
        Files.writeString(manifest, rewrite("manifest", Files.readString(Path.of(args[1])), Map.of(), frameworkNames()));
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors",
                "-M", manifest.toString(), "-I", FRAMEWORK, "-F", args[4], "-J", gen.toString(), "--output-text-symbols", gen.toString(),
                "-S", args[2]));
        try (Stream<Path> s = Files.list(Path.of(args[3]))) {
            // Libraries are added in name order, and a library directory without res is skipped.
            for (Path lib : s.sorted().collect(Collectors.toList())) {
                if (Files.isDirectory(lib.resolve("res"))) {
                    cmd.add("-S");
                    cmd.add(lib.resolve("res").toString());
                }
            }
        }
        // aapt's own output goes straight to the build log; a non-zero exit fails the step.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
    }

    // ---------------------------------------------------------------- R classes

    static void rClasses(String[] args) throws Exception {
        Path appGen = Path.of(args[1]);
        Map<String, String> merged = new HashMap<>();
        for (String line : Files.readAllLines(Path.of(args[2]))) {
            // A line such as "int id title 0x7f0a0012" is keyed "id title"; the limit of 4 keeps
            // an int[] value like "{ 0x1, 0x2 }" whole in the fourth field.
            String[] f = line.split(" ", 4);
            if (f.length == 4) merged.put(f[1] + " " + f[2], f[3]);
        }
        Path out = Path.of(args[3]);
        List<String> extra = new ArrayList<>();
        Map<String, Map<String, TreeMap<String, String>>> byPackage = new TreeMap<>();
        boolean extras = false;
        // Arguments after the fourth are resource roots up to "--" and extra package names after
        // it.
        for (int i = 4; i < args.length; i++) {
            if (args[i].equals("--")) { extras = true; continue; }
            if (extras) { extra.add(args[i]); continue; }
            Path root = Path.of(args[i]);
            if (!Files.isDirectory(root)) continue;
            try (Stream<Path> s = Files.list(root)) {
                for (Path lib : s.sorted().collect(Collectors.toList())) {
                    Path pkgFile = lib.resolve("package.txt"), rTxt = lib.resolve("R.txt");
                    if (!Files.exists(pkgFile) || !Files.exists(rTxt)) continue;
                    String pkg = Files.readString(pkgFile).trim();
                    // Libraries that share a package share one R class; a name given twice keeps
                    // the later library's value.
                    Map<String, TreeMap<String, String>> types = byPackage.computeIfAbsent(pkg, k -> new TreeMap<>());
                    for (String line : Files.readAllLines(rTxt)) {
                        String[] f = line.split(" ", 4);
                        if (f.length < 4) continue;
                        String value = merged.get(f[1] + " " + f[2]);
                        if (value == null) {
                            // Without a merged value an int becomes 0 and an int[] an empty array
                            // of the same length: "{ 0x1, 0x2, 0x3 }" splits into 3 parts and
                            // gives new int[3], while "{ }" gives 1 - 1 = 0.
                            value = f[0].equals("int[]") ? "new int[" + (f[3].split(",").length - (f[3].contains("{ }") ? 1 : 0)) + "]" : "0";
                        }
                        // Kept as "type value" and split again when written.
                        types.computeIfAbsent(f[1], k -> new TreeMap<>()).put(f[2], f[0] + " " + value);
                    }
                }
            }
        }
        for (Map.Entry<String, Map<String, TreeMap<String, String>>> p : byPackage.entrySet()) {
            StringBuilder sb = new StringBuilder("package " + p.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, TreeMap<String, String>> t : p.getValue().entrySet()) {
                sb.append("    public static final class ").append(t.getKey()).append(" {\n");
                for (Map.Entry<String, String> f : t.getValue().entrySet()) {
                    String[] tv = f.getValue().split(" ", 2);
                    // A merged literal such as "{ 0x1, 0x2 }" becomes new int[]{ 0x1, 0x2 }, while
                    // a fallback new int[3] does not start with "{" and passes unchanged.
                    String value = tv[0].equals("int[]") && tv[1].startsWith("{") ? "new int[]" + tv[1] : tv[1];
                    sb.append("        public static ").append(tv[0]).append(' ').append(f.getKey()).append(" = ")
                            .append(value).append(";\n");
                }
                sb.append("    }\n");
            }
            sb.append("}\n");
            // Package com.example.lib is written to OUT/com/example/lib/R.java.
            write(out.resolve(p.getKey().replace('.', '/')).resolve("R.java"), sb.toString().getBytes(StandardCharsets.UTF_8));
        }
        Path appR;
        try (Stream<Path> s = Files.walk(appGen)) {
            // Takes the first R.java found under the app's generated directory and throws when
            // there is none.
            appR = s.filter(f -> f.getFileName().toString().equals("R.java")).findFirst().orElseThrow();
        }
        String app = Files.readString(appR);
        Matcher own = Pattern.compile("package ([\\w.]+);").matcher(app);
        // The app's own package is added, so its R is also copied into OUT.
        if (own.find()) extra.add(own.group(1));
        // Runs after the library classes, so an extra package that equals a library package has
        // its R.java replaced by the app's.
        for (String pkg : extra) {
            write(out.resolve(pkg.replace('.', '/')).resolve("R.java"),
                    app.replaceFirst("package [\\w.]+;", "package " + pkg + ";").getBytes(StandardCharsets.UTF_8));
        }
    }
}
