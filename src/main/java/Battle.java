/**
 * Battle unit like BattleState, with added per-unit target and threat arrays plus wave and phase
 * counters.
 */
public class Battle {
    /**
     * Taken from the id argument of the full constructor; the no-argument constructor leaves it 0.
     */
    int unitId = 0;

    String name = null;

    /**
     * Most of these start at 0, but monsterHitPoints and scale start at 1, actionPoints at 3 and
     * selectedIndex at -1.
     */
    int x = 0, y = 0, monsterAttack = 0, monsterDefense = 0, size = 0, monsterAttackPerLevel = 0, score = 0, luck = 0, normalAttackRange = 0,
            monsterHitPoints = 1, exp = 0, gold = 0, accuracy = 0, evasion = 0, baseAttack = 0, baseDefense = 0, baseMagicAttack = 0, baseMagicDefense = 0,
            critical = 0, magicAttack = 0, magicDefense = 0, direction = 0, monsterDefenseBuff = 0, frameCount = 0,
            offsetX = 0, offsetY = 0, moveStep = 0, baseMove = 0, attackRange = 0, targetIndex = 0,
            actionType = 0, actionTimer = 0, damage = 0, scale = 1, damageTimer = 0, status = 0,
            statusTimer = 0, poisonTimer = 0, element = 0, kills = 0, deathTimer = 0, animationIndex = 0,
            skillPoints = 0, actionPoints = 3, selectedIndex = -1, turnCount = 0;

    /**
     * spellIndex starts at -1. The growth, buff, debuff and pixel fields start at 0, and neither
     * constructor sets them.
     */
    int monsterDefensePerLevel = 0, monsterMagicAttackPerLevel = 0, monsterMagicDefensePerLevel = 0, monsterBaseHitPoints = 0, monsterHitPointsPerLevel = 0, monsterBaseMagicPoints = 0, monsterMagicPointsPerLevel = 0, monsterMaxHitPoints = 0,
            monsterMaxMagicPoints = 0, monsterLevel = 0, monsterMagicPoints = 0, missCount = 0, unitIdx = 0, shakePixelX = 0, monsterPixelX = 0, monsterPixelY = 0,
            facing = 0, monsterMagicAttack = 0, monsterMagicDefense = 0, movePoints = 0, monsterAttackBuff = 0, monsterAttackDebuff = 0, monsterDefenseDebuff = 0,
            monsterMagicAttackBuff = 0, monsterMagicDefenseBuff = 0, monsterMagicDefenseDebuff = 0, monsterMoveBuff = 0, monsterMoveDebuff = 0, terrainRegen = 0, terrainBonus = 0,
            spellIndex = -1, spellRange = 0, spellArea = 0, attackArea = 0, spellFlag = 0, zoom = 0;

    /**
     * Both arrays have a fixed length of 20, so valid indexes run 0 to 19; index 20 or more throws
     * ArrayIndexOutOfBoundsException.
     */
    int targetIds[] = new int[20], monsterThreatByHero[] = new int[20];

    /**
     * Same length of 20 as the arrays above. Each entry holds only -128 to 127, so a larger timer
     * value wraps when it is cast to byte.
     */
    byte[] monsterStatusTimers = new byte[20];

    /**
     * phase starts at 1, not 0. tileX and tileY are where the full constructor puts the position.
     */
    int phase = 1, tileX = 0, tileY = 0, waveIndex = 0, enemyCount = 0, monsterMagicAttackDebuff = 0;

    /**
     * Field initializers create fresh equipment objects for each unit, so changing one unit's gear
     * does not change another's. headgear and accessory are both Skill objects.
     */
    ItemData weapon = new ItemData();
    Gear armor = new Gear();
    Skill headgear = new Skill();
    Skill accessory = new Skill();

    /**
     * alive starts true. Every other flag on these two lines starts false.
     */
    boolean selected = false, moved = false, attacked = false, alive = true, poisoned = false, stunned = false,
            boss = false, finished = false;

    /**
     * monsterCanAct starts true, and the other two flags start false.
     */
    boolean monsterCanAct = true, monsterDefeated = false, monsterWasHit = false;

    /**
     * Sets only unitId and position. Every other field keeps its declared default.
     */
    public Battle() {
        this.unitId = 0;
        this.x = 0;
        this.y = 0;
    }

    /**
     * monsterAttack, monsterDefense and monsterAttackPerLevel are not parameters and stay 0 until set.
     */
    public Battle(int id, String name, int x, int y, int baseAttack, int baseDefense, int baseMagicAttack, int baseMagicDefense, int moveRange, int normalAttackRange) {
        // The position goes into tileX and tileY, while x and y keep 0. moveRange is stored as
        // baseMove.
        this.unitId = id;
        this.tileX = x;
        this.tileY = y;
        this.baseAttack = baseAttack;
        this.baseDefense = baseDefense;
        this.baseMagicAttack = baseMagicAttack;
        this.baseMagicDefense = baseMagicDefense;
        this.baseMove = moveRange;
        this.normalAttackRange = normalAttackRange;
        this.name = name;
    }
}
