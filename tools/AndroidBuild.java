import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * The Android part of the build, run by Maven at generate-sources in the project's root, with the android-all jar
 * and its coordinates: unpacks the AARs' classes into target/classes (test-only AARs: target/test-classes), runs
 * aapt over src/main/res and the AARs' res (R classes into target/classes, target/resources.apk for Robolectric),
 * lists kotlinc's sources and writes Robolectric's config.
 */
public class AndroidBuild {
	static final java.nio.charset.Charset ISO = java.nio.charset.StandardCharsets.ISO_8859_1;
	static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk", GEN = "target/generated-sources/r/";
	static final Map<String, String> services = new TreeMap<>(), macros = new HashMap<>();
	static final Set<String> rReads = new HashSet<>();

	public static void main(String[] args) throws Exception {
		// The rebuild runs when any listed input is newer than target/resources.apk; while that
		// file is missing, newest gives 0, so it always runs. The list includes tools, so editing
		// this class triggers it too.
		if (newest("pom.xml", "tools", "target/aars-main.txt", "target/aars-test.txt", "src/main/AndroidManifest.xml", "src/main/res", "src/main/assets")
				> newest("target/resources.apk")) aars(args);
		// kotlinc compiles the files listed; its source directory holds only a marker (it skips a tree with no .kt)
		Set<String> excludes = new HashSet<>();
		// Every <exclude> anywhere in pom.xml counts. Each is compared with the path relative to
		// its root, for example com/x/Foo.java.
		Matcher m = Pattern.compile("<exclude>([^<]+)</exclude>").matcher(Files.readString(Paths.get("pom.xml")));
		while (m.find()) excludes.add(m.group(1));
		StringBuilder list = new StringBuilder();
		for (Path root : List.of(Paths.get("src/main/java"), Paths.get("stubs"))) {
			for (Path p : files(root)) {
				if (p.toString().matches(".*\\.(kt|java)") && !excludes.contains(root.relativize(p).toString())) list.append(p.toAbsolutePath() + "\n");
			}
		}
		write("target/kotlin-sources.txt", list);
		write("target/kotlin-src/Sources.kt", "// kotlinc compiles the files listed in target/kotlin-sources.txt\n");
		String base = Paths.get("").toAbsolutePath() + "/";
		write("target/test-classes/com/android/tools/test_config.properties", "android_merged_manifest=" + base + "src/main/AndroidManifest.xml\n"
				+ "android_merged_assets=" + base + "src/main/assets\nandroid_resource_apk=" + base + "target/resources.apk\n"
				+ "android_custom_package=com.altero.pugpigbolt\n");
		// Colons in the coordinates are escaped because a properties key would otherwise end at
		// the first ':'.
		write("target/test-classes/robolectric-deps.properties", args[1].replace(":", "\\:") + "=" + args[0] + "\n");
	}

	/** Unpacks the AARs and runs aapt (skipped while target/resources.apk is newer than everything they read). */
	static void aars(String[] args) throws Exception {
		List<String> main = lines("target/aars-main.txt"), test = lines("target/aars-test.txt"), packages = new ArrayList<>();
		// An AAR named in both lists is unpacked only into target/classes.
		test.removeAll(main);
		// Only files are removed, so empty folders stay behind.
		delete("target/res");
		List<String> res = new ArrayList<>(List.of(copyRes(Paths.get("src/main/res"), "target/res/app")));
		for (String aar : main) {
			try (ZipFile zip = new ZipFile(aar)) {
				unpack(zip, "target/classes/");
				String dir = "target/res/" + Paths.get(aar).getFileName();
				for (ZipEntry e : Collections.list(zip.entries())) {
					// substring(3) keeps the slash, so res/values/a.xml is written to
					// dir/values/a.xml.
					if (e.getName().startsWith("res/") && !e.isDirectory()) write(dir + e.getName().substring(3), zip.getInputStream(e).readAllBytes());
				}
				// copyRes reads and rewrites the same folder. This works because files() collects
				// the whole list before any write.
				if (Files.isDirectory(Paths.get(dir))) res.add(copyRes(Paths.get(dir), dir));
				// Every main AAR must contain an AndroidManifest.xml entry.
				Matcher m = Pattern.compile("package=\"([^\"]+)").matcher(new String(zip.getInputStream(zip.getEntry("AndroidManifest.xml")).readAllBytes()));
				if (m.find()) packages.add(m.group(1));
			}
		}
		for (String aar : test) {
			try (ZipFile zip = new ZipFile(aar)) {
				unpack(zip, "target/test-classes/");
			}
		}
		// This is written only after every unpack, so each service file holds the lines from all
		// jars.
		for (Map.Entry<String, String> e : services.entrySet()) write("target/classes/META-INF/services/" + e.getKey(), e.getValue());
		for (String dir : res) {
			for (Path p : files(Paths.get(dir))) {
				// ISO-8859-1 maps each byte to one char and back, so UTF-8 text and binary files
				// pass through unchanged.
				String s = Files.readString(p, ISO), t = s;
				while (t.contains("@macro/")) t = Pattern.compile("@macro/([\\w.]+)").matcher(t).replaceAll(m -> macros.get(m.group(1)));
				if (!t.equals(s)) write(p.toString(), t.getBytes(ISO));
			}
		}
		// R for the app and for each library package whose classes read their own R, compiled here into target/classes
		packages.removeIf(pkg -> rReads.stream().noneMatch(r -> r.endsWith(pkg.replace('.', '/'))));
		delete(GEN);
		Files.createDirectories(Paths.get(GEN));
		List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
				"-I", supplement(args[0]), "-I", FRAMEWORK, "-A", "src/main/assets", "-J", GEN, "-F", "target/resources.apk",
				"--extra-packages", String.join(":", packages)));
		for (String dir : res) cmd.addAll(List.of("-S", dir));
		run(cmd);
		List<String> javac = new ArrayList<>(List.of("-d", "target/classes", "-nowarn", "-implicit:none"));
		for (Path p : files(Paths.get(GEN))) javac.add(p.toString());
		// javac runs in-process with -implicit:none, so only the generated R sources produce class
		// files.
		if (javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0) throw new IllegalStateException("javac R failed");
	}

	/** Unpacks an AAR's classes.jar and libs/*.jar, merging META-INF/services; notes which packages' R they read. */
	static void unpack(ZipFile aar, String dir) throws Exception {
		for (ZipEntry jarEntry : Collections.list(aar.entries())) {
			// Only code jars are read here; res and the manifest are handled by aars.
			if (!jarEntry.getName().matches("classes\\.jar|libs/.*\\.jar")) continue;
			ZipInputStream jar = new ZipInputStream(aar.getInputStream(jarEntry));
			for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
				String name = e.getName();
				// On a ZipInputStream this reads only the current entry.
				byte[] bytes = jar.readAllBytes();
				if (name.startsWith("META-INF/services/")) {
					// 18 is the length of "META-INF/services/". The added newline keeps lines from
					// different jars apart.
					services.merge(name.substring(18), new String(bytes) + "\n", String::concat);
				} else if (!e.isDirectory() && !name.endsWith("module-info.class") && !name.equals("META-INF/MANIFEST.MF")) {
					// Class bytes are scanned as text for constant-pool names such as
					// com/foo/R$string, which records com/foo; only .class entries are used.
					Matcher m = Pattern.compile("([\\w/]+)/R\\$").matcher(new String(bytes, ISO));
					while (name.endsWith(".class") && m.find()) rReads.add(m.group(1));
					write(dir + name, bytes);
				}
			}
		}
	}

	/**
	 * Copies a res folder to dir, rewriting what only aapt2 reads: res/navigation goes to res/xml with an alias (so
	 * R.navigation.x stays), <id> becomes <item type="id">, percent dimens fractions, format= goes from android:
	 * attrs, a forward @id/ becomes @+id/ outside values; <macro>s are kept to be inlined.
	 */
	static String copyRes(Path from, String dir) throws Exception {
		StringBuilder aliases = new StringBuilder();
		for (Path p : files(from)) {
			String rel = from.relativize(p).toString(), s = Files.readString(p, ISO);
			if (rel.startsWith("navigation")) {
				String graph = p.getFileName().toString().replace(".xml", "");
				// Example: navigation/main.xml becomes xml/main.xml plus an item navigation main
				// that points to @xml/main.
				aliases.append("<item type=\"navigation\" name=\"" + graph + "\">@xml/" + graph + "</item>\n");
				rel = rel.replaceFirst("navigation", "xml");
			}
			if (rel.startsWith("values") && rel.endsWith(".xml")) {
				Matcher m = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>").matcher(s);
				while (m.find()) macros.put(m.group(1), m.group(2));
				// After the find loop, replaceAll resets the matcher and removes each <macro>.
				s = m.replaceAll("").replaceAll("<id name=(\"[^\"]+\")\\s*/>", "<item type=\"id\" name=$1/>")
						.replaceAll("<dimen name=(\"[^\"]+\")>([^<]*%)</dimen>", "<item name=$1 type=\"dimen\" format=\"fraction\">$2</item>")
						.replaceAll("<attr format=\"[^\"]*\" name=(\"android:[^\"]+\")", "<attr name=$1")
						.replaceAll("(<attr name=\"android:[^\"]+\") format=\"[^\"]*\"", "$1");
			} else if (rel.endsWith(".xml")) {
				s = s.replace("\"@id/", "\"@+id/");
			}
			write(dir + "/" + rel, s.getBytes(ISO));
		}
		if (aliases.length() > 0) write(dir + "/values/navigation_aliases.xml", "<resources>\n" + aliases + "</resources>\n");
		return dir;
	}

	/**
	 * framework-res.apk is API 29: attr/lStar and the color/system_accent and _neutral tones that the libraries name come
	 * from a small package "android" that holds them under their API 35 ids (read from android.R in android-all).
	 */
	static String supplement(String androidAll) throws Exception {
		String dir = "target/android-supplement/", values = "<resources>\n<attr name=\"lStar\" format=\"float\"/>\n";
		try (java.net.URLClassLoader loader = new java.net.URLClassLoader(new java.net.URL[] {Paths.get(androidAll).toUri().toURL()}, null)) {
			values += String.format("<public type=\"attr\" name=\"lStar\" id=\"0x%08x\"/>\n", loader.loadClass("android.R$attr").getField("lStar").getInt(null));
			for (java.lang.reflect.Field f : loader.loadClass("android.R$color").getFields()) {
				if (!f.getName().matches("system_(accent|neutral)\\d_\\d+")) continue;
				// Only the id matters here; #000 is just a value for aapt to accept.
				values += String.format("<color name=\"%1$s\">#000</color><public type=\"color\" name=\"%1$s\" id=\"0x%2$08x\"/>\n", f.getName(), f.getInt(null));
			}
		}
		write(dir + "res/values/values.xml", values + "</resources>\n");
		write(dir + "AndroidManifest.xml", "<manifest package=\"android\"/>\n");
		run(List.of("aapt", "package", "-f", "-x", "-M", dir + "AndroidManifest.xml", "-S", dir + "res", "-I", FRAMEWORK, "-F", dir + "android.apk"));
		return dir + "android.apk";
	}

	static List<String> lines(String file) throws Exception {
		String s = Files.readString(Paths.get(file)).trim();
		// The file holds one path-separator-joined list. An empty file gives an empty list, and
		// the list is mutable so removeAll works.
		return new ArrayList<>(s.isEmpty() ? List.of() : List.of(s.split(java.io.File.pathSeparator)));
	}

	static List<Path> files(Path dir) throws Exception {
		if (!Files.isDirectory(dir)) return List.of();
		try (Stream<Path> walk = Files.walk(dir)) {
			// Sorting keeps the order of the -S folders and the source list the same from run to
			// run.
			return walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
		}
	}

	static void write(String file, Object content) throws Exception {
		Files.createDirectories(Paths.get(file).getParent());
		Files.write(Paths.get(file), content instanceof byte[] ? (byte[]) content : content.toString().getBytes());
	}

	/** The last change to the given files and folders (a file removed counts as a change to its folder). */
	static long newest(String... paths) throws Exception {
		long newest = 0;
		for (String path : paths) {
			if (!Files.exists(Paths.get(path))) continue;
			try (Stream<Path> walk = Files.walk(Paths.get(path))) {
				newest = Math.max(newest, walk.mapToLong(p -> p.toFile().lastModified()).max().orElse(0));
			}
		}
		return newest;
	}

	static void delete(String dir) throws Exception {
		for (Path p : files(Paths.get(dir))) Files.delete(p);
	}

	/** Runs a command; if it fails, prints its output (less aapt's warnings) and stops the build. */
	static void run(List<String> cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// Output is read before waitFor so a full pipe cannot block the process.
		String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() == 0) return;
		System.err.println(out.replaceAll("(?m)^ResourceType W .*\n", ""));
		throw new IllegalStateException(String.join(" ", cmd.subList(0, 2)) + " failed");
	}
}
