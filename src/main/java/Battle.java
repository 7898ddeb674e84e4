/**
 * Battle unit like BattleState, with added per-unit target and damage arrays plus wave and phase
 * counters.
 */
public class Battle {
    int id = 0;

    String name = null;

    /**
     * scale defaults to 1, actionPoints to 3 and selectedIndex to -1.
     */
    int x = 0, y = 0, attack = 0, defense = 0, size = 0, speed = 0, score = 0, luck = 0, reward = 0,
            level = 1, exp = 0, gold = 0, accuracy = 0, evasion = 0, hp = 0, maxHp = 0, mp = 0, maxMp = 0,
            critical = 0, magicAttack = 0, magicDefense = 0, direction = 0, frame = 0, frameCount = 0,
            offsetX = 0, offsetY = 0, moveStep = 0, moveRange = 0, attackRange = 0, targetIndex = 0,
            actionType = 0, actionTimer = 0, damage = 0, scale = 1, damageTimer = 0, status = 0,
            statusTimer = 0, poisonTimer = 0, element = 0, kills = 0, deathTimer = 0, animationIndex = 0,
            skillPoints = 0, actionPoints = 3, selectedIndex = -1, turnCount = 0;

    /**
     * Each array has exactly 20 entries, valid indexes 0 to 19.
     */
    int targetIds[] = new int[20], damageLog[] = new int[20];

    byte[] flags = new byte[20];

    /**
     * phase starts at 1, not 0.
     */
    int phase = 1, startX = 0, startY = 0, waveIndex = 0, enemyCount = 0, bonus = 0;

    ItemData item = new ItemData();
    Gear gear = new Gear();
    Skill skill = new Skill();
    Skill extraSkill = new Skill();

    boolean selected = false, moved = false, attacked = false, alive = true, poisoned = false, stunned = false,
            boss = false, finished = false;

    /**
     * Sets only id and position. Every other field keeps its declared default.
     */
    public Battle() {
        this.id = 0;
        this.x = 0;
        this.y = 0;
    }

    /**
     * attack, defense and speed are not parameters and stay 0 until set.
     */
    public Battle(int id, String name, int x, int y, int hp, int maxHp, int mp, int maxMp, int moveRange, int reward) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.hp = hp;
        this.maxHp = maxHp;
        this.mp = mp;
        this.maxMp = maxMp;
        this.moveRange = moveRange;
        this.reward = reward;
        this.name = name;
    }
}
