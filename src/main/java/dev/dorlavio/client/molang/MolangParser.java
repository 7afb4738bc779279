package dev.dorlavio.client.molang;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The Molang front end: turn source text into a cached, re-evaluable {@link MolangExpr}.
 *
 * <p>Grammar (precedence, loosest first):
 *
 * <pre>
 * program        := statement (';' statement)* ';'*     // an if statement needs no ';' after it
 * statement      := 'if' '(' expr ')' block ('else' (block | if-statement))?
 *                 | 'return' expr?
 *                 | expr
 * block          := '{' program '}'
 * expr           := ternary ('=' expr)?
 * ternary        := coalesce ('?' expr (':' ternary)?)?
 * coalesce       := or ('??' or)*
 * or             := and ('||' and)*
 * and            := equality ('&&' equality)*
 * equality       := relational (('==' | '!=') relational)*
 * relational     := additive (('<' | '<=' | '>' | '>=') additive)*
 * additive       := multiplicative (('+' | '-') multiplicative)*
 * multiplicative := unary (('*' | '/') unary)*
 * unary          := ('-' | '!' | '+') unary | primary
 * primary        := number | string | identifier ('(' args ')')? | '(' expr ')' | block
 * </pre>
 *
 * <p>Name resolution happens at parse time: {@code q.x} becomes a
 * {@link dev.dorlavio.client.molang.MolangNodes.Query} with an interned slot, {@code v.x}/{@code t.x}/{@code c.x} a
 * {@link dev.dorlavio.client.molang.MolangNodes.Value} with its slot, {@code arg.x} the same in the function argument
 * namespace, and {@code pi} a constant. An unrecognised namespace is a {@link MolangParseException} that quotes the
 * whole name.
 */
public final class MolangParser {

    /** Maximum expression nesting depth — a guard against pathological input recursing the parser to death. */
    static final int MAX_DEPTH = 64;

    /** Maximum source length accepted, in characters. */
    static final int MAX_SOURCE_CHARS = 64 * 1024;

    private final MolangSymbols symbols;
    private final MolangLibrary library;

    /** Lazily-created process-wide parser backing the static convenience API. */
    private static final class DefaultHolder {
        /**
         * The holder class defers building the default parser until defaultParser() is first
         * called, and the JVM's class initialisation makes that construction happen once even
         * under concurrent first calls.
         */
        private static final MolangParser INSTANCE = new MolangParser(new MolangSymbols(), MolangLibrary.standard());
    }

    /** Compiled-expression cache keyed by source text. */
    private final ConcurrentHashMap<String, MolangExpr> cache = new ConcurrentHashMap<>();

    /** A fully-specified parser (advanced: share a symbol table and/or library across modules). */
    public MolangParser(MolangSymbols symbols, MolangLibrary library) {
        this.symbols = symbols;
        this.library = library;
    }

    /** The process-wide parser behind the static API. */
    public static MolangParser defaultParser() {
        return DefaultHolder.INSTANCE;
    }

    /**
     * Compile {@code source} with the default parser. A null or blank source gives {@link MolangExpr#ZERO}; a failed
     * parse throws {@link MolangParseException}.
     *
     * <p>Identical sources share one cached {@link MolangExpr}.
     */
    public static MolangExpr parse(String source) {
        return defaultParser().compile(source);
    }

    /** The symbol table this parser resolves names through. */
    public MolangSymbols symbols() {
        return symbols;
    }

    /** The function library this parser's expressions call into. */
    public MolangLibrary library() {
        return library;
    }

    /** A fresh scope sized for this parser's symbol table. */
    public MolangScope newScope() {
        return new MolangScope(symbols);
    }

    /** Compile {@code source}, consulting this parser's expression cache. */
    public MolangExpr compile(String source) {
        if (source == null || source.isBlank()) {
            return MolangExpr.ZERO;
        }
        if (source.length() > MAX_SOURCE_CHARS) {
            // The message quotes only the first 80 characters; source is longer than
            // MAX_SOURCE_CHARS here, so substring(0, 80) cannot run past its end.
            throw new MolangParseException(source.substring(0, 80), 0,
                    "expression is " + source.length() + " characters — the limit is " + MAX_SOURCE_CHARS);
        }
        // Lookup happens after the blank and length checks, so neither blank nor oversized text
        // ever enters the cache.
        MolangExpr cached = cache.get(source);
        if (cached != null) {
            return cached;
        }
        // Two threads may both miss and compile the same source; putIfAbsent keeps the first
        // result stored and every caller returns that one, so identical sources still share one
        // instance.
        MolangExpr compiled = compileUncached(source);
        MolangExpr raced = cache.putIfAbsent(source, compiled);
        return raced != null ? raced : compiled;
    }

    /** Drop the expression cache. */
    public void clearCache() {
        cache.clear();
    }

    /** Expressions currently cached. */
    public int cacheSize() {
        return cache.size();
    }

    private MolangExpr compileUncached(String source) {
        List<MolangLexer.Token> tokens = MolangLexer.lex(source);
        // A null allowed-argument set marks a top-level program, where any a. name may be read.
        Impl impl = new Impl(source, tokens, null);
        MolangNode root = impl.parseProgram();
        return new MolangExpr(source, root);
    }

    /**
     * Parse a pack-side <i>function library</i> and bind its definitions, so every later {@link #parse} can call them.
     *
     * <p>A definition is written exactly as it is called, with a namespaced name:
     *
     * <pre>{@code
     * dorlavio.glint(phase, scale) = math.abs(math.sin(math.pi * (q.life_time + a.phase))) * a.scale;
     * }</pre>
     *
     * <p>The body is an expression or a braced block, which may {@code return} its value. Arguments are written
     * {@code phase} or {@code a.phase}; both mean the same slot, so the call-site arguments land in it. The body is
     * compiled <b>once</b> against its own {@link MolangSymbols#slot(int, String) a.} namespace, and the call passes
     * its arguments positionally into those slots.
     *
     * <p>Definitions may call other functions, including ones defined in the same library. <b>Recursion is rejected
     * and named</b>: the cycle is checked when the library binds, and every function on it is in the message.
     *
     * <p>A failed parse or a recursion is a {@link MolangParseException} and binds nothing.
     */
    public void defineFunctions(String source) {
        if (source == null || source.isBlank()) {
            return;
        }
        if (source.length() > MAX_SOURCE_CHARS) {
            // Same length rule as compile; the 80-character quote is in bounds for the same
            // reason.
            throw new MolangParseException(source.substring(0, 80), 0,
                    "function library is " + source.length() + " characters — the limit is " + MAX_SOURCE_CHARS);
        }
        List<MolangLexer.Token> tokens = MolangLexer.lex(source);
        // Scanning only splits the token stream; nothing is declared or compiled until every
        // definition has scanned, so a malformed later definition leaves the library untouched.
        List<Definition> definitions = scanDefinitions(source, tokens);
        // Declare every name before compiling any of them: bodies may call each other, in any order, defined here or
        // already defined. A throw from here on binds nothing and puts back what each name held before.
        Map<String, MolangLibrary.Entry> before = new HashMap<>();
        for (Definition definition : definitions) {
            if (!before.containsKey(definition.name)) {
                before.put(definition.name, library.lookup(definition.name));
            }
            // Declaring registers name and arity only, so call() can resolve and arity-check a
            // reference to a function whose body is compiled later in this loop or not yet bound.
            library.declare(definition.name, definition.args.size());
        }
        // Compile every body fully before binding any: a body that fails must not leave the library half-defined.
        List<UserFunction> compiled = new ArrayList<>(definitions.size());
        Map<String, Set<String>> callGraph = new HashMap<>();
        try {
            for (Definition definition : definitions) {
                // Each body gets its own token run, closed by an end token at the position where the body stops.
                List<MolangLexer.Token> body = new ArrayList<>(tokens.subList(definition.bodyStart, definition.bodyEnd));
                // Token type 4 marks end of input. The synthetic end token sits at the position of the
                // token that stopped the body (its ';' or the real end), so an error at the body's end
                // reports a true source position.
                body.add(new MolangLexer.Token(4, "", 0.0, tokens.get(definition.bodyEnd).pos));
                int[] argSlots = new int[definition.args.size()];
                for (int i = 0; i < argSlots.length; i++) {
                    // Argument slots are interned in the a. namespace (id 4); the body's a.x reads
                    // resolve to these same slots, which is how positional call arguments reach them.
                    argSlots[i] = symbols.slot(4, definition.args.get(i));
                }
                // Inside a body, only its declared arguments may be read from the a. namespace.
                Impl impl = new Impl(source, body, new HashSet<>(definition.args));
                MolangNode node = impl.parseProgram();
                compiled.add(new UserFunction(argSlots, node));
                // Two definitions with one name merge their call sets under that name, so the
                // recursion check sees the union.
                callGraph.computeIfAbsent(definition.name, k -> new HashSet<>()).addAll(impl.calls);
            }
            // Runs before any bind, so a cycle binds nothing.
            checkNoRecursion(source, definitions, callGraph);
        } catch (RuntimeException e) {
            before.forEach(library::restore);
            throw e;
        }
        // Every body compiled and the call graph is acyclic: bind them all.
        for (int i = 0; i < definitions.size(); i++) {
            // Bind order matches definition order because compiled was filled in the same loop
            // order; the i-th body belongs to the i-th definition.
            library.lookup(definitions.get(i).name).bind(compiled.get(i));
        }
    }

    /**
     * Reject recursive definitions by name. DFS over the call graph restricted to the functions defined in this
     * source, with the current path threaded so the error names every link.
     */
    private static void checkNoRecursion(String source, List<Definition> definitions,
            Map<String, Set<String>> callGraph) {
        Set<String> done = new HashSet<>();
        for (Definition definition : definitions) {
            // done persists across roots so each function is walked once overall; onPath and path
            // are fresh per root and hold only the current DFS chain.
            walkCalls(source, definition.name, callGraph, done, new HashSet<>(), new ArrayList<>());
        }
    }

    private static void walkCalls(String source, String name, Map<String, Set<String>> callGraph, Set<String> done,
            Set<String> onPath, List<String> path) {
        // A name already fully explored cannot be on a cycle through the current path, since any
        // cycle through it would have been thrown earlier.
        if (done.contains(name)) {
            return;
        }
        // add returning false means name is already on the current chain, which is a cycle; path
        // then lists the chain from the root, and the message closes it by repeating name.
        if (!onPath.add(name)) {
            throw new MolangParseException(source, 0,
                    "recursive function '" + name + "' — Molang has no recursion ("
                    + String.join(" → ", path) + " → " + name + ")");
        }
        path.add(name);
        for (String called : callGraph.getOrDefault(name, Set.of())) {
            if (callGraph.containsKey(called)) { // only functions defined here can close a cycle
                walkCalls(source, called, callGraph, done, onPath, path);
            }
        }
        // Unwind the path so siblings explored next do not see this branch as an ancestor.
        path.remove(path.size() - 1);
        onPath.remove(name);
        done.add(name);
    }

    // ---------------------------------------------------------- definition scanning

    private record Definition(String name, List<String> args, int bodyStart, int bodyEnd) {}

    /** Split a definition stream into its definitions, leaving the bodies for per-body compilation. */
    private List<Definition> scanDefinitions(String source, List<MolangLexer.Token> tokens) {
        List<Definition> definitions = new ArrayList<>();
        int i = 0;
        // Each loop iteration scans one definition; the loop ends only at the end token, so
        // trailing text that is not a definition is rejected by the name check.
        while (tokens.get(i).type != 4) {
            MolangLexer.Token nameToken = tokens.get(i);
            if (nameToken.type != 2) {
                throw new MolangParseException(source, nameToken.pos, "expected a function name, found " + nameToken);
            }
            // A bare name needs a dot, keeping user functions out of the unqualified identifier
            // space (true, pi, if and so on).
            if (nameToken.text.indexOf('.') < 0) {
                throw new MolangParseException(source, nameToken.pos,
                        "function '" + nameToken.text + "' needs a namespace, e.g. dorlavio." + nameToken.text);
            }
            i++;
            i = expect(source, tokens, i, "(");
            List<String> args = new ArrayList<>();
            if (!tokens.get(i).isOp(")")) {
                for (;;) {
                    MolangLexer.Token arg = tokens.get(i);
                    if (arg.type != 2) {
                        throw new MolangParseException(source, arg.pos, "expected an argument name, found " + arg);
                    }
                    args.add(stripArgPrefix(source, arg));
                    i++;
                    if (tokens.get(i).isOp(",")) {
                        i++;
                        continue;
                    }
                    break;
                }
            }
            i = expect(source, tokens, i, ")");
            i = expect(source, tokens, i, "=");
            int bodyStart = i;
            // depth counts open '(' and '{' so a ';' inside parentheses or braces does not end the
            // body, e.g. in "f.x(a) = { t.y = a; return t.y; };" only the last ';' ends it.
            int depth = 0;
            // The body runs to the first ';' at depth 0 or the end of input — `}` and `)` close their own opener,
            // so a braced body with its own internal semicolons is taken whole.
            while (true) {
                MolangLexer.Token token = tokens.get(i);
                if (token.type == 4) {
                    if (depth != 0) {
                        throw new MolangParseException(source, token.pos, "unterminated function body");
                    }
                    break;
                }
                if (token.isOp("{") || token.isOp("(")) {
                    depth++;
                } else if (token.isOp("}") || token.isOp(")")) {
                    // Brackets are counted, not matched by kind, so ")" can close "{"; the body's
                    // own parse catches such a mismatch later.
                    depth--;
                } else if (token.isOp(";") && depth == 0) {
                    break;
                }
                i++;
            }
            int bodyEnd = i;
            // "f.x() = ;" and "f.x() =" at end of input both stop immediately and land here.
            if (bodyEnd == bodyStart) {
                throw new MolangParseException(source, tokens.get(i).pos,
                        "function '" + nameToken.text + "' has an empty body");
            }
            // The end token is not consumed, so the outer loop sees it and stops.
            if (tokens.get(i).isOp(";")) {
                i++;
            }
            definitions.add(new Definition(nameToken.text, args, bodyStart, bodyEnd));
        }
        return definitions;
    }

    private static int expect(String source, List<MolangLexer.Token> tokens, int i, String op) {
        MolangLexer.Token token = tokens.get(i);
        if (!token.isOp(op)) {
            throw new MolangParseException(source, token.pos, "expected '" + op + "', found " + token);
        }
        return i + 1;
    }

    private static String stripArgPrefix(String source, MolangLexer.Token token) {
        String text = token.text;
        // "a.phase" and "arg.phase" both become "phase", matching the bare form so every spelling
        // maps to one slot.
        if (text.startsWith("a.")) {
            return text.substring(2);
        }
        if (text.startsWith("arg.")) {
            return text.substring(4);
        }
        // Any other dotted name is rejected; a field containing a further dot, such as "a.b.c",
        // passes as "b.c".
        if (text.indexOf('.') >= 0) {
            throw new MolangParseException(source, token.pos,
                    "argument names use the arg namespace: 'a." + text + "' or a bare name");
        }
        return text;
    }

    /** A user-defined function: arguments stored into their declared slots, return-aware body. */
    static final class UserFunction implements MolangFunction {
        private final int[] argSlots;
        private final MolangNode body;

        UserFunction(int[] argSlots, MolangNode body) {
            this.argSlots = argSlots;
            this.body = body;
        }

        @Override
        public double call(MolangScope scope, double[] args, int base, int count) {
            int[] slots = argSlots;
            // The frame is pushed before the argument stores and popped after the body, bracketing
            // the writes to these slots across nested calls.
            int frame = scope.pushArgFrame(slots);
            for (int i = 0; i < slots.length; i++) {
                // Missing arguments read 0 and extra ones are ignored; only slots.length values
                // are stored, starting at args[base].
                scope.set(4, slots[i], i < count ? args[base + i] : 0.0D);
            }
            double result = body.eval(scope);
            if (scope.returned) { // a `return` in the body leaves its value on the scope
                result = scope.returnValue;
                // The flag is cleared here so a return inside this function does not end the
                // caller's evaluation too.
                scope.returned = false;
            }
            scope.popArgFrame(frame, slots);
            return result;
        }
    }

    /** Namespace id for a name prefix, or {@code -1} if the prefix is not one of Dorlavio's namespaces. */
    private static int namespaceOf(String prefix) {
        // Ids used across the parser: 0 variable, 1 context, 2 option, 3 temp, 4 arg, 5 query.
        return switch (prefix) {
            case "variable", "v" -> 0;
            case "context", "c" -> 1;
            case "option" -> 2;
            case "temp", "t" -> 3;
            case "arg", "a" -> 4;
            case "query", "q" -> 5;
            default -> -1;
        };
    }

    private final class Impl {
        private final String source;
        private final List<MolangLexer.Token> tokens;
        /**
         * Declared arguments of the function whose body is being compiled, or {@code null} for a top-level program.
         * Inside a body, only these may be read from the {@code a.} namespace.
         */
        private final Set<String> allowedArgs;
        private int at;
        private int depth;
        /** Library functions this body calls, by name — the recursion check's input. */
        private final Set<String> calls = new HashSet<>();

        Impl(String source, List<MolangLexer.Token> tokens, Set<String> allowedArgs) {
            this.source = source;
            this.tokens = tokens;
            // Wrapped read-only so the body compiler cannot change the caller's argument list.
            this.allowedArgs = allowedArgs == null ? null : Collections.unmodifiableSet(allowedArgs);
        }

        // ---------------------------------------------------------- statements

        MolangNode parseProgram() {
            MolangNode program = statements(false);
            MolangLexer.Token token = peek();
            // Anything left after the statement list, such as an unmatched '}', is an error rather
            // than silently ignored.
            if (token.type != 4) {
                throw error(token.pos, "unexpected " + token);
            }
            return program;
        }

        private MolangLexer.Token peek() {
            return tokens.get(at);
        }

        private void advance() {
            // advance never moves past the end token, so peek after the last token keeps returning
            // it instead of running off the list.
            if (tokens.get(at).type != 4) {
                at++;
            }
        }

        private void expectOp(String op) {
            MolangLexer.Token token = peek();
            if (!token.isOp(op)) {
                throw error(token.pos, "expected '" + op + "', found " + token);
            }
            advance();
        }

        private MolangParseException error(int pos, String message) {
            return new MolangParseException(source, pos, message);
        }

        /** A {@code ;}-separated statement list. {@code inBlock} means stop at the closing brace. */
        private MolangNode statements(boolean inBlock) {
            List<MolangNode> statements = new ArrayList<>();
            for (;;) {
                MolangLexer.Token token = peek();
                if (token.type == 4 || (inBlock && token.isOp("}"))) {
                    break;
                }
                boolean selfDelimiting = false;
                MolangNode statement;
                if (token.isIdent("if")) {
                    statement = ifStatement();
                    // An if ends at its closing '}', so the next statement can follow without a
                    // ';'.
                    selfDelimiting = true;
                } else if (token.isIdent("return")) {
                    advance();
                    MolangLexer.Token next = peek();
                    // A return followed directly by ';', '}' or end of input returns 0 instead of
                    // parsing an expression.
                    boolean emptyReturn = next.isOp(";") || next.type == 4 || next.isOp("}");
                    statement = new MolangNodes.Return(emptyReturn ? MolangNodes.ZERO : expression(0));
                } else {
                    statement = expression(0);
                }
                statements.add(statement);
                MolangLexer.Token after = peek();
                if (after.isOp(";")) {
                    while (peek().isOp(";")) { // tolerate ;; and trailing ;
                        advance();
                    }
                } else if (!selfDelimiting && after.type != 4 && !(inBlock && after.isOp("}"))) {
                    throw error(after.pos, "expected ';' between statements, found " + after);
                }
            }
            return MolangNodes.block(statements.toArray(new MolangNode[0]));
        }

        private MolangNode ifStatement() {
            advance(); // 'if'
            expectOp("(");
            MolangNode condition = expression(0);
            expectOp(")");
            MolangNode thenBranch = braceBlock();
            MolangNode elseBranch = null;
            if (peek().isIdent("else")) {
                advance();
                // "else if" chains by recursion; the nested if is the whole else branch.
                elseBranch = peek().isIdent("if") ? ifStatement() : braceBlock();
            }
            return MolangNodes.ifNode(condition, thenBranch, elseBranch);
        }

        private MolangNode braceBlock() {
            MolangLexer.Token token = peek();
            if (!token.isOp("{")) {
                throw error(token.pos, "expected '{' after if/else, found " + token);
            }
            advance();
            MolangNode body = statements(true);
            expectOp("}");
            return body;
        }

        // ---------------------------------------------------------- expressions

        /**
         * Binding power of an operator arriving in operator position, or {@code 0} if it does not terminate an operand.
         * Parsing is precedence climbing: {@link #expression(int)} folds operators whose power is at least its caller's
         * threshold, which is what gives multiplication tighter binding than addition.
         */
        private int leftBindingPower(MolangLexer.Token token) {
            if (token.type != 3) {
                return 0;
            }
            return switch (token.text) {
                // Each power is even; the right operand is parsed at power+1 for left association,
                // or at the same power for the right-associative '='.
                case "=" -> 2;
                case "?" -> 4;
                case "??" -> 6;
                case "||" -> 8;
                case "&&" -> 10;
                case "==", "!=" -> 12;
                case "<", "<=", ">", ">=" -> 14;
                case "+", "-" -> 16;
                case "*", "/" -> 18;
                default -> 0;
            };
        }

        private void enter() {
            // The counter is restored before throwing so that it stays balanced with the finally
            // blocks already unwinding.
            if (++depth > MAX_DEPTH) {
                depth--;
                // Both expression and unary count toward MAX_DEPTH, so one parenthesised level
                // spends more than one unit of depth.
                throw error(peek().pos, "expression nests deeper than " + MAX_DEPTH + " levels");
            }
        }

        /**
         * Recursion point for nested expressions; {@link #enter()} bounds the nesting depth, shared with
         * {@link #unary()}. {@link #expressionAt} is the iterative binary-operator loop, kept flat.
         */
        private MolangNode expression(int minPower) {
            enter();
            try {
                return expressionAt(minPower);
            } finally {
                depth--;
            }
        }

        private MolangNode expressionAt(int minPower) {
            MolangNode node = unary();
            for (;;) {
                MolangLexer.Token token = peek();
                int power = leftBindingPower(token);
                // Power 0 covers non-operators and ':' / ')' / ',' / ';', ending the operand for
                // the caller.
                if (power == 0 || power < minPower) {
                    return node;
                }
                advance();
                switch (token.text) {
                    // Passing 2 lets "v.a = v.b = 1" parse as v.a = (v.b = 1).
                    case "=" -> node = assignment(node, expression(2), token.pos);
                    case "?" -> {
                        // The middle operand is parsed from 0, so it can contain any operator,
                        // including a nested ternary or assignment.
                        MolangNode when = expression(0);
                        // A ternary without ':' yields 0 when the condition is false.
                        MolangNode otherwise = MolangNodes.ZERO;
                        if (peek().isOp(":")) {
                            advance();
                            // Parsing the else part at 4 takes "c1 ? a : c2 ? b : d" as c1 ? a :
                            // (c2 ? b : d).
                            otherwise = expression(4); // ternaries nest to the right
                        }
                        node = MolangNodes.ternary(node, when, otherwise);
                    }
                    case "??" -> node = MolangNodes.coalesce(node, expression(7));
                    case "||" -> node = MolangNodes.or(node, expression(9));
                    case "&&" -> node = MolangNodes.and(node, expression(11));
                    // The first argument to binary is an operator code: 0-3 arithmetic, 4-9
                    // comparison, in the order seen here.
                    case "==" -> node = MolangNodes.binary(4, node, expression(13));
                    case "!=" -> node = MolangNodes.binary(5, node, expression(13));
                    case "<" -> node = MolangNodes.binary(6, node, expression(15));
                    case "<=" -> node = MolangNodes.binary(7, node, expression(15));
                    case ">" -> node = MolangNodes.binary(8, node, expression(15));
                    case ">=" -> node = MolangNodes.binary(9, node, expression(15));
                    case "+" -> node = MolangNodes.binary(0, node, expression(17));
                    case "-" -> node = MolangNodes.binary(1, node, expression(17));
                    case "*" -> node = MolangNodes.binary(2, node, expression(19));
                    case "/" -> node = MolangNodes.binary(3, node, expression(19));
                    default -> throw error(token.pos, "unsupported operator '" + token.text + "'");
                }
            }
        }

        private MolangNode assignment(MolangNode target, MolangNode value, int pos) {
            // Only Value nodes are targets; a Query, constant, or call on the left is rejected
            // below.
            if (target instanceof MolangNodes.Value lv) {
                int ns = lv.namespace;
                // only variable, context and temp are writable
                if (ns == 0 || ns == 1 || ns == 3) {
                    return new MolangNodes.Assign(ns, lv.slot, value);
                }
                throw error(pos, "cannot assign to " + MolangSymbols.namespaceName(ns)
                        + "." + symbols.name(ns, lv.slot));
            }
            throw error(pos, "left side of '=' must be a variable, temp or context name");
        }

        // ---------------------------------------------------------- unary and primary

        private MolangNode unary() {
            enter();
            try {
                return unaryAt();
            } finally {
                depth--;
            }
        }

        private MolangNode unaryAt() {
            MolangLexer.Token token = peek();
            if (token.isOp("-")) {
                advance();
                // Prefix operators recurse through unary, so "--x" and "!!x" nest and each level
                // counts toward MAX_DEPTH.
                return MolangNodes.negate(unary());
            }
            if (token.isOp("!")) {
                advance();
                return MolangNodes.not(unary());
            }
            if (token.isOp("+")) {
                advance();
                return unary();
            }
            return primary();
        }

        private MolangNode primary() {
            MolangLexer.Token token = peek();
            if (token.type == 0) {
                advance();
                return MolangNodes.constant(token.number);
            }
            if (token.type == 1) {
                advance();
                // Strings are interned to stable ids and compiled to ordinary constants.
                return MolangNodes.constant(symbols.internString(token.text));
            }
            if (token.type == 2) {
                return identifier();
            }
            if (token.isOp("(")) {
                advance();
                MolangNode inner = expression(0);
                expectOp(")");
                return inner;
            }
            if (token.isOp("{")) { // a braced block in value position
                return braceBlock();
            }
            throw error(token.pos, "unexpected " + token);
        }

        private MolangNode identifier() {
            MolangLexer.Token token = peek();
            String name = token.text;
            advance();
            // A following '(' makes any identifier a call, so reserved names such as "pi" are
            // looked up as functions when called.
            if (peek().isOp("(")) {
                return call(token, name);
            }
            switch (name) {
                case "true" -> { return MolangNodes.ONE; }
                case "false" -> { return MolangNodes.ZERO; }
                case "pi", "math.pi" -> { return MolangNodes.constant(MolangMath.pi()); }
                case "return", "if", "else" -> throw error(token.pos, "'" + name + "' is not allowed here");
                default -> { /* fall through to dotted resolution */ }
            }
            int dot = name.indexOf('.');
            // Bare names other than true, false and pi are rejected; every variable needs a
            // namespace prefix.
            if (dot < 0) {
                throw error(token.pos, "unknown identifier '" + name + "' — names need a namespace "
                        + "(q./v./t./c./option./a.)");
            }
            String prefix = name.substring(0, dot);
            // Only the first dot splits, so "q.a.b" reads query field "a.b".
            String field = name.substring(dot + 1);
            if (field.isEmpty()) {
                throw error(token.pos, "incomplete name '" + name + "'");
            }
            int namespace = namespaceOf(prefix);
            if (namespace < 0) {
                // A known function used without parentheses gets a targeted message instead of an
                // unknown-namespace error.
                if (library.has(name)) {
                    throw error(token.pos, "'" + name + "' is a function — call it as " + name + "(…)");
                }
                throw error(token.pos, "unknown namespace '" + prefix + "' in '" + name + "'");
            }
            // Inside a function body, reading an undeclared a. field is an error; at top level any
            // a. field is allowed.
            if (namespace == 4 && allowedArgs != null && !allowedArgs.contains(field)) {
                throw error(token.pos, "argument 'a." + field + "' is not declared by this function");
            }
            int slot = symbols.slot(namespace, field);
            return namespace == 5
                    ? new MolangNodes.Query(slot)
                    : new MolangNodes.Value(namespace, slot);
        }

        private MolangNode call(MolangLexer.Token token, String name) {
            advance(); // '('
            List<MolangNode> args = new ArrayList<>();
            if (!peek().isOp(")")) {
                for (;;) {
                    args.add(expression(0));
                    if (peek().isOp(",")) {
                        advance();
                    } else {
                        break;
                    }
                }
            }
            expectOp(")");
            // Lookup follows argument parsing so the error position points at the name even when
            // an argument failed first.
            MolangLibrary.Entry entry = library.lookup(name);
            if (entry == null) {
                throw error(token.pos, "unknown function '" + name + "'");
            }
            if (!entry.accepts(args.size())) {
                throw error(token.pos, "'" + name + "' takes " + entry.arityText()
                        + " argument(s), got " + args.size());
            }
            // Every called name is recorded, including built-ins; the recursion walk ignores those
            // not defined in the current source.
            calls.add(name);
            return MolangNodes.call(entry, args.toArray(new MolangNode[0]));
        }
    }
}
