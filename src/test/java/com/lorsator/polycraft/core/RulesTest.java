/*
 * Tests Rules: parsing JSON text into priority ids, priority namespaces, excludes and group
 * defaults while reporting problems to a warning callback; merging two rule sets; exact-id
 * exclusion; and the order packOrder gives a group's options. Tests either parse text through the
 * parse helper, which feeds every warning into the warnings list, or build Rules directly with no
 * excludes. Assertions compare whole Rules values, so they rely on Rules equality.
 */
package com.lorsator.polycraft.core;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RulesTest {
    /**
     * JUnit Jupiter makes a new instance per test by default, so this list holds only the current
     * test's warnings.
     */
    private final List<String> warnings = new ArrayList<>();

    private Rules parse(String json) {
        return Rules.parse(json, warnings::add);
    }

    private static Rules rules(List<String> priority, List<String> namespaces, Map<String, String> groups) {
        return new Rules(priority, namespaces, Set.of(), groups);
    }

    @Test
    void parseReadsAllFourKeysInOrder() {
        final var rules = parse("""
                {"priority": ["b:y", "a:x"], "priorityNamespaces": ["c", "a"],
                 "exclude": ["d:2"], "groups": {"g": {"default": "a:x"}}}""");
        assertEquals(List.of(), warnings);
        assertEquals(new Rules(List.of("b:y", "a:x"), List.of("c", "a"), Set.of("d:2"), Map.of("g", "a:x")), rules);
    }

    @Test
    void parseSkipsBadEntriesAndKeysButKeepsTheRest() {
        final var rules = parse("""
                {"priority": ["nope", 3, "a/b:c", "a:x"], "priorityNamespaces": ["mc:x", "mc"],
                 "exclude": "a:x", "colour": 1,
                 "groups": {"g": {"default": "a:x"}, "h": {}, "i": "a:x", "j": {"default": "bad"}}}""");
        assertEquals(new Rules(List.of("a:x"), List.of("mc"), Set.of(), Map.of("g", "a:x")), rules);
        // Nine warnings: "nope", 3 and "a/b:c" in priority, "mc:x" in namespaces, a non-array
        // exclude, the unknown key colour, and groups h (no default), i (not an object) and j (bad
        // default).
        assertEquals(9, warnings.size(), warnings.toString());
        final var all = String.join("\n", warnings);
        for (final var named : List.of("\"nope\"", " 3;", "\"a/b:c\"", "\"mc:x\"", "'exclude'", "'colour'",
                "group 'h'", "group 'i'", "group 'j'")) {
            assertTrue(all.contains(named), named + " in " + all);
        }
    }

    @Test
    void parseRejectsTextThatIsNotAJsonObject() {
        // A truncated object and a top-level array each yield EMPTY with one warning, giving two
        // in all.
        assertSame(Rules.EMPTY, parse("{\"priority\": ["));
        assertSame(Rules.EMPTY, parse("[\"a:x\"]"));
        assertEquals(2, warnings.size(), warnings.toString());
    }

    @Test
    void parseWarnsOnGroupsOfTheWrongType() {
        assertEquals(Rules.EMPTY, parse("{\"groups\": [\"a:x\"]}"));
        assertEquals(List.of("'groups' must be an object; ignoring it"), warnings);
    }

    @Test
    void mergeKeepsOrderAppendsNewIdsUnitesExcludesAndFirstDefaultWins() {
        final var first = new Rules(List.of("a:1", "a:2"), List.of("a"), Set.of("x:1"), Map.of("g", "a:1"));
        final var other = new Rules(List.of("a:2", "b:1"), List.of("b", "a"), Set.of("x:2"),
                Map.of("g", "b:1", "h", "b:2"));
        // Trace: priority keeps a:1, a:2 and appends b:1; namespace a is already present, so only
        // b is added; excludes are united; g keeps a:1 from the receiver, and h is added.
        assertEquals(new Rules(List.of("a:1", "a:2", "b:1"), List.of("a", "b"), Set.of("x:1", "x:2"),
                Map.of("g", "a:1", "h", "b:2")), first.merge(other));
    }

    @Test
    void isExcludedMatchesExactIdsOnly() {
        final var rules = parse("{\"exclude\": [\"mc:stick\"]}");
        assertTrue(rules.isExcluded("mc:stick"));
        assertFalse(rules.isExcluded("stick"));
        assertFalse(rules.isExcluded("other:stick"));
    }

    @Test
    void packOrderGivesTheWorkedCase() {
        final var rules = rules(List.of("b:y"), List.of("c"), Map.of("g", "a:x"));
        // Group default a:x leads, priority id b:y follows, then c:1 through namespace c; d:2
        // matches no rule and is dropped.
        assertEquals(List.of("a:x", "b:y", "c:1"), rules.packOrder("g", List.of("c:1", "a:x", "d:2")));
    }

    @Test
    void packOrderPutsDefaultsOfOptionGroupsAfterTheGroupDefault() {
        final var rules = rules(List.of(), List.of(), Map.of("g", "z:0", "o:1", "o:def"));
        // The group default comes first even though it is not an option.
        assertEquals(List.of("z:0", "o:def"), rules.packOrder("g", List.of("o:2", "o:1")));
    }

    @Test
    void packOrderMatchesWholeNamespacesOnly() {
        final var rules = rules(List.of(), List.of("mc"), Map.of());
        // mcx:b is dropped because namespace mc must match the whole part before the colon.
        assertEquals(List.of("mc:a", "mc:c"), rules.packOrder("g", List.of("mc:a", "mcx:b", "mc:c")));
    }
}
