/*
 * Tests the connector generator end to end by copying the kit's templates, resources, xml and
 * configuration folders into a temporary folder, then running the compiled generator class in a
 * separate JVM with that folder as its working directory. One test checks that a long name and a
 * short code yield well-formed files with no leftover "@{" text, a renamed SOA project, a
 * rewritten bundle and a log line. The other checks that bad arguments print an error with the
 * usage and write nothing.
 */
package oracle.iam.connectors.genericws.buildutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs GenerateWSConnector as build-connector.sh does, in a fresh copy of the kit.
 */
public class GenerateWSConnectorTest {

    /**
     * JUnit creates a fresh folder before each test and deletes it afterwards, so the two tests
     * never see each other's files.
     */
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    @Test
    public void generatesTheConnectorFilesFromTheKit() throws Exception {
        Path kit = copyKit();
        String output = run(kit, "Google Apps", "gap");
        assertTrue(output, output.contains("created successfully"));

        // The short code is given as "gap" but expected upper-cased, as in GAP and UD_GAP_USR.
        assertGenerated(kit.resolve("xml/GAP-ConnectorConfig.xml"), "Google Apps", "UD_GAP_USR");
        assertGenerated(kit.resolve("configuration/GAP-CI.xml"), "Google Apps",
                "xml/GAP-ConnectorConfig.xml", "resources/GAPWS.properties");
        Path project = kit.resolve("soa/project/GoogleAppsWSConnector");
        assertGenerated(project.resolve("composite.xml"), "name=\"GoogleAppsWSConnector\"");
        assertGenerated(project.resolve("GoogleAppsWSConnector.jpr"), "v=\"GoogleAppsWSConnector\"");
        // The project file must be renamed, not copied beside the template one.
        assertFalse(Files.exists(project.resolve("OIMWSConnector.jpr")));

        String bundle = Files.readString(kit.resolve("resources/GAPWS.properties"));
        assertTrue(bundle, bundle.contains("global.udf.UD_GAP_USR_USERID=") && bundle.contains("Google-Apps"));
        assertFalse(bundle, bundle.contains("_WS") || bundle.contains("Web-Service-User"));

        assertTrue(Files.readString(kit.resolve("test.log")).contains("INFO: WS Connector Long Code :: Google Apps"));
    }

    @Test
    public void wrongArgumentsPrintTheUsageAndWriteNothing() throws Exception {
        Path kit = copyKit();
        // The sets cover a missing short code, a five-character code, a code with a space and a
        // three-word long name.
        List<String[]> wrongArguments = Arrays.asList(new String[] { "Google Apps" },
                new String[] { "Google Apps", "GAPXX" }, new String[] { "Google Apps", "G P" },
                new String[] { "Google Apps Ltd", "GAP" });
        for (String[] arguments : wrongArguments) {
            String output = run(kit, arguments);
            assertTrue(output, output.contains("ERROR : ") && output.contains("Usage : build-connector.sh/bat"));
        }
        // All four runs share one kit, so these checks prove that none of them wrote anything.
        assertEquals(Arrays.asList(".gitkeep"), Arrays.asList(kit.resolve("xml").toFile().list()));
        assertEquals(Arrays.asList(".gitkeep"), Arrays.asList(kit.resolve("configuration").toFile().list()));
        assertEquals(Arrays.asList("GenericWS.properties"), Arrays.asList(kit.resolve("resources").toFile().list()));
        assertFalse(Files.exists(kit.resolve("soa")));
    }

    private Path copyKit() throws IOException {
        Path kit = temporaryFolder.getRoot().toPath();
        for (String folder : new String[] { "templates", "resources", "xml", "configuration" }) {
            // Files.walk yields each directory before its contents, so every parent exists before
            // its files are copied into it. The folders are read relative to the test's working
            // directory.
            try (Stream<Path> paths = Files.walk(Paths.get(folder))) {
                for (Path path : (Iterable<Path>) paths::iterator) {
                    Files.copy(path, kit.resolve(path.toString()));
                }
            }
        }
        return kit;
    }

    private static String run(Path kit, String... arguments) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dgenericws.log.file=" + kit.resolve("test.log"),
                "-cp", new File("target/classes").getAbsolutePath(), GenerateWSConnector.class.getName()));
        command.addAll(Arrays.asList(arguments));
        // Merging stderr into stdout captures the error text, and reading to the end before
        // waitFor keeps the child from blocking on a full pipe.
        Process process = new ProcessBuilder(command).directory(kit.toFile()).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return output;
    }

    private static void assertGenerated(Path file, String... expected) throws Exception {
        // Parsing throws if the file is not well-formed XML; the parsed document itself is
        // discarded.
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile());
        String content = Files.readString(file);
        assertFalse(content, content.contains("@{"));
        for (String text : expected) {
            assertTrue(file + " lacks " + text, content.contains(text));
        }
    }
}
