/*
 * Static registry mapping each skill's short id to its Skill in one shared NamedTable.
 */
package nro;

public final class SkillRegistry {
    
    public static NamedTable skills = new NamedTable("VSKILL");
    
    public static void register(Skill skill) {
        skills.put(Short.valueOf(skill.id), skill);
    }
    
    public static Skill findSkill(short id) {
        return (Skill) skills.get(Short.valueOf(id));
    }
}
