/*
 * Part of the stand-in for Mibble (net.percederberg.mibble, not served by any package registry):
 * the SMIv1/SMIv2 MIB module parser behind MibLoader.
 */
package net.percederberg.mibble;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.percederberg.mibble.snmp.SnmpNotificationType;
import net.percederberg.mibble.snmp.SnmpTrapType;
import net.percederberg.mibble.value.NumberValue;

/**
 * Reads MIB modules: IMPORTS, type assignments (skipped but named), macro definitions (skipped but
 * named) and value assignments (OBJECT IDENTIFIER, OBJECT-TYPE, NOTIFICATION-TYPE, TRAP-TYPE and
 * the other SMI macros) with their OID or number values. References are resolved later by the
 * loader.
 */
class MibParser
{
	private static final int IDENT = 0;
	private static final int NUMBER = 1;
	private static final int STRING = 2;
	private static final int BINARY = 3;
	private static final int SYMBOL = 4;
	private static final int EOF = 5;

	/** Clauses that start a new line in a symbol's text. */
	private static final Set<String> CLAUSES = new HashSet<String>(Arrays.asList("SYNTAX", "UNITS", "MAX-ACCESS", "ACCESS", "MIN-ACCESS", "STATUS", "DESCRIPTION", "REFERENCE", "INDEX", "AUGMENTS", "DEFVAL", "OBJECTS", "NOTIFICATIONS", "ENTERPRISE", "VARIABLES", "LAST-UPDATED", "ORGANIZATION", "CONTACT-INFO", "REVISION", "DISPLAY-HINT", "MODULE", "MANDATORY-GROUPS", "GROUP", "PRODUCT-RELEASE", "SUPPORTS", "INCLUDES", "VARIATION", "WRITE-SYNTAX", "CREATION-REQUIRES"));

	private MibLoader m_loader;
	private File m_file;
	private MibLoaderLog m_log;
	private List<Token> m_tokens;
	private int m_pos;

	MibParser(MibLoader loader, File file, MibLoaderLog log)
	{
		m_loader = loader;
		m_file = file;
		m_log = log;
	}

	/**
	 * The modules of the text; a syntax error is logged and ends the parsing.
	 */
	List<Mib> parse(String text)
	{
		List<Mib> mibs = new ArrayList<Mib>();
		try
		{
			m_tokens = tokenize(text);
			m_pos = 0;
			while (peek().kind != EOF)
				mibs.add(parseModule());
		}
		catch (ParseException e)
		{
			m_log.addError(m_file, e.m_line, e.m_column, e.getMessage());
		}
		return mibs;
	}

	/**
	 * The name of the first module in the file, or null.
	 */
	static String readModuleName(File file)
	{
		try
		{
			Reader in = new FileReader(file);
			char[] buf = new char[16384];
			int n;
			try
			{
				n = in.read(buf);
			}
			finally
			{
				in.close();
			}
			if (n <= 0)
				return null;
			List<Token> tokens = tokenize(new String(buf, 0, n));
			for (int i = 1; i < tokens.size() && i < 100; i++)
			{
				if (tokens.get(i).kind == IDENT && tokens.get(i).text.equals("DEFINITIONS"))
				{
					int j = i - 1;
					if (tokens.get(j).text.equals("}"))
					{
						while (j > 0 && !tokens.get(j).text.equals("{"))
							j--;
						j--;
					}
					return j >= 0 && tokens.get(j).kind == IDENT ? tokens.get(j).text : null;
				}
			}
		}
		catch (Exception e)
		{
			// not a readable MIB file
		}
		return null;
	}

	private Mib parseModule() throws ParseException
	{
		Token name = expectIdent();
		Mib mib = new Mib(name.text, m_file, m_loader);
		if (isSymbol(peek(), "{"))
			skipGroup();
		expectWord("DEFINITIONS");
		while (!isSymbol(peek(), "::="))
		{
			if (peek().kind == EOF)
				throw error(peek(), "::= expected");
			next();
		}
		next();
		expectWord("BEGIN");
		while (true)
		{
			Token t = peek();
			if (t.kind == EOF)
				throw error(t, "END expected");
			if (isWord(t, "END"))
			{
				next();
				break;
			}
			if (isWord(t, "EXPORTS"))
			{
				while (!isSymbol(next(), ";"))
				{
					if (peek().kind == EOF)
						throw error(peek(), "; expected");
				}
			}
			else if (isWord(t, "IMPORTS"))
			{
				parseImports(mib);
			}
			else
			{
				parseAssignment(mib);
			}
		}
		return mib;
	}

	private void parseImports(Mib mib) throws ParseException
	{
		next();
		List<String> names = new ArrayList<String>();
		while (true)
		{
			Token t = next();
			if (isSymbol(t, ";"))
				break;
			if (isSymbol(t, ","))
				continue;
			if (isWord(t, "FROM"))
			{
				Token module = expectIdent();
				mib.addImport(new MibImport(m_loader, module.text, names, module.line, module.column));
				names = new ArrayList<String>();
				if (isSymbol(peek(), "{"))
					skipGroup();
			}
			else if (t.kind == IDENT)
			{
				names.add(t.text);
			}
			else
			{
				throw error(t, "unexpected '" + t.text + "' in IMPORTS");
			}
		}
		if (!names.isEmpty())
			throw error(peek(), "FROM expected in IMPORTS");
	}

	private void parseAssignment(Mib mib) throws ParseException
	{
		Token name = expectIdent();
		if (isWord(peek(), "MACRO"))
		{
			while (!isWord(next(), "END"))
			{
				if (peek().kind == EOF)
					throw error(peek(), "END of MACRO " + name.text + " expected");
			}
			mib.addTypeName(name.text);
			return;
		}
		if (isSymbol(peek(), "::="))
		{
			next();
			// Only the name of a type assignment is kept here; the type is read over and never
			// built, unlike Mibble, which makes a MibTypeSymbol holding the parsed type.
			skipType();
			mib.addTypeName(name.text);
			return;
		}

		List<Token> typeTokens = new ArrayList<Token>();
		int depth = 0;
		while (depth > 0 || !isSymbol(peek(), "::="))
		{
			Token t = next();
			if (t.kind == EOF)
				throw error(t, "::= expected after " + name.text);
			if (isSymbol(t, "{") || isSymbol(t, "(") || isSymbol(t, "["))
				depth++;
			else if (isSymbol(t, "}") || isSymbol(t, ")") || isSymbol(t, "]"))
				depth--;
			typeTokens.add(t);
		}
		next();
		if (typeTokens.isEmpty())
			throw error(name, "type of " + name.text + " expected");

		Token v = next();
		MibValue value = null;
		List<String[]> components = null;
		if (isSymbol(v, "{"))
		{
			components = parseOidComponents();
		}
		else if (v.kind == NUMBER)
		{
			value = new NumberValue(v.text.length() < 18 ? (Number)Long.valueOf(v.text) : new BigInteger(v.text));
		}
		else if (v.kind == IDENT)
		{
			components = new ArrayList<String[]>();
			components.add(new String[] { v.text, null });
		}
		else
		{
			// Values other than an OID, a number or a name are dropped with a warning and the
			// symbol is left out here, unlike Mibble, which also loads values such as strings and
			// bit sets.
			m_log.add(MibLoaderLog.LogEntry.WARNING, m_file, v.line, v.column, "value of " + name.text + " not supported, symbol skipped");
			return;
		}
		mib.addSymbol(new MibValueSymbol(name.text, mib, name.comment, name.line, name.column, createType(typeTokens), value, components));
	}

	/**
	 * The components {name, number} of an OID value up to the closing brace; name(number) gives
	 * both, a number alone no name, a name alone (a reference) no number.
	 */
	private List<String[]> parseOidComponents() throws ParseException
	{
		List<String[]> components = new ArrayList<String[]>();
		while (true)
		{
			Token t = next();
			if (isSymbol(t, "}"))
				break;
			if (t.kind == NUMBER)
			{
				components.add(new String[] { null, t.text });
			}
			else if (t.kind == IDENT && isSymbol(peek(), "("))
			{
				next();
				Token n = next();
				if (n.kind != NUMBER)
					throw error(n, "number expected in OID component " + t.text);
				expectSymbol(")");
				components.add(new String[] { t.text, n.text });
			}
			else if (t.kind == IDENT)
			{
				components.add(new String[] { t.text, null });
			}
			else
			{
				throw error(t, "invalid OID component '" + t.text + "'");
			}
		}
		if (components.isEmpty())
			throw error(peek(), "empty OID value");
		return components;
	}

	/**
	 * Reads over the type of a type assignment.
	 */
	private void skipType() throws ParseException
	{
		if (isSymbol(peek(), "["))
			skipGroup();
		if (isWord(peek(), "IMPLICIT") || isWord(peek(), "EXPLICIT"))
			next();
		Token t = next();
		if (t.kind != IDENT)
			throw error(t, "type expected");
		if (t.text.equals("TEXTUAL-CONVENTION"))
		{
			while (!isWord(peek(), "SYNTAX"))
			{
				if (peek().kind == EOF)
					throw error(peek(), "SYNTAX expected");
				next();
			}
			next();
			skipType();
			return;
		}
		if (t.text.equals("SEQUENCE") || t.text.equals("SET"))
		{
			if (isSymbol(peek(), "("))
				skipGroup();
			if (isWord(peek(), "OF"))
			{
				next();
				skipType();
				return;
			}
		}
		else if (t.text.equals("OCTET") || t.text.equals("BIT"))
		{
			expectWord("STRING");
		}
		else if (t.text.equals("OBJECT"))
		{
			expectWord("IDENTIFIER");
		}
		while (isSymbol(peek(), "{") || isSymbol(peek(), "("))
			skipGroup();
	}

	private MibType createType(List<Token> tokens)
	{
		StringBuilder text = new StringBuilder();
		int depth = 0;
		for (Token t : tokens)
		{
			if (depth == 0 && t.kind == IDENT && CLAUSES.contains(t.text))
				text.append("\n    ");
			else if (text.length() > 0 && !text.toString().endsWith("(") && !text.toString().endsWith("..") && !isSymbol(t, ")") && !isSymbol(t, ",") && !isSymbol(t, ".."))
				text.append(' ');
			text.append(t.kind == STRING ? "\"" + t.text + "\"" : t.text);
			if (isSymbol(t, "{") || isSymbol(t, "("))
				depth++;
			else if (isSymbol(t, "}") || isSymbol(t, ")"))
				depth--;
		}
		String first = tokens.get(0).text;
		if (first.equals("TRAP-TYPE"))
			return new SnmpTrapType(text.toString(), clauseWord(tokens, "ENTERPRISE"), clauseList(tokens, "VARIABLES"));
		if (first.equals("NOTIFICATION-TYPE"))
			return new SnmpNotificationType(text.toString(), clauseList(tokens, "OBJECTS"));
		if (first.equals("OBJECT") && tokens.size() > 1 && tokens.get(1).text.equals("IDENTIFIER"))
			return new MibType("OBJECT IDENTIFIER", text.toString());
		return new MibType(first, text.toString());
	}

	private static String clauseWord(List<Token> tokens, String clause)
	{
		for (int i = 0; i + 1 < tokens.size(); i++)
		{
			if (tokens.get(i).kind == IDENT && tokens.get(i).text.equals(clause) && tokens.get(i + 1).kind == IDENT)
				return tokens.get(i + 1).text;
		}
		return null;
	}

	/**
	 * The names in the braces after the clause keyword.
	 */
	private static List<String> clauseList(List<Token> tokens, String clause)
	{
		List<String> names = new ArrayList<String>();
		for (int i = 0; i + 1 < tokens.size(); i++)
		{
			if (tokens.get(i).kind == IDENT && tokens.get(i).text.equals(clause) && tokens.get(i + 1).text.equals("{"))
			{
				for (int j = i + 2; j < tokens.size() && !tokens.get(j).text.equals("}"); j++)
				{
					if (tokens.get(j).kind == IDENT)
						names.add(tokens.get(j).text);
				}
				break;
			}
		}
		return names;
	}

	private void skipGroup() throws ParseException
	{
		int depth = 0;
		do
		{
			Token t = next();
			if (t.kind == EOF)
				throw error(t, "closing bracket expected");
			if (isSymbol(t, "{") || isSymbol(t, "(") || isSymbol(t, "["))
				depth++;
			else if (isSymbol(t, "}") || isSymbol(t, ")") || isSymbol(t, "]"))
				depth--;
		}
		while (depth > 0);
	}

	private Token peek()
	{
		return m_tokens.get(m_pos);
	}

	private Token next()
	{
		Token t = m_tokens.get(m_pos);
		if (t.kind != EOF)
			m_pos++;
		return t;
	}

	private Token expectIdent() throws ParseException
	{
		Token t = next();
		if (t.kind != IDENT)
			throw error(t, "name expected instead of '" + t.text + "'");
		return t;
	}

	private void expectWord(String word) throws ParseException
	{
		Token t = next();
		if (!isWord(t, word))
			throw error(t, word + " expected instead of '" + t.text + "'");
	}

	private void expectSymbol(String symbol) throws ParseException
	{
		Token t = next();
		if (!isSymbol(t, symbol))
			throw error(t, symbol + " expected instead of '" + t.text + "'");
	}

	private static boolean isWord(Token t, String word)
	{
		return t.kind == IDENT && t.text.equals(word);
	}

	private static boolean isSymbol(Token t, String symbol)
	{
		return t.kind == SYMBOL && t.text.equals(symbol);
	}

	private static ParseException error(Token t, String message)
	{
		return new ParseException(message, t.line, t.column);
	}

	/**
	 * Splits the text into tokens; "--" comments (to the next "--" or the end of the line) are
	 * kept with the token that follows them.
	 */
	private static List<Token> tokenize(String s) throws ParseException
	{
		List<Token> tokens = new ArrayList<Token>();
		StringBuilder comment = new StringBuilder();
		int i = 0, line = 1, lineStart = 0, n = s.length();
		while (true)
		{
			while (i < n && Character.isWhitespace(s.charAt(i)))
			{
				if (s.charAt(i) == '\n')
				{
					line++;
					lineStart = i + 1;
				}
				i++;
			}
			if (i >= n)
			{
				tokens.add(new Token(EOF, "end of file", line, i - lineStart + 1));
				return tokens;
			}
			char c = s.charAt(i);
			int start = i;
			int startLine = line;
			int column = i - lineStart + 1;
			if (c == '-' && i + 1 < n && s.charAt(i + 1) == '-')
			{
				i += 2;
				int end = i;
				while (end < n && s.charAt(end) != '\n' && s.charAt(end) != '\r' && !(s.charAt(end) == '-' && end + 1 < n && s.charAt(end + 1) == '-'))
					end++;
				String text = s.substring(i, end).trim();
				if (text.length() > 0)
					comment.append(comment.length() > 0 ? "\n" : "").append(text);
				i = end < n && s.charAt(end) == '-' ? end + 2 : end;
				continue;
			}
			Token t;
			if (c == '"')
			{
				StringBuilder sb = new StringBuilder();
				i++;
				while (true)
				{
					if (i >= n)
						throw new ParseException("unterminated string", startLine, column);
					char d = s.charAt(i++);
					if (d == '"')
					{
						if (i < n && s.charAt(i) == '"')
						{
							sb.append('"');
							i++;
							continue;
						}
						break;
					}
					if (d == '\n')
					{
						line++;
						lineStart = i;
					}
					sb.append(d);
				}
				t = new Token(STRING, sb.toString(), startLine, column);
			}
			else if (c == '\'')
			{
				int end = s.indexOf('\'', i + 1);
				if (end < 0)
					throw new ParseException("unterminated quoted value", startLine, column);
				i = end + 1;
				if (i < n && Character.isLetter(s.charAt(i)))
					i++;
				t = new Token(BINARY, s.substring(start, i), startLine, column);
			}
			else if (Character.isLetter(c))
			{
				i++;
				while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_' || (s.charAt(i) == '-' && !(i + 1 < n && s.charAt(i + 1) == '-'))))
					i++;
				t = new Token(IDENT, s.substring(start, i), startLine, column);
			}
			else if (Character.isDigit(c) || (c == '-' && i + 1 < n && Character.isDigit(s.charAt(i + 1))))
			{
				i++;
				while (i < n && Character.isDigit(s.charAt(i)))
					i++;
				t = new Token(NUMBER, s.substring(start, i), startLine, column);
			}
			else if (s.startsWith("::=", i))
			{
				i += 3;
				t = new Token(SYMBOL, "::=", startLine, column);
			}
			else if (s.startsWith("..", i))
			{
				i += 2;
				t = new Token(SYMBOL, "..", startLine, column);
			}
			else
			{
				i++;
				t = new Token(SYMBOL, String.valueOf(c), startLine, column);
			}
			if (comment.length() > 0)
			{
				t.comment = comment.toString();
				comment.setLength(0);
			}
			tokens.add(t);
		}
	}

	private static class Token
	{
		int kind;
		String text;
		int line;
		int column;
		String comment;

		Token(int kind, String text, int line, int column)
		{
			this.kind = kind;
			this.text = text;
			this.line = line;
			this.column = column;
		}
	}

	private static class ParseException extends Exception
	{
		private static final long serialVersionUID = 1L;

		int m_line;
		int m_column;

		ParseException(String message, int line, int column)
		{
			super(message);
			m_line = line;
			m_column = column;
		}
	}
}
