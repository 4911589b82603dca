/*
 * Checks a transport plugin class by reflection and reports every problem as ValidationException.
 * examine first requires a public no-argument constructor and builds an instance. It then checks
 * that the class is assignable to IPluginTransport and AbstractTransportHandler, requires a fixed
 * list of public methods with exact return types, and requires getPluginType to return transport.
 * Last, for each public one-argument setter that has a get- or is-getter, it sets a sample value
 * and compares what the getter returns: the values must be equal, or unequal for setters annotated
 * with MaskedMethod. testException separately builds exception classes through each public
 * constructor, passing String and Throwable arguments.
 */
package com.jalvilia.rapiddeploy.service.plugin.transport;

import com.jalvilia.rapiddeploy.domain.plugin.IPluginTransport;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.exceptions.ValidationException;
import com.jalvilia.rapiddeploy.utilities.bean.annotation.MaskedMethod;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Test transport plugin classes (JavaBeans types).
 * <p>
 * For each setter where a corresponding getter exists, a constant value is passed to setter and the value is then
 * obtained from getter. The test succeeds if the values transfered by the setter equal to the value from
 * corresponding getter; for masked setters the values must differ.
 * <p>
 * IGNORES:
 * <li> setters/getters with array or enum types
 * <p>
 * Note:
 * <li> The test succeeds if a corresponding getter is not found.
 * 
 */
public final class TransportTester {

    private static final Logger LOG = Logger.getLogger(TransportTester.class.getName());
    /**
     * Empty parameter list, used to look up getters that take no arguments.
     */
    private static final Class<?>[] NO_PARAMS = new Class<?>[] {};
    /**
     * Empty argument list, used to invoke those getters.
     */
    private static final Object[] NO_ARGS = new Object[] {};
    /**Sample values passed to setters, by parameter type.*/
    private static final Map<Class<?>, Object> TYPE_INSTANCES = new HashMap<Class<?>, Object>();
    /**
     * Shared singleton; the private constructor prevents other instances.
     */
    public static final TransportTester INSTANCE = new TransportTester();
    
    /**
     * The one sample number, 123, used for every numeric and char type; it lies within byte range
     * (-128..127), so (byte)123 keeps its value and compares equal after the round trip.
     */
    private final static int DUMMMY_INT_VALUE = 123;
	private final static long DUMMY_LONG_VALUE = 123L;
	/**
	 * Length of "get" or "set", used to strip the prefix from the property name in the log.
	 */
	private static final int PREFIX_LENGTH_VALUE = 3;

    static {
        TYPE_INSTANCES.put(String.class, "ABC");
        TYPE_INSTANCES.put(Integer.class, DUMMMY_INT_VALUE);
        TYPE_INSTANCES.put(int.class, DUMMMY_INT_VALUE);
        TYPE_INSTANCES.put(Long.class, DUMMY_LONG_VALUE);
        TYPE_INSTANCES.put(long.class, DUMMY_LONG_VALUE);
        TYPE_INSTANCES.put(Double.class, (double)DUMMMY_INT_VALUE);
        TYPE_INSTANCES.put(double.class, (double)DUMMMY_INT_VALUE);
        TYPE_INSTANCES.put(Boolean.class, false);
        TYPE_INSTANCES.put(boolean.class, false);
        TYPE_INSTANCES.put(Float.class, (float)DUMMMY_INT_VALUE);
        TYPE_INSTANCES.put(float.class, (float)DUMMMY_INT_VALUE);
        TYPE_INSTANCES.put(Short.class, (short)DUMMMY_INT_VALUE);
        TYPE_INSTANCES.put(short.class, (short)DUMMMY_INT_VALUE);
        TYPE_INSTANCES.put(Byte.class, (byte)DUMMMY_INT_VALUE);
        TYPE_INSTANCES.put(byte.class, (byte)DUMMMY_INT_VALUE);
        TYPE_INSTANCES.put(Character.class, (char)DUMMMY_INT_VALUE);
        TYPE_INSTANCES.put(char.class, (char)DUMMMY_INT_VALUE);
        // Each mapped value is a single shared instance, reused for every setter of every class
        // tested.
        TYPE_INSTANCES.put(Set.class, new HashSet<Object>());
        TYPE_INSTANCES.put(BigDecimal.class, BigDecimal.TEN);
        TYPE_INSTANCES.put(List.class, new ArrayList<Object>());
        TYPE_INSTANCES.put(SortedSet.class, new TreeSet<Object>());
    }
    private TransportTester() {}
    
    /**Singleton.*/
    public static TransportTester getInstance() {
        return INSTANCE;
    }
    
    /**
     * The structural checks run in order and stop at the first failure; the setter/getter round
     * trips run last, on the instance built at the start.
     */
    private void examine (Class<? extends Object> beanClass) throws ValidationException {
        
        //bean must have a no-argument constructor
        confirmClassHasNoArgumentConstructor(beanClass);
        // Built right after the constructor check so that toString, getPluginType and the setters
        // can be called on it.
        Object bean = createClassInstance(beanClass);
        
        //bean must implement IPluginTransport
        confirmClassImplementsIPluginTransport(beanClass);
        //bean must extend AbstractTransportHandler
        confirmClassExtendsAbstractTransportHandler(beanClass);
        
        //bean must have the following methods:
        confirmClassHasMethod(beanClass, "getPluginType", null, PluginType.class);
        // Class.getMethod treats null parameter types as an empty array, so these lookups match
        // only parameterless methods; the return type must equal the given class exactly, so a
        // subtype or Boolean in place of boolean fails.
        confirmClassHasMethod(beanClass, "getPluginName", null, String.class);
        confirmClassHasMethod(beanClass, "getPluginVersion", null, String.class);
        confirmClassHasMethod(beanClass, "executeCommandOnTarget", new Class<?>[] { String.class, List.class, String.class }, String.class);
        confirmClassHasMethod(beanClass, "canTestConnection", null, boolean.class);
        confirmClassHasMethod(beanClass, "testConnection", new Class<?>[] { String.class }, List.class);
        confirmClassHasMethod(beanClass, "canStartAgent", null, boolean.class);
        confirmClassHasMethod(beanClass, "startAgent", new Class<?>[] { String.class }, List.class);
        confirmClassHasMethod(beanClass, "canDeployBinaries", null, boolean.class);
        confirmClassHasMethod(beanClass, "deployAgent", new Class<?>[] { String.class }, List.class);
        
        //ensure toString works
        bean.toString();
        
        //ensure getPluginType works
        PluginType type = ((AbstractTransportHandler) bean).getPluginType();
        // Anything other than the transport type rejects the class.
        if(!type.equals(PluginType.transport)) {
        	throw new ValidationException("Incorrect plugin type: " + type.toString());
        }
        
        //ensure that all setter/getter pairs transfer values
        for(Method setter : beanClass.getMethods()) {
            // getMethods includes inherited public methods, so setters declared in
            // AbstractTransportHandler and its parents are checked as well.
            if(setter.getName().startsWith("set") && setter.getParameterTypes().length == 1) {
            	
        		boolean masked = setter.isAnnotationPresent(MaskedMethod.class);
        		// Used only to trim the prefix in the final log message.
        		int prefixLength = PREFIX_LENGTH_VALUE; // length of get/set
            	Class<?> paramType = setter.getParameterTypes()[0];
                // Since the name starts with "set", only that prefix is replaced: setPort becomes
                // getPort.
                String getterName = setter.getName().replaceFirst("set", "get");
                
                Method getter = getBeanMethod(beanClass, getterName, NO_PARAMS);
                
                if(getter == null) {
                    // Falls back to a boolean-style getter: getEnabled becomes isEnabled, and the
                    // prefix length becomes 2.
                    getterName = getterName.replaceFirst("get", "is");
                    getter = getBeanMethod(beanClass, getterName, NO_PARAMS);
                    prefixLength = 2;
                }
                
                // A setter with no matching getter, or an array or enum parameter, is skipped
                // without failing.
                if(getter == null || paramType.isArray() || paramType.isEnum()) {
                    continue;
                }
                
                // May be null when the type has no sample and cannot be constructed; the setter
                // then receives null.
                Object inObj = getObjectOfClass(paramType);
                
                LOG.info(setter + ", " + getter);
                
                Object outObj = invokeSetterAndGetter(bean, setter, getter, inObj);
                
                LOG.info("inObj: " + inObj + " outObj:" + outObj);
                
                // The values are compared only when both are non-null, so a null on either side
                // passes; a masked setter given "ABC" whose getter also returns "ABC" fails.
                if(inObj != null && outObj != null) {
                	if(masked) {
                		if(outObj.equals(inObj)) {
                			throw new ValidationException("Masked getter returned the original value set by masked setter: " + getterName);
                		}
                	} else if(!outObj.equals(inObj)) {
                        throw new ValidationException("Getter did not return value set by setter: " + getterName);
                    }
                }
                
                // With getterName getPort and a prefix length of 3, this logs the property as
                // "Port".
                LOG.fine("Validated " + beanClass.getName() + "." + getterName.substring(prefixLength));
            }
        }
    }
    
    /**
     * Tests given class.
     * @throws ValidationException if a problem found with the class.
     */
    public static void testBean (Class<? extends Object> beanClass) throws ValidationException
    {
        getInstance().examine(beanClass);
    }

    /**
     * Tests given exception class.
     * @throws ValidationException if a problem found with the class.
     */
    public static void testException (Class<? extends Exception> exceptionClass) throws ValidationException
    {
        // getConstructors returns only public constructors; each one is invoked once.
        Constructor<?>[] constructors = exceptionClass.getConstructors();
        
        for (Constructor<?> constr: constructors)
        {
            Class<?>[] paramTypes = constr.getParameterTypes();
            Object[] params = new Object[paramTypes.length];
            // Each parameter must be exactly String or Throwable: a (String, Throwable)
            // constructor gets "String param" and a new Throwable, while a constructor taking an
            // Exception or an int fails validation.
            for (int n = 0; n < params.length; ++n) {
                if (paramTypes[n] == String.class) {
                    params[n] = "String param";
                }
                else if (paramTypes[n] == Throwable.class) {
                    params[n] = new Throwable("String param");
                }
                else {
                    throw new ValidationException("Unsupported constructor param " + paramTypes[n] + " for " + constr);
                }
            }

            try {
                // An exception thrown inside the constructor arrives as InvocationTargetException
                // and is reported as a ValidationException.
                constr.newInstance(params);
            } catch (IllegalArgumentException e) {
                throw new ValidationException("Error invoking constructor " + constr + " " + e.getMessage());
            } catch (InstantiationException e) {
                throw new ValidationException("Error invoking constructor " + constr + " " + e.getMessage());
            } catch (IllegalAccessException e) {
                throw new ValidationException("Error invoking constructor " + constr + " " + e.getMessage());
            } catch (InvocationTargetException e) {
                throw new ValidationException("Error invoking constructor " + constr + " " + e.getMessage());
            }
        }
    }


    /**@return value */
    private static Object getObjectOfClass (Class<?> paramType) throws ValidationException
    {
        // The lookup uses the exact class, so an ArrayList parameter misses the List entry and
        // falls through to construction.
        if(TYPE_INSTANCES.containsKey(paramType)) {
            return TYPE_INSTANCES.get(paramType);
        }
        else {
            try {
                // Interfaces and abstract classes yield null from createClassInstance; a
                // construction failure is logged and also gives null rather than failing the test.
                return createClassInstance(paramType);
            } catch (ValidationException e) {
                LOG.log(Level.INFO, "No sample instance for " + paramType.getName() + ": " + e.getMessage());
                return null;
            }
        }
    }
    
    private static Object invokeSetterAndGetter (Object bean, Method setter, Method getter, Object inObj)
            throws ValidationException
    {
        Object out = null;
        try {
            // Exceptions thrown by the setter or the getter arrive as InvocationTargetException
            // and become ValidationException.
            setter.invoke(bean, inObj);
            out = getter.invoke(bean, NO_ARGS);
            return out;
        } catch (IllegalAccessException e) {
            throw new ValidationException("Reflection error invoking getter/setter: "
                    + setter.getName() + " " + e.getMessage());
        } catch (InvocationTargetException e) {
            throw new ValidationException("Reflection error invoking getter/setter: "
                    + setter.getName() + " " + e.getMessage());
        }
    }
    
    private static Method getBeanMethod (Class<? extends Object> beanClass, String getterName, Class<?>[] paramTypes)
            throws ValidationException
    {
        Method getter = null;
        try {
            // Matches public methods, including inherited ones; a missing getter is expected and
            // leaves the result null for the caller to handle.
            getter = beanClass.getMethod(getterName, paramTypes);
        } catch (NoSuchMethodException e) {
            LOG.log(Level.INFO,"Ingoring: " + e.getMessage());
        } catch (SecurityException e) {
            throw new ValidationException("Security exception checking for getter: "
                    + getterName + " " + e.getMessage());
        }
        
        return getter;
    }

    private static void confirmClassImplementsIPluginTransport(Object clazz) throws ValidationException {
    	 // The argument is typed Object but is cast to Class here, so callers must pass the class
    	 // itself, not an instance.
    	 if(!IPluginTransport.class.isAssignableFrom((Class<?>) clazz)) {
    		 throw new ValidationException("Class does not implement IPluginTransport");
    	 }
    }
    
    private static void confirmClassExtendsAbstractTransportHandler(Object clazz) throws ValidationException {
   	 // Casts the same way; the class must be assignable to AbstractTransportHandler.
   	 if(!AbstractTransportHandler.class.isAssignableFrom((Class<?>) clazz)) {
   		 throw new ValidationException("Class does not implement IPluginTemplate");
   	 }
   }
    /**
     * @param clazz
     * @param methodName
     * @param paramTypes
     * @param returnType
     * @throws ValidationException
     */
    private static void confirmClassHasMethod(Class<? extends Object> clazz, String methodName, Class<?>[] paramTypes, Class returnType) throws ValidationException {
    	LOG.info("Method: " + methodName);
    	Method method = null;
    	try {
            // Unlike getBeanMethod, a missing required method is a validation failure.
            method = clazz.getMethod(methodName, paramTypes);
        } catch (NoSuchMethodException e) {
        	throw new ValidationException("Exception checking for method: "
                    + methodName + " " + e.getMessage());
        } catch (SecurityException e) {
        	throw new ValidationException("Security exception checking for method: "
                    + methodName + " " + e.getMessage());
        }
    	// Compares the declared return type with the required class by exact equality.
    	if(!method.getReturnType().equals(returnType)) {
    		throw new ValidationException("Exception exception checking for method: "
                    + methodName + " The return type: ["+
                    method.getReturnType().getName()+"] does not match required type: ["+
                    returnType.getName()+"]");
    	}
    }
    
    /**@return instance of a new-created class */
    private static Object createClassInstance (Class<? extends Object> beanClass) throws ValidationException {
        Object bean = null;
        try{
        	// Abstract classes, which include interfaces, return null instead of throwing.
        	if(!Modifier.isAbstract(beanClass.getModifiers())) {
        		// Uses the declared no-argument constructor; all reflective failures are wrapped
        		// in one ValidationException that names the cause type.
        		bean = beanClass.getDeclaredConstructor().newInstance();
        	}
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException |
        		InvocationTargetException | NoSuchMethodException | SecurityException e ) {
        	throw new ValidationException(e.getClass().getSimpleName()+" creating instance of " + beanClass.getName() + " " + e.getMessage());
        }
        
        return bean;
    }
    
    /**Ensures class has a no-argument constructor*/
    private static void confirmClassHasNoArgumentConstructor(Class<? extends Object> beanClass) throws ValidationException
    {
        // Throws if no public no-argument constructor exists; the returned constructor is not
        // used.
        getNoArgumentConstructor(beanClass);
    }

    private static  Constructor<? extends Object> getNoArgumentConstructor(Class<? extends Object> theClass) throws ValidationException {
        try {
        	// getConstructor finds public constructors only, so a class whose only no-argument
        	// constructor is non-public fails here.
        	return theClass.getConstructor(new Class<?>[] {});
        } catch (SecurityException e) {
            throw new ValidationException("Security exception checking for constructor for "
                    + theClass.getName() + " " + e.getMessage());
        } catch (NoSuchMethodException e) {
            throw new ValidationException("Class does not have no argument constructor: "
                    + theClass.getName() + " " + e.getMessage());
        }
    }
}
