/*
 * Runs Main end to end in a separate JVM inside a fresh temporary folder, feeds its file prompt
 * through stdin, and checks what it prints and the files it leaves under ViolationInformation. The
 * one-time setup stores dir and programOutput, which the first four tests share and only read. The
 * failing-run test builds its own folder and runs Main again. Helpers rebuild the expected rows
 * and paths from the same arguments the input rows were made from, and runner calls runaql.py
 * directly so its output can be compared with what Main saved.
 */
package com.company;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the program as a user does, in a working folder holding the runaql.py stand-in, two
 * configs and two apks: x.apk and a.xml in the folder itself, apps/y.apk and cfg/b.xml below it.
 */
public class MainTest {
    /**
     * One temporary root serves the whole class; each workingFolder call makes a new subfolder of
     * it, and JUnit deletes the root after the last test.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static final String PROMPT = "Enter file path for .csv that contains original violations";
    /**
     * Twenty columns: the filled rows keep the first nine, replace c9 to c17 and carry note and
     * extra unchanged.
     */
    static final String HEADER = "id,apk,config1,config2,t1,t2,s1,s2,times,c9,c10,c11,c12,c13,c14,c15,c16,c17,note,extra";
    static File dir;
    static String programOutput;

    @BeforeClass
    public static void runTwoViolations() throws Exception {
        // The first input line names a file that does not exist, so Main has to prompt again
        // before reading violations.csv.
        dir = workingFolder();
        // Violation 2 swaps the configs of violation 1 and uses an apk in a subfolder, so the
        // expected names depend on the config and apk rather than on column position.
        write(dir, "violations.csv", HEADER + "\n" + row("1", "x.apk", "a.xml", "cfg/b.xml") + "\n"
                + row("2", "apps/y.apk", "cfg/b.xml", "a.xml") + "\n");
        programOutput = runMain(dir, "missing.csv\nviolations.csv\n");
    }

    @Test
    public void promptAsksAgainUntilTheFileExists() {
        assertTrue(programOutput, programOutput.startsWith(PROMPT + "\n\nCouldn't find file, try again\n"
                + PROMPT + "\nCurrently Generating for #1\nCurrently Generating for #2\n"));
    }

    /**
     * The timeout turns a hang in catchOutput into a failure instead of a stalled build.
     */
    @Test(timeout = 60000)
    public void runOutputsHoldTheRunnersOutputThenItsErrors() throws Exception {
        // Output files are named after the config's base name without its extension, so a.xml
        // gives a and cfg/b.xml gives b.
        assertEquals(runner("a.xml", "x.apk"), read(dir, outputFile("1", "a")));
        assertEquals(runner("cfg/b.xml", "x.apk"), read(dir, outputFile("1", "b")));
        assertEquals(runner("cfg/b.xml", "apps/y.apk"), read(dir, outputFile("2", "b")));
        assertEquals(runner("a.xml", "apps/y.apk"), read(dir, outputFile("2", "a")));
        Process both = new ProcessBuilder("python3", "-c", "import sys; sys.stderr.write('err\\n'); print('out')").start();
        // Expected shape: stdout, two newlines, the error header, then stderr. Python's print
        // supplies the newline after out.
        assertEquals("out\n\n\nError Messages from AQL:\nerr\n", Main.catchOutput(both));
        // More than a pipe holds goes to stderr before anything goes to stdout.
        Process loud = new ProcessBuilder("python3", "-c", "import sys; sys.stderr.write('err\\n' * 100000); print('out')").start();
        // At 4 bytes a line, 400,000 bytes of stderr are written before any stdout, so this passes
        // only if catchOutput drains stderr while stdout is still open.
        assertEquals("out\n\n\nError Messages from AQL:\n" + "err\n".repeat(100000), Main.catchOutput(loud));
    }

    @Test
    public void logsAreCopiesOfTheLogsTheirConfigsNamedForTheirApk() throws Exception {
        // Log copies are numbered by config column, while the source is the config's result folder
        // plus the apk name without .apk. For example, apps/y.apk under a.xml reads logs/a/y.log.
        assertEquals(read(dir, "logs/a/x.log"), read(dir, logFile("1", 1)));
        assertEquals(read(dir, "logs/b/x.log"), read(dir, logFile("1", 2)));
        assertEquals(read(dir, "logs/b/y.log"), read(dir, logFile("2", 1)));
        assertEquals(read(dir, "logs/a/y.log"), read(dir, logFile("2", 2)));
    }

    @Test
    public void filledCsvHoldsInputColumnsPathsPlaceholdersAndCarriedColumns() throws Exception {
        assertEquals(Arrays.asList(HEADER, filled(dir, "1", "x.apk", "a.xml", "cfg/b.xml", "a", "b"),
                filled(dir, "2", "apps/y.apk", "cfg/b.xml", "a.xml", "b", "a")), filledCsv(dir));
    }

    @Test
    public void aFailingRunDoesNotStopTheNextViolation() throws Exception {
        // A separate folder keeps this second run from overwriting the files the shared tests
        // read.
        File other = workingFolder();
        write(other, "v.csv", HEADER + "\n" + row("1", "gone.apk", "a.xml", "cfg/b.xml") + "\n"
                + row("2", "x.apk", "a.xml", "cfg/b.xml") + "\n");
        runMain(other, "v.csv\n");
        List<String> lines = filledCsv(other);
        // Header plus one line per violation. Only the line after gone.apk's is checked in full.
        assertEquals(3, lines.size());
        assertEquals(filled(other, "2", "x.apk", "a.xml", "cfg/b.xml", "a", "b"), lines.get(2));
        assertEquals(read(other, "logs/b/x.log"), read(other, logFile("2", 2)));
    }

    static File workingFolder() throws IOException {
        File folder = tmp.newFolder();
        // Relative to the test JVM's working directory, so the tests must run from the folder that
        // holds stubs.
        Files.copy(Paths.get("stubs/runaql.py"), folder.toPath().resolve("runaql.py"), StandardCopyOption.REPLACE_EXISTING);
        write(folder, "a.xml", config("ToolA", "1.0", "logs/a"));
        write(folder, "cfg/b.xml", config("ToolB", "2.3", "logs/b"));
        write(folder, "x.apk", "apk x");
        write(folder, "apps/y.apk", "apk y, a bigger one");
        return folder;
    }

    static String config(String tool, String version, String logFolder) {
        return "<config>\n<tool name=\"" + tool + "\" version=\"" + version + "\">\n"
                + "<result>" + logFolder + "/%APP_APK_FILENAME%.log</result>\n</tool>\n</config>\n";
    }

    static String inputColumns(String id, String apk, String config1, String config2) {
        // The nine columns Main copies unchanged; 3 fills the times column.
        return id + "," + apk + "," + config1 + "," + config2 + ",T1,T2,S1,S2,3";
    }

    static String row(String id, String apk, String config1, String config2) {
        return inputColumns(id, apk, config1, config2) + ",d9,d10,d11,d12,d13,d14,d15,d16,d17,keep" + id + ",more" + id;
    }

    static String filled(File folder, String id, String apk, String config1, String config2, String name1, String name2) throws IOException {
        // Output paths are expected absolute and canonical, while log paths stay relative to the
        // working folder.
        String outputs = folder.getCanonicalPath() + "/";
        return inputColumns(id, apk, config1, config2) + "," + logFile(id, 1) + "," + logFile(id, 2) + ","
                + outputs + outputFile(id, name1) + "," + outputs + outputFile(id, name2)
                + ",BLANK,BLANK,FALSE,NA,BLANK,keep" + id + ",more" + id;
    }

    static String logFile(String id, int config) {
        return "ViolationInformation/outputs/violation_" + id + "/logfile/config_" + config + "logfile.txt";
    }

    static String outputFile(String id, String configName) {
        return "ViolationInformation/outputs/violation_" + id + "/outputs/" + configName + "_aql_output.txt";
    }

    static List<String> filledCsv(File folder) throws IOException {
        return Files.readAllLines(folder.toPath().resolve("ViolationInformation/csvfile/originals_filled.csv"));
    }

    /** What the runner prints for one config and apk, followed by the empty error part. */
    static String runner(String config, String apk) throws Exception {
        // Uses the shared dir, so it is only valid after runTwoViolations has set it.
        Process run = new ProcessBuilder("python3", "runaql.py", config, apk, "-f").directory(dir).start();
        String out = new String(run.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        run.waitFor();
        // Stops two empty strings from passing as equal: the runner's output must at least name
        // the apk.
        assertTrue(out, out.contains(apk));
        // Adds what catchOutput appends when stderr is empty.
        return out + "\n\nError Messages from AQL:\n";
    }

    static String runMain(File folder, String input) throws Exception {
        // Starts Main on the same Java installation and compiled classes that run the tests.
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        String classes = Paths.get(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        // Merging stderr into stdout puts any stack trace from Main into the returned text, where
        // a failing assertion shows it.
        Process main = new ProcessBuilder(java, "-cp", classes, "com.company.Main").directory(folder).redirectErrorStream(true).start();
        // Closing stdin after the given lines gives Main end of input instead of leaving it
        // waiting.
        try (OutputStream in = main.getOutputStream()) {
            in.write(input.getBytes(StandardCharsets.UTF_8));
        }
        // Reading to the end before waitFor keeps Main from blocking on a full output pipe.
        String out = new String(main.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        main.waitFor();
        return out;
    }

    static void write(File folder, String name, String text) throws IOException {
        Path path = folder.toPath().resolve(name);
        // Creates subfolders such as cfg and apps before writing files into them.
        Files.createDirectories(path.getParent());
        Files.write(path, text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(File folder, String name) throws IOException {
        return new String(Files.readAllBytes(folder.toPath().resolve(name)), StandardCharsets.UTF_8);
    }
}
