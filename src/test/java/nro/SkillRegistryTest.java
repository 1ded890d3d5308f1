/*
 * Checks three things: SkillRegistry finds a skill by its short id, registering another skill with
 * the same id replaces the earlier one, and an unknown id gives null.
 */
package nro;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class SkillRegistryTest {

    static Skill skill(int id) {
        Skill skill = new Skill();
        skill.id = (short) id;
        return skill;
    }

    @Test
    void skillsAreFoundByIdAndTheLastOfAnIdWins() {
        Skill first = skill(7);
        Skill replacement = skill(7);
        Skill other = skill(8);
        SkillRegistry.register(first);
        SkillRegistry.register(other);
        // assertSame compares identity, so it must be this later object with id 7 that is
        // returned, not just an equal one.
        SkillRegistry.register(replacement);
        assertSame(replacement, SkillRegistry.findSkill((short) 7));
        assertSame(other, SkillRegistry.findSkill((short) 8));
        assertNull(SkillRegistry.findSkill((short) 9));
    }
}
