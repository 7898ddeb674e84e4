/**
 * Per-unit battle state. Each instance gets its own item, gear and two skill objects.
 */
public class BattleState {

    int id = 0;

    String name = null, title = null;

    int x = 0, y = 0, targetX = 0, targetY = 0, hp = 0, mp = 0, attack = 0, maxHp = 0, speed = 0, level = 1,
    exp = 0, maxMp = 0, gold = 0, luck = 0, accuracy = 0, evasion = 0, critical = 0, magicAttack = 0,
    magicDefense = 0, defense = 0, direction = 0, frame = 0, frameCount = 0, moveStep = 0, moveRange = 0,
    attackRange = 1, targetIndex = 0, actionType = 0, actionTimer = 0, damage = 0, damageTimer = 0,
    status = 0, statusTimer = 0, poisonTimer = 0, element = 0, reward = 0, selectedIndex = -1;

    /**
     * Every unit has exactly 20 flag bytes. path stays null until it is assigned.
     */
    byte[] flags = new byte[20];
    byte[][] path = null;

    /**
     * Each unit starts with 3 action points.
     */
    int actionPoints = 3, offsetX = 0, offsetY = 0, animationIndex = 0, deathTimer = 0;

    ItemData item = new ItemData();
    Gear gear = new Gear();
    Skill skill = new Skill();
    Skill extraSkill = new Skill();

    boolean selected = false, moved = false, attacked = false, alive = true, poisoned = false, stunned = false,
            sealed = false, boss = false, escaped = false, finished = false;

    /**
     * Sets only id and position. Every other field keeps its declared default, such as level 1,
     * attackRange 1 and selectedIndex -1.
     */
    public BattleState() {
        id = 0;
        x = 0;
        y = 0;
    }

    /**
     * maxHp and maxMp are not parameters and stay 0 unless they are set separately.
     */
    public BattleState(int id, String name, int x, int y, int hp, int mp, int attack, int defense, int speed) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.hp = hp;
        this.mp = mp;
        this.attack = attack;
        this.defense = defense;
        this.speed = speed;
        this.name = name;
    }
}
