package octopus.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Tokenizer {

    public static class Token {

        private String type;
        private String value;

        public Token(String type, String value) {
            this.type = type;
            this.value = value;
        }

        public String toString() {
            return "[" + getType() + ": " + getValue() + "]";
        }

        public String getType() {
            return type;
        }

        public String getValue() {
            return value;
        }
    }

    public void addType(String type, String regexp, int groupNum) {
        types.add(new TokenType(type, regexp, groupNum));
    }

    public List<Token> getTokens(String txt) {
        for (TokenType type : types) {
            type.matcher = type.pattern.matcher(txt);
            type.found = type.matcher.find();
        }
        List<Token> tokens = new ArrayList<>();
        TokenType type = null;
        // The next scan starts at the end of the token just matched. A zero-length match leaves
        // end equal to pos; its type then searches again past it, so the loop moves on.
        for (int pos = 0; pos < txt.length(); pos = type.matcher.end(type.groupNum)) {
            TokenType last = type;
            type = null;
            Integer typePos = null;
            for (TokenType t : types) {
                // Matches that begin before the current position, and the empty match just taken,
                // are skipped by searching again from one past their start, so overlapping
                // matches can still be found.
                while (t.found && (t.matcher.start(t.groupNum) < pos
                        || t == last && t.matcher.end(t.groupNum) == pos)) {
                    t.found = t.matcher.find(t.matcher.start(t.groupNum) + 1);
                }
                if (t.found) {
                    int p = t.matcher.start(t.groupNum);
                    // The earliest start wins. On a tie, the type added first is kept.
                    if (typePos == null || typePos > p) {
                        type = t;
                        typePos = p;
                    }
                }
            }
            // Text after the last match is dropped without a token.
            if (type == null) break;
            String tokenText = type.matcher.group(type.groupNum);
            tokens.add(new Token(type.type, tokenText));
        }
        return tokens;
    }

    private static class TokenType {
        private String type;
        private Pattern pattern;
        private int groupNum;
        private Matcher matcher;
        private boolean found;

        private TokenType(String type, String regexp, int groupNum) {
            this.type = type;
            this.groupNum = groupNum;
            pattern = Pattern.compile(regexp);
        }

        public String toString() { return type; }
    }

    private List<TokenType> types = new ArrayList<>();
}
