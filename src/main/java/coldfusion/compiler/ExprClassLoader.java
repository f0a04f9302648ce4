package coldfusion.compiler;

import coldfusion.runtime.Cast;
import coldfusion.tagext.net.websocket.messaging.ChannelscopePropertyResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the template language's expression compiler, which is absent. It compiles only
 * the selectors of websocket subscribers and publishers: comparisons of a name with a literal (a
 * quoted text, a number or a word) by eq, neq, gt, lt, gte, lte or contains, joined by and and
 * or (and first). Numbers compare as numbers, anything else as text without regard to case.
 */
public class ExprClassLoader {

    private static final Pattern TOKEN = Pattern.compile("'([^']*)'|\"([^\"]*)\"|(\\S+)");

    /**
     * (sic) Compiles a selector. Its faults show when it is evaluated.
     */
    public static Selector compileStatementForWebSokcet(String expression) {
        List<String> tokens = new ArrayList<String>();
        Matcher m = TOKEN.matcher(expression);
        while (m.find())
            tokens.add(m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3));
        return new Selector(tokens);
    }

    /**
     * A compiled selector: name, operator and literal in turn, joined by "and" or "or".
     */
    public static class Selector {

        private final List<String> tokens;

        Selector(List<String> tokens) {
            this.tokens = tokens;
        }

        /**
         * Whether the selector holds for the names' values in the resolver's scopes. A name no
         * scope has, or a selector that is not one, throws.
         */
        public Object evaluate(ChannelscopePropertyResolver resolver, Object unused) {
            boolean result = false;
            boolean term = true;
            for (int i = 0; i < tokens.size(); i += 4) {
                term &= compare(resolver.resolve(tokens.get(i)), tokens.get(i + 1).toLowerCase(Locale.ENGLISH), tokens.get(i + 2));
                String join = i + 3 < tokens.size() ? tokens.get(i + 3).toLowerCase(Locale.ENGLISH) : "or";
                if (join.equals("or")) {
                    result |= term;
                    term = true;
                } else if (!join.equals("and")) {
                    throw new IllegalArgumentException(join);
                }
            }
            return Boolean.valueOf(result);
        }

        private static boolean compare(Object value, String operator, String literal) {
            String text = Cast._String(value);
            if (operator.equals("contains"))
                return text.toLowerCase(Locale.ENGLISH).contains(literal.toLowerCase(Locale.ENGLISH));
            int c;
            try {
                c = Double.compare(Double.parseDouble(text), Double.parseDouble(literal));
            } catch (NumberFormatException e) {
                c = text.compareToIgnoreCase(literal);
            }
            if (operator.equals("eq"))
                return c == 0;
            if (operator.equals("neq"))
                return c != 0;
            if (operator.equals("gt"))
                return c > 0;
            if (operator.equals("lt"))
                return c < 0;
            if (operator.equals("gte"))
                return c >= 0;
            if (operator.equals("lte"))
                return c <= 0;
            throw new IllegalArgumentException(operator);
        }
    }
}
