/*
 * Checks the instrumenting agent end to end by starting child JVMs and matching what they print.
 * Each child runs the JUnit console launcher with the built agent jar, and `launch` and `run`
 * build and run that command. Stdout and stderr come back as one string with `\n` line endings.
 * `plainFailures` is filled once in the `@BeforeAll` step, which JUnit runs before any test, and
 * three tests read it. The other tests start their own child with `-D` options, a missing or
 * altered class, or another working directory.
 */
package check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the fixtures under src/test/java/fixtures in a child JVM that loads the built agent jar
 * beside the console launcher, as a user does, and checks what it prints.
 */
class TestInstrumenterIT {

    /**
     * Paths are made absolute because the children run in other working directories.
     */
    private static final Path TARGET = Path.of("target").toAbsolutePath();
    private static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();
    private static final String TEST_CLASSES = TARGET.resolve("test-classes").toString();

    /** FailuresTest's output with no options, which several tests read */
    private static String plainFailures;


    /**
     * Blocks until the child ends; a child that never exits hangs the test.
     */
    private static String run (final Path workDir, final List<String> command) throws Exception {
        // Merging stderr into stdout keeps messages from either stream in one string, in the order
        // they were printed.
        final Process process = new ProcessBuilder(command).directory(workDir.toFile()).redirectErrorStream(true).start();
        // Reading all output before waiting keeps the child from stalling on a full pipe buffer.
        final String output = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        // With line endings normalised, the expected strings below can use `\n` on every platform.
        return output.replace(System.lineSeparator(), "\n");
    }


    /** runs the console launcher under the agent on classPath, with the given -D options before it */
    private static String launch (final Path workDir, final String classPath, final String selected, final String... options) throws Exception {
        // The agent and the `-D` options come before the main class, so the child JVM reads them
        // as its own options.
        final List<String> command = new ArrayList<>(List.of(JAVA, "-javaagent:" + TARGET.resolve("check-agent.jar")));
        command.addAll(Arrays.asList(options));
        command.addAll(List.of(
            "-cp", TARGET.resolve("junit-platform-console-standalone.jar") + java.io.File.pathSeparator + classPath,
            "org.junit.platform.console.ConsoleLauncher", "--disable-banner", "--disable-ansi-colors", "--select-class", selected));
        return run(workDir, command);
    }


    private static String launchFailures (final String... options) throws Exception {
        return launch(TARGET, TEST_CLASSES, "fixtures.FailuresTest", options);
    }


    @BeforeAll
    static void launchFailuresWithoutOptions () throws Exception {
        plainFailures = launchFailures();
    }


    /** the stack frames printed under the failure line that starts with the given text */
    private static List<String> framesUnder (final String output, final String failureLine) {
        // If the line is absent, `indexOf` gives -1 and `substring` throws, so the test ends in an
        // exception instead of an assertion failure.
        final String afterLine = output.substring(output.indexOf("=> " + failureLine));
        // The line count is skipped because a message can span several lines: the `ToThePoints`
        // failure has two, so two lines are skipped before the frames. Frames end at the first
        // blank or less-indented line.
        return afterLine.lines().skip(failureLine.lines().count())
            .takeWhile(line -> line.startsWith("       ") && !line.isBlank())
            .map(String::strip)
            .collect(Collectors.toList());
    }


    @Test
    void failuresAreToThePointWithOnlyTheTestedFrames () throws Exception {
        final String output = plainFailures;
        for (String failure: List.of(
                "check.CheckThat$ToThePointEq: expected: <3> but was: <2>",
                "check.CheckThat$ToThePointEq: expected: <20> but was: <25>",
                "check.CheckThat$ToThePointEq: expected: <4> but was: <5>",
                "check.CheckThat$ToThePoints: expected: <1> but was: <2>\nnot true ==> expected: <true> but was: <false>",
                "check.CheckThat$NoClassFoundException: fixtures.Gone",
                "check.CheckThat$ToThePoint: java.lang.AssertionError: plain")) {
            final List<String> frames = framesUnder(output, failure);
            assertFalse(frames.isEmpty(), failure);
            // Every frame must belong to the fixture, so the JDK, JUnit and opentest4j frames must
            // all be gone.
            assertTrue(frames.stream().allMatch(frame -> frame.startsWith("fixtures.FailuresTest.")), failure + frames);
        }
        // The short failures carry no cause, so no `Caused by` section should appear.
        assertFalse(output.contains("Caused by"), output);
    }


    @Test
    void summaryIsOneLineUnlessFull () throws Exception {
        // Of 8 fixture tests, 1 passes, 6 fail and 1 is skipped.
        final String shortLine = "[1/8 test successful] [6/8 tests failed] [1/8 test skipped]\n";
        final String plain = plainFailures;
        assertTrue(plain.contains("\n" + shortLine), plain);
        assertFalse(plain.contains("tests found") || plain.contains("Test run finished"), plain);

        final String timed = launchFailures("-Dsummary=time");
        // `(?s)` lets `.` span lines, and `\Q…\E` makes the brackets in `shortLine` literal, so
        // the timing line must come right before the summary.
        assertTrue(timed.matches("(?s).*\nTest run finished after \\d+ ms\n\\Q" + shortLine + "\\E.*"), timed);

        final String full = launchFailures("-Dsummary=full");
        assertTrue(full.contains("[         8 tests found           ]"), full);
        assertFalse(full.contains(shortLine), full);
    }


    @Test
    void treeHidesTheEnginesAndOnRequestTheSuccesses () throws Exception {
        final String tree = plainFailures;
        assertFalse(tree.contains("JUnit Jupiter") || tree.contains("JUnit Vintage") || tree.contains("JUnit Platform Suite"), tree);
        // The fixture class hangs directly under the root because the engine nodes are hidden.
        assertTrue(tree.contains("└─ FailuresTest ✔\n   ├─ squares(int) ✔\n"), tree);
        assertTrue(tree.contains("passes() ✔"), tree);

        final String failedOnly = launchFailures("-Dchecks=hide-success");
        assertFalse(failedOnly.contains("passes()"), failedOnly);
        assertTrue(failedOnly.contains("adds() ✘ expected: <3> but was: <2>"), failedOnly);
    }


    @Test
    void errorsVerboseLeavesJUnitAsItIs () throws Exception {
        // The two settings are joined into one `checks` value with an underscore.
        final String output = launchFailures("-Dchecks=hide-success_and_errors-verbose");
        assertTrue(output.contains("=> org.opentest4j.AssertionFailedError: expected: <3> but was: <2>"), output);
        assertTrue(output.contains("├─ JUnit Jupiter ✔") && output.contains("passes() ✔"), output);
        // With errors-verbose, JUnit's boxed summary comes back.
        assertTrue(output.contains("[         6 tests failed          ]"), output);
        assertFalse(output.contains("CheckThat"), output);
    }


    @Test
    void aClassThatCannotBeLoadedGivesOneErrorLine () throws Exception {
        final String output = launch(TARGET, TEST_CLASSES, "fixtures.Absent");
        // An unloadable class gives one error line and an empty run, with no exception text.
        assertTrue(output.contains("\nError: Could not load class with name: fixtures.Absent\n"), output);
        assertTrue(output.contains("[All 0/0 tests successful]"), output);
        assertFalse(output.contains("Exception"), output);
    }


    @Test
    void aClassFromANewerJavacIsNamedInOneLine (@TempDir final Path classPath) throws Exception {
        final byte[] classFile = Files.readAllBytes(Path.of(TEST_CLASSES, "fixtures", "PassingTest.class"));
        // The class is made to look compiled by the next Java feature release after the running
        // one.
        final int newer = Runtime.version().feature() + 1;
        // Bytes 6 and 7 of a class file hold its big-endian major version, which is the feature
        // release plus 44. On Java 21, for example, `newer` is 22, so byte 6 becomes 0 and byte 7
        // becomes 66.
        classFile[6] = (byte) ((newer + 44) >> 8);
        classFile[7] = (byte) (newer + 44);
        Files.createDirectories(classPath.resolve("fixtures"));
        // The altered copy goes to a temporary class path, so the built test classes stay
        // unchanged.
        Files.write(classPath.resolve("fixtures").resolve("PassingTest.class"), classFile);

        final String output = launch(TARGET, classPath.toString(), "fixtures.PassingTest");
        assertTrue(output.contains("check.WrongJavaVersionError: Cannot use fixtures.PassingTest: it was compiled (javac) with Java %d but the current runtime (java) is Java %d\n"
            .formatted(newer, Runtime.version().feature())), output);
        // No `\tat ` means no stack trace was printed.
        assertFalse(output.contains("\tat "), output);
    }


    @Test
    void aFunctionalTestsSuiteRunsOnlyTheTestsWithSources () throws Exception {
        // The working directory is the test source root, so source files are found relative to it.
        // The nested `ElsewhereTest` is reported as a skipped functional test.
        final String output = launch(Path.of("src", "test", "java").toAbsolutePath(), TEST_CLASSES, "fixtures.SomeFunctionalTests");
        assertTrue(output.contains("PassingTest ✔\n      └─ passes() ✔"), output);
        assertFalse(output.contains("elsewhere()"), output);
        assertTrue(output.contains("[All 1/1 test successful]\n[Warning: 1 functional test skipped: fixtures.PassingTest.ElsewhereTest]\n"), output);
    }


    @Test
    void terminalProcessNameStartsWithTheParentJvm () throws Exception {
        // Runs without the agent or the launcher, straight from the main classes.
        final String output = run(TARGET, List.of(JAVA, "-cp", TARGET.resolve("classes").toString(), "check.GetTerminalProcessName"));
        // Only the first printed line is compared, and it must be exactly `java`.
        assertEquals("java", output.lines().findFirst().orElse(""), output);
    }
}
