package example;

import architectury_inject_chimericmods_common_2372470851a34e13aac38e03b8813aa0_2e5d6205b7480276ae7169224ddee2512e9a50de98af517ff3f241b9387f9769polycraftcommon262110devjar.PlatformMethods;
import com.lorsator.polycraft.core.Rules;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * A caller's part: reads rules files, merges them and asks the rules about one group.
 *
 * <p>Arguments: a group key, the group's option ids separated by commas, then one or more rules
 * files, the first one winning a group default that several files set.
 */
public final class RulesExample {
    /**
     * Prints each file's warnings, then the group's order, its excluded options and the target.
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: RulesExample GROUP OPTION[,OPTION...] RULES.json...");
            System.exit(2);
        }
        final var groupKey = args[0];
        final var optionIds = List.of(args[1].split(","));

        var rules = Rules.EMPTY;
        for (var i = 2; i < args.length; i++) {
            final var file = args[i];
            final var parsed = Rules.parse(Files.readString(Path.of(file)),
                    warning -> System.out.println(file + ": " + warning));
            // Merging each file into what came before lets earlier files win shared group defaults.
            rules = rules.merge(parsed);
        }

        System.out.println("order: " + rules.packOrder(groupKey, optionIds));
        System.out.println("excluded: " + optionIds.stream().filter(rules::isExcluded).toList());
        System.out.println("target: " + PlatformMethods.getCurrentTarget());
    }
}
