package com.lorsator.polycraft.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/**
 * The pack's rules, parsed from a JSON object and optionally merged with the
 * rules of other files.
 *
 * <p>Each root key is optional and independent:
 *
 * <ul>
 *   <li>{@code priority} — an ordered list of recipe ids to prefer, most
 *       specific to least. Only the order matters: the one earlier in this list
 *       comes first.
 *   <li>{@code priorityNamespaces} — an ordered list of namespaces whose
 *       recipes should be preferred, most specific to least. Consulted only
 *       after {@code groups} and {@code priority}.
 *   <li>{@code exclude} — recipe ids removed from the pack.
 *   <li>{@code groups} — an object keyed by group key. Each group must set a
 *       {@code "default"} recipe id that comes first in that group's order.
 * </ul>
 *
 * <p>Unknown keys are warned about and ignored rather than failing the whole
 * file.
 *
 * @param priority recipe ids to prefer, most specific first
 * @param priorityNamespaces namespaces to prefer, most specific first
 * @param exclude recipe ids removed from the pack output
 * @param groupDefaults the default recipe id declared for each group key
 */
public record Rules(
        List<String> priority,
        List<String> priorityNamespaces,
        Set<String> exclude,
        Map<String, String> groupDefaults
) {
    /**
     * Returned whenever a whole file is rejected, so merging it into other rules adds nothing.
     */
    public static final Rules EMPTY = new Rules(List.of(), List.of(), Set.of(), Map.of());

    /** The namespace half of a namespaced id: lowercase, no prefix. */
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9_.-]+");

    /**
     * Namespace, colon, path; only the path may contain '/', so "a/b:c" is rejected.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");

    /**
     * Parse one rules document. Every problem is routed to {@code warn} and the
     * offending entry (or the whole file, when it is not parseable JSON or not a
     * JSON object) is dropped.
     *
     * @param json the file contents
     * @param warn receives one human-readable line per problem it shrugged off
     */
    public static Rules parse(String json, Consumer<String> warn) {
        final JsonObject root;
        try {
            // Malformed text throws a JsonParseException subtype, caught below; well-formed
            // non-objects are handled here instead.
            final var parsed = JsonParser.parseString(json);
            if (!parsed.isJsonObject()) {
                warn.accept("rules must be a JSON object; ignoring the file");
                return EMPTY;
            }
            root = parsed.getAsJsonObject();
        } catch (final JsonParseException e) {
            warn.accept("rules are not valid JSON (" + e.getMessage() + "); ignoring the file");
            return EMPTY;
        }

        final var priority = new ArrayList<String>();
        final var priorityNamespaces = new ArrayList<String>();
        final var exclude = new LinkedHashSet<String>();
        final var groups = new LinkedHashMap<String, String>();

        // A bad key only warns, so the remaining keys are still read.
        for (final var key : root.keySet()) {
            final var value = root.get(key);
            switch (key) {
                // A duplicate id within one file is kept here; packOrder skips repeats when it
                // builds the order.
                case "priority" -> readIds(value, "priority", warn, priority::add);
                case "priorityNamespaces" ->
                        readNamespaces(value, "priorityNamespaces", warn, priorityNamespaces::add);
                case "exclude" -> readIds(value, "exclude", warn, exclude::add);
                case "groups" -> readGroups(value, warn, groups);
                default -> warn.accept("unknown rules key '" + key + "'; ignoring it");
            }
        }

        // The copies make the record immutable. Set.copyOf and Map.copyOf do not keep insertion
        // order, so only the two lists keep the file's order.
        return new Rules(
                List.copyOf(priority),
                List.copyOf(priorityNamespaces),
                Set.copyOf(exclude),
                Map.copyOf(groups)
        );
    }

    /**
     * Combine another file's rules into these. Priority and namespace entries
     * of {@code other} that are not already present are appended after these;
     * excludes are united; where both declare a default for the same group,
     * this one's wins.
     */
    public Rules merge(Rules other) {
        // Earlier rules keep their positions; the other file only fills in ids not yet listed.
        final var mergedPriority = new ArrayList<>(priority);
        for (final var id : other.priority) {
            if (!mergedPriority.contains(id)) {
                mergedPriority.add(id);
            }
        }
        final var mergedNamespaces = new ArrayList<>(priorityNamespaces);
        for (final var namespace : other.priorityNamespaces) {
            if (!mergedNamespaces.contains(namespace)) {
                mergedNamespaces.add(namespace);
            }
        }

        final var mergedExclude = new LinkedHashSet<>(exclude);
        mergedExclude.addAll(other.exclude);

        // Start from the other rules and overwrite with these, so this instance's default wins on
        // a shared group key.
        final var mergedGroups = new LinkedHashMap<>(other.groupDefaults);
        mergedGroups.putAll(groupDefaults);

        return new Rules(
                List.copyOf(mergedPriority),
                List.copyOf(mergedNamespaces),
                Set.copyOf(mergedExclude),
                Map.copyOf(mergedGroups)
        );
    }

    /**
     * Exact string match only; no namespace is assumed for a bare path.
     */
    public boolean isExcluded(String recipeId) {
        return exclude.contains(recipeId);
    }

    /**
     * The order in which a group's options should be tried as its winner.
     *
     * <p>The order is: the group's own declared default first, then the
     * defaults declared for any option ids used as group keys, then the
     * pack-level priority entries, then the options in each priority namespace,
     * each in the order the pack listed them, without duplicates.
     */
    public List<String> packOrder(String groupKey, List<String> optionIds) {
        // Example: defaults {g: "a:x"}, priority ["b:y"], namespaces ["c"], options ["c:1", "a:x",
        // "d:2"] gives ["a:x", "b:y", "c:1"]. "d:2" matches no rule and is left out.
        final var order = new ArrayList<String>();

        final var forGroup = groupDefaults.get(groupKey);
        if (forGroup != null) {
            // The default is added even if it is not among optionIds.
            order.add(forGroup);
        }

        // An option id may itself be a group key; its declared default comes next.
        for (final var optionId : optionIds) {
            final var forRecipe = groupDefaults.get(optionId);
            if (forRecipe != null && !order.contains(forRecipe)) {
                order.add(forRecipe);
            }
        }

        // Every priority id is added whether or not it is an option. Only the namespace step below
        // filters by optionIds.
        for (final var id : priority) {
            if (!order.contains(id)) {
                order.add(id);
            }
        }

        for (final var namespace : priorityNamespaces) {
            // The colon keeps namespace "mc" from matching "mcx:foo".
            final var prefix = namespace + ":";
            // Within one namespace, options keep the caller's order.
            for (final var optionId : optionIds) {
                if (optionId.startsWith(prefix) && !order.contains(optionId)) {
                    order.add(optionId);
                }
            }
        }

        return order;
    }

    private static void readNamespaces(
            JsonElement value,
            String name,
            Consumer<String> warn,
            Consumer<String> sink
    ) {
        if (!value.isJsonArray()) {
            warn.accept("'" + name + "' must be a list of namespaces; ignoring it");
            return;
        }
        for (final var entry : value.getAsJsonArray()) {
            if (!entry.isJsonPrimitive() || !entry.getAsJsonPrimitive().isString()
                || !NAMESPACE.matcher(entry.getAsString()).matches()) {
                // The entry is printed in its JSON form, so strings appear quoted.
                warn.accept("'" + name + "' has an entry that is not a namespace: " + entry + "; skipping it");
                continue;
            }
            sink.accept(entry.getAsString());
        }
    }

    private static void readIds(
            JsonElement value,
            String name,
            Consumer<String> warn,
            Consumer<String> sink
    ) {
        if (!value.isJsonArray()) {
            warn.accept("'" + name + "' must be a list of recipe ids; ignoring it");
            return;
        }
        for (final var entry : value.getAsJsonArray()) {
            if (!entry.isJsonPrimitive() || !entry.getAsJsonPrimitive().isString()
                || !ID.matcher(entry.getAsString()).matches()) {
                warn.accept("'" + name + "' has an entry that is not a recipe id: " + entry + "; skipping it");
                continue;
            }
            sink.accept(entry.getAsString());
        }
    }

    private static void readGroups(
            JsonElement value,
            Consumer<String> warn,
            Map<String, String> sink
    ) {
        if (!value.isJsonObject()) {
            warn.accept("'groups' must be an object; ignoring it");
            return;
        }
        for (final var entry : value.getAsJsonObject().entrySet()) {
            final var settings = entry.getValue();
            // A non-object entry or a missing "default" both give null and are skipped below.
            final var def = settings.isJsonObject() ? settings.getAsJsonObject().get("default") : null;
            if (def == null || !def.isJsonPrimitive() || !def.getAsJsonPrimitive().isString()
                || !ID.matcher(def.getAsString()).matches()) {
                warn.accept("group '" + entry.getKey() + "' needs a \"default\" recipe id; skipping it");
                continue;
            }
            // The group key itself is not checked against the id pattern.
            sink.put(entry.getKey(), def.getAsString());
        }
    }
}
