/*
 * Tests how JarMain parses Java version strings and how it picks a data directory under baseDir.
 */
package paimon;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JarMainTest {

    @Test
    void javaVersionsAreReadInBothForms() {
        // In the old "1.x" form the second number is the major version, and in the newer form the
        // first; text that is not a version, or null, gives -1.
        assertEquals(7, JarMain.javaMajor("1.7.0_80"));
        assertEquals(17, JarMain.javaMajor("17.0.2"));
        assertEquals(21, JarMain.javaMajor("21"));
        assertEquals(-1, JarMain.javaMajor("abc"));
        assertEquals(-1, JarMain.javaMajor(null));
    }

    @Test
    void eachClaimTakesTheNextFreeSlot(@TempDir Path home) {
        String saved = System.getProperty("user.home");
        // user.home points at a temp dir until the finally block restores it, so the directories
        // claimed here are not in the real home.
        System.setProperty("user.home", home.toString());
        try {
            File base = JarMain.baseDir();
            // the first slot's lock is held by this JVM, so the second claim moves on
            assertEquals(new File(base, "UserData"), JarMain.claimDataDir());
            assertEquals(new File(base, "UserData-2"), JarMain.claimDataDir());
        } finally {
            System.setProperty("user.home", saved);
        }
    }
}
