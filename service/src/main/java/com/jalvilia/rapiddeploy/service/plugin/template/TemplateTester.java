/*
 * Checks by reflection that a class can serve as a template plugin, and separately that an
 * exception class's public constructors can be called. For a bean, examine requires a public
 * no-argument constructor and creates an instance. It then requires the IPluginTemplate and
 * AbstractTemplateHandler types and four getters with exact return types. Finally it round-trips a
 * sample value through every public single-argument setter that has a matching getter. Sample
 * values come from a fixed type-to-value map, or else from a new no-argument instance, and any
 * failed check throws ValidationException.
 */
package com.jalvilia.rapiddeploy.service.plugin.template;

import com.jalvilia.rapiddeploy.domain.plugin.IPluginTemplate;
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

public final class TemplateTester {
	private static final Logger LOG 					= Logger.getLogger(TemplateTester.class.getName());
	private static final Class<?>[] NO_PARAMS 			= new Class[0];
	private static final Object[] NO_ARGS 				= new Object[0];
	/**
	 * Holds a sample value per parameter type, with boxed and primitive types mapped alike. It is
	 * filled once in the static block and only read afterwards; each collection entry is one
	 * instance handed to every setter taking that type.
	 */
	private static final Map<Class<?>, Object> TYPE_INSTANCES 	= new HashMap<>();

	static {
		TYPE_INSTANCES.put(String.class, 		"ABC");
		TYPE_INSTANCES.put(Integer.class, 		123);
		TYPE_INSTANCES.put(Integer.TYPE, 		123);
		TYPE_INSTANCES.put(Long.class, 			123L);
		TYPE_INSTANCES.put(Long.TYPE, 			123L);
		TYPE_INSTANCES.put(Double.class, 		123D);
		TYPE_INSTANCES.put(Double.TYPE, 		123D);
		TYPE_INSTANCES.put(Boolean.class, 		Boolean.FALSE);
		TYPE_INSTANCES.put(Boolean.TYPE, 		false);
		TYPE_INSTANCES.put(Float.class, 		123F);
		TYPE_INSTANCES.put(Float.TYPE, 			123F);
		TYPE_INSTANCES.put(Short.class, 		(short) 123);
		TYPE_INSTANCES.put(Short.TYPE, 			(short) 123);
		TYPE_INSTANCES.put(Byte.class, 			(byte) 123);
		TYPE_INSTANCES.put(Byte.TYPE, 			(byte) 123);
		TYPE_INSTANCES.put(Character.class, 	(char) 123);
		TYPE_INSTANCES.put(Character.TYPE, 		(char) 123);
		TYPE_INSTANCES.put(Set.class, 			new HashSet<>());
		TYPE_INSTANCES.put(BigDecimal.class, 	BigDecimal.TEN);
		TYPE_INSTANCES.put(List.class, 			new ArrayList<>());
		TYPE_INSTANCES.put(SortedSet.class, 	new TreeSet<>());

	}
	public static final TemplateTester INSTANCE = new TemplateTester();
	private static final int DUMMMY_INT_VALUE 	= 123;
	private static final long DUMMY_LONG_VALUE 	= 123L;
	private static final int PREFIX_LENGTH_VALUE 	= 3;


	private TemplateTester() {
		super();
	}

	public static TemplateTester getInstance() {
		return INSTANCE;
	}

	/**
	 * The instance is created right after the constructor check and used for every setter/getter
	 * round trip below; the type and getter checks do not use it.
	 */
	private void examine(Class<? extends Object> beanClass) throws ValidationException {
		this.confirmClassHasNoArgumentConstructor(beanClass);
		Object bean = this.createClassInstance(beanClass);
		this.confirmClassImplementsIPluginTemplate(beanClass);
		this.confirmClassExtendsAbstractTemplateHandler(beanClass);
		this.confirmClassHasMethod(beanClass, "getPluginType", null,PluginType.class);
		this.confirmClassHasMethod(beanClass, "getConfigurationFiles", null,Map.class);
		this.confirmClassHasMethod(beanClass, "getPluginName", null,String.class);
		this.confirmClassHasMethod(beanClass, "getPluginVersion", null,String.class);

		for (Method method : beanClass.getMethods()) {
			// Only public methods, inherited ones included, whose names start with "set" and that
			// take exactly one parameter are treated as setters.
			if (method.getName().startsWith("set") && method.getParameterTypes().length == 1) {
				boolean masked = method.isAnnotationPresent(MaskedMethod.class);
				int prefixLength = PREFIX_LENGTH_VALUE;
				Method setter = method;
				Class<?> paramType = setter.getParameterTypes()[0];
				// The first "set" becomes "get", with "is" as the fallback: setEnabled looks for
				// getEnabled, then isEnabled. prefixLength follows, so the logged property is
				// "Enabled" either way ("getEnabled".substring(3), "isEnabled".substring(2)).
				String getterName = setter.getName().replaceFirst("set", "get");
				Method getter = getBeanMethod(beanClass, getterName, NO_PARAMS);
				if (getter == null) {
					getterName = getterName.replaceFirst("get", "is");
					getter = getBeanMethod(beanClass, getterName, NO_PARAMS);
					prefixLength = 2;
				}
				// Setters without a getter, and those taking array or enum parameters, are skipped
				// without any check.
				if (getter == null || paramType.isArray() || paramType.isEnum()) {
					continue;
				}
				Object inObj = getObjectOfClass(paramType);
				LOG.info(setter + ", " + getter);
				Object outObj = invokeSetterAndGetter(bean, setter, getter, inObj);
				LOG.info("inObj: " + inObj + " outObj:" + outObj);
				// A null sample or a null getter result skips the comparison, so such properties
				// pass. A MaskedMethod setter must not read back an equal value: setting "ABC" and
				// getting "ABC" fails, while getting "***" passes. An unmasked setter must read
				// back an equal value.
				if(inObj!=null && outObj!=null){
					if (masked) {
						if (outObj.equals(inObj)) {
							throw new ValidationException("Masked getter returned the original value set by masked setter: " + getterName);
						} 
					} else if (!outObj.equals(inObj)) {
						throw new ValidationException("Getter did not return value set by setter: " + getterName);
					}
				}
				LOG.fine("Validated " + beanClass.getName() + "." + getterName.substring(prefixLength));
			}
		}
	}

	public static void testBean(Class<? extends Object> beanClass) throws ValidationException {
		TemplateTester.getInstance().examine(beanClass);
	}

	/**
	 * Calls each public constructor with generated arguments: a String gets "String param" and a
	 * Throwable gets a new Throwable with that message, so (String, Throwable) receives both. Any
	 * other parameter type fails validation before that constructor runs. An exception thrown by
	 * the constructor itself arrives as InvocationTargetException and becomes a
	 * ValidationException.
	 */
	public static void testException(Class<? extends Exception> exceptionClass) throws ValidationException {
		for (Constructor constr : exceptionClass.getConstructors()) {
			Class[] paramTypes = constr.getParameterTypes();
			Object[] params = new Object[paramTypes.length];
			for (int n = 0; n < params.length; n++) {
				if (paramTypes[n] == String.class) {
					params[n] = "String param";
				} else if (paramTypes[n] == Throwable.class) {
					params[n] = new Throwable("String param");
				} else {
					throw new ValidationException("Unsupported constructor param " + paramTypes[n] + " for " + constr);
				}
			}
			try {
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

	/**
	 * Map entries take precedence; otherwise a fresh no-argument instance is tried. Abstract
	 * classes and interfaces yield null without an exception, and a failed construction is logged
	 * and also yields null, which later skips the equality check.
	 */
	private static Object getObjectOfClass(Class<?> paramType) throws ValidationException {
		if (TYPE_INSTANCES.containsKey(paramType)) {
			return TYPE_INSTANCES.get(paramType);
		}
		try {
			return createClassInstance(paramType);
		} catch (ValidationException e) {
			LOG.log(Level.INFO, "No sample instance for " + paramType.getName() + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * Calls the setter and then the getter on the same bean, so the getter sees the value just
	 * set. A failure inside either method arrives as InvocationTargetException and becomes a
	 * ValidationException.
	 */
	private static Object invokeSetterAndGetter(Object bean, Method setter, Method getter, Object inObj) throws ValidationException {
		Object out = null;
		try {
			setter.invoke(bean, inObj);
			out = getter.invoke(bean, NO_ARGS);
			return out;
		} catch (IllegalAccessException e) {
			throw new ValidationException("Reflection error invoking getter/setter: " + setter.getName() + " " + e.getMessage());
		} catch (InvocationTargetException e) {
			throw new ValidationException("Reflection error invoking getter/setter: " + setter.getName() + " " + e.getMessage());
		}
	}

	/**
	 * Returns null when the method is absent so the caller can try the is-prefixed name; only a
	 * SecurityException is fatal.
	 */
	private static Method getBeanMethod(Class<? extends Object> beanClass, String getterName, Class<?>[] paramTypes) throws ValidationException {
		Method getter = null;
		try {
			getter = beanClass.getMethod(getterName, paramTypes);
		} catch (NoSuchMethodException e) {
			LOG.log(Level.INFO, "Ingoring: " + e.getMessage());
		} catch (SecurityException e) {
			throw new ValidationException("Security exception checking for getter: " + getterName + " " + e.getMessage());
		}
		return getter;
	}

	private static void confirmClassImplementsIPluginTemplate(Object clazz) throws ValidationException {
		if (!IPluginTemplate.class.isAssignableFrom((Class<?>) clazz)) {
			throw new ValidationException("Class does not implement IPluginTemplate");
		}
	}

	private static void confirmClassExtendsAbstractTemplateHandler(Object clazz) throws ValidationException {
		if (!AbstractTemplateHandler.class.isAssignableFrom((Class<?>) clazz)) {
			throw new ValidationException("Class does not implement IPluginTemplate");
		}
	}

	/**
	 * getMethod treats null paramTypes as no parameters. The return type must equal the required
	 * class exactly, so a getter declared to return HashMap fails a Map requirement.
	 */
	private static void confirmClassHasMethod(Class<? extends Object> clazz, String methodName, Class<?>[] paramTypes,Class returnType) throws ValidationException {
		Method method = null;
		try {
			method = clazz.getMethod(methodName, paramTypes);
		} catch (NoSuchMethodException e) {
			throw new ValidationException("Exception checking for method: " + methodName + " " + e.getMessage());
		} catch (SecurityException e) {
			throw new ValidationException("Security exception checking for method: " + methodName + " " + e.getMessage());
		}
		if (!method.getReturnType().equals(returnType)) {
			throw new ValidationException(
					"Exception exception checking for method: " + methodName + " The return type: [" + method.getReturnType().getName() + "] does not match required type: [" + returnType.getName() + "]");
		}
	}

	/**
	 * Returns null for abstract classes and interfaces instead of throwing. Every reflective
	 * failure, including a constructor that throws, is wrapped in a single ValidationException
	 * naming the exception's type.
	 */
	private static Object createClassInstance(Class<? extends Object> beanClass) throws ValidationException {
		Object bean = null;
		try {
			if (!Modifier.isAbstract(beanClass.getModifiers())) {
				bean = beanClass.getDeclaredConstructor().newInstance();
			}
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException
				| NoSuchMethodException | SecurityException e) {
			throw new ValidationException(e.getClass().getSimpleName() + " creating instance of " + beanClass.getName() + " " + e.getMessage());
		}
		return bean;
	}

	/**
	 * Uses getConstructor, so the no-argument constructor must be public, whereas
	 * createClassInstance looks at declared constructors.
	 */
	private static void confirmClassHasNoArgumentConstructor(Class<? extends Object> beanClass) throws ValidationException {
		getNoArgumentConstructor(beanClass);
	}

	private static Constructor<? extends Object> getNoArgumentConstructor(Class<? extends Object> theClass) throws ValidationException {
		try {
			return theClass.getConstructor(NO_PARAMS);
		} catch (SecurityException e) {
			throw new ValidationException("Security exception checking for constructor for " + theClass.getName() + " " + e.getMessage());
		} catch (NoSuchMethodException e) {
			throw new ValidationException("Class does not have no argument constructor: " + theClass.getName() + " " + e.getMessage());
		}
	}
}
