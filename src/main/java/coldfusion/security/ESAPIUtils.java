package coldfusion.security;

import coldfusion.log.CFLogs;
import coldfusion.runtime.ApplicationException;

import java.io.IOException;
import java.util.ArrayList;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Encoder;
import org.owasp.esapi.ValidationErrorList;
import org.owasp.esapi.Validator;
import org.owasp.esapi.errors.EncodingException;
import org.owasp.esapi.errors.ValidationException;

/**
 * This class is a wrapper over the official ESAPI library of OWASP
 *
 */
public class ESAPIUtils
{
    public static class DecodingUtilException extends ApplicationException
    {
        private static final long serialVersionUID = 1L;
    }
    
    public static class EncodingUtilException extends ApplicationException
    {
        private static final long serialVersionUID = 1L;
    }
    
    public static class ValidationUtilException extends ApplicationException
    {
        private static final long serialVersionUID = 1L;
    }
    
    private static Encoder encoder = ESAPI.encoder();
    private static Validator validator = ESAPI.validator();
    
    public static final String CFCONTAINER_ID_TYPE = "CFContainerID";
    public static final String GOOGLEMAPAPI = "GOOGLEMAPAPI";
    public static final String CFFORMSCRIPTSRC = "CFFORMSCRIPTSRC";
    public static final String ORMSEARCHDIR = "ORMSEARCHDIR";
    public static final String JSONPREFIX = "JSONPREFIX";

    /**
     * Decodes HTML encoded input string.
     * 
     * @param inputString
     * @return
     * @throws EncodingUtilException 
     */
    public static String decodeForHTML(String inputString) throws EncodingUtilException
    {
        if (inputString != null && inputString.length() > 0) {
            inputString = encoder.decodeForHTML(inputString);
        }
        
        return inputString;
    }
    
    /**
     * Decodes Base64 encoded string
     * 
     * @param inputString
     * @return
     * @throws EncodingUtilException
     */
    public static String decodeFromBase64(String inputString) throws EncodingUtilException
    {
        if (inputString != null && inputString.length() > 0) {
            try {
                inputString = new String(encoder.decodeFromBase64(inputString));
            }
            catch (IOException e)
            {
                CFLogs.ESAPI_LOG.error(e);
                throw new DecodingUtilException();
            }
        }
        
        return inputString;
    }
    
    /**
     * Decodes URL encoded string
     * 
     * @param inputString
     * @return
     * @throws EncodingUtilException
     */
    public static String decodeFromURL(String inputString) throws EncodingUtilException
    {
        if (inputString != null && inputString.length() > 0) {
            try {
                inputString = encoder.decodeFromURL(inputString);
            } catch (EncodingException e) {
                CFLogs.ESAPI_LOG.error(e);
                throw new EncodingUtilException();
            }
        }
        
        return inputString;
    }
    
    /**
     * Encodes input string for use in CSS context
     * 
     * @param inputString
     * @param strict
     * @return
     */
    public static String encodeForCSS(String inputString, boolean strict)
    {
        if (inputString != null && inputString.length() > 0) {
            inputString = encoder.encodeForCSS(encoder.canonicalize(inputString, strict));
        }
        
        return inputString;
    }
    
    /**
     * Encodes input string for use in DN context
     * 
     * @param inputString
     * @param strict
     * @return Returns String DN encoding of the input.
     */
    public static String encodeForDN(String inputString, boolean strict)
    {
        if (inputString != null && inputString.length() > 0) {
            inputString = encoder.encodeForDN(encoder.canonicalize(inputString, strict));
        }
        
        return inputString;
    }
    
    /**
     * Encodes input string for use in HTML context
     * 
     * @param inputString
     * @param strict
     * @return Returns String HTML encoding of the input.
     */
    public static String encodeForHTML(String inputString, boolean strict)
    {
        if (inputString != null && inputString.length() > 0) {
            inputString = encoder.encodeForHTML(encoder.canonicalize(inputString, strict));
        }
        
        return inputString;
    }
    
    /**
     * Encodes input string for use in an HTML attribute context.
     * 
     * @param inputString
     * @param strict
     * @return Returns String HTML attribute encoding of the input.
     */
    public static String encodeForHTMLAttribute(String inputString, boolean strict)
    {
        if (inputString != null && inputString.length() > 0) {
            inputString = encoder.encodeForHTMLAttribute(encoder.canonicalize(inputString, strict));
        }
        
        return inputString;
    }
    
    /**
     * Encodes input File path string for use in an HTML attribute context.
     * 
     * @param inputString
     * @return Returns String HTML attribute encoding of the input.
     */
    public static String encodeForHTMLAttributeFilePath(String inputString)
    {
        if (inputString != null && inputString.length() > 0) {
            inputString = encoder.encodeForHTMLAttribute(inputString);
        }
        
        return inputString;
    }
    
    /**
     * Encodes input string for use in an HTML file path context.
     * 
     * @param inputString
     * @return Returns String HTML encoding of the input.
     * @throws EncodingUtilException 
     */
    public static String encodeForHTMLFilePath(String inputString) throws EncodingUtilException
    {
        if (inputString != null && inputString.length() > 0) {
            inputString = encoder.encodeForHTML(inputString);
        }
        
        return inputString;
    }
    
    /**
     * Encodes input string for use in Javascript context
     * 
     * @param inputString
     * @param strict
     * @return Returns String Javascript encoding of the input.
     */
    public static String encodeForJavaScript(String inputString, boolean strict)
    {
        if (inputString != null && inputString.length() > 0) {
            inputString = encoder.encodeForJavaScript(encoder.canonicalize(inputString, strict));
        }
        
        return inputString;
    }
    
    /**
     * Encodes input string for use in LDAP context
     * 
     * @param inputString
     * @param strict
     * @return Returns String LDAP encoding of the input.
     */
    public static String encodeForLDAP(String inputString, boolean strict)
    {
        if (inputString != null && inputString.length() > 0) {
            inputString = encoder.encodeForLDAP(encoder.canonicalize(inputString, strict));
        }
        
        return inputString;
    }
    
    /**
     * Encodes input string for use in URL context
     * 
     * @param inputString
     * @param strict
     * @return Returns String URL encoding of the input.
     * @throws EncodingUtilException
     */
    public static String encodeForURL(String inputString, boolean strict) throws EncodingUtilException
    {
        if (inputString != null && inputString.length() > 0) {
            try {
                inputString = encoder.encodeForURL(encoder.canonicalize(inputString, strict));
            } catch (EncodingException e) {
                CFLogs.ESAPI_LOG.error(e);
                throw new EncodingUtilException();
            }
        }
        
        return inputString;
    }
    
    /**
     * Encodes input string for use in XML context
     * 
     * @param inputString
     * @param strict
     * @return
     */
    public static String encodeForXML(String inputString, boolean strict)
    {
        if (inputString != null && inputString.length() > 0) {
            inputString = encoder.encodeForXML(encoder.canonicalize(inputString, strict));
        }
        
        return inputString;
    }
    
    /**
     * Validates input String in given context
     * 
     * @param input
     * @param type
     * @param maxLength
     * @return
     * @throws ValidationUtilException 
     */
    public static String getValidateInput(String input, String type, int maxLength) throws ValidationUtilException
    {
        if (input != null && type != null) {
            ValidationErrorList errors = new ValidationErrorList();
            String validInput = validator.getValidInput(type, input, type, maxLength, false, errors);
            ArrayList<ValidationException> errorList = (ArrayList<ValidationException>) errors.errors();
            if (errorList != null && errorList.size() > 0) {
                for (ValidationException validationException : errorList) {
                    CFLogs.ESAPI_LOG.error(validationException);
                }
                throw new ValidationUtilException();
            }
            
            return validInput;
        }
        else {
            throw new ValidationUtilException();
        }
    }
    
    /**
     * Canonicalizes the input string before any sanitization operations
     * 
     * @param inputString
     * @param restrictMultiple
     * @param restrictMixed
     * @return
     */
    public static String canonicalize(String inputString, boolean restrictMultiple, boolean restrictMixed)
    {
        if (inputString != null && inputString.length() > 0) {
            inputString = encoder.canonicalize(inputString, restrictMultiple, restrictMixed);
        }

        return inputString;
    }
}
