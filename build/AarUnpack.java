import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.tools.ToolProvider;

/**
 * Build tool, run by the pom. Maven puts no AAR on a class path, so this unpacks each AAR's
 * classes.jar and libs/*.jar into a class folder and compiles a non-final R class for each AAR
 * from its R.txt. Usage: AarUnpack AAR_FOLDER CLASS_FOLDER [AAR_FOLDER_TO_LEAVE_OUT]
 */
public class AarUnpack {
    /**
     * Matches the first package attribute in the manifest text; group 1 is the text between the
     * quotes, e.g. com.example.lib for package="com.example.lib".
     */
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        Path out = Paths.get(args[1]);
        Path marker = out.resolve(".aars-unpacked");
        // Once only: a later build must not put a library's class back over the project's own.
        if (Files.exists(marker)) {
            return;
        }
        // Names are matched exactly against file names in the first folder; a missing third folder
        // or argument gives an empty list.
        List<String> leaveOut = args.length > 2 ? names(Paths.get(args[2])) : Collections.emptyList();
        // R sources go beside the class folder, not inside it: target/classes gives
        // target/classes-aar-r.
        Path sources = out.resolveSibling(out.getFileName() + "-aar-r");
        List<String> rFiles = new ArrayList<>();
        for (String name : names(Paths.get(args[0]))) {
            if (!name.endsWith(".aar") || leaveOut.contains(name)) {
                continue;
            }
            String pkg = null;
            String rText = null;
            try (ZipFile aar = new ZipFile(Paths.get(args[0], name).toFile())) {
                // Entries can come in any order, so the package and R.txt are gathered over the
                // whole loop and used only after it.
                for (ZipEntry entry : Collections.list(aar.entries())) {
                    String entryName = entry.getName();
                    if (entryName.equals("classes.jar") || (entryName.startsWith("libs/") && entryName.endsWith(".jar"))) {
                        // unjar never overwrites, so with names sorted the first AAR to supply a
                        // class file keeps it.
                        unjar(aar.getInputStream(entry), out);
                    } else if (entryName.equals("AndroidManifest.xml")) {
                        Matcher m = PACKAGE.matcher(read(aar.getInputStream(entry)));
                        pkg = m.find() ? m.group(1) : null;
                    } else if (entryName.equals("R.txt")) {
                        rText = read(aar.getInputStream(entry));
                    }
                }
            }
            // An AAR with no package, no R.txt, or an R.txt of only whitespace gets no R class.
            if (pkg != null && rText != null && !rText.isBlank()) {
                Path file = sources.resolve(pkg.replace('.', '/')).resolve("R.java");
                Files.createDirectories(file.getParent());
                Files.writeString(file, rClass(pkg, rText));
                rFiles.add(file.toString());
            }
        }
        if (!rFiles.isEmpty()) {
            // -proc:none stops annotation processors from running on the generated sources; -d
            // writes the R classes straight into the class folder.
            List<String> javac = new ArrayList<>(List.of("-nowarn", "-proc:none", "-d", out.toString()));
            javac.addAll(rFiles);
            // run returns 0 on success; any other result stops before the marker is written, so
            // the next build tries again.
            if (ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0) {
                throw new IllegalStateException("R classes did not compile");
            }
        }
        // The class folder may not exist yet if no AAR held a jar, and the marker needs it.
        Files.createDirectories(out);
        Files.createFile(marker);
    }

    private static List<String> names(Path folder) throws Exception {
        List<String> names = new ArrayList<>();
        // A missing folder yields an empty list rather than an error.
        if (Files.isDirectory(folder)) {
            try (DirectoryStream<Path> entries = Files.newDirectoryStream(folder)) {
                for (Path p : entries) {
                    names.add(p.getFileName().toString());
                }
            }
        }
        // Sorting fixes the order AARs are unpacked in, and so which copy of a shared class file
        // wins.
        Collections.sort(names);
        return names;
    }

    private static String read(InputStream in) throws Exception {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void unjar(InputStream jar, Path out) throws Exception {
        ZipInputStream zip = new ZipInputStream(jar);
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
            // normalize folds .. segments, so a name like ../x resolves outside out and fails the
            // startsWith check below.
            Path target = out.resolve(entry.getName()).normalize();
            if (entry.isDirectory() || !target.startsWith(out) || Files.exists(target)
                    || entry.getName().equals("META-INF/MANIFEST.MF")) {
                continue;
            }
            Files.createDirectories(target.getParent());
            // On a ZipInputStream, readAllBytes reads only the current entry, up to its end.
            Files.write(target, zip.readAllBytes());
        }
    }

    /** R.txt lines read "int TYPE NAME VALUE" or "int[] styleable NAME { V, V }". */
    private static String rClass(String pkg, String rText) {
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : rText.split("\n")) {
            // Limit 4 keeps everything after the name as the value, so "int[] styleable Foo { 0x1,
            // 0x2 }" keeps "{ 0x1, 0x2 }" whole; blank or short lines give fewer than 4 parts and
            // are skipped.
            String[] parts = line.trim().split(" ", 4);
            if (parts.length < 4) {
                continue;
            }
            // Fields are grouped by the second word, so "int string title 0x7f010001" adds "public
            // static int title = 0x7f010001;" to nested class string.
            types.computeIfAbsent(parts[1], t -> new StringBuilder())
                    .append("    public static ").append(parts[0]).append(' ').append(parts[2])
                    .append(" = ").append(parts[3]).append(";\n");
        }
        StringBuilder java = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        // TreeMap orders the nested classes by type name, attr before string, while fields keep
        // their R.txt order.
        types.forEach((type, fields) -> java.append("  public static final class ").append(type)
                .append(" {\n").append(fields).append("  }\n"));
        return java.append("}\n").toString();
    }
}
