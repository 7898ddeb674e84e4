/**
 * Map cell state, one per tile in BattleCanvas.cells[row][col]. effectIndex defaults to -1.
 */
public class Animation {
    int frame = 0, frameCount = 0, x = 0, y = 0, terrainRegenPercent = 0, terrainDefensePercent = 0,
        delay = 0, effectIndex = -1, spawnCode = 0, duration = 0, step = 0;
    boolean playing = false, looping = false, visible = false, finished = false, flipped = false,
            paused = false, attacking = false, hurt = false, dying = false, casting = false;
    boolean moving = false, shaking = false, flashing = false, blinking = false, fading = false;
    int terrainType = 0, tileImageIndex = 0, stepCount = 0;
    boolean inMoveRange = false, walkable = false, nearOpponent = false, terrainBlocked = false, searchVisited = false, searchExpanded = false, occupiedByUnit = false,
            targetInRange = false, besideTargetHero = false, inRange = false, highlighted = false, onPath = false, goalCell = false;

    /**
     * Repeats the declared defaults of frame, frameCount, x, terrainRegenPercent, terrainDefensePercent
     * and the flags from playing to casting except visible. Every other field keeps its declared value.
     */
    public Animation() {
        this.frame = 0;
        this.frameCount = 0;
        this.x = 0;
        this.terrainRegenPercent = 0;
        this.terrainDefensePercent = 0;
        this.playing = false;
        this.looping = false;
        this.finished = false;
        this.flipped = false;
        this.paused = false;
        this.attacking = false;
        this.hurt = false;
        this.dying = false;
        this.casting = false;
    }
}
