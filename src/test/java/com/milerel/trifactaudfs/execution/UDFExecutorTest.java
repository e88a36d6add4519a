/*
 * Tests UDFExecutor and UDFUtil against small UDF classes. The tests cover how init arguments are
 * converted and counted, how rows are type-checked and widened, and that finish reaches the UDF.
 * Malformed UDFs and bad arguments close with code 1002, while a failure inside exec closes with
 * 1011. RecordingUDF keeps what it receives in static fields, so that state is shared across
 * tests.
 */
package com.milerel.trifactaudfs.execution;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.milerel.trifactaudfs.MilerelUDF;
import com.milerel.trifactaudfs.examples.ExampleConcatUDF;
import com.milerel.trifactaudfs.utils.UDFException;
import com.milerel.trifactaudfs.utils.UDFUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

public class UDFExecutorTest {
    private static final Logger LOG = LogManager.getLogger(UDFExecutorTest.class);

    /** Keeps what init was given and whether finish ran; exec returns its input. */
    public static class RecordingUDF implements MilerelUDF<Object> {
        /**
         * These fields are static because the executor creates the instance itself, and the tests
         * need to read what init received afterwards.
         */
        static List<Object> initArguments;
        static boolean finished;

        public void init(List<Object> initArguments) { RecordingUDF.initArguments = initArguments; }
        public Object exec(List<Object> inputData) { return inputData; }
        public void finish() { finished = true; }
        public Class[] inputSchema() {
            // These are five classes; with no initSchema, init arguments are converted by position
            // against them.
            return new Class[] {Long.class, Boolean.class, String.class, Double.class, Double.class};
        }
    }

    /** A raw UDF whose exec fails; the base of the malformed UDFs below. */
    public static class FailingUDF implements MilerelUDF {
        public void init(List initArguments) {}
        public Object exec(List inputData) throws IOException { throw new IOException("broken"); }
        public void finish() {}
        public Class[] inputSchema() { return new Class[0]; }
    }

    /**
     * This class has no no-argument constructor, so the executor cannot instantiate it.
     */
    public static class NoDefaultConstructorUDF extends FailingUDF {
        public NoDefaultConstructorUDF(String name) {}
    }

    /**
     * The extra exec overload gives two exec methods, and the test expects this to close with
     * 1002.
     */
    public static class TwoExecUDF extends FailingUDF {
        public Object exec(String input) { return input; }
    }

    /**
     * The two initSchema overloads likewise make the UDF malformed.
     */
    public static class TwoInitSchemaUDF extends FailingUDF {
        public Class[] initSchema() { return new Class[0]; }
        public Class[] initSchema(int count) { return new Class[count]; }
    }

    private static UDFExecutor executor(Class<? extends MilerelUDF> udfClass, String initArguments) {
        return new UDFExecutor(udfClass, new JSONArray(initArguments), LOG);
    }

    private static ArrayList<Object> row(String json) {
        return new ArrayList<Object>(new JSONArray(json).toList());
    }

    /**
     * Fails the test unless the call throws UDFException, and returns the close code of that
     * exception.
     */
    private static int closeCode(Executable call) {
        return assertThrows(UDFException.class, call).getCloseStatus().getCode();
    }

    @Test
    void initConvertsStringsToTheSchemaClasses() {
        // Each string is converted to the class at its position: "42" becomes 42L and "2.5"
        // becomes 2.5, and even the uppercase "TRUE" becomes true.
        executor(RecordingUDF.class, "[\"42\", \"TRUE\", \"s\", \"2.5\"]");
        assertEquals(List.of(42L, true, "s", 2.5), RecordingUDF.initArguments);
    }

    @Test
    void initArgumentCountRules() {
        // Without initSchema, fewer arguments than inputSchema classes pass and more never do
        executor(RecordingUDF.class, "[]");
        // Six arguments exceed the five inputSchema classes, so the executor closes with 1002.
        assertEquals(1002, closeCode(() -> executor(RecordingUDF.class, "[\"1\", \"true\", \"s\", \"1\", \"1\", \"1\"]")));
        // An initSchema asks for its count exactly
        assertEquals("a-b", executor(ExampleConcatUDF.class, "[\"-\"]").executeUDF(row("[\"a\", \"b\"]")));
        // ExampleConcatUDF's initSchema lists one class, so both zero and two arguments are
        // rejected.
        assertEquals(1002, closeCode(() -> executor(ExampleConcatUDF.class, "[]")));
        assertEquals(1002, closeCode(() -> executor(ExampleConcatUDF.class, "[\"-\", \"+\"]")));
    }

    @Test
    void executeWidensIntegersAndPassesNulls() {
        Object result = executor(RecordingUDF.class, "[]").executeUDF(row("[3, true, null, 4, 2.5]"));
        // 3 fills a Long slot as 3L, 4 fills a Double slot and widens to 4.0, and null passes
        // through unchanged.
        assertEquals(Arrays.asList(3L, true, null, 4.0, 2.5), result);
    }

    @Test
    void executeChecksCountAndTypes() {
        UDFExecutor concat = executor(ExampleConcatUDF.class, "[\"-\"]");
        // One value for two String inputs is rejected.
        assertEquals(1002, closeCode(() -> concat.executeUDF(row("[\"a\"]"))));
        // A number or a boolean where a String is expected is rejected, not converted.
        assertEquals(1002, closeCode(() -> concat.executeUDF(row("[3, \"b\"]"))));
        assertEquals(1002, closeCode(() -> concat.executeUDF(row("[true, \"b\"]"))));
    }

    @Test
    void finishReachesTheUdf() throws IOException {
        // Reset first, because the static flag may still be true from an earlier test.
        RecordingUDF.finished = false;
        executor(RecordingUDF.class, "[]").finish();
        assertTrue(RecordingUDF.finished);
    }

    @Test
    void outputSchemaIsTheTypeArgument() {
        assertArrayEquals(new Class[] {String.class}, UDFUtil.getOutputSchema(ExampleConcatUDF.class));
        // FailingUDF implements the raw interface with no type argument, so no output schema is
        // found.
        assertNull(UDFUtil.getOutputSchema(FailingUDF.class));
        Class notAUdf = String.class;
        // A class that is not a UDF closes with 1002; the raw Class variable lets it be passed.
        assertEquals(1002, closeCode(() -> UDFUtil.getOutputSchema(notAUdf)));
    }

    @Test
    void malformedUdfOrInitArgumentsCloseWithProtocolError() {
        // "forty" cannot convert to the Long in the first slot.
        assertEquals(1002, closeCode(() -> executor(RecordingUDF.class, "[\"forty\"]")));
        assertEquals(1002, closeCode(() -> executor(NoDefaultConstructorUDF.class, "[]")));
        assertEquals(1002, closeCode(() -> executor(TwoExecUDF.class, "[]")));
        assertEquals(1002, closeCode(() -> executor(TwoInitSchemaUDF.class, "[]")));
        assertEquals(1002, closeCode(() -> UDFUtil.getExecMethod(MilerelUDF.class)));
    }

    @Test
    void failureInsideExecClosesWithServerError() {
        UDFExecutor failing = executor(FailingUDF.class, "[]");
        // An IOException thrown inside exec closes with 1011 instead of the 1002 used for protocol
        // errors.
        assertEquals(1011, closeCode(() -> failing.executeUDF(new ArrayList<Object>())));
    }
}
