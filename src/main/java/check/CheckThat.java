package check;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.opentest4j.AssertionFailedError;
import org.opentest4j.MultipleFailuresError;

/**
 * The short failures that the catch added by TestInstrumenter.addCatch throws in place of a test
 * method's Error: the same failure told to the point, with only the tested code's stack frames
 * and no cause chain behind it.
 */
public class CheckThat {

    /**
     * Frames from classes starting with these are dropped; the dot keeps a tested package such as
     * javafoo, and javax. needs its own entry since it does not start with java.
     */
    private static final String[] FOREIGN_FRAME_PREFIXES = {
        "java.", "javax.", "jdk.", "sun.", "com.sun.", "org.junit.", "junit.", "org.opentest4j." };


    private static StackTraceElement[] testedCodeFrames (final Throwable original) {
        return Arrays.stream(original.getStackTrace())
            .filter(frame -> Arrays.stream(FOREIGN_FRAME_PREFIXES).noneMatch(frame.getClassName()::startsWith))
            .toArray(StackTraceElement[]::new);
    }


    public static class ToThePointEq extends AssertionFailedError {
        public ToThePointEq (final AssertionFailedError e) {
            // Expected and actual are kept, not just the message, so the replacement still carries
            // them as values.
            super(e.getMessage(), e.getExpected(), e.getActual());
            setStackTrace(testedCodeFrames(e));
        }
    }


    public static class ToThePoints extends AssertionError {
        public ToThePoints (final MultipleFailuresError e) {
            // One line per inner failure, e.g. "expected: <1> but was: <2>" then "not true ==>
            // ...", with no heading of its own.
            super(e.getFailures().stream().map(Throwable::getMessage).collect(Collectors.joining(System.lineSeparator())));
            setStackTrace(testedCodeFrames(e));
        }
    }


    public static class NoClassFoundException extends RuntimeException {
        public NoClassFoundException (final NoClassDefFoundError e) {
            // The JVM names a class with slashes, so fixtures/Gone prints as fixtures.Gone.
            super(e.getMessage().replace('/', '.'));
            setStackTrace(testedCodeFrames(e));
        }
    }


    public static class ToThePoint extends RuntimeException {
        public ToThePoint (final Error e) {
            // toString keeps the original type in the message, e.g. "java.lang.AssertionError:
            // plain".
            super(e.toString());
            setStackTrace(testedCodeFrames(e));
        }
    }
}
