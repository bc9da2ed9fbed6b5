/*
 * Compiles a text search rule into a boolean expression tree and evaluates it against the fields
 * of a wire. The constructor runs a fixed pipeline. It splits the rule into tokens, classifies and
 * tidies them, then parses brackets, NOT, AND (including an implicit AND between adjacent terms)
 * and OR in that order of binding. Finally it compiles each term into a case-insensitive regex and
 * fixes which fields every node searches. Field prefixes such as "title:" choose fields for the
 * node that follows and are inherited by nodes below it. Nodes without a prefix fall back to the
 * rule-wide title, text and keywords flags given to the constructor. Parse state lives in instance
 * fields, so each instance parses one rule and can then be evaluated many times.
 */
package octopus.utils.wires;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import octopus.utils.config.Config;
import octopus.utils.config.ConfigStore;

public class Rule {

  private static final String KEYWORDS = "keywords";
  private static final String TEXT = "text";
  private static final String TITLE = "title";
  private static final String CATEGORY = "category";
  private static final String PRIORITY = "priority";
  private static final String SOURCE = "source";
  private static final String DESCRIPTION = "description";
  private static final String SUBCATEGORY = "subcategory";

  /**
   * The single top-level node after compile, or null for a rule with no terms, which evaluate
   * treats as a match.
   */
  private ParseToken root;
  /**
   * Rule-wide field selection, filled by the constructor after compile. SPECIAL_FIELDS is declared
   * below, but it is static and already set when this instance field is created.
   */
  private Boolean special[] = new Boolean[SPECIAL_FIELDS.length];

  /**
   * Field names usable as prefixes. Each index is also that field's slot in every special array:
   * text=0, title=1, keywords=2 up to subcategory=7, matching the getters and setters below.
   */
  private static final String[] SPECIAL_FIELDS =
      {TEXT, TITLE, KEYWORDS, CATEGORY, PRIORITY, SOURCE, DESCRIPTION, SUBCATEGORY};
  private String originalRule;
  /**
   * Returns the delimiters space, "(", ")" and ":" as tokens of their own, so initTokens sees
   * spaces and can rebuild quoted phrases.
   */
  private StringTokenizer tokenizer;

  /**
   * Flat token list; the parsing passes remove tokens from it as they consume them.
   */
  private List<ParseToken> tokens;
  private Iterator<ParseToken> iterator;

  /**
   * Top-level nodes left after parsing; compile() accepts at most one.
   */
  List<ParseToken> resultList;

  /**
   * Order matters: compile needs the parsed tree, and the rule-wide flags are set afterwards
   * because evaluate reads them at call time. A malformed regex surfaces as the unchecked
   * PatternSyntaxException from Pattern.compile, not as InvalidRuleSyntaxException.
   */
  public Rule(String rule, boolean searchTitle, boolean searchText,
              boolean searchKeywords) throws InvalidRuleSyntaxException {
    originalRule = rule;
    tokenizer = new StringTokenizer(rule, " ():", true);
    tokens = new ArrayList<ParseToken>();
    initTokens();
    parse();
    compile();
    setSearchTitle(searchTitle);
    setSearchText(searchText);
    setSearchKeywords(searchKeywords);
  }

  /**
   * Treats the rule as empty when it parsed to nothing, or when any keyword in the tree is shorter
   * than the configured minimum token length. Example with a minimum of 3: "ab or football" is
   * empty because of "ab", while "football" alone is not.
   */
  public boolean isEmpty(ConfigStore config) {
    if (resultList.isEmpty()) {
      return true;
    }
    for (ParseToken r : resultList) {
      if (isEmpty(r, config)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Depth-first over left, right and any bracket list still present. Only KEYWORD nodes are
   * measured, and their token keeps its quotes, so a quoted ab counts as 4 characters.
   */
  private boolean isEmpty(ParseToken t, ConfigStore config) {
    if (t.left != null && isEmpty(t.left, config)) {
      return true;
    }
    if (t.right != null && isEmpty(t.right, config)) {
      return true;
    }
    if (t.list != null) {
      for (ParseToken p : t.list) {
        if (isEmpty(p,config)) {
          return true;
        }
      }
    }
    if (t.type== TYPE.KEYWORD && t.token.length() < Config.System.Incoming.Wires.minNotificationRuleTextTokenLength.get(config)){
      return true;
    }
    return false;
  }

  /**
   * Walks the top-level parsed nodes; the iterator is created in parse() over resultList.
   */
  public boolean hasNext() {
    return iterator.hasNext();
  }

  public ParseToken next() {
    return iterator.next();
  }

  /**
   * One tree node. It starts as a flat token and later gains children. Its private getters read
   * the node's own special array, which shadows the rule-wide one, indexed as in SPECIAL_FIELDS.
   */
  public class ParseToken {
    /**
     * Raw token text. Quoted phrases keep their quotes, and cleanTokens may append a colon, as in
     * "title:".
     */
    String token;
    TYPE type;

    private Boolean getSearchKeywords() {
      return special[2];
    }

    private Boolean getSearchTitle() {
      return special[1];
    }

    private Boolean getSearchText() {
      return special[0];
    }


    private Boolean getSearchSubcategory() {
      return special[7];
    }

    private Boolean getSearchDescription() {
      return special[6];
    }

    private Boolean getSearchSource() {
      return special[5];
    }

    private Boolean getSearchPriority() {
      return special[4];
    }

    private Boolean getSearchCategory() {
      return special[3];
    }


    /**
     * Binary operands; NOT and BRA nodes use only right.
     */
    ParseToken left;
    ParseToken right;
    /**
     * Contents of a bracket as produced by parse; compile moves its single element into right and
     * sets this to null.
     */
    List<ParseToken> list;

    /**
     * Set by compile from token; evaluate throws for a KEYWORD node whose pattern is still null.
     */
    Pattern pattern;

    /**
     * Per-node field selection, where null entries mean not chosen. After compile it refers to the
     * array of the nearest ancestor with a selection, or to the shared all-null array made in
     * compile().
     */
    Boolean[] special = new Boolean[SPECIAL_FIELDS.length];


    public @Override
    String toString() {
      StringBuilder s = new StringBuilder();
      s.append(token);
      s.append(" ");
      s.append(type);
      s.append(" ");
      s.append(pattern);
      for (int i = 0; i < SPECIAL_FIELDS.length; i++) {
        s.append(" ");
        s.append(SPECIAL_FIELDS[i]);
        s.append("=");
        s.append(special[i]);
      }
      return s.toString();
    }

  }

  /**
   * Several top-level nodes are dumped with separators and a count; otherwise the single tree or
   * "null" is written.
   */
  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();

    if (resultList.size() > 1) {
      for (ParseToken t : resultList) {
        write(sb, t);
        sb.append("\n@@@@@@");
      }
      sb.append("\n############### ");
      sb.append("resultList.size() =");
      sb.append(resultList.size());
      return sb.toString();
    } else if (resultList.isEmpty()) {
      sb.append("null");
    } else {
      write(sb, resultList.get(0));
    }
    return sb.toString();
  }


  /**
   * Visits the tree top-down. It turns bracket lists into right children, propagates field
   * selections and compiles keyword patterns.
   */
  private void compile(ParseToken t, Boolean[] search_s) throws InvalidRuleSyntaxException {
    if (t == null) {
      return;
    }
    // A bracket must hold exactly one parsed node. "(a b)" becomes one implicit AND and passes,
    // while "()" has an empty list and fails here.
    if (t.list != null) {
      if (t.list.size() != 1) {
        throw new InvalidRuleSyntaxException("Rule not parsed properly [" + originalRule + "]");
      }
      if (t.right != null) {
        throw new InvalidRuleSyntaxException("Rule not parsed properly [" + originalRule + "]");
      }
      t.right = t.list.get(0);
      t.list = null;
    }

    // A node with any selection of its own replaces what it inherited. That array is handed down
    // by reference, so in "title: (a or b)" the bracket's array is shared by the OR, by a and by
    // b.
    for (Boolean b : t.special) {
      if (b != null) {
        search_s = t.special;
      }
    }

    // Nodes without their own selection take the inherited array, so evaluate sees the prefix of
    // the nearest tagged ancestor.
    t.special = search_s;
    switch (t.type) {
      case AND:
      case OR: {
        compile(t.left, search_s);
        compile(t.right, search_s);
        break;
      }
      case NOT: {
        // Falls through into KEYWORD, so the NOT node's own token is also compiled as a pattern.
        compile(t.right, search_s);
      }
      case KEYWORD: {
        // Strips the outer quotes and unescapes \" and \\. The rest is used as a regular
        // expression, so a.b also matches axb.
        String expression = t.token;
        if (expression.startsWith("\"")) {
          expression = expression.substring(1, expression.length() - 1);
        }
        expression = expression.replace("\\\"", "\"");
        expression = expression.replace("\\\\", "\\");
        if (expression != null) {
          // Case-insensitive with Unicode case folding, so ÉTÉ matches été.
          t.pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        }
        break;
      }
      case BRA: {

        compile(t.right, search_s);
        break;
      }

    }


  }

  /**
   * Evaluates recursively with short-circuit AND and OR. A null node counts as true, so a rule
   * with no terms matches every wire.
   */
  private boolean evaluate(ParseToken t, Wire wire) throws InvalidRuleSyntaxException {
    if (t == null) {
      return true;
    }
    switch (t.type) {
      case AND: {
        return evaluate(t.left, wire) && evaluate(t.right, wire);
      }
      case OR: {
        return evaluate(t.left, wire) || evaluate(t.right, wire);
      }
      case NOT: {
        return !evaluate(t.right, wire);
      }
      case KEYWORD: {
        if (t.pattern == null) {
          throw new InvalidRuleSyntaxException("Unknown result for rule " + " for rule [" +
              originalRule + "]");
        }

        boolean search_title = false;
        boolean search_text = false;
        boolean search_keywords = false;
        boolean search_category = false;
        boolean search_priority = false;
        boolean search_source = false;
        boolean search_description = false;
        boolean search_subcategory = false;

        // use the node's own field selection if it has any, otherwise the rule's defaults
        boolean useNode = false;
        for (Boolean b : t.special) {
          useNode |= b != null;
        }

        // Once a node has any field chosen, unchosen fields are off even where the rule-wide flags
        // enable them. For example, "category: sport" looks only at the category, even with title,
        // text and keywords switched on in the constructor.
        if (useNode) {
          search_title = t.getSearchTitle() != null ? t.getSearchTitle() : false;
          search_text = t.getSearchText() != null ? t.getSearchText() : false;
          search_keywords = t.getSearchKeywords() != null ? t.getSearchKeywords() : false;
          search_category = t.getSearchCategory() != null ? t.getSearchCategory() : false;
          search_priority = t.getSearchPriority() != null ? t.getSearchPriority() : false;
          search_source = t.getSearchSource() != null ? t.getSearchSource() : false;
          search_description = t.getSearchDescription() != null ? t.getSearchDescription() : false;
          search_subcategory =
              t.getSearchSubcategory() != null ? t.getSearchSubcategory() : false;
        } else {
          search_title = getSearchTitle() != null ? getSearchTitle() : false;
          search_text = getSearchText() != null ? getSearchText() : false;
          search_keywords = getSearchKeywords() != null ? getSearchKeywords() : false;
          search_category = getSearchCategory() != null ? getSearchCategory() : false;
          search_priority = getSearchPriority() != null ? getSearchPriority() : false;
          search_source = getSearchSource() != null ? getSearchSource() : false;
          search_description = getSearchDescription() != null ? getSearchDescription() : false;
          search_subcategory =
              getSearchSubcategory() != null ? getSearchSubcategory() : false;
        }

        // Free-text fields use find(), so a match anywhere inside the value counts: "title: sport"
        // matches the title "Sports news".
        if (search_title && wire.title != null) {
          if (t.pattern.matcher(wire.title).find()) {
            return true;
          }
        }

        if (search_text && wire.text != null) {
          if (t.pattern.matcher(wire.text).find()) {
            return true;
          }
        }
        if (search_keywords && wire.keywords != null) {
          if (t.pattern.matcher(wire.keywords).find()) {
            return true;
          }
        }

        // Category, source, priority and subcategory compare the raw token with the whole value,
        // ignoring case, and do not use the pattern. So "category: sport" matches "Sport" but not
        // "Sports".
        if (search_category && wire.category != null) {
          if (t.token.equalsIgnoreCase(wire.category)) {
            return true;
          }
        }
        if (search_source && wire.source != null) {
          if (t.token.equalsIgnoreCase(wire.source)) {
            return true;
          }
        }
        if (search_priority && wire.priority != null) {
          if (t.token.equalsIgnoreCase(wire.priority)) {
            return true;
          }
        }

        if (search_description && wire.description != null) {
          if (t.pattern.matcher(wire.description).find()) {
            return true;
          }
        }

        if (search_subcategory && wire.subcategory != null) {
          if (t.token.equalsIgnoreCase(wire.subcategory)) {
            return true;
          }
        }

        // No selected field matched; null wire fields are skipped rather than failing.
        return false;
      }
      case BRA: {
        return evaluate(t.right, wire);
      }
      // BLANK and NONE count as true; any other type reaches the exception below.
      case BLANK:
      case NONE: {
        return true;
      }
    }
    throw new InvalidRuleSyntaxException("Unknown action for rule [" + originalRule + "]");

  }

  /**
   * More than one top-level node is rejected, with a dump of each node in the message. No nodes
   * give a null root, which evaluates as true.
   */
  private void compile() throws InvalidRuleSyntaxException {
    if (resultList.size() > 1) {
      StringBuilder s = new StringBuilder();
      for (ParseToken t : resultList) {
        s.append("t = ");
        s.append(t.toString());
        s.append(" ");
      }
      throw new InvalidRuleSyntaxException("Rule not parsed properly - " + s.toString());
    } else if (resultList.size() == 1) {
      root = resultList.get(0);
    } else {
      root = null;
    }
    // A fresh all-null array. Nodes without a prefix end up sharing it, and evaluate then falls
    // back to the rule-wide flags.
    Boolean[] search_s = new Boolean[SPECIAL_FIELDS.length];
    compile(root, search_s);
  }

  /**
   * Public entry point: packs the eight field values into a Wire and evaluates the compiled tree.
   * Any value may be null and is then not searched.
   */
  public boolean evaluate(String title, String text, String keywords, String category,
      String priority, String source, String description, String subcategory)
      throws InvalidRuleSyntaxException {
    Wire w = new Wire();
    w.title = title;
    w.text = text;
    w.keywords = keywords;
    w.category = category;
    w.priority = priority;
    w.source = source;
    w.description = description;
    w.subcategory = subcategory;

    return evaluate(root, w);
  }

  /**
   * Holder for the field values of one evaluation.
   */
  private class Wire {
    protected String title;
    protected String text;
    protected String keywords;
    protected String category;
    protected String priority;
    protected String source;
    protected String description;
    protected String subcategory;
  }

  /**
   * Rule-wide flags, indexed as in SPECIAL_FIELDS. A null flag is read as false by evaluate.
   */
  private Boolean getSearchSubcategory() {
    return special[7];
  }

  private Boolean getSearchDescription() {
    return special[6];
  }

  private Boolean getSearchSource() {
    return special[5];
  }

  private Boolean getSearchPriority() {
    return special[4];
  }

  private Boolean getSearchCategory() {
    return special[3];
  }

  private Boolean getSearchKeywords() {
    return special[2];
  }

  private Boolean getSearchTitle() {
    return special[1];
  }

  private Boolean getSearchText() {
    return special[0];
  }


  /**
   * Setters for the rule-wide flags; the constructor sets title, text and keywords.
   */
  private void setSearchSubcategory(Boolean b) {
    special[7] = b;
  }

  private void setSearchDescription(Boolean b) {
    special[6] = b;
  }

  private void setSearchSource(Boolean b) {
    special[5] = b;
  }

  private void setSearchPriority(Boolean b) {
    special[4] = b;
  }

  private void setSearchCategory(Boolean b) {
    special[3] = b;
  }

  private void setSearchKeywords(Boolean b) {
    special[2] = b;
  }

  private void setSearchTitle(Boolean b) {
    special[1] = b;
  }

  private void setSearchText(Boolean b) {
    special[0] = b;
  }

  /**
   * initTokens assigns BRA to "(" and KET to ")". SPECIAL marks a field-name prefix, and BLANK
   * tokens are removed before parsing.
   */
  private enum TYPE {
    AND, OR, NOT, KEYWORD, BRA, KET, BLANK, NONE, SPECIAL
  }

  /**
   * Classifies each raw token. Operator words are recognised in any case, so "And" and "NOT" work,
   * but only as whole tokens, so "android" stays a keyword.
   */
  private void initTokens() {
    while (tokenizer.hasMoreTokens()) {
      String token = tokenizer.nextToken();
      ParseToken t = new ParseToken();
      t.token = token;
      if (token.equalsIgnoreCase("and")) {
        t.type = TYPE.AND;
      } else if (token.equalsIgnoreCase("or")) {
        t.type = TYPE.OR;
      } else if (token.equalsIgnoreCase("(")) {
        t.type = TYPE.BRA;
      } else if (token.equalsIgnoreCase(")")) {
        t.type = TYPE.KET;
      } else if (token.equalsIgnoreCase(" ") || token.equalsIgnoreCase("\n") ||
          token.equalsIgnoreCase("\t")) {
        // Tabs and newlines are not tokenizer delimiters. They only form a BLANK token when
        // standing alone between spaces; inside a word they stay part of the keyword.
        t.type = TYPE.BLANK;
      } else if (token.equalsIgnoreCase("not")) {
        t.type = TYPE.NOT;
      } else if (token.startsWith("\"")) {
        // Quoted phrases arrive split at spaces, parentheses and colons. The pieces are appended
        // back verbatim until one ends with a quote not preceded by a backslash, so a quoted a:b
        // stays one keyword rather than a prefix.
        t.type = TYPE.KEYWORD;
        StringBuilder buf = new StringBuilder();
        buf.append(token);
        // A token such as "abc" that already closes its own quote is complete.
        boolean closed = token.length() > 1 && token.endsWith("\"") && !token.endsWith("\\\"");
        // Without a closing quote the phrase runs to the end of the rule.
        while (!closed && tokenizer.hasMoreTokens()) {
          String s = tokenizer.nextToken();
          buf.append(s);
          if (s.endsWith("\"") && !s.endsWith("\\\"")) {
            break;
          }
        }
        t.token = buf.toString();
      } else {
        // Any other word is either a field name, which becomes a SPECIAL prefix with its flag set,
        // or a plain keyword.
        boolean spec = false;
        for (int l = 0; l < SPECIAL_FIELDS.length; l++) {
          // Only a word equal to a field name is a prefix, so "subtitle" stays a keyword and
          // "subcategory" does not also set category.
          if (t.token.toLowerCase(Locale.ENGLISH).equals(SPECIAL_FIELDS[l])) {
            spec = true;
            t.special[l] = true;
          }
        }

        if (spec) {
          t.type = TYPE.SPECIAL;
        } else {
          t.type = TYPE.KEYWORD;
        }
      }
      tokens.add(t);
    }
    cleanTokens();
  }

  /**
   * Drops blanks, then glues each standalone ":" onto the token before it. So "title" followed by
   * ":" becomes "title:", which special() accepts as well as plain "title". A ":" at the very
   * start has no predecessor and stays a keyword of its own.
   */
  private void cleanTokens() {
    Iterator<ParseToken> i = tokens.iterator();
    while (i.hasNext()) {
      ParseToken t = i.next();
      if (t.type == TYPE.BLANK) {
        i.remove();
      }
    }

    for (int j = 0; j < tokens.size() - 1; j++) {
      ParseToken t = tokens.get(j + 1);
      if (t.token.equals(":")) {
        StringBuilder b = new StringBuilder();
        ParseToken tt = tokens.get(j);
        tt.token = b.append(tt.token).append(":").toString();
        tokens.remove(j + 1);
        // Steps back so the same token is checked again against its new neighbour, merging a run
        // such as "title::" into one token.
        j--;
      }
    }
  }

  /**
   * Runs the parsing passes over the token list and positions the public iterator over the
   * resulting top-level nodes.
   */
  private void parse() throws InvalidRuleSyntaxException {
    resultList = parse(tokens);
    iterator = resultList.iterator();
  }

  /**
   * Debug dump of each node's keywords, title and text flags and of its structure. Brackets print
   * their list while it exists, otherwise their right child.
   */
  private void write(StringBuffer b, ParseToken node) {
    if (node == null) {
      return;
    }
    b.append(KEYWORDS + "=");
    b.append(node.getSearchKeywords());
    b.append(" " + TITLE + "=");
    b.append(node.getSearchTitle());
    b.append(" " + TEXT + "=");
    b.append(node.getSearchText());
    b.append(" ");
    switch (node.type) {
      case AND: {
        b.append(" (");
        write(b, node.left);
        b.append(") ");
        b.append(" AND ");
        b.append(" (");
        write(b, node.right);
        b.append(") ");
        break;
      }
      case OR: {
        b.append(" (");
        write(b, node.left);
        b.append(") ");
        b.append(" OR ");
        b.append(" (");
        write(b, node.right);
        b.append(") ");
        break;
      }
      case NOT: {
        b.append(" NOT ");
        if (node.right != null) {

          b.append(" ( ");
          write(b, node.right);
          b.append(" ) ");
        }
        break;
      }
      case KEYWORD: {
        b.append(node.token);

        break;
      }
      case BRA: {
        if (node.list != null) {
          for (ParseToken t : node.list) {
            b.append(" { ");
            write(b, t);
            b.append(" } ");
          }
          break;
        }
        b.append(" { ");
        write(b, node.right);
        b.append(" } ");
        break;
      }

    }

  }

  /**
   * Passes run from tightest to loosest binding: brackets, NOT, AND, OR. Before each pass
   * special() consumes any leading prefixes and tags the first remaining node, so "title: a or b"
   * tags only a. This method is also called for bracket contents, consuming the shared list up to
   * the matching ")".
   */
  private List<ParseToken> parse(List<ParseToken> t) throws InvalidRuleSyntaxException {

    special(t);

    List<ParseToken> l = parse_braket(t);

    special(l);

    l = parse_not(l);

    special(l);

    l = parse_and(l);

    special(l);

    l = parse_or(l);

    return l;
  }


  /**
   * Binds each NOT to the single term or bracket right after it, with optional prefixes in
   * between. So "not title: a" searches a only in titles, while "not not a" or a trailing "not" is
   * rejected.
   */
  private List<ParseToken> parse_not(List<ParseToken> i) throws InvalidRuleSyntaxException {
    List<ParseToken> r = new ArrayList<ParseToken>();
    while (!i.isEmpty()) {
      ParseToken t = i.remove(0);
      if (t.type == TYPE.NOT) {
        if (i.isEmpty()) {
          throw new InvalidRuleSyntaxException("Invalid rule syntax: type = " + t.type +
              "  t.key=" + t.token);
        }
        if (i.get(0).type == TYPE.SPECIAL) {
          special(i);
        }
        ParseToken s = i.remove(0);
        if ((s.type == TYPE.KEYWORD) || (s.type == TYPE.BRA)) {
          t.right = s;
          r.add(t);
        } else {
          throw new InvalidRuleSyntaxException(
              "Invalid rule syntax: type = " + s.type + "  t.key=" + t.token + "  s.key=" +
                  s.token);
        }
      } else {
        r.add(t);
      }
    }
    return r;
  }

  /**
   * Removes a run of leading SPECIAL tokens and sets their fields on the first node after them,
   * whatever its type. A run with nothing after it throws. Without leading prefixes, rr is just
   * the first node and nothing changes.
   */
  private void special(List<ParseToken> i) throws InvalidRuleSyntaxException {
    List<ParseToken> r = new ArrayList<ParseToken>();
    ParseToken rr = null;
    while (i.size() > 0 && (rr = i.get(0)).type == TYPE.SPECIAL) {
      ParseToken t = i.remove(0);
      r.add(t);
    }
    if (i.isEmpty() && rr != null) {
      throw new InvalidRuleSyntaxException("Invalid syntax for rule [" + originalRule + "]");
    }
    if (rr != null) {
      for (ParseToken t : r) {
        String str = t.token.toLowerCase(Locale.ENGLISH);
        for (int k = 0; k < SPECIAL_FIELDS.length; k++) {
          // Accepts the name with or without the glued colon, so "title: text: foo" sets both
          // title and text on foo.
          if (str.equals(SPECIAL_FIELDS[k]) || str.equals(SPECIAL_FIELDS[k] + ":")) {
            rr.special[k] = true;
          }
        }
      }
    }
  }

  /**
   * For each "(", recursively parses the following tokens into that bracket's list; the nested
   * call removes them from the same list. A ")" is consumed and ends the current level, and a
   * missing ")" lets the bracket run to the end.
   */
  private List<ParseToken> parse_braket(List<ParseToken> i) throws InvalidRuleSyntaxException {
    List<ParseToken> r = new ArrayList<ParseToken>();
    while (!i.isEmpty()) {
      ParseToken t = i.remove(0);
      if (t.type == TYPE.BRA) {
        r.add(t);
        t.list = parse(i);
      } else if (t.type == TYPE.KET) {
        return r;
      } else {
        r.add(t);
      }
    }
    return r;
  }

  /**
   * Builds left-nested AND nodes from explicit "and" and from adjacent operands, so "a b c"
   * becomes AND(AND(a, b), c). In "a or b c" the OR has no right operand yet, so b and c are
   * joined first and parse_or later gives OR(a, AND(b, c)). Prefixes met mid-list are applied by
   * special() before each token is taken.
   */
  private List<ParseToken> parse_and(List<ParseToken> i) throws InvalidRuleSyntaxException {
    LinkedList<ParseToken> r = new LinkedList<ParseToken>();

    boolean inserted_node = false;

    while (!i.isEmpty()) {
      special(i);

      ParseToken t = i.remove(0);

      // An explicit AND takes the last collected node as left and the next token as right, so "a
      // and b and c" gives AND(AND(a, b), c). It fails when there is nothing on either side.
      if (t.type == TYPE.AND) {
        if (r.size() <= 0) {
          throw new InvalidRuleSyntaxException("Invalid syntax for rule [" + originalRule + "]");
        }
        t.left = r.removeLast();
        special(i);
        if (i.isEmpty()) {
          throw new InvalidRuleSyntaxException("Invalid syntax for rule [" + originalRule + "]");
        }
        ParseToken s = i.remove(0);
        switch (s.type) {
          case AND:
          case NOT:
          case KEYWORD:
          case BRA: {
            t.right = s;
            r.add(t);
            break;
          }
          default: {
            throw new InvalidRuleSyntaxException("Invalid syntax for rule [" + originalRule + "]");
          }
        }
      } else {
        switch (t.type) {
          // An operand directly after another operand gets an implicit AND.
          case NOT:
          case KEYWORD:
          case BRA: {

            if (r.size() == 0) {
              r.add(t);
              continue;
            }

            else {
              switch (r.getLast().type) {
                case AND:
                case OR:
                  // An AND or OR that already has both operands becomes the left side of a new
                  // implicit AND. An OR whose right is still null is not an operand, so the token
                  // is simply appended.
                  if (r.getLast().right != null) {
                    ParseToken inserted_and = new ParseToken();
                    inserted_and.type = TYPE.AND;
                    ParseToken last = r.removeLast();
                    inserted_and.left = last;
                    inserted_and.right = t;
                    r.addLast(inserted_and);
                    continue;
                  }
                  break;
                case NOT:
                case KEYWORD:
                case BRA: {
                  ParseToken inserted_and = new ParseToken();
                  inserted_and.type = TYPE.AND;
                  ParseToken last = r.getLast();
                  if (last.type == TYPE.AND) {
                    inserted_and.left = last.right;
                    last.right = inserted_and;
                    inserted_and.right = t;
                    continue;
                  } else {
                    // Wraps the previous operand and this one in a new AND. If the node before
                    // them points at the wrapped operand through right, that link is moved to the
                    // new AND.
                    last = r.removeLast();
                    inserted_and.left = last;
                    inserted_and.right = t;
                    inserted_node = true;
                    if (r.size() > 0) {
                      if (r.getLast().right == inserted_and.left) {
                        r.getLast().right = inserted_and;
                      }
                    }
                  }

                  r.addLast(inserted_and);
                  continue;
                }
              }
            }
            break;
          }
          default: {
            break;
          }
        }
        r.addLast(t);
      }
    }

    if (inserted_node) {
      LinkedList<ParseToken> lst = new LinkedList<ParseToken>();
      for (ParseToken t : r) {
        if (!(lst.size() > 0 && t.type == TYPE.AND && t.token == null)) {
          lst.addLast(t);
        } else {
          ParseToken created = new ParseToken();
          created.type = TYPE.AND;
          created.left = lst.removeLast();
          created.right = t;
          lst.addLast(created);
        }
      }
      return r;
    }
    return r;
  }

  /**
   * Loosest pass: each "or" takes the last node as left and the next node as right, so "a or b or
   * c" gives OR(OR(a, b), c). An OR at the start or at the end is rejected.
   */
  private List<ParseToken> parse_or(List<ParseToken> i) throws InvalidRuleSyntaxException {
    LinkedList<ParseToken> r = new LinkedList<ParseToken>();

    while (!i.isEmpty()) {
      special(i);
      ParseToken t = i.remove(0);
      if (t.type == TYPE.OR) {
        if (r.size() <= 0) {
          throw new InvalidRuleSyntaxException("Invalid syntax for rule [" + originalRule + "]");
        }
        t.left = r.removeLast();
        special(i);
        if (i.isEmpty()) {
          throw new InvalidRuleSyntaxException("Invalid syntax for rule [" + originalRule + "]");
        }
        ParseToken s = i.remove(0);
        switch (s.type) {
          case AND:
          case OR:
          case NOT:
          case KEYWORD:
          case BRA: {
            t.right = s;
            r.addLast(t);
            break;
          }
          default: {
            throw new InvalidRuleSyntaxException("Invalid syntax for rule [" + originalRule + "]");
          }
        }
      } else {
        r.addLast(t);
      }
    }
    return r;

  }
}
