/*
 * Visits each ring-menu entry after the opening story: items, equipment, status, skills and diary.
 * In items the sword is equipped and a potion drunk, and in equipment the sword is taken off. open
 * moves the ring cursor down to an entry, fires it and checks canvas state 2. The soft keys act
 * inside a page, and the right soft key goes back to the ring.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class RingMenuTest {
    @Test
    public void itemsEquipmentStatusSkillsAndDiary() throws Exception {
        GameCanvas game = GameDriver.newGame();
        InventoryScreen menu = GameCanvas.menu;
        BattleScreen battle = GameCanvas.battle;
        // Once the hint stops, the ring opens on entry 0 rather than on the diary.
        GameDriver.waitFor("the diary hint to stop blinking", () -> !GameCanvas.diaryHintShown);
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertEquals(9, GameMenuScreen.state);
        assertEquals(0, GameMenuScreen.cursor);

        open(4); // items: the wooden sword and the potions
        assertArrayEquals(new int[] {0, 20}, InventoryScreen.visibleItems);
        int attack = battle.stats[4];
        GameDriver.press(GameDriver.SOFT_LEFT); // equip the sword
        assertEquals(0, menu.slotItems[0]);
        assertEquals(0, menu.itemCounts[0]);
        // Equipping moves the sword from itemCounts[0] into slot 0 and adds its stat 2 to
        // stats[4].
        assertEquals(attack + menu.getItemStat(0, 2), battle.stats[4]);
        GameDriver.press(GameDriver.DOWN);
        // With stats[0] at 1, the check after the potion shows that it filled stats[0] up to
        // stats[2].
        battle.stats[0] = 1;
        GameDriver.press(GameDriver.SOFT_LEFT); // drink a potion
        assertEquals(1, menu.itemCounts[20]);
        assertEquals(battle.stats[2], battle.stats[0]);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(1, GameCanvas.state);
        assertEquals(9, GameMenuScreen.state);

        open(1); // equipment: take the sword off
        GameDriver.press(GameDriver.SOFT_LEFT);
        // Taking the sword off sets slot 0 to -1, puts it back in the items and returns stats[4]
        // to its first value.
        assertEquals(-1, menu.slotItems[0]);
        assertEquals(1, menu.itemCounts[0]);
        assertEquals(attack, battle.stats[4]);
        GameDriver.press(GameDriver.SOFT_RIGHT);

        open(2);
        assertEquals(1, menu.mode); // status
        GameDriver.press(GameDriver.SOFT_RIGHT);
        open(3); // skills: the three known at the start
        assertArrayEquals(new int[] {0, 1, 2}, InventoryScreen.visibleItems);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        open(5); // diary
        // The first line shown must open diaryPages[1].
        assertTrue(GameConfig.diaryPages[1].startsWith((String) game.dialogLines.elementAt(0)));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(0, GameCanvas.state); // the diary closes onto the map
    }

    static void open(int entry) throws Exception {
        while (GameMenuScreen.cursor != entry) GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(2, GameCanvas.state);
        // Ring entries count from 1 while the inventory mode counts from 0: entry 4 gives mode 3.
        assertEquals(entry - 1, GameCanvas.menu.mode);
        Thread.sleep(100); // drawn once
    }
}
