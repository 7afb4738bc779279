/*
 * Tests compile Molang scripts and evaluate them against a scope whose query values come from a
 * resolver, covering variables, branches, the ?? fallback and functions defined in a batch. They
 * also check parse errors and how a failed definition batch leaves the parser.
 */
package dev.dorlavio.client.molang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MolangTest {
    /**
     * JUnit builds a new instance per test method by default, so functions defined in one test are
     * not seen by another.
     */
    private final MolangParser parser = new MolangParser(new MolangSymbols(), MolangLibrary.standard());

    @Test
    void cosmeticExpressionWithQueriesVariablesBranchesAndPackFunction() {
        parser.defineFunctions("dorlavio.wobble(phase, scale) = math.sin(a.phase) * a.scale;");
        MolangExpr expr = parser.compile("""
                v.speed = q.life_time * 2;
                if (v.speed > 3) { t.out = v.speed + (v.missing ?? 10); } else { t.out = -1; }
                return t.out + dorlavio.wobble(90, 2);
                """);
        MolangScope scope = parser.newScope();
        int lifeTime = scope.querySlot("life_time");
        scope.setQueryResolver(slot -> slot == lifeTime ? 2.0 : 0.0);
        // With life_time 2, speed is 4, which is above 3, so t.out is 4 plus the fallback 10 for
        // the unset v.missing, giving 14. Since sin of 90 is 1 here, wobble adds 2.
        assertEquals(16.0, expr.eval(scope), 1e-9);
        assertEquals(4.0, scope.variable("speed"), 1e-9);

        scope.setQueryResolver(slot -> slot == lifeTime ? 1.0 : 0.0);
        assertEquals(1.0, expr.eval(scope), 1e-9); // the else branch: -1 + 2
    }

    @Test
    void badSourceNamesLineAndColumn() {
        MolangParseException e = assertThrows(MolangParseException.class, () -> parser.compile("v.a = 1;\nv.b = * 2;"));
        assertEquals(2, e.line());
        // Column 7 of the second line is the stray '*'.
        assertEquals(7, e.column());
    }

    @Test
    void recursiveFunctionIsRefused() {
        MolangParseException e = assertThrows(MolangParseException.class,
                () -> parser.defineFunctions("dorlavio.ping(n) = dorlavio.pong(a.n); dorlavio.pong(n) = dorlavio.ping(a.n);"));
        assertTrue(e.getMessage().contains("dorlavio.ping") && e.getMessage().contains("dorlavio.pong"), e.getMessage());
    }

    @Test
    void aLibraryWithABadBodyLeavesEveryNameAsItWas() {
        parser.defineFunctions("dorlavio.twice(x) = a.x * 2;");
        assertThrows(MolangParseException.class,
                () -> parser.defineFunctions("dorlavio.fresh(x) = a.x; dorlavio.twice(x, y) = v.x + nope;"));
        // The failed batch defines nothing, so fresh stays unknown.
        assertThrows(MolangParseException.class, () -> parser.compile("dorlavio.fresh(1)"));
        // twice keeps its first one-argument body: 3 * 2 = 6.
        assertEquals(6.0, parser.compile("dorlavio.twice(3)").eval(parser.newScope()), 1e-9);
    }
}
