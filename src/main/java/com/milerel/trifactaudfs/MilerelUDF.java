package com.milerel.trifactaudfs;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

/**
 * The interface that must be implemented by a user defined function.
 *
 * @param <OutputType> the data type of the return type of the UDF
 */
public interface MilerelUDF<OutputType> extends Serializable {
  /**
   * init the UDF with its input arguments.
   *
   * @param initArguments the arguments used to initialize the UDF
   */
  public void init(List<Object> initArguments);

  /**
   * executes the UDF on the given input data that matches the
   * input schema of the UDF
   *
   * @param inputData input data of the input schema
   * @return `OutputType` object holding the result of the UDF
   */
  public OutputType exec(List<Object> inputData) throws IOException;

  /**
   * This is where we can cleanup state or do any last minute logging or pushing
   * of data. Will be called once all the data is processed.
   */
  public void finish() throws IOException;
  /**
   * Should return the expected class of each argument passed to exec,
   * in argument order.
   */
  Class[] inputSchema();
}
