/*
 * Parses a free-text search query into a tree of Expr nodes that can be rendered as dom4j XML.
 * findTokens splits the string into typed tokens with regex patterns. parseTokens then resolves
 * parentheses recursively, removes NOT or minus operands, inserts implied ANDs, and folds AND
 * before OR, left to right. It works on a list that mixes raw tokens with Expr objects already
 * built, and getExpr turns word and phrase tokens into TextExpr leaves. Malformed input ends in a
 * ParsingException whose message names the part that is wrong.
 */
package octopus.utils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.tree.DefaultAttribute;
import org.dom4j.tree.DefaultElement;

public class QueryParser
{
    /**
     * These type names are the keys passed to Tokenizer.addType and compared with Token.getType
     * during parsing.
     */
    private static final String AND_TOKEN = "and";
    private static final String OR_TOKEN = "or";
    private static final String NOT_TOKEN = "not";
    private static final String PHRASE_TOKEN = "phrase";
    private static final String WORD_TOKEN = "word";
    private static final String MINUS_TOKEN = "-";
    private static final String LEFT_PAR_TOKEN = "(";
    private static final String RIGHT_PAR_TOKEN = ")";

    public static class ParsingException extends Exception
    {
        public ParsingException(String msg)
        {
            super(msg);
        }
    }

    /**
     * Node of the parsed query tree: addWords appends the search words below it to a list supplied
     * by the caller, and toXml builds the matching dom4j element.
     */
    public interface Expr
    {
        public void addWords(List<String> words);
        public Element toXml();
    }

    /**
     * Parses the whole token list as one range. An empty query leaves zero pieces and fails with
     * "Part of the query is missing".
     */
    public static Expr parseQuery(String query) throws ParsingException
    {
        List<Tokenizer.Token> tokens = findTokens(query);
        return parseTokens(tokens, 0, tokens.size());
    }

    private static List<Tokenizer.Token> findTokens(String query)
    {
        Tokenizer tokenizer = new Tokenizer();
        // Requires whitespace, a parenthesis, a double quote or a string boundary on both sides of
        // an operator keyword, so "and" inside "android" is not an operator. In each operator
        // pattern the keyword sits in group 2, and in the phrase pattern the quoted text sits in
        // group 1; these match the last addType argument.
        String operSeps = "([\\s\\(\\)\\\"]|^|$)";
        tokenizer.addType(MINUS_TOKEN, "\\-", 0);
        tokenizer.addType(PHRASE_TOKEN, "\\\"(.+?)\\\"", 1);
        tokenizer.addType(LEFT_PAR_TOKEN, "\\(", 0);
        tokenizer.addType(RIGHT_PAR_TOKEN, "\\)", 0);
        tokenizer.addType(AND_TOKEN, operSeps + "(and)" + operSeps, 2);
        tokenizer.addType(OR_TOKEN, operSeps + "(or)" + operSeps, 2);
        tokenizer.addType(NOT_TOKEN, operSeps + "(not)" + operSeps, 2);
        tokenizer.addType(WORD_TOKEN, "[^\\s\\(\\)\\\"]+", 0);
        return tokenizer.getTokens(query);
    }

    /**
     * Binary node whose shared toXml(String) nests both children, left first, under an element
     * named by the subclass.
     */
    private static abstract class PairExpr implements Expr
    {
        protected Expr left;
        protected Expr right;

        public PairExpr(Expr left, Expr right)
        {
            this.left = left;
            this.right = right;
        }

        public Element toXml(String elemName)
        {
            Element elem = new DefaultElement(elemName);
            elem.add(left.toXml());
            elem.add(right.toXml());
            return elem;
        }
    }

    private static class TextExpr implements Expr
    {
        protected String text;
        protected boolean phrase;

        public TextExpr(String text, boolean phrase)
        {
            this.text = text;
            this.phrase = phrase;
        }

        @Override
        public void addWords(List<String> words)
        {
            // A phrase contributes each of its words separately, splitting on each whitespace
            // character, while a plain word is added whole.
            if (phrase)
            {
                for (String word :text.split("\\s"))
                    words.add(word);
            }
            else
                words.add(text);
        }

        @Override
        public Element toXml()
        {
            // Emits a cont element that holds the text as value, a names list with the single name
            // fullText, and a phrase attribute of "true" or "false".
            Element elem = new DefaultElement("cont");
            elem.add(Utils.createElement("value", text));
            Element names = new DefaultElement("names");
            elem.add(names);
            names.add(Utils.createElement("name", "fullText"));
            elem.add(new DefaultAttribute("phrase", phrase ? "true" : "false"));
            return elem;
        }
    }

    private static class And extends PairExpr
    {
        public And(Expr left, Expr right)
        {
            super(left, right);
        }

        @Override
        public void addWords(List<String> words)
        {
            left.addWords(words);
            right.addWords(words);
        }

        @Override
        public Element toXml()
        {
            return toXml("and");
        }
    }

    private static class Or extends PairExpr
    {
        public Or(Expr left, Expr right)
        {
            super(left, right);
        }

        @Override
        public void addWords(List<String> words)
        {
            left.addWords(words);
            right.addWords(words);
        }

        @Override
        public Element toXml()
        {
            return toXml("or");
        }
    }

    private static class Not extends PairExpr
    {
        public Not(Expr left, Expr right)
        {
            super(left, right);
        }

        @Override
        public void addWords(List<String> words)
        {
            // Only the left side is collected, because the right side holds the excluded terms.
            left.addWords(words);
        }

        @Override
        public Element toXml()
        {
            return toXml("not");
        }
    }

    /**
     * Parses tokens[start, end), with end exclusive. Precedence from highest is parentheses, then
     * NOT or minus (collected over the whole range), then AND (explicit or implied by adjacency),
     * then OR. Example "a b -c or d": nots is [c], and pieces a b or d become a AND b or d, then
     * Or(And(a,b),d). The method returns Not(Or(And(a,b),d), c).
     */
    private static Expr parseTokens(List<Tokenizer.Token> tokens, int start, int end) throws ParsingException
    {
        // Holds both Tokenizer.Token and Expr objects. It is a LinkedList because pieces are
        // removed and inserted in the middle.
        List<Object> pieces = new LinkedList<Object>();
        int pos = start;
        while (pos < end)
        {
            Tokenizer.Token token = tokens.get(pos);
            if (token.getType().equals(LEFT_PAR_TOKEN))
            {
                // A group in parentheses becomes a single Expr piece by recursion on the tokens
                // strictly between the parentheses, so a NOT inside it applies only to that group.
                int right = findRightParen(tokens, pos);
                if (right == -1)
                    throw new ParsingException("Right parenthesis is missing in the query");
                Expr expr = parseTokens(tokens, pos + 1, right);
                pieces.add(expr);
                pos = right + 1;
            }
            else
            {
              pieces.add(token);
              pos++;
            }
        }

        // NOT operands are taken out before implied ANDs are added, so only positive operands get
        // joined: "a -b c" becomes a, c and then a AND c.
        List<Object> nots = collectNots(pieces);
        addMissingAnds(pieces);
        /* Create AND expressions */
        pos = 1;
        while (pos < pieces.size())
        {
            Object obj = pieces.get(pos);
            if (obj instanceof Tokenizer.Token &&
                    ((Tokenizer.Token)obj).getType().equals(AND_TOKEN))
            {
                // An AND in last position has no right operand.
                if (pos == pieces.size() - 1)
                    throw new ParsingException("Right part of AND is missing in the query");
                // Three removals at the same index take the left operand, the AND token and the
                // right operand in turn. getExpr throws if either operand is itself an operator
                // token, as in "a and or b".
                Expr left = getExpr(pieces.remove(pos - 1));
                pieces.remove(pos - 1);
                Expr right = getExpr(pieces.remove(pos - 1));
                pieces.add(pos - 1, new And(left, right));
            }
            else
                pos++;
        }

        /* Create OR expressions */
        pos = 1;
        // This pass runs only after every AND is folded, so AND binds tighter than OR: "a or b c"
        // gives Or(a, And(b,c)).
        while (pos < pieces.size())
        {
            Object obj = pieces.get(pos);
            if (obj instanceof Tokenizer.Token &&
                    ((Tokenizer.Token)obj).getType().equals(OR_TOKEN))
            {
                if (pos == pieces.size() - 1)
                    throw new ParsingException("Right part of OR is missing in the query");
                Expr left = getExpr(pieces.remove(pos - 1));
                pieces.remove(pos - 1);
                Expr right = getExpr(pieces.remove(pos - 1));
                pieces.add(pos - 1, new Or(left, right));
            }
            else
                pos++;
        }
        // More than one piece left means operands were not connected, as with a leading AND; no
        // pieces at all means the range was empty.
        if (pieces.size() != 1)
            throw new ParsingException("Part of the query is missing");
        Expr top = getExpr(pieces.get(0));
        if (nots.isEmpty())
            return top;
        // The excluded terms are subtracted from the whole range, not from the operand next to
        // them.
        return new Not(top, orPieces(nots));
    }

    /**
     * Words, phrases and Expr groups count as operands. When two are adjacent, an AND token with
     * an empty value is inserted between them, and pos skips over both the new token and the
     * current operand.
     */
    private static void addMissingAnds(List<Object> pieces)
    {
        int pos = 0;
        boolean prevIsSubquery = false;

        while (pos < pieces.size())
        {
            Object obj = pieces.get(pos);
            boolean isSubquery = false;
            if (obj instanceof Tokenizer.Token)
            {
                Tokenizer.Token token = (Tokenizer.Token)obj;
                String type = token.getType();
                isSubquery = type.equals(WORD_TOKEN) || type.equals(PHRASE_TOKEN);
            }
            else
                isSubquery = true;
            if (isSubquery && prevIsSubquery)
            {
                pieces.add(pos, new Tokenizer.Token(AND_TOKEN, ""));
                pos += 2;
            }
            else
                pos += 1;
            prevIsSubquery = isSubquery;
        }
    }

    /**
     * Each NOT or minus token is removed together with the piece right after it, and that piece
     * goes into the returned list. pos stays put after a removal because the next piece has
     * shifted into it. The operand is not checked here, so "not not a" stores a NOT token that
     * later makes getExpr throw.
     */
    private static List<Object> collectNots(List<Object> pieces) throws ParsingException
    {
        List<Object> nots = new ArrayList<Object>();
        int pos = 0;
        while (pos < pieces.size())
        {
            Object obj = pieces.get(pos);
            Object not = null;
            if (obj instanceof Tokenizer.Token)
            {
                Tokenizer.Token token = (Tokenizer.Token)obj;
                if (token.getType().equals(NOT_TOKEN)|| token.getType().equals(MINUS_TOKEN))
                {
                    pieces.remove(pos);
                    // Once the operator is removed, pos equal to size means the operator was the
                    // last piece.
                    if (pos == pieces.size())
                        throw new ParsingException("Right part of NOT is missing in the query");
                    not = pieces.remove(pos);
                }
            }
            if (not == null)
                pos++;
            else
                nots.add(not);
        }
        return nots;
    }

    /**
     * Folds the pieces into a left-nested Or in list order: [c, d, e] gives Or(Or(c,d),e). It
     * returns null for an empty list, a case parseTokens avoids by returning early.
     */
    private static Expr orPieces(List<Object> pieces) throws ParsingException
    {
        Expr res = null;
        for (Object piece : pieces)
        {
            Expr pieceExpr = getExpr(piece);
            if (res == null)
                res = pieceExpr;
            else
                res = new Or(res, pieceExpr);
        }
        return res;
    }

    /**
     * Expr pieces pass through unchanged, and word and phrase tokens become TextExpr leaves. Any
     * other token, such as an operator or a stray parenthesis, is superfluous in this position.
     */
    private static Expr getExpr(Object obj) throws ParsingException
    {
        if (obj instanceof Expr)
            return (Expr)obj; 
        Tokenizer.Token token = (Tokenizer.Token)obj;
        String type = token.getType();
        if (type.equals(WORD_TOKEN))
            return new TextExpr(token.getValue(), false);
        else if (type.equals(PHRASE_TOKEN))
            return new TextExpr(token.getValue(), true);
        throw new ParsingException("Superfluous \"" + type + "\" found in the query");
    }

    /**
     * Counts nesting depth, starting at 1 for the opening parenthesis at left, and returns the
     * index where depth falls back to 0, or -1 if the tokens run out first. For ( a ( b ) )
     * starting at index 0 it returns 5.
     */
    private static int findRightParen(List<Tokenizer.Token> tokens, int left)
    {
        int openCnt = 1;
        int pos = left + 1;
        while (pos < tokens.size())
        {
            Tokenizer.Token token = tokens.get(pos);
            if (token.getType().equals(LEFT_PAR_TOKEN))
                openCnt++;
            else if (token.getType().equals(RIGHT_PAR_TOKEN))
            {
                openCnt--;
                if (openCnt == 0)
                    return pos;
            }
            pos++;
        }
        return -1;
    }
}
