package com.milerel.trifactaudfs.examples;

import com.milerel.trifactaudfs.MilerelUDF;
import com.milerel.trifactaudfs.execution.UDFExecutor;
import com.milerel.trifactaudfs.utils.UDFException;
import com.milerel.trifactaudfs.utils.UDFUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.json.JSONArray;

/**
 * Plays the part of the host service that runs a UDF for a client: each line of standard input is
 * one row, a JSON array, and each result is printed on a line of its own. A UDFException ends the
 * run with its close status, as the service would close the session with it.
 */
public class UDFRunner {

    public static void main(String[] args) throws Exception {
        // Exit 2 marks a usage error, and exit 1 a session closed by a UDFException.
        if (args.length != 2) {
            System.err.println("Usage: UDFRunner <UDF class name> <init arguments as one JSON array>");
            System.exit(2);
        }
        try {
            // An unknown class name throws ClassNotFoundException, which is no UDFException, so it
            // leaves main uncaught.
            Class<? extends MilerelUDF> udfClass = (Class<? extends MilerelUDF>) Class.forName(args[0]);
            Class[] outputSchema = UDFUtil.getOutputSchema(udfClass);
            // A UDF declared without a type argument has no output schema, so null is printed as
            // "unknown".
            System.out.println("Output type: " + (outputSchema == null ? "unknown" : outputSchema[0].getName()));

            UDFExecutor executor = new UDFExecutor(udfClass, new JSONArray(args[1]), LogManager.getLogger(UDFRunner.class));
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                // Each line must be a whole JSON array; the list is copied into an ArrayList
                // before it is passed to the executor.
                System.out.println(executor.executeUDF(new ArrayList<Object>(new JSONArray(line).toList())));
            }
            // This runs only once standard input ends; a UDFException skips it.
            executor.finish();
        } catch (UDFException ex) {
            System.err.println("Closed with " + ex.getCloseStatus().getCode() + ": " + ex.getCloseStatus().getReason());
            System.exit(1);
        }
    }
}
