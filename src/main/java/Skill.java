/**
 * Skill holding power, range, MP cost and timing. slotIndex is -1 both by default and after
 * reset().
 */
public class Skill {
    String name = "未装备", description = "", detail = "", note = "";
    int power = 0, range = 0, type = 0, mpCost = 0, cooldown = 0, timer = 0, targetIndex = 0, uses = 0,
            duration = 0, kind = 0, effect = 0, slotIndex = -1;
    boolean equipped = false;

    /**
     * Repeats the declared defaults. name keeps its declared default.
     */
    public Skill() {
        power = 0;
        range = 0;
        type = 0;
        mpCost = 0;
        duration = 0;
        description = "";
    }

    public Skill(String name, int type, int power, int range, int mpCost, int duration, int effect, String description, int kind) {
        this.name = name;
        this.type = type;
        this.power = power;
        this.range = range;
        this.mpCost = mpCost;
        this.duration = duration;
        this.description = description;
        this.effect = effect;
        this.kind = kind;
    }

    // reset item
    public void reset() {
        name = "未装备";
        description = "";
        // Also clears the runtime counters cooldown, timer and uses. detail, note and kind keep
        // their values.
        power = range = type = mpCost = cooldown = timer = targetIndex = uses = 0;
        duration = 0;
        effect = 0;
        equipped = false;
        slotIndex = -1;
    }
}
