/*
 * Holds a skill's short id, the key SkillRegistry looks it up by.
 */
package nro;

public final class Skill {
    public short id;
}
