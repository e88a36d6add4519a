/*
 * Reflection and conversion helpers used while setting up a UDF. They instantiate it through its
 * public no-argument constructor, locate its concrete initSchema and exec methods, convert JSON
 * init arguments to the expected classes, and read its output type from its generic interface.
 * Setup problems are reported as UDFException with a protocol error CloseStatus. UDFExecutor calls
 * instantiateUDF, getInitSchemaMethod, initargs and getExecMethod in that order during
 * initialization.
 */
package com.milerel.trifactaudfs.utils;

import com.milerel.trifactaudfs.MilerelUDF;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.springframework.web.socket.CloseStatus;

/**
 * Utility class to help out with the UDFExecutor class.
 */
public class UDFUtil {
    private static final int PROTOCOL_ERROR_CODE = CloseStatus.PROTOCOL_ERROR.getCode();
    
    public static MilerelUDF instantiateUDF(Class<? extends MilerelUDF> udfClass, JSONArray args, Logger logger)
            throws UDFException, InstantiationException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException, SecurityException {
        String udfName = udfClass.getSimpleName();
        MilerelUDF udf = null;

        try {
            // getConstructor finds only a public no-argument constructor, so a UDF whose
            // constructors all take arguments or are not public ends in the NoSuchMethodException
            // branch. Exceptions thrown by the constructor body propagate as
            // InvocationTargetException.
            udf = udfClass.getConstructor().newInstance();
        } catch (NoSuchMethodException ex) {
            throw new UDFException("UDF " + udfName + " must have only a no argument constructor",
                    new CloseStatus(PROTOCOL_ERROR_CODE, "UDF " + udfName + " must have only a no argument constructor"),
                    new NoSuchMethodException("UDF " + udfName + " must have only a no argument constructor"));
        }

        return udf;
    }

    /**
     * Converts the init arguments to the given classes.
     * @param args JSONArray from the client
     * @param classes expected class of each init argument
     * @param logger logger for unsupported argument types
     * @param strictCheck whether the number of arguments must equal the number of classes
     * @return the converted init arguments
     * @throws JSONException
     * @throws UDFException
     */
    public static List<Object> initargs(JSONArray args, Class[] classes, Logger logger, boolean strictCheck)
            throws JSONException, UDFException {
        int argsLen = args.length(),classesLen = classes.length;

        // && binds tighter than ||, so with strictCheck the counts must be equal, and without it
        // any count up to classes.length passes. For example, 2 args against 3 classes pass only
        // when not strict, while 4 against 3 always fail.
        if(strictCheck && argsLen != classesLen || argsLen > classesLen) {
            throw new UDFException("Number of init arguments do not match",
                    new CloseStatus(PROTOCOL_ERROR_CODE, "Number of init arguments do not match"),
                    new NoSuchMethodException("Number of init arguments do not match"));
        }

        ArrayList<Object> constructorArgs = new ArrayList<Object>(argsLen);
        // Converts positionally. When there are fewer args than classes, the trailing classes go
        // unused and the result is shorter than the schema.
        for(int i = 0; i < argsLen; ++i) {
            constructorArgs.add(i, convertToClass(classes[i], args.get(i), logger));
        }
        return constructorArgs;
    }

    /**
     * Long, Boolean and Double are parsed from the argument cast to String, and String is returned
     * as is. Any other class logs an error and yields null rather than failing. For example, the
     * string 12 with class Long gives 12L, while a string that is not a number throws
     * NumberFormatException.
     */
    private static Object convertToClass (Class c, Object arg, Logger logger) {
        if(c == Long.class) {
            return Long.valueOf((String) arg);
        } else if(c == Boolean.class) {
            // Boolean.valueOf gives true only for the text true in any letter case; every other
            // string, including null, gives false.
            return Boolean.valueOf((String) arg);
        } else if(c == Double.class) {
            return Double.valueOf((String)arg);
        } else if (c == String.class) {
            return arg;
        }
        logger.error("Unsupported type passed in as constructor arguments");
        logger.error("Argument passed in was of type " + arg.getClass() + " and class expected was " + c.getName());
        return null;
    }
    
    public static Method getInitSchemaMethod(Class<? extends MilerelUDF> udfClass) {
        Method initSchema = null;
        String udfName = udfClass.getSimpleName();

        // getMethods covers public methods, including inherited ones. Bridge and abstract methods
        // are skipped, so an override and its synthetic bridge are counted once. Returns null when
        // no initSchema exists.
        for(Method method : udfClass.getMethods()) {
            if(method.getName() == "initSchema" && method.isBridge() == false
                    && !Modifier.isAbstract(method.getModifiers())) {
                // A second matching method, such as an overload, is rejected rather than one of
                // them being picked.
                if (initSchema != null) {
                    throw new UDFException("More than one initSchema in UDF " + udfName, CloseStatus.PROTOCOL_ERROR,
                            new IllegalStateException(udfName));
                }
                initSchema = method;
            }
        }
        return initSchema;
    }

    public static Method getExecMethod(Class<? extends MilerelUDF> udfClass) {
        Method exec = null;
        String udfName = udfClass.getSimpleName();

        // Same search as getInitSchemaMethod, but a missing exec is an error because every
        // execution invokes it. A generic exec overridden with a concrete return type produces a
        // bridge method, which is excluded here.
        for(Method method : udfClass.getMethods()) {
            if(method.getName() == "exec" && method.isBridge() == false
                    && !Modifier.isAbstract(method.getModifiers())) {
                if (exec != null) {
                    throw new UDFException("More than one exec in UDF " + udfName, CloseStatus.PROTOCOL_ERROR,
                            new IllegalStateException(udfName));
                }
                exec = method;
            }
        }
        if(exec == null) {
            throw new UDFException("Could not find an exec method for udf " + udfName,
                    new CloseStatus(PROTOCOL_ERROR_CODE, "Could not find an exec method for udf " + udfName),
                    new NoSuchMethodException("Could not find an exec method for udf " + udfName));
        }
        return exec;
    }

    /**
     * Reads the type argument of the first parameterized interface declared directly on udfClass;
     * a generic type argument such as List<String> gives its raw class, List.
     * Returns null when there is none, for example a raw MilerelUDF or one implemented only
     * through a superclass.
     */
    public static Class [] getOutputSchema(Class<? extends MilerelUDF> udfClass) {
        if(MilerelUDF.class.isAssignableFrom(udfClass) == false) {
            throw new UDFException("Class passed in does not implement MilerelUDF",
                    new CloseStatus(PROTOCOL_ERROR_CODE, "Class passed in does not implement MilerelUDF"),
                    new IllegalArgumentException("udfClass does not implement MilerelUDF"));
        }

        Type [] interfaces = udfClass.getGenericInterfaces();
        for(Type genericinterface : interfaces) {
            if (genericinterface instanceof ParameterizedType) {
                Type[] genericTypes = ((ParameterizedType) genericinterface).getActualTypeArguments();
                Class[] outputSchema = new Class[genericTypes.length];
                for (int i = 0; i < genericTypes.length; ++i) {
                    // A type variable or wildcard argument is neither a Class nor a
                    // ParameterizedType, so this cast throws ClassCastException for it.
                    outputSchema[i] = (Class) (genericTypes[i] instanceof ParameterizedType
                            ? ((ParameterizedType) genericTypes[i]).getRawType() : genericTypes[i]);
                }
                // The first parameterized interface need not be MilerelUDF, so an interface listed
                // earlier with two type arguments raises this error even when MilerelUDF<String>
                // follows it.
                if (outputSchema.length != 1) {
                    throw new UDFException("Can only have one parameterized type, found " + outputSchema.length,
                            new CloseStatus(PROTOCOL_ERROR_CODE,
                                    "Can only have one parameterized type, found " + outputSchema.length),
                                    new IllegalStateException("Can only have one parameterized type"));
                }
                return outputSchema;
            }
        }
        return null;
    }
}
