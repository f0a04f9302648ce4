package coldfusion.sql;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The parameters of a query, in placeholder order. Lists of equal parameters in the same order are
 * equal, so that a ParameterList can be part of a query cache key.
 */
public class ParameterList implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Parameter> parameters = new ArrayList<Parameter>();

    public void add(Parameter parameter) {
        parameters.add(parameter);
    }

    public List<Parameter> getAllParameters() {
        return parameters;
    }

    public boolean equals(Object o) {
        return o instanceof ParameterList && parameters.equals(((ParameterList) o).parameters);
    }

    public int hashCode() {
        return parameters.hashCode();
    }
}
