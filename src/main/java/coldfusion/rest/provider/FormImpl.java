package coldfusion.rest.provider;

import com.sun.jersey.api.representation.Form;
import com.sun.jersey.core.util.StringKeyIgnoreCaseMultivaluedMap;

import java.util.List;

/**
 * Only put and get are redirected to the case-insensitive map. Other inherited methods keep the
 * base Form storage.
 */
public class FormImpl extends Form {
	

	static final long serialVersionUID = 1112713614319991270L;
	StringKeyIgnoreCaseMultivaluedMap<String> map;

	public FormImpl() {
		map = new StringKeyIgnoreCaseMultivaluedMap<String>();
	}
	
	public FormImpl(Form form) {
		map = new StringKeyIgnoreCaseMultivaluedMap<String>();
		putAll(form);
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
