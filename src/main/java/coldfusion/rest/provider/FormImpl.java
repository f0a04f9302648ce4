/*
 * A Form whose put and get go to its own case-insensitive map rather than the inherited storage,
 * so field lookups ignore name case. The copying constructor sends each field of the given form
 * through put.
 */
package coldfusion.rest.provider;

import com.sun.jersey.api.representation.Form;
import com.sun.jersey.core.util.StringKeyIgnoreCaseMultivaluedMap;

import java.util.List;
import java.util.Map;

public class FormImpl extends Form {
	

	static final long serialVersionUID = 1112713614319991270L;
	/**
	 * Holds the fields that put stores and get reads.
	 */
	StringKeyIgnoreCaseMultivaluedMap<String> map;

	public FormImpl() {
		map = new StringKeyIgnoreCaseMultivaluedMap<String>();
	}
	
	public FormImpl(Form form) {
		map = new StringKeyIgnoreCaseMultivaluedMap<String>();
		for (Map.Entry<String, List<String>> field : form.entrySet())
			put(field.getKey(), field.getValue());
	}
	
	@Override
	public List<String> put(String name, List<String> value) {
		return map.put(name, value);
	}
	
	@Override
	public List<String> get(Object name) {
		return map.get(name);
	}
	
}
