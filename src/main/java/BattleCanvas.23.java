import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleCanvas extends Canvas {
    int screenWidth = 240;
    int screenHeight = 320;
    int cursorIndex = 0;
    Image cursorImage;
    Image cursorImage5;
    Image[] frames;
    {
        frames = new Image[35];
    }
    Image[] altIconFrames;
    {
        altIconFrames = new Image[35];
    }
    Image arrowFront;
    int selectedIndex = 0;
    int maxTurns = 6;
    int unitCount = 0;
    int monsterCount = 0;
    int unitCount2 = 0;
    BattleState[] units;
    Battle[] enemies;
    Hero[] units2;
    Hero[] sprites;
    int pageIndex3 = 0;
    int[] cooldowns;
    {
        cooldowns = new int[10];
    }
    int[] buffer;
    {
        buffer = new int[10];
    }
    int turnCounter = 0;
    int lastIndex = -1;
    boolean animating = false;
    boolean enemyLevelUpPending = false;
    boolean battleEnded = false;
    int levelUpEnemySlot = 0;
    Button[] items2 = null;
    Gear[] effects2 = null;
    int attackPower = 0;
    int cursorX3 = 0;
    int pageIndex = 1;
    int comboCount = 0;
    boolean allDone = false;
    boolean attackPending = false;
    int bonus2 = 0;
    int animTick = 0;
    int blinkTicks = 0;

    /**
     * Runs once per tick over heroes, battle states and enemies in that order. In each pass only
     * entries with a positive id or round are touched, and each is marked alive, visible or
     * pending again.
     */
    public void updateTimers() {
        // The counts must not exceed their array lengths, and each array must be non-null once its
        // count is above zero. Otherwise this throws before the later passes run.
        for (int unitIndex = 0;unitIndex < unitCount2; unitIndex++) {
            if (units2[unitIndex].unitId > 0) {
                units2[unitIndex].alive = true;
                // Twenty timer slots per entry tick down by one and stop at zero, never going
                // negative. Only slots 0 to 9 are tied to fields below; the rest just count down.
                for (int timerIndex = 0;timerIndex < 20; timerIndex++) {
                    if (units2[unitIndex].saveBuffer[timerIndex] > 0) {
                        units2[unitIndex].saveBuffer[timerIndex]--;
                    }
                }
                // The check runs after the decrement, so a timer holding 1 clears its field on
                // this same call. A timer set to 3 clears it on the third call. A slot already at
                // zero wipes its field on every tick, so a field set without also setting its
                // timer is lost on the next call.
                if (units2[unitIndex].saveBuffer[0] == 0){
                        units2[unitIndex].width = 0;
                }
                if (units2[unitIndex].saveBuffer[1] == 0){
                    units2[unitIndex].face = 0;
                }
                if (units2[unitIndex].saveBuffer[2] == 0){
                    units2[unitIndex].sizeY = 0;
                }
                if (units2[unitIndex].saveBuffer[3] == 0){
                    units2[unitIndex].sizeX = 0;
                }
                if (units2[unitIndex].saveBuffer[4] == 0) {
                    units2[unitIndex].alpha = 0;
                }
                if (units2[unitIndex].saveBuffer[5] == 0) {
                    // One timer clears two fields here and in slot 6 below, so they expire
                    // together.
                    units2[unitIndex].radius = 0;
                    units2[unitIndex].angle = 0;
                }
                if (units2[unitIndex].saveBuffer[6] == 0) {
                    units2[unitIndex].nextFrame = 0;
                    units2[unitIndex].spin = 0;
                }
                if (units2[unitIndex].saveBuffer[7] == 0) {
                    units2[unitIndex].mass = 0;
                }
                if (units2[unitIndex].saveBuffer[8] == 0) {
                }
                if (units2[unitIndex].saveBuffer[9] == 0) {
                    units2[unitIndex].cooldown = 0;
                }
                
            }
        }

        // Same countdown-then-clear rule as the hero pass, but with battle state fields.
        for (int unitIndex = 0; unitIndex < unitCount; unitIndex++) {
            if (this.units[unitIndex].round > 0) {
                this.units[unitIndex].visible = true;
                for (int timerIndex = 0; timerIndex < 20; timerIndex++) {
                    if (this.units[unitIndex].buffer[timerIndex] > 0) {
                        this.units[unitIndex].buffer[timerIndex]--;
                    }
                }
                if (units[unitIndex].buffer[0] == 0){
                    units[unitIndex].score = 0;
                }
                if (units[unitIndex].buffer[1] == 0){
                    units[unitIndex].draws = 0;
                }
                if (units[unitIndex].buffer[2] == 0){
                    units[unitIndex].combo = 0;
                }
                if (units[unitIndex].buffer[3] == 0){
                    units[unitIndex].bonus = 0;
                }
                if (units[unitIndex].buffer[4] == 0) {
                    units[unitIndex].rank = 0;
                }
                if (units[unitIndex].buffer[5] == 0) {
                    units[unitIndex].pending = 0;
                    units[unitIndex].wait = 0;
                }
                if (units[unitIndex].buffer[6] == 0) {
                    units[unitIndex].first = 0;
                    units[unitIndex].xPos = 0;
                }
                if (units[unitIndex].buffer[7] == 0) {
                    units[unitIndex].sub = 0;
                }
                


            }
        }

        // Same rule applied to enemies through their map timers.
        for (int unitIndex = 0; unitIndex < monsterCount; unitIndex++){
            if (enemies[unitIndex].battleId > 0) {
                enemies[unitIndex].pending = true;
                for (int timerIndex = 0; timerIndex < 20; timerIndex++) {
                    if (enemies[unitIndex].mapBuffer[timerIndex] > 0) {
                        enemies[unitIndex].mapBuffer[timerIndex]--;
                    }
                }

                if (enemies[unitIndex].mapBuffer[0] == 0) {
                    enemies[unitIndex].yieldCount = 0;
                }
                if (enemies[unitIndex].mapBuffer[1] == 0) {
                    enemies[unitIndex].frame = 0;
                }
                if (enemies[unitIndex].mapBuffer[2] == 0) {
                    enemies[unitIndex].intCount = 0;
                }
                if(enemies[unitIndex].mapBuffer[3] == 0) {
                    enemies[unitIndex].forCount = 0;
                }
                if (enemies[unitIndex].mapBuffer[4] == 0) {
                    enemies[unitIndex].aaCount = 0;
                }
                if (enemies[unitIndex].mapBuffer[5] == 0) {
                    enemies[unitIndex].rowCount = 0;
                    enemies[unitIndex].bonus = 0;
                }
                if (enemies[unitIndex].mapBuffer[6] == 0) {
                    enemies[unitIndex].maxCount = 0;
                    enemies[unitIndex].cost = 0;
                }
                if (enemies[unitIndex].mapBuffer[7] == 0) {
                    enemies[unitIndex].weight = 0;
                }
                if (enemies[unitIndex].mapBuffer[9] == 0) {

                }
                

            }
        }


    }

    /**
     * Fills the stored 240 by 320 size rather than the canvas's own size, so a larger display is
     * only partly covered.
     */
    private void fillWhite(Graphics graphics) {
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    private void fillBlack(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    private void drawBackLabel(Graphics graphics) {
        String s = "\u8fd4\u56de";
    }

    private void drawConfirmLabel(Graphics graphics) {
        String s = "\u786e\u5b9a";
    }

    private void drawSortieLabel(Graphics graphics) {
        String s = "\u51fa\u5f81";
    }
}
