/**
 * Player-side unit. Each instance gets its own item, gear and two skill objects.
 */
public class Hero {

    int hp = 0, uid = 0, maxHp = 0;

    String name = null, title = null;

    /**
     * mp defaults to 50 and lives to 1. attackRange defaults to 0, while BattleState starts it at
     * 1.
     */
    int startX = 0, startY = 0, attack = 0, defense = 0, size = 0, x = 0, y = 0, speed = 0, maxMp = 0, level = 1,
     exp = 0, nextExp = 0, gold = 0, luck = 0, accuracy = 0, evasion = 0, critical = 0, magicAttack = 0,
     magicDefense = 0, direction = 0, frame = 0, frameCount = 0, moveStep = 0, moveRange = 0, attackRange = 0,
     offsetX = 0, offsetY = 0, targetIndex = 0, actionType = 0, mp = 50, actionTimer = 0, damage = 0,
     damageTimer = 0, status = 0, statusTimer = 0, poisonTimer = 0, element = 0, kills = 0, score = 0,
     deathTimer = 0, lives = 1, actorGroup = 0;

    byte[] flags = new byte[20];
    byte[][] path = null;

    int state = 0, animationIndex = 0, skillPoints = 0;

    boolean selected = false, moved = false, attacked = false;

    ItemData item = new ItemData();
    Gear gear = new Gear();
    Skill skill = new Skill();
    Skill extraSkill = new Skill();

    boolean poisoned = false, stunned = false, sealed = false, alive = true, hidden = false, defending = false,
            controllable = true, escaped = false, leveledUp = false, finished = false;

    /**
     * hp, maxHp and maxMp are not parameters and stay 0 until set. The mp argument replaces the
     * default of 50.
     */
    public Hero(int uid, String name, int size, int x, int y, int state, int actorGroup, int mp) {
        this.uid = uid;
        this.size = size;
        this.x = x;
        this.y = y;
        this.state = state;
        this.actorGroup = actorGroup;
        this.name = name;
        this.mp = mp;
    }

    /**
     * mp stays at 50 and every other field keeps its default.
     */
    public Hero() {
        uid = 0;
        startX = 0;
        startY = 0;
    }

    // reset item (清空携带装备)
    public void resetItem() {
       // Clears the held item field by field, matching ItemData.reset() except that kind and
       // slotIndex keep their values.
       item.name = "\u672a\u88c5\u5907";
       item.description = "";
       item.detail = "";
       item.note = "";
       item.primaryBase = 0;
       item.secondaryBase = 0;
       item.primaryGrowth = 0;
       item.secondaryGrowth = 0;
       item.primaryTotal = 0;
       item.secondaryTotal = 0;
       item.level = 1;
       item.bonus = 0;
       item.amount = 0;
       item.category = 0;
       item.equipped = false;
    }
}
