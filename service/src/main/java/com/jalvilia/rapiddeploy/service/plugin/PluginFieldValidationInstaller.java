/*
 * Checks an object's own declared fields against the rule named by each field's
 * PluginFieldValidation annotation, and returns one Message per annotated field.
 * processAnnotations finds the annotated fields by reflection, opens them for reading, and passes
 * each one, together with the object and the annotation's type, to performValidation.
 * performValidation reads the current value and picks a severity and text for that type. Fields of
 * superclasses are not examined, because only the runtime class's declared fields are read.
 */
package com.jalvilia.rapiddeploy.service.plugin;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.plugin.PluginFieldValidation;
import com.jalvilia.rapiddeploy.utilities.lang.StringUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.ReflectionUtils;

public class PluginFieldValidationInstaller {
	
	private static final Log log = LogFactory.getLog(PluginFieldValidationInstaller.class);

    
    /**
     * Returns an empty list when no field carries the annotation. A null obj throws at getClass
     * inside the try, so the result is a single FATAL message. Any exception from a field's check
     * ends the loop: the messages already gathered are kept and one FATAL message carrying the
     * exception is appended, so the remaining fields go unchecked.
     */
    public static List<Message> processAnnotations(Object obj) {
    	if (log.isDebugEnabled()) log.debug("processAnnotations");
    	List<Message> messages = new ArrayList<Message>();
        try { 
        	// Iterate over the declared fields for a class.
            Class cl = obj.getClass(); 
            Field fields[] = cl.getDeclaredFields(); 
            for (Field field : fields) {
            	if (log.isDebugEnabled()) log.debug("   Got Field: " + field.getName());
            	// Check for the annotation on a field.
            	PluginFieldValidation annotation = field.getAnnotation(PluginFieldValidation.class);
                if (annotation != null) {
                	// Access must be opened here, because field.get in performValidation would
                	// otherwise throw IllegalAccessException for private fields.
                	ReflectionUtils.makeAccessible(field);
                	field.setAccessible(true);
                	if (log.isDebugEnabled()) log.debug("   Got Annotation: " + annotation.type().name());
                	Message message = performValidation(field, obj, annotation.type());
                    messages.add(message);
                }
            } 
        } 
        catch (Exception ex) { 
            log.error(ex.getMessage(), ex);
            messages.add(new Message(Severity.FATAL, "Exception occurred in validation", ex));
        }
        return messages;
    }
 
    /**
     * Reads the field's value from param, so field must already be accessible and declared on
     * param's class. Starts from an OK "Exists" message, which a type with no case below keeps
     * unchanged. Whatever the branch, the returned message is tagged with the field's name.
     */
    public static Message performValidation(Field field, Object param, PluginFieldValidation.Type type) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Object source = field.get(param);
        if (log.isDebugEnabled()) log.debug("performValidation");
        Message validationMessage = new Message(Severity.OK, "Exists");

        // A null type throws NullPointerException at this switch.
        switch(type) {
        
	        case NOTEMPTY:
	        	if (source == null) {
	        		validationMessage = new Message(Severity.ERROR, "Field '"+field.getName()+"' cannot be null");
	        	}
	        	else if (source instanceof Boolean) {
	        		validationMessage = new Message(Severity.OK, "Exists");
	        	}
	        	else if (StringUtils.isEmptyString((String)source)) {
	        		validationMessage = new Message(Severity.ERROR, "Field '"+field.getName()+"' cannot be empty");
	        	}
	        	else {
	        		validationMessage = new Message(Severity.OK, "Exists");
	        	}
	        	break;
	        case FILE:
	        	// Only an existing regular file passes. A missing path, a directory, or a
	        	// non-String value (null included) gives a WARNING rather than an ERROR.
	        	if (source instanceof String) {
		        	File file = new File((String)source);
		        	if (file.isFile()) {
		        		validationMessage = new Message(Severity.OK, "Exists");
		        	}
		        	else {
		        		validationMessage = new Message(Severity.WARNING, "[Field '"+field.getName()+"'] The file does not exist.");
		        	}
	        	}
	        	else {
	        		validationMessage = new Message(Severity.WARNING, "[Field '"+field.getName()+"'] The file does not exist.");
	        	}
	        	break;
	        case DIRECTORY:
	        	// Same as FILE, but requires an existing directory; for example, a path to a plain
	        	// file gets the WARNING.
	        	if (source instanceof String) {
	        		File file = new File((String)source);
		        	if (file.isDirectory()) {
		        		validationMessage = new Message(Severity.OK, "Exists");
		        	}
		        	else {
		        		validationMessage = new Message(Severity.WARNING, "[Field '"+field.getName()+"'] The directory does not exist.");
		        	}
	        	}
	        	else {
	        		validationMessage = new Message(Severity.WARNING, "[Field '"+field.getName()+"'] The directory does not exist.");
	        	}
	        	break;
	        case STRING:	
	        	if (source instanceof String) {
	        		validationMessage = new Message(Severity.OK, "String");
	        	}
	        	else {
	        		validationMessage = new Message(Severity.ERROR, "The input field '"+field.getName()+"' is not a String.");
	        	}
	        	break;
	        case URL:
	        	if (source instanceof String && (((String)source).startsWith("http://") || ((String)source).startsWith("https://") )) {
	        		validationMessage = new Message(Severity.OK, "url");
	        	}
	        	else {
	        		validationMessage = new Message(Severity.ERROR, "The input string '"+field.getName()+"' is not a valid URL.");
	        	}
	        	break;
	        case EMAIL:
	        	if (source instanceof String) {
	        		if (!((String)source).contains("@") || !((String)source).contains(".")) {
	        			validationMessage = new Message(Severity.ERROR, "The input string '"+field.getName()+"' is not a valid email address.");
	        		}
	        		else {
	        			validationMessage = new Message(Severity.OK, "email");
	        		}
	        	}
	        	else {
	        		validationMessage = new Message(Severity.ERROR, "The input string '"+field.getName()+"' is not set.");
	        	}
	        	break;
	        case INTEGER:
	        	if (log.isDebugEnabled()) log.debug("   performValidation on an integer");
	        	// Accepts an Integer object, or a String that StringUtils.isInteger accepts. Other
	        	// numeric types such as Long fall through to the "not set correctly" error.
	        	if (source instanceof Integer) {
	        		if (log.isDebugEnabled()) log.debug("   is  an integer");
	        		validationMessage = new Message(Severity.OK, "Integer");
	        	}
	        	else if (source instanceof String) {
	        		if (log.isDebugEnabled()) log.debug("'"+field.getName()+"' is a string");
	        		if (StringUtils.isInteger((String)source)) {
	        			validationMessage = new Message(Severity.OK, "Integer");
	        		}
	        		else {
	        			validationMessage = new Message(Severity.ERROR, "The input field '"+field.getName()+"' is not an integer.");
	        		}	        		
	        	}
	        	else {
	        		validationMessage = new Message(Severity.ERROR, "The input field '"+field.getName()+"' is not set correctly.");
	        	}
	        	break;
	        case BOOLEAN:
	        	if (log.isDebugEnabled()) log.debug("   performValidation on a boolean");
	        	if (source instanceof Boolean) {
	        		if (log.isDebugEnabled()) log.debug("   is a boolean");
	        		validationMessage = new Message(Severity.OK, "Boolean");
	        	}
	        	else if (source instanceof String) {
	        		if (log.isDebugEnabled()) log.debug("'"+field.getName()+"' is a string");
	        		// BooleanUtils.toBooleanObject returns null for text it cannot map, so "true"
	        		// or "yes" pass while "maybe" is an error.
	        		if (BooleanUtils.toBooleanObject((String)source) != null) {
	        			validationMessage = new Message(Severity.OK, "Boolean");
	        		}
	        		else {
	        			validationMessage = new Message(Severity.ERROR, "The input field '"+field.getName()+"' is not a boolean.");
	        		}	        		
	        	}
	        	else {
	        		validationMessage = new Message(Severity.ERROR, "The input field '"+field.getName()+"' is not set correctly.");
	        	}
	        	break;
        }
        
        // Tagging the message with the field name lets callers match each message in the list back
        // to its field.
        validationMessage.setField(field.getName());
        if (log.isDebugEnabled()) log.debug(ToStringBuilder.reflectionToString(validationMessage, ToStringStyle.MULTI_LINE_STYLE));
		return validationMessage;
    }
    
}
