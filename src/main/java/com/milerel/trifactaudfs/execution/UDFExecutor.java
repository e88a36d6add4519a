/*
 * Drives one MilerelUDF instance through its life cycle: the constructor builds and initializes it
 * by reflection, executeUDF checks and coerces each call's arguments against inputSchema before
 * invoking the resolved exec method, and finish passes straight through to the UDF. Failures from
 * either phase are logged and turned into a UDFException. Its CloseStatus is a protocol error when
 * the cause is an IllegalArgumentException and a server error otherwise. The constructor must
 * complete before executeUDF or finish is called, because both rely on the _udf and _exec fields
 * it sets.
 */
package com.milerel.trifactaudfs.execution;

import com.milerel.trifactaudfs.MilerelUDF;
import com.milerel.trifactaudfs.utils.UDFException;
import com.milerel.trifactaudfs.utils.UDFUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.springframework.web.socket.CloseStatus;

public class UDFExecutor {

    /**
     * Set once by initializeUdf and then shared by executeUDF and finish; it stays null if the
     * constructor failed.
     */
    private MilerelUDF<?> _udf = null;
    /**
     * The exec method resolved by reflection on the concrete class, invoked with the whole
     * argument list as its single parameter.
     */
    private Method _exec = null;
    private final int PROTOCOL_ERROR_CODE = CloseStatus.PROTOCOL_ERROR.getCode();
    private final int SERVER_ERROR_CODE = CloseStatus.SERVER_ERROR.getCode();


    private final Logger _log;

    protected void  initializeUdf(Class<? extends MilerelUDF> udfClass, JSONArray constructorArgs )
            throws NoSuchMethodException, SecurityException,
            InstantiationException, IllegalAccessException,
            IllegalArgumentException, InvocationTargetException,
            UDFException, JSONException {

        _udf = UDFUtil.instantiateUDF(udfClass, constructorArgs, _log);
        // Without an initSchema method, the init arguments are converted against the exec input
        // schema, non-strictly, so fewer init arguments than schema entries are accepted but more
        // are not.
        Class[] classes = _udf.inputSchema();
        boolean strictCheck = false;
        // An initSchema method, if present, defines the init arguments exactly
        Method initSchema = UDFUtil.getInitSchemaMethod(udfClass);
        if(initSchema != null) {
            classes = (Class[]) initSchema.invoke(_udf);
            strictCheck = true;
        }

        // Init arguments arrive as a JSONArray and are converted class by class before init. A
        // non-numeric string for a Long or Double throws NumberFormatException, a subclass of
        // IllegalArgumentException, which the constructor reports with a protocol error status.
        _udf.init(UDFUtil.initargs(constructorArgs, classes, _log, strictCheck));
        _exec = UDFUtil.getExecMethod(udfClass);
    }

    public UDFExecutor(Class<? extends MilerelUDF> udfClass, JSONArray constructorArgs, Logger log) throws UDFException {
        _log = log;
        String udfName = udfClass.getSimpleName();

        // Each checked or reflective failure is routed through wrapInitializationException. A
        // UDFException raised by UDFUtil is not caught here and propagates with its own status.
        try {
            initializeUdf(udfClass, constructorArgs);
        } catch (SecurityException ex) {
            throw wrapInitializationException(udfName, ex);
        } catch (NoSuchMethodException ex) {
            throw wrapInitializationException(udfName, ex);
        } catch (InstantiationException ex) {
            throw wrapInitializationException(udfName, ex);
        } catch (IllegalAccessException ex) {
            throw wrapInitializationException(udfName, ex);
        } catch (IllegalArgumentException ex) {
            throw wrapInitializationException(udfName, ex);
        } catch (InvocationTargetException ex) {
            throw wrapInitializationException(udfName, ex);
        } catch (JSONException ex) {
            throw wrapInitializationException(udfName, ex);
        }
    }

    private UDFException wrapException(String message, Exception ex) {
        // Defaults to a server error. Only IllegalArgumentException, which includes the count and
        // type rejections from checkArguments, is classified as a protocol error. The method logs
        // the message and cause, then throws the UDFException itself.
        int closeStatusCode = SERVER_ERROR_CODE;

        if(ex instanceof IllegalArgumentException) {
            closeStatusCode = PROTOCOL_ERROR_CODE;
        }

        _log.error(message, ex);
        throw new UDFException(message, new CloseStatus(closeStatusCode, message), ex);
    }

    private UDFException wrapExecutionException(Exception ex) {
        return wrapException("Exception encountered while executing " + _udf.getClass().getSimpleName(), ex);
    }

    private UDFException wrapInitializationException(String udfName, Exception ex) {
        return wrapException("Exception encountered while initializing udf " + udfName, ex);
    }

    public Object executeUDF(ArrayList<Object> arguments) throws UDFException {

        try {
            checkArguments(_udf, arguments);
            // The list is passed as one argument, matching exec(List<Object>). An exception thrown
            // inside the UDF arrives as InvocationTargetException and therefore gets a server
            // error status.
            return _exec.invoke(_udf, arguments);
        } catch (IllegalArgumentException ex) {
            throw wrapExecutionException(ex);
        } catch (SecurityException ex) {
            throw wrapExecutionException(ex);
        } catch (IllegalAccessException ex) {
            throw wrapExecutionException(ex);
        } catch (InvocationTargetException ex) {
            throw wrapExecutionException(ex);
        } catch (UDFException ex) {
           throw wrapExecutionException(ex);
        }
    }

    /**
     * The number of arguments must equal the schema length. Null entries skip the type check. For
     * example, schema [Double] with args [3] becomes [3.0], and schema [String] with args [3] is
     * rejected.
     */
    private void checkArguments(MilerelUDF<?> udf, ArrayList<Object> args) {
        Class[] inputSchema = udf.inputSchema();
        if (inputSchema.length != args.size()) {
            throw new IllegalArgumentException("Incorrect number of argments passed in, expected " + inputSchema.length
                    + " but got " + args.size());
        }

        // Mutates the caller's list in place, so the coerced values are what exec receives.
        for (int i = 0; i < inputSchema.length; ++i) {
            if(args.get(i) != null) {
                // Only exact Integer values are widened, and only to Double or Long. Any other
                // target type keeps the Integer and is left to the assignability check below.
                if (args.get(i).getClass() == Integer.class) {
                    Class castTo = inputSchema[i];
                    Integer current = (Integer) args.get(i);
                    if (castTo == Double.class) {
                        args.set(i, current.doubleValue());
                    } else if (castTo == Long.class) {
                        args.set(i, current.longValue());
                    }
                }
                if (!inputSchema[i].isAssignableFrom(args.get(i).getClass())) {
                    throw new IllegalArgumentException("Wrong type passed in to the exec, expected " + inputSchema[i]
                            + " but got " + args.get(i).getClass());
                }
            }
        }
    }

    /**
     * Delegates to the UDF without wrapping, so its IOException reaches the caller unchanged.
     */
    public void finish() throws IOException {
        _udf.finish();
    }
}
