/*
 * Holds the numeric token kinds and lexical state ids for the CFML lexer and parser, plus
 * tokenImage, the display text for each kind indexed by the kind value. Token kinds and lexical
 * states are separate number spaces that overlap, for example EOF and DEFAULT are both 0, so a
 * value is only meaningful where its category is known.
 */
package coldfusion.compiler;

public interface cfml40Constants {

	int EOF = 0;

	int STAGO = 1;

	int ETAGO = 2;

	int EXTAGC = 3;

	int EXTAGCEMPTY = 4;

	int END_CFSCRIPT = 5;

	int INTERFACE = 6;

	int PCDATA = 7;

	int HASHMARK = 8;

	int ESCAPED_HASHMARK = 9;

	int CFML_COMMENT_START = 10;

	int CFML_COMMENT_END = 11;

	/**
	 * Kinds 12 and 13 have no named constant; tokenImage shows them as "<token of kind 12>" and
	 * "<token of kind 13>".
	 */
	int CFIF = 14;

	int CFELSEIF = 15;

	int CFSET = 16;

	int CFRETURN = 17;

	int CFELSE = 18;

	int CFLOOP = 19;

	int CFBREAK = 20;

	int CFCONTINUE = 21;

	int CFTRY = 22;

	int CFCATCH = 23;

	int CFFINALLY = 24;

	int CFRETHROW = 25;

	int CFIMPORT = 26;

	int CFARGUMENT = 27;

	int CFFUNCTION = 28;

	int CFCOMPONENT = 29;

	int CFPROPERTY = 30;

	int CFSWITCH = 31;

	int CFINTERFACE = 32;

	int CFCASE = 33;

	int CFDEFAULTCASE = 34;

	int CFPROCESSINGDIRECTIVE = 35;

	int CFBODYTAG = 36;

	int CFSCRIPT_STMT = 37;

	int CFTAG = 38;

	int MISC_HTML_ELEMENT = 39;

	int EX_CFSCRIPT_TAGC = 40;

	int TagAttrName = 41;

	int TagAttrEquals = 42;

	/**
	 * BogusOctothorpe and TagAttrHash both display as "#", the same text as HASHMARK, LiveHashMark
	 * and HASH, so messages built from tokenImage cannot tell these kinds apart.
	 */
	int BogusOctothorpe = 43;

	int TagAttrOther = 44;

	int TagAttrHash = 45;

	int TagAttrDoubleQuote = 46;

	int TagAttrSingleQuote = 47;

	int StartDoubleQuoteStringLiteral = 48;

	int StartSingleQuoteStringLiteral = 49;

	int SINGLE_LINE_COMMENT = 53;

	int FORMAL_COMMENT = 54;

	int MULTI_LINE_COMMENT = 55;

	/**
	 * Kind 56 is unnamed. From here the script keywords display in upper case, unlike the
	 * lowercase tag names above.
	 */
	int ELSE_STMT = 57;

	int IF_STMT = 58;

	int FOR_STMT = 59;

	int WHILE_STMT = 60;

	int DO_STMT = 61;

	int SWITCH_STMT = 62;

	int BREAK_STMT = 63;

	int CONTINUE_STMT = 64;

	int IMPORT_STMT = 65;

	int CASE_SUBSTMT = 66;

	int DEFAULT_SUBSTMT = 67;

	/**
	 * Its tokenImage entry is "PAGEENCODING", not the constant's own name.
	 */
	int PROCESSINGDIRECTIVE_STMT = 68;

	int IN = 69;

	int FUNCTION = 70;

	int FINALLY = 71;

	int RETURN = 72;

	int TRY_STMT = 73;

	int CATCH_STMT = 74;

	/**
	 * LT_OP to NEQ_OP display as symbols such as "<=" and "!=", while LT to NEQ below display only
	 * as <LT> and similar.
	 */
	int LT_OP = 75;

	int LTE_OP = 76;

	int GT_OP = 77;

	int GTE_OP = 78;

	int EQ_OP = 79;

	int NEQ_OP = 80;

	int IMP = 81;

	int EQV = 82;

	int XOR = 83;

	int OR = 84;

	int AND = 85;

	int NOT = 86;

	int EQ = 87;

	int NEQ = 88;

	int LT = 89;

	int LTE = 90;

	int GT = 91;

	int GTE = 92;

	int CONTAINS = 93;

	int DOES_NOT_CONTAIN = 94;

	int CONCAT = 95;

	int ADD = 96;

	int SUBTRACT = 97;

	int CARET = 98;

	/**
	 * MOD displays as <MOD>, but MOD_ASSIGN displays as "%=" and INT_DIV as a single backslash.
	 */
	int MOD = 99;

	int INT_DIV = 100;

	int MULTIPLY = 101;

	int DIVIDE = 102;

	int TRUE = 103;

	int FALSE = 104;

	int DOT = 105;

	int LEFT_BRACKET = 106;

	int RIGHT_BRACKET = 107;

	int COMMA = 108;

	int SEMICOLON = 109;

	int HOOK = 110;

	int COLON = 111;

	int ASSIGN = 112;

	int MULT_ASSIGN = 113;

	int DIV_ASSIGN = 114;

	int PLUS_ASSIGN = 115;

	int MINUS_ASSIGN = 116;

	int CONCAT_ASSIGN = 117;

	int MOD_ASSIGN = 118;

	int INCREMENT = 119;

	int DECREMENT = 120;

	int OPEN_BRACE = 121;

	int CLOSE_BRACE = 122;

	int PARAMETEREXISTS = 123;

	int PRESERVESINGLEQUOTES = 124;

	int QUOTEDVALUELIST = 125;

	int VALUELIST = 126;

	/**
	 * INTEGER, DOUBLE and Variable display in angle brackets, naming a class of text rather than
	 * one fixed spelling.
	 */
	int INTEGER = 127;

	int DOUBLE = 128;

	int Variable = 129;

	int Whitespace = 130;

	int AnyWS = 131;

	int SomeWS = 132;

	int EscapedHashMark = 133;

	int LiveHashMark = 134;

	int HASH = 135;

	int CRLF = 136;

	int CR = 137;

	int LF = 138;

	int OPEN_PARENTHESIS = 139;

	int CLOSE_PARENTHESIS = 140;

	int EndDoubleQuoteString = 141;

	int DoubleQuoteString = 142;

	int DoubleQuoteEscape = 143;

	int EndSingleQuoteString = 144;

	int SingleQuoteString = 145;

	int SingleQuoteEscape = 146;

	/**
	 * Lexical state ids, numbered 0 to 12 independently of the token kinds; TAG equals STAGO only
	 * by number.
	 */
	int DEFAULT = 0;

	int TAG = 1;

	int CFEXPR = 2;

	int TagAttributeState = 3;

	int CFSCRIPT = 4;

	int WITHIN_CFML_COMMENT = 5;

	int TagAttributeValueState = 6;

	int CFSCRIPT_TAG = 7;

	int IN_SINGLE_LINE_COMMENT = 8;

	int IN_FORMAL_COMMENT = 9;

	int IN_MULTI_LINE_COMMENT = 10;

	int DoubleQuoteStringState = 11;

	int SingleQuoteStringState = 12;

	/**
	 * Has 147 entries, one for each kind from 0 to 146, so tokenImage[k] is the text for kind k;
	 * for example, tokenImage[CFIF] is "cfif" including its quotes. Quoted entries are literal
	 * text, and angle-bracketed entries name a class of tokens.
	 */
	String[] tokenImage = { "<EOF>", "\"<\"", "<ETAGO>", "\">\"", "<EXTAGCEMPTY>", "<END_CFSCRIPT>", "\"interface\"", "<PCDATA>", "\"#\"", "\"##\"", "\"<!---\"", "\"--->\"",
			"<token of kind 12>", "<token of kind 13>", "\"cfif\"", "\"cfelseif\"", "\"cfset\"", "\"cfreturn\"", "\"cfelse\"", "\"cfloop\"", "\"cfbreak\"", "\"cfcontinue\"", "\"cftry\"",
			"\"cfcatch\"", "\"cffinally\"", "\"cfrethrow\"", "\"cfimport\"", "\"cfargument\"", "\"cffunction\"", "\"cfcomponent\"", "\"cfproperty\"", "\"cfswitch\"", "\"cfinterface\"",
			"\"cfcase\"", "\"cfdefaultcase\"", "\"cfprocessingdirective\"", "<CFBODYTAG>", "\"cfscript\"", "<CFTAG>", "<MISC_HTML_ELEMENT>", "\">\"", "<TagAttrName>", "\"=\"", "\"#\"",
			"<TagAttrOther>", "\"#\"", "\"\\\"\"", "\"\\'\"", "\"\\\"\"", "\"\\'\"", "\"//\"", "<token of kind 51>", "\"/*\"", "<SINGLE_LINE_COMMENT>", "\"*/\"", "\"*/\"", "<token of kind 56>",
			"\"ELSE\"", "\"IF\"", "\"FOR\"", "\"WHILE\"", "\"DO\"", "\"SWITCH\"", "\"BREAK\"", "\"CONTINUE\"", "\"IMPORT\"", "\"CASE\"", "\"DEFAULT\"", "\"PAGEENCODING\"", "\"IN\"", "\"FUNCTION\"",
			"\"FINALLY\"", "\"RETURN\"", "\"TRY\"", "\"CATCH\"", "\"<\"", "\"<=\"", "\">\"", "\">=\"", "\"==\"", "\"!=\"", "\"IMP\"", "\"EQV\"", "\"XOR\"", "<OR>", "<AND>", "<NOT>", "<EQ>", "<NEQ>",
			"<LT>", "<LTE>", "<GT>", "<GTE>", "\"CONTAINS\"", "<DOES_NOT_CONTAIN>", "\"&\"", "\"+\"", "\"-\"", "\"^\"", "<MOD>", "\"\\\\\"", "\"*\"", "\"/\"", "\"TRUE\"", "\"FALSE\"", "\".\"",
			"\"[\"", "\"]\"", "\",\"", "\";\"", "\"?\"", "\":\"", "\"=\"", "\"*=\"", "\"/=\"", "\"+=\"", "\"-=\"", "\"&=\"", "\"%=\"", "\"++\"", "\"--\"", "\"{\"", "\"}\"", "\"PARAMETEREXISTS\"",
			"\"PRESERVESINGLEQUOTES\"", "\"QUOTEDVALUELIST\"", "\"VALUELIST\"", "<INTEGER>", "<DOUBLE>", "<Variable>", "<Whitespace>", "<AnyWS>", "<SomeWS>", "\"##\"", "\"#\"", "\"#\"", "\"\\r\\n\"",
			"\"\\r\"", "\"\\n\"", "\"(\"", "\")\"", "\"\\\"\"", "<DoubleQuoteString>", "\"\\\"\\\"\"", "\"\\'\"", "<SingleQuoteString>", "\"\\'\\'\"", };
}
