// Build step (run by maven-antrun): unpacks each AAR in a folder onto a class folder and writes the
// R class that its R.txt describes, since Maven puts no AAR on a class path and AARs carry no R.
import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class UnpackAars {

    /**
     * Takes three paths in order: the AAR folder, the class folder that receives every classes.jar
     * entry, and the source root for generated R files.
     */
    public static void main(String[] args) throws IOException {
        Path aars = Paths.get(args[0]);
        Path classes = Paths.get(args[1]);
        Path rSources = Paths.get(args[2]);
        if (!Files.isDirectory(aars)) {
            return;
        }
        try (var files = Files.list(aars)) {
            // The cast lets a for loop walk the stream so that IOException propagates; Files.list
            // has no fixed order, so when two AARs share a class path the last one unpacked wins.
            for (Path aar : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".aar"))::iterator) {
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    ZipEntry jar = zip.getEntry("classes.jar");
                    if (jar != null) {
                        unzip(zip.getInputStream(jar), classes);
                    }
                    // read gives an empty string for an absent entry, so an AAR lacking a manifest
                    // package or an R.txt is skipped here rather than failing.
                    String manifest = read(zip, "AndroidManifest.xml");
                    Matcher pkg = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                    String rTxt = read(zip, "R.txt");
                    if (pkg.find() && !rTxt.isBlank()) {
                        writeR(pkg.group(1), rTxt, rSources);
                    }
                }
            }
        }
    }

    private static String read(ZipFile zip, String name) throws IOException {
        ZipEntry entry = zip.getEntry(name);
        return entry == null ? "" : new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void unzip(InputStream in, Path dest) throws IOException {
        try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(in.readAllBytes()))) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                Path out = dest.resolve(e.getName()).normalize();
                // Directories are skipped because each file creates its own parents, and an entry
                // whose normalized path leaves dest, such as ../x, is dropped.
                if (e.isDirectory() || !out.startsWith(dest)) {
                    continue;
                }
                Files.createDirectories(out.getParent());
                Files.write(out, zin.readAllBytes());
            }
        }
    }

    // Lines read "int drawable name 0x7f010000" or "int[] styleable name { 0x1, 0x2 }".
    private static void writeR(String pkg, String rTxt, Path rSources) throws IOException {
        // LinkedHashMap keeps resource types in first-seen order, so the nested classes come out
        // in R.txt order.
        Map<String, StringBuilder> types = new LinkedHashMap<>();
        for (String line : rTxt.split("\n")) {
            // The limit of 4 keeps the array literal whole: the styleable line splits into int[],
            // styleable, name and { 0x1, 0x2 }, while shorter lines, such as blank ones, are
            // skipped.
            String[] f = line.trim().split(" ", 4);
            if (f.length == 4) {
                // The drawable example becomes public static int name = 0x7f010000; and an int[]
                // value is prefixed with new int[]; no field is final.
                types.computeIfAbsent(f[1], t -> new StringBuilder()).append("    public static ")
                        .append(f[0]).append(' ').append(f[2]).append(" = ")
                        .append(f[0].equals("int[]") ? "new int[] " + f[3] : f[3]).append(";\n");
            }
        }
        StringBuilder java = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        types.forEach((type, fields) -> java.append("  public static final class ").append(type)
                .append(" {\n").append(fields).append("  }\n"));
        // Package a.b lands at a/b/R.java under the source root, and another AAR with the same
        // package overwrites it.
        Path out = rSources.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(out.getParent());
        Files.writeString(out, java.append("}\n"));
    }
}
