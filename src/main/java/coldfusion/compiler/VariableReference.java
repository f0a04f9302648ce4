/*
 * Builds reference nodes from dotted token text such as a.b.c. resolveStructOperators splits the
 * text on dots into three parts: a simple root reference, one structure reference holding the
 * remaining keys in upper case, and, for method calls, an ASTruntimeCall named by the last
 * segment. associateParent links each outer node to the inner one as its stem, while the inner
 * node's tree parent becomes the outer node. The create* factories are the entry points, and
 * setParser later walks down the stem chain.
 */
package coldfusion.compiler;

import java.util.StringTokenizer;

public abstract class VariableReference extends ExprNode {

	static final int ARRAY_REFERENCE = 10000;

	static final int RUNTIME_CALL = 10001;

	static final int VARIABLE_REFERENCE = 10002;

	static final int STRUCT_REFERENCE = 10003;

	static final int LOCAL_REFERENCE = 10004;

	static final int STATIC_REFERENCE = 10005;

	static final int FIELD_REFERENCE = 10006;

	/**
	 * Cleared by associateParent once another reference is stacked over this one, so in a chain
	 * only the outermost node keeps true.
	 */
	boolean isLeafReference = true;

	/**
	 * The inner node of a chain; for a.b it is the simple reference a under the structure
	 * reference [B].
	 */
	private VariableReference stem;

	protected VariableReference(int id) {
		super(id);
	}

	public VariableReference getStem() {
		return stem;
	}

	/**
	 * Also stored as the STEM named attribute, and the overridden setNamedAttribute writes this
	 * field again with the same value.
	 */
	void setStem(VariableReference stem) {
		this.stem = stem;
		setNamedAttribute("STEM", stem);
	}

	static VariableReference createSimpleReference(Token t, VariableReference root, CFMLParserBase parser) {
		return resolveStructOperators(root, t, parser, false);
	}

	static ASTarrayReference createArrayReference(Token t, ExprNode index, VariableReference root, CFMLParserBase parser) {
		return new ASTarrayReference(resolveStructOperators(root, t, parser, false), index, parser);
	}

	static ASTarrayReference createArrayReference(ExprNode index, VariableReference root, CFMLParserBase parser) {
		return new ASTarrayReference(root, index, parser);
	}

	static VariableReference createMethodCall(Token t, ASTfuncparams param, VariableReference root, cfml40 parser) {

		// For a.b.c the call is named c and its stem is a structure reference [B] over a; the cast
		// holds because isMethodCall true always yields an ASTruntimeCall.
		ASTruntimeCall result = (ASTruntimeCall) resolveStructOperators(root, t, parser, true);

		result.setArguments(param);

		return result;

	}

	static VariableReference createMethodCall(ExprNode exp, Token t1, ASTfuncparams param, cfml40 parser) {
		// Token kind 0 serves for the made-up method-name token; the component name comes from exp
		// when given, otherwise from a literal of t1's image.
		Token methodNameTok = Token.newToken(0);
		methodNameTok.image = "_createobject";
		ASTruntimeCall result = (ASTruntimeCall) resolveStructOperators(null, methodNameTok, parser, true);
		result.setArguments(param);
		result.setNew(true);
		if (exp != null) {
			result.setNamedAttribute("newCfcName", exp);

			result.setNewArgumentCfc(exp);
			exp.jjtSetParent(result);
			exp.setType(Object.class);
		} else {
			ASTliteral cfcName = new ASTliteral(t1.image);
			cfcName.setType(Object.class);
			result.setNewArgumentCfc(cfcName);
		}

		return result;
	}

	private static VariableReference resolveStructOperators(VariableReference root, Token t, CFMLParserBase parser, boolean isMethodCall) {
		VariableReference result = null;
		String functionName = null;

		boolean hasNoDots = t.image.indexOf('.') == -1;
		boolean isSimpleReference = hasNoDots && root == null;

		// Checked before tokenizing because StringTokenizer drops the empty segment after a final
		// dot, so a.b. would otherwise be read as a.b.
		if (t.image.endsWith(".")) {
			throw new InvalidEndDotException(t);
		}

		if (hasNoDots && root == null) {
			result = new ASTsimpleVariableReference(t);
			if (isMethodCall) {
				functionName = t.image;
			}
		} else {
			StringTokenizer tokenizer = new StringTokenizer(t.image, ".");
			if (root == null) {
				Token tPrime = Token.copyToken(t);
				tPrime.image = nextToken(tokenizer);
				root = new ASTsimpleVariableReference(tPrime);
			}

			// For a method call the last segment is the function name, not a key: a.b.c gives keys
			// [B] and function c, while a.b gives no keys, so result stays null and the call is
			// stacked directly on root.
			int nStructKeys = isMethodCall ? tokenizer.countTokens() - 1 : tokenizer.countTokens();

			if (nStructKeys > 0) {
				String[] keys = new String[nStructKeys];

				for (int i = 0; i < nStructKeys; i++) {
					keys[i] = nextToken(tokenizer).toUpperCase();
				}
				result = new ASTstructureReference(keys);
			}
			if (isMethodCall) {
				functionName = nextToken(tokenizer);
			}
		}

		if (root != null && result != null) {
			associateParent(root, result);
		}

		if (!isMethodCall && result == null) {
			throw new IllegalStateException("result == null");
		}

		if (isMethodCall) {
			ASTruntimeCall resultPrime = new ASTruntimeCall(functionName, t);
			// True only for a bare name with no root, such as foo, whose call then gets the simple
			// reference foo as its stem.
			resultPrime.setSimpleReference(isSimpleReference);
			if (result != null) {
				associateParent(result, resultPrime);
			} else {
				if (root == null) {
					Token tPrime = Token.copyToken(t);
					tPrime.image = functionName;
					root = new ASTsimpleVariableReference(tPrime);
				}
				associateParent(root, resultPrime);
			}
			result = resultPrime;
		}

		// Set on the outermost node; setParser forwards it down the stem chain.
		result.setParser(parser);
		result.setStartToken(t);

		return result;
	}

	@Override
	void setParser(CFMLParserBase p) {
		if (stem != null) {
			stem.setParser(p);
		}
		super.setParser(p);
	}

	@Override
	public void setNamedAttribute(String key, Node value) {
		super.setNamedAttribute(key, value);
		if ("STEM".equals(key) && (value instanceof VariableReference)) {
			stem = (VariableReference) value;
		}
	}

	private static void associateParent(VariableReference root, VariableReference leaf) {
		// Root's parent must be read here, before the line after next overwrites it, so that leaf
		// takes root's place in the tree.
		leaf.jjtSetParent(root.jjtGetParent());
		leaf.setStem(root);
		root.jjtSetParent(leaf);
		root.isLeafReference = false;
	}

	/**
	 * Turns the exception from an exhausted tokenizer into a ParseException.
	 */
	private static String nextToken(StringTokenizer tokenizer) {
		try {
			return tokenizer.nextToken();
		} catch (Exception ex) {
			throw ParseException.wrap(ex, null);
		}
	}

	public static class InvalidEndDotException extends ParseException {

		InvalidEndDotException(Token t) {
			super(t);
		}
	}
}
