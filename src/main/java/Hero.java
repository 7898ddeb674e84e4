/**
 * Plain data record for a hero: identity and title, grid and pixel positions, core stats,
 * level-growth stats, buffs and debuffs, 20 status timer bytes, a distance grid, four equipment
 * objects and action flags. The full constructor sets the id, the name (stored in title), the
 * three core stats, the sprite, the troop class and the level. The no-argument constructor leaves
 * heroLevel at 50. resetItem clears the weapon's text and stats in place and leaves the armor,
 * helmet and accessory untouched.
 */
public class Hero {

    /**
     * hp, hitPoints and maxHitPoints are separate fields, and neither constructor sets any of
     * them.
     */
    int hp = 0, unitId = 0, maxHitPoints = 0;

    String title = null, subtitle = null;

    /**
     * heroLevel defaults to 50 and lives to 1. heroAttackRange defaults to 0, while BattleState
     * starts attackRange at 1.
     */
    int gridX = 0, gridY = 0, heroAttack = 0, defense = 0, strength = 0, leadership = 0, intelligence = 0, heroPixelY = 0, maxMagicPoints = 0, mp = 1,
     exp = 0, nextExp = 0, hitPoints = 0, luck = 0, accuracy = 0, evasion = 0, critical = 0, magicAttack = 0,
     heroMagicDefense = 0, direction = 0, heroBaseMove = 0, frameCount = 0, moveStep = 0, heroMoveRange = 0, heroAttackRange = 0,
     offsetX = 0, offsetY = 0, targetIndex = 0, actionType = 0, heroLevel = 50, actionTimer = 0, damage = 0,
     damageTimer = 0, status = 0, statusTimer = 0, poisonTimer = 0, element = 0, terrainRegen = 0, heroAttackBuff = 0,
     deathTimer = 0, lives = 1, heroTroopClass = 0;

    int experiencePoints = 0, facing = 0, heroPixelX = 0, magic = 0, heroAttackArea = 0, heroBaseHitPoints = 0, heroHitPointsPerLevel = 0, heroBaseMagicPoints = 0, heroMagicPointsPerLevel = 0,
     heroAttackDebuff = 0, heroDefenseBuff = 0, heroDefenseDebuff = 0, heroMagicAttackBuff = 0, heroMagicAttackDebuff = 0, heroMagicDefenseBuff = 0, heroMagicDefenseDebuff = 0,
     heroMoveBuff = 0, heroMoveDebuff = 0, heroThreatBonusPercent = 0, terrainBonus = 0, heroRosterIndex = 0, baseUnitId = 0;

    /**
     * Fixed at 20 bytes, so valid indexes run 0 to 19 and each entry holds -128 to 127.
     */
    byte[] heroStatusTimers = new byte[20];
    /**
     * Null until something assigns it, and indexing it before then throws NullPointerException.
     */
    byte[][] heroDistanceGrid = null;

    int heroSpriteIndex = 0, animationIndex = 0, skillPoints = 0;

    boolean selected = false, moved = false, attacked = false;

    /**
     * resetItem writes into this object. If the field is set to null first, that call throws
     * NullPointerException.
     */
    ItemData heroWeapon = new ItemData();
    Gear heroArmor = new Gear();
    Skill heroHelmet = new Skill();
    Skill heroAccessory = new Skill();

    /**
     * canAct and controllable start true. Every other flag on these two lines starts false.
     */
    boolean poisoned = false, heroCounterPending = false, sealed = false, canAct = true, hidden = false, defending = false,
            controllable = true, escaped = false, leveledUp = false, finished = false;

    /**
     * visible starts false and needsEquip starts true.
     */
    boolean dead = false, hit = false, heroCriticalStrike = false, heroDoubleStrike = false, heroLevelUpQueued = false, ghost = false, required = false,
            visible = false, needsEquip = true;

    /**
     * hitPoints, maxHitPoints and maxMagicPoints are not parameters and stay 0 until set. The heroLevel argument (join level)
     * replaces the heroLevel default of 50.
     */
    public Hero(int uid, String name, int strength, int leadership, int intelligence, int heroSpriteIndex, int heroTroopClass, int heroLevel) {
        // uid goes to unitId and name to title. subtitle stays null.
        this.unitId = uid;
        this.strength = strength;
        this.leadership = leadership;
        this.intelligence = intelligence;
        this.heroSpriteIndex = heroSpriteIndex;
        this.heroTroopClass = heroTroopClass;
        this.title = name;
        this.heroLevel = heroLevel;
    }

    /**
     * heroLevel stays at 50 and every other field keeps its default.
     */
    public Hero() {
        unitId = 0;
        gridX = 0;
        gridY = 0;
    }

    // reset item (清空携带装备)
    public void resetItem() {
       // Clears heroWeapon field by field, matching ItemData.reset() except that weaponPrice and
       // slot keep their values.
       heroWeapon.label = "\u672a\u88c5\u5907";
       heroWeapon.description = "";
       heroWeapon.detail = "";
       heroWeapon.note = "";
       heroWeapon.primaryBase = 0;
       heroWeapon.secondaryBase = 0;
       heroWeapon.primaryGrowth = 0;
       heroWeapon.secondaryGrowth = 0;
       // Both totals are zeroed directly, so the cleared weapon needs no computeTotals call to be
       // consistent.
       heroWeapon.totalA = 0;
       heroWeapon.totalB = 0;
       // Set back to 1, not 0, to match ItemData's default. computeTotals on the cleared weapon
       // then gives 0 + 0 * 1 + 0 * 10 = 0.
       heroWeapon.weaponLevel = 1;
       heroWeapon.weaponRefineLevel = 0;
       heroWeapon.weaponExperience = 0;
       heroWeapon.type = 0;
       heroWeapon.usable = false;
    }
}
