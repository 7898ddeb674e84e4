/**
 * Plain data record for a battle unit whose fields are mostly named enemy: identity and text,
 * tile, target and pixel positions, core and level-growth stats, buffs and debuffs, 20 status
 * timer bytes, a distance grid, four equipment objects and turn flags. The no-argument constructor
 * sets only the code and tile position. The full one also sets the name, the three core stats, the
 * base move and pixelX. There are no methods, so other code reads and writes the fields directly.
 */
public class BattleState {

    int enemyCode = 0;

    String name = null, desc = null;

    /**
     * enemyLevel and attackRange start at 1 and selectedIndex at -1. Every other field here starts
     * at 0. attackRange is a separate field from enemyAttackRange, which starts at 0.
     */
    int tileX = 0, tileY = 0, targetX = 0, targetY = 0, enemyStrength = 0, enemyLeadership = 0, enemyIntelligence = 0, maxHp = 0, pixelX = 0, enemyLevel = 1,
    pixelY = 0, maxMp = 0, enemyMaxHitPoints = 0, luck = 0, accuracy = 0, evasion = 0, critical = 0, magicAttack = 0,
    magicDefense = 0, enemyBaseMove = 0, direction = 0, frame = 0, frameCount = 0, moveStep = 0, enemyMoveRange = 0,
    attackRange = 1, targetIndex = 0, actionType = 0, actionTimer = 0, damage = 0, damageTimer = 0,
    status = 0, statusTimer = 0, poisonTimer = 0, element = 0, reward = 0, selectedIndex = -1;

    int enemyTroopClass = 0, enemySpriteIndex = 0, enemyBaseHitPoints = 0, enemyHitPointsPerLevel = 0, enemyBaseMagicPoints = 0, enemyMagicPointsPerLevel = 0, enemyAttackRange = 0, enemyAttackArea = 0, enemyTargetRange = 0,
    enemyHitPoints = 0, enemyMagicPoints = 0, enemyExperience = 0, facing = 0, enemyAttackBuff = 0, enemyAttackDebuff = 0, enemyDefenseBuff = 0, enemyDefenseDebuff = 0, enemyMagicAttackBuff = 0,
    enemyMagicAttackDebuff = 0, enemyMagicDefenseBuff = 0, enemyMagicDefenseDebuff = 0, enemyMoveBuff = 0, enemyMoveDebuff = 0, enemyAttack = 0, enemyDefense = 0, enemyMagicAttack = 0, enemyMagicDefense = 0,
    chosenSpellIndex = 0, terrainBonus = 0, terrainRegen = 0;

    /**
     * Every unit has exactly 20 enemyStatusTimers bytes. enemyDistanceGrid stays null until it is assigned.
     */
    byte[] enemyStatusTimers = new byte[20];
    byte[][] enemyDistanceGrid = null;

    /**
     * actionPoints starts at 3, the same default as Battle.actionPoints.
     */
    int actionPoints = 3, offsetX = 0, offsetY = 0, animationIndex = 0, deathTimer = 0;

    /**
     * Field initializers give each new instance its own four equipment objects, so units do not
     * share them at construction.
     */
    ItemData enemyWeapon = new ItemData();
    Gear enemyArmor = new Gear();
    Skill enemyHelmet = new Skill();
    Skill enemyAccessory = new Skill();

    /**
     * enemyCanAct starts true. Every other flag on these two lines starts false.
     */
    boolean selected = false, moved = false, attacked = false, enemyCanAct = true, poisoned = false, stunned = false,
            sealed = false, boss = false, escaped = false, finished = false;

    boolean enemyLevelUpQueued = false, enemyDefeated = false, hidden = false, enemyDoubleStrike = false, enemyCriticalStrike = false, enemyCounterPending = false, enemyWasHit = false;

    /**
     * Sets only enemyCode and position. Every other field keeps its declared default, such as enemyLevel 1,
     * attackRange 1 and selectedIndex -1.
     */
    public BattleState() {
        enemyCode = 0;
        tileX = 0;
        tileY = 0;
    }

    /**
     * enemyMaxHitPoints and maxMp are not parameters and stay 0 unless they are set separately.
     */
    public BattleState(int id, String name, int x, int y, int enemyStrength, int enemyLeadership, int enemyIntelligence, int enemyBaseMove, int pixelX) {
        // The position goes into tileX and tileY. targetX, targetY and pixelY stay 0, while pixelX
        // takes the last argument.
        this.enemyCode = id;
        this.tileX = x;
        this.tileY = y;
        this.enemyStrength = enemyStrength;
        this.enemyLeadership = enemyLeadership;
        this.enemyIntelligence = enemyIntelligence;
        this.enemyBaseMove = enemyBaseMove;
        this.pixelX = pixelX;
        this.name = name;
    }
}
