/*
 * Checks that PlatformMethods.getCurrentTarget reports exactly "neoforge", so any build reporting
 * another target fails here.
 */
package architectury_inject_chimericmods_common_2372470851a34e13aac38e03b8813aa0_2e5d6205b7480276ae7169224ddee2512e9a50de98af517ff3f241b9387f9769polycraftcommon262110devjar;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PlatformMethodsTest {
    @Test
    void reportsTheNeoForgeTarget() {
        assertEquals("neoforge", PlatformMethods.getCurrentTarget());
    }
}
