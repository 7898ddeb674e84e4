import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Battle canvas that also writes and reads saved game state. Each save method has a load partner
 * with the same field order. Errors are caught and printed, so a failed read leaves fields at
 * their earlier values.
 */
public class BattleCanvas extends Canvas {
    public static final int DEFAULT_SPEED = 3;
    
    UiScreen renderer;
    int screenWidth = 240;
    
    BattleState[] units;
    Hero[] sprites;
    
    int actionCount = 0;
    int unitCount = 0;
    int monsterCount = 0;
    int flagCount = 0;
    int pageIndex3 = 0;
    int effectIndex = 0;
    int[] buffer = new int[10];
    
    int count;
    int mageCount = 0;
    int accessoryFreeSlot = 0;
    int accessorySellCount = 0;
    int helmetFreeSlot = 0;
    int bagCount = 2;
    int cellIndex;
    int animTick = 0;
    int stageId = 1;
    int level = 1;
    /**
     * Number of sprite entries every player save and load loops over. sprites must hold at least
     * this many, and the value must match between save and load.
     */
    int maxUnits = 16;
    int gold2 = 1000;
    
    Button[] items = null;
    Button[] items2 = null;
    Progress[] flags = null;
    ItemData[] weaponSlots = null;
    Gear[] accessorySlots = null;
    Skill[] equipA = null;
    Skill[] equipB = null;
    /**
     * Number of slots the load methods recreate in weaponSlots, accessorySlots, equipA and equipB.
     * Each array must hold at least this many.
     */
    int capacity = 21;
    /**
     * Levels per step of item scale in updateStats. It must not be zero.
     */
    int divisor = 3;
    
    Image cursorImage5;
    int detailIndex = 0;

    public void saveSlots(DataOutputStream os) {
        try {
            os.writeInt(bagCount);
            for (int j = 0; j < bagCount; j++) {
                os.writeInt(items2[j].selected);
                // The width follows only for slots with a non-negative selection, so the record
                // length varies per slot. loadSlots relies on the same test.
                if (items2[j].selected >= 0) {
                    os.writeInt(items2[j].width);
                }
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer("error in storeData--").append(ex.toString()).toString());
        }
    }

    public void loadSlots(DataInputStream is) {
        try {
            int i;
            // Fills all 20 slots with fresh Buttons first, so slots past the loaded count never
            // keep objects from an earlier load.
            for (i = 0; i < 20; i++) {
                items2[i] = new Button();
            }
            i = -1;
            bagCount = is.readInt();
            // With an empty bag, all 20 slots get width 0.
            if (bagCount == 0) {
                for (i = 0; i < 20; i++) {
                    items2[i].width = 0;
                }
            }
            for (i = 0; i < bagCount; i++) {
                int j = is.readInt();
                if (j >= 0) {
                    // items2[i] becomes the same object as items[j], so the width read next is set
                    // on that shared Button.
                    items2[i] = items[j];
                    items2[i].width = is.readInt();
                }
            }
            // Runs only after every slot has been read.
            compactBag();
        } catch (Exception ex) {
            System.out.println(new StringBuffer("error in storeData--").append(ex.toString()).toString());
        }
    }

    public void savePlayer(DataOutputStream os, int pos, Hero[] player) {
        try {
            // The field order here is the record layout. loadPlayer reads the same fields in the
            // same order, so any change must be made to both methods.
            os.writeInt(player[pos].unitId);
            os.writeInt(player[pos].gridX);
            os.writeInt(player[pos].gridY);
            os.writeInt(player[pos].columns);
            os.writeInt(player[pos].col);
            os.writeInt(player[pos].row);
            os.writeInt(player[pos].maxPower);
            os.writeInt(player[pos].gold);
            os.writeInt(player[pos].power);
            os.writeInt(player[pos].heat);
            os.writeInt(player[pos].rank);
            // The buffer is written raw with no length prefix, so loadPlayer must read into a
            // saveBuffer of exactly the same length or every later field shifts.
            os.write(player[pos].saveBuffer);
            os.writeBoolean(player[pos].alive);
            os.writeBoolean(player[pos].frozen);
            os.writeBoolean(player[pos].visible);
            os.writeInt(player[pos].face);
            os.writeInt(player[pos].width);
            os.writeInt(player[pos].sizeX);
            os.writeInt(player[pos].sizeY);
            os.writeInt(player[pos].alpha);
            os.writeInt(player[pos].nextFrame);
            os.writeInt(player[pos].radius);
            os.writeInt(player[pos].angle);
            os.writeInt(player[pos].spin);
            os.writeInt(player[pos].mass);
        } catch (Exception ex) {
            System.out.println(new StringBuffer("error in storeData--").append(ex.toString()).toString());
        }
    }

    // Turns particular units into named generals on certain stages.
    public void applyScriptedUnits() {
        for (int i = 0; i < unitCount; i++) {
            // The round values differ between blocks, so a unit matches at most one of them. The
            // fields are set before the three calls so those calls see the new values.
            if (units[i].round == 130 && stageId == 3) {
                units[i].total = 10;
                units[i].quota = 1;
                units[i].name = "吕  布";
                units[i].hp = 100;
                units[i].level = 85;
                units[i].mp = 60;
                initUnitStats(i);
                recalcEnemyStats(i);
                applyUnitEffects(i);
            }
            if (units[i].round == 132 && stageId == 14) {
                units[i].total = 27;
                units[i].quota = 3;
                units[i].name = "陆  逊";
                units[i].hp = 72;
                units[i].level = 88;
                units[i].mp = 96;
                initUnitStats(i);
                recalcEnemyStats(i);
                applyUnitEffects(i);
            }
            if (units[i].round == 133 && stageId == 14) {
                units[i].total = 32;
                units[i].quota = 1;
                units[i].name = "甘  宁";
                units[i].hp = 94;
                units[i].level = 80;
                units[i].mp = 80;
                initUnitStats(i);
                recalcEnemyStats(i);
                applyUnitEffects(i);
            }
            if (units[i].round == 134 && stageId == 14) {
                units[i].total = 31;
                units[i].quota = 2;
                units[i].name = "吕  蒙";
                units[i].hp = 88;
                units[i].level = 94;
                units[i].mp = 90;
                initUnitStats(i);
                recalcEnemyStats(i);
                applyUnitEffects(i);
            }
        }
    }

    public void saveUnit(DataOutputStream os, int i, BattleState[] s) {
        try {
            // The field order is the record layout and must match loadUnit exactly. The raw buffer
            // in the middle has no length prefix.
            os.writeInt(s[i].round);
            os.writeInt(s[i].stage);
            os.writeInt(s[i].atk);
            os.writeInt(s[i].def);
            os.writeInt(s[i].extra);
            os.writeInt(s[i].mode);
            os.writeInt(s[i].index);
            os.writeInt(s[i].gen);
            os.write(s[i].buffer);
            os.writeBoolean(s[i].visible);
            os.writeBoolean(s[i].dirty);
            os.writeInt(s[i].draws);
            os.writeInt(s[i].score);
            os.writeInt(s[i].bonus);
            os.writeInt(s[i].combo);
            os.writeInt(s[i].rank);
            os.writeInt(s[i].first);
            os.writeInt(s[i].pending);
            os.writeInt(s[i].wait);
            os.writeInt(s[i].xPos);
            os.writeInt(s[i].sub);
        } catch (Exception ex) {
            System.out.println(new StringBuffer("error in storeData--").append(ex.toString()).toString());
        }
    }

    public void saveLink(DataOutputStream os, int i, Battle[] s) {
        try {
            os.writeInt(s[i].battleId);
        } catch (Exception ex) {
            System.out.println(new StringBuffer("error in storeData--").append(ex.toString()).toString());
        }
    }

    public void loadPlayer(DataInputStream is, int i, Hero[] per) {
        try {
            per[i].unitId = is.readInt();
            per[i].gridX = is.readInt();
            per[i].gridY = is.readInt();
            per[i].columns = is.readInt();
            per[i].col = is.readInt();
            per[i].row = is.readInt();
            per[i].maxPower = is.readInt();
            per[i].gold = is.readInt();
            per[i].power = is.readInt();
            per[i].heat = is.readInt();
            per[i].rank = is.readInt();
            // readFully fills the existing saveBuffer, whose length decides how many bytes are
            // consumed; it must equal the length that savePlayer wrote.
            is.readFully(per[i].saveBuffer);
            per[i].alive = is.readBoolean();
            per[i].frozen = is.readBoolean();
            per[i].visible = is.readBoolean();
            per[i].face = is.readInt();
            per[i].width = is.readInt();
            per[i].sizeX = is.readInt();
            per[i].sizeY = is.readInt();
            per[i].alpha = is.readInt();
            per[i].nextFrame = is.readInt();
            per[i].radius = is.readInt();
            per[i].angle = is.readInt();
            per[i].spin = is.readInt();
            per[i].mass = is.readInt();
        } catch (Exception ex) {
            System.out.println(new StringBuffer("error in storeData--").append(ex.toString()).toString());
        }
    }

    public void loadUnit(DataInputStream is, int i, BattleState[] s) {
        try {
            // Reads the fields in the order saveUnit writes them. If an exception occurs part way,
            // the rest of this unit keeps its old values and the stream stops mid-record.
            s[i].round = is.readInt();
            s[i].stage = is.readInt();
            s[i].atk = is.readInt();
            s[i].def = is.readInt();
            s[i].extra = is.readInt();
            s[i].mode = is.readInt();
            s[i].index = is.readInt();
            s[i].gen = is.readInt();
            is.readFully(s[i].buffer);
            s[i].visible = is.readBoolean();
            s[i].dirty = is.readBoolean();
            s[i].draws = is.readInt();
            s[i].score = is.readInt();
            s[i].bonus = is.readInt();
            s[i].combo = is.readInt();
            s[i].rank = is.readInt();
            s[i].first = is.readInt();
            s[i].pending = is.readInt();
            s[i].wait = is.readInt();
            s[i].xPos = is.readInt();
            s[i].sub = is.readInt();
        } catch (Exception ex) {
            System.out.println(new StringBuffer("error in storeData--").append(ex.toString()).toString());
        }
    }

    public void loadLink(DataInputStream is, int i, Battle[] s) {
        try {
            s[i].battleId = is.readInt();
        } catch (Exception ex) {
            System.out.println(new StringBuffer("error in storeData--").append(ex.toString()).toString());
        }
    }

    public void saveTiles(DataOutputStream os) {
        try {
            // Layout: the count, then every id, then one triple per slot. loadTiles reads the two
            // passes in the same order.
            os.writeInt(mageCount);
            for (int i = 0; i < mageCount; i++) {
                os.writeInt(weaponSlots[i].slot);
            }
            for (int i = 0; i < mageCount; i++) {
                os.writeInt(weaponSlots[i].extra);
                os.writeInt(weaponSlots[i].scale);
                os.writeInt(weaponSlots[i].level);
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer("error in storeData--").append(ex.toString()).toString());
        }
    }

    public void saveItems(DataOutputStream os) {
        try {
            os.writeInt(accessoryFreeSlot);
            for (int i = 0; i < accessoryFreeSlot; i++) {
                os.writeInt(accessorySlots[i].index);
            }
            for (int i = 0; i < accessoryFreeSlot; i++) {
                os.writeInt(accessorySlots[i].extra);
                os.writeInt(accessorySlots[i].scale);
                os.writeInt(accessorySlots[i].level);
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer("error in storeData--").append(ex.toString()).toString());
        }
    }

    public void saveMarkers(DataOutputStream os) {
        try {
            os.writeInt(accessorySellCount);
            for (int i = 0; i < accessorySellCount; i++) {
                os.writeInt(equipA[i].id);
            }
        } catch (Exception ex) {}
    }

    public void saveTokens(DataOutputStream os) {
        try {
            os.writeInt(helmetFreeSlot);
            for (int i = 0; i < helmetFreeSlot; i++) {
                os.writeInt(equipB[i].id);
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer("error in storeData--").append(ex.toString()).toString());
        }
    }

    public void loadTiles(DataInputStream is) {
        int i = 0;
        // Recreates all capacity slots before reading, so slots at or past mageCount come back
        // empty. A count above capacity ends in a caught index error.
        for (i = 0; i < capacity; i++) {
            weaponSlots[i] = new ItemData();
        }
        try {
            mageCount = is.readInt();
            for (i = 0; i < mageCount; i++) {
                int ind = is.readInt();
                // The stored id indexes renderer.weapons directly, so it must be a valid index
                // there.
                renderer.copyWeapon(weaponSlots[i], renderer.weapons[ind]);
            }
            for (i = 0; i < mageCount; i++) {
                weaponSlots[i].extra = is.readInt();
                weaponSlots[i].scale = is.readInt();
                weaponSlots[i].level = is.readInt();
                weaponSlots[i].computeTotals();
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer("error in storeData--").append(ex.toString()).toString());
        }
    }

    public void loadItems(DataInputStream is) {
        int i = 0;
        for (i = 0; i < capacity; i++) {
            accessorySlots[i] = new Gear();
        }
        try {
            accessoryFreeSlot = is.readInt();
            for (i = 0; i < accessoryFreeSlot; i++) {
                int ind = is.readInt();
                // The stored index selects the entry in renderer.armors.
                copyState(accessorySlots[i], renderer.armors[ind]);
            }
            for (i = 0; i < accessoryFreeSlot; i++) {
                accessorySlots[i].extra = is.readInt();
                accessorySlots[i].scale = is.readInt();
                accessorySlots[i].level = is.readInt();
                accessorySlots[i].computeTotals();
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer("error in storeData--").append(ex.toString()).toString());
        }
    }

    public void loadMarkers(DataInputStream is) {
        int i = 0;
        for (i = 0; i < capacity; i++) {
            equipA[i] = new Skill();
        }
        try {
            accessorySellCount = is.readInt();
            for (i = 0; i < accessorySellCount; i++) {
                int ind = is.readInt();
                copyParticleState(equipA[i], renderer.helmets[ind]);
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer("error in storeData--").append(ex.toString()).toString());
        }
    }

    public void loadTokens(DataInputStream is) {
        int i = 0;
        for (i = 0; i < capacity; i++) {
            equipB[i] = new Skill();
        }
        try {
            helmetFreeSlot = is.readInt();
            for (i = 0; i < helmetFreeSlot; i++) {
                int ind = is.readInt();
                copyParticleState(equipB[i], renderer.accessories[ind]);
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer("error in storeData--").append(ex.toString()).toString());
        }
    }

    public void savePlayerTiles(DataOutputStream os, Hero[] player) {
        try {
            for (int i = 0; i < maxUnits; i++) {
                os.writeInt(sprites[i].item.slot);
            }
            for (int i = 0; i < maxUnits; i++) {
                os.writeInt(sprites[i].item.extra);
                os.writeInt(sprites[i].item.scale);
                os.writeInt(sprites[i].item.level);
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer("error in storeData--").append(ex.toString()).toString());
        }
    }

    public void saveUnitOptions(DataOutputStream os, BattleState[] unit) {
        try {
            // No count or ids are written, only one triple per unit. unitCount at load time must
            // equal its value here or the stream is read out of step.
            for (int i = 0; i < unitCount; i++) {
                os.writeInt(units[i].item.extra);
                os.writeInt(units[i].item.scale);
                os.writeInt(units[i].item.level);
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer("error in storeData--").append(ex.toString()).toString());
        }
    }

    public void saveUnitItems(DataOutputStream os, BattleState[] unit) {
        try {
            for (int i = 0; i < unitCount; i++) {
                os.writeInt(units[i].stats.extra);
                os.writeInt(units[i].stats.scale);
                os.writeInt(units[i].stats.level);
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer("error in storeData--").append(ex.toString()).toString());
        }
    }

    public void savePlayerItems(DataOutputStream os, Hero[] player) {
        try {
            for (int i = 0; i < maxUnits; i++) {
                os.writeInt(sprites[i].stats.index);
            }
            for (int i = 0; i < maxUnits; i++) {
                os.writeInt(sprites[i].stats.extra);
                os.writeInt(sprites[i].stats.scale);
                os.writeInt(sprites[i].stats.level);
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer("error in storeData--").append(ex.toString()).toString());
        }
    }

    public void loadPlayerTiles(DataInputStream is, Hero[] player) {
        try {
            int z;
            for (z = 0; z < maxUnits; z++) {
                int slot = is.readInt();
                // A negative id resets the item instead of copying it. Its triple is still read
                // below, because every sprite has one regardless.
                if (slot >= 0) {
                    renderer.copyWeapon(sprites[z].item, renderer.weapons[slot]);
                } else {
                    sprites[z].item.reset();
                }
            }
            // computeTotals runs after all three fields are set, so it sees the loaded values.
            for (z = 0; z < maxUnits; z++) {
                sprites[z].item.extra = is.readInt();
                sprites[z].item.scale = is.readInt();
                sprites[z].item.level = is.readInt();
                sprites[z].item.computeTotals();
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer("error in storeData--").append(ex.toString()).toString());
        }
    }

    public void loadUnitOptions(DataInputStream is, BattleState[] unit) {
        try {
            int z = 0;
            // Reads one triple per unit for the first unitCount units, matching saveUnitOptions.
            // unitCount must already hold the saved value.
            for (z = 0; z < unitCount; z++) {
                units[z].item.extra = is.readInt();
                units[z].item.scale = is.readInt();
                units[z].item.level = is.readInt();
                units[z].item.computeTotals();
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer("error in storeData--").append(ex.toString()).toString());
        }
    }

    public void loadUnitItems(DataInputStream is, BattleState[] unit) {
        try {
            int z = 0;
            // Same layout rule as loadUnitOptions, but for the stats object.
            for (z = 0; z < unitCount; z++) {
                units[z].stats.extra = is.readInt();
                units[z].stats.scale = is.readInt();
                units[z].stats.level = is.readInt();
                units[z].stats.computeTotals();
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer("error in storeData--").append(ex.toString()).toString());
        }
    }

    public void loadPlayerItems(DataInputStream is, Hero[] player) {
        try {
            int z;
            for (z = 0; z < maxUnits; z++) {
                int index = is.readInt();
                if (index >= 0) {
                    copyState(sprites[z].stats, renderer.armors[index]);
                } else {
                    sprites[z].stats.reset();
                }
            }
            for (z = 0; z < maxUnits; z++) {
                sprites[z].stats.extra = is.readInt();
                sprites[z].stats.scale = is.readInt();
                sprites[z].stats.level = is.readInt();
                sprites[z].stats.computeTotals();
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer("error in storeData--").append(ex.toString()).toString());
        }
    }

    public void savePlayerLong(DataOutputStream os, Hero[] player) {
        try {
            for (int i = 0; i < maxUnits; i++) {
                os.writeInt(sprites[i].weapon.id);
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer("error in storeData--").append(ex.toString()).toString());
        }
    }

    public void loadPlayerLong(DataInputStream is, Hero[] player) {
        try {
            int z = 0;
            for (z = 0; z < maxUnits; z++) {
                int index = is.readInt();
                if (index >= 0) {
                    copyParticleState(sprites[z].weapon, renderer.helmets[index]);
                } else {
                    sprites[z].weapon.reset();
                }
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer("error in storeData--").append(ex.toString()).toString());
        }
    }

    public void savePlayerNew(DataOutputStream os, Hero[] player) {
        try {
            for (int i = 0; i < maxUnits; i++) {
                os.writeInt(sprites[i].armor.id);
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer("error in storeData--").append(ex.toString()).toString());
        }
    }

    public void loadPlayerNew(DataInputStream is, Hero[] player) {
        try {
            int z = 0;
            for (z = 0; z < maxUnits; z++) {
                int index = is.readInt();
                if (index >= 0) {
                    copyParticleState(sprites[z].armor, renderer.accessories[index]);
                } else {
                    sprites[z].armor.reset();
                }
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer("error in storeData--").append(ex.toString()).toString());
        }
    }

    public void saveFlags(DataOutputStream os) {
        try {
            os.writeInt(flagCount);
            for (int i = 0; i < flagCount; i++) {
                os.writeBoolean(flags[i].done);
            }
        } catch (Exception ex) {}
    }

    public void loadFlags(DataInputStream is) {
        try {
            flagCount = is.readInt();
            for (int i = 0; i < flagCount; i++) {
                // The flags array is not recreated here, so flags[i] must already exist for every
                // index below the loaded count.
                flags[i].done = is.readBoolean();
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer("error in storeData--").append(ex.toString()).toString());
        }
    }

    // Scales gold and every hero's max power and item levels with the current level.
    public void updateStats() {
        // Level 1 gives 1000 and level 3 gives 41000.
        gold2 = 1000 + (level - 1) * 20000;
        for (int i = 0; i < maxUnits; i++) {
            int l = 0;
            int m = 0;
            int n = 0;
            int j;
            if (level > 10) { j = 1; } else { j = 0; }
            int k;
            if (level > 15) { k = 1; } else { k = 0; }
            int l2;
            if (level > 20) { l2 = 1; } else { l2 = 0; }
            if (level > 1) {
                // The base is 10 per level. Each threshold passed adds level minus that threshold.
                // Level 22 gives 220 + 12 + 7 + 2 = 241. At level 1, maxPower is left unchanged.
                sprites[i].maxPower = level * 10 + (level - 10) * j + (level - 15) * k + (level - 20) * l2;
            }
            // Runs on every pass, so sprite 0 always ends at 60 whatever the formula gave.
            sprites[0].maxPower = 60;
            // Integer division steps the scale once per divisor levels. With divisor 3, levels 1–3
            // give 1, levels 4–6 give 2, and level 7 gives 3.
            sprites[i].item.scale = (level - 1) / divisor + 1;
            sprites[i].stats.scale = (level - 1) / divisor + 1;
            // Called after the scale changes so the totals use the new value.
            sprites[i].item.computeTotals();
            sprites[i].stats.computeTotals();
        }
    }

    public void refreshStage() {
        loadMap(stageId);
    }
}
