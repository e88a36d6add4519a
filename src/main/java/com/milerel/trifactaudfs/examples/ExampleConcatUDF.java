/*
 * Joins the two String inputs of each row with the separator that init stores, and counts the rows
 * as it goes so that finish can print the total. init must run before exec, because exec reads the
 * stored separator.
 */
package com.milerel.trifactaudfs.examples;

import com.milerel.trifactaudfs.MilerelUDF;

import java.util.List;

/**
 * Example UDF that joins its two String inputs with the separator given as its one init argument.
 */
public class ExampleConcatUDF implements MilerelUDF<String> {
    private static final long serialVersionUID = 1L;

    private String _separator = null;
    private long _rows = 0;

    public Class[] initSchema() {
        return new Class[] {String.class};
    }

    @Override
    public void init(List<Object> initArguments) {
        _separator = (String) initArguments.get(0);
    }

    @Override
    public String exec(List<Object> inputData) {
        ++_rows;
        // With separator "-" and inputs "a" and "b", this returns "a-b", which is the result the
        // executor test expects.
        return inputData.get(0) + _separator + inputData.get(1);
    }

    @Override
    public void finish() {
        System.out.println("Joined " + _rows + " rows");
    }

    @Override
    public Class[] inputSchema() {
        return new Class[] {String.class, String.class};
    }
}
