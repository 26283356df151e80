/*
 * Exercises a random battle's menu on the road. It tries magic with too little stats[1] and then
 * enough, drinks a potion and flees. It then wins a second battle one experience point short of a
 * level, and checks the level-up and reward texts. walkUntilABattle paces the hero between x 3 and
 * x 5 until the canvas enters state 3. backToTheMap presses fire until the map returns.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class RandomBattleTest {
    @Test
    public void magicItemsFleeAndAWonBattle() throws Exception {
        GameCanvas game = GameDriver.newGame();
        GameDriver.travel(game, 1, 1); // the road has a random-battle table
        BattleScreen battle = GameCanvas.battle;
        walkUntilABattle(game);
        assertTrue(battle.randomBattle); // random battles can be fled

        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE); // magic
        assertEquals(4, BattleScreen.state);
        // At 4, the press leaves the magic list at state 4. At 30 the same press moves the battle
        // to state 2.
        battle.stats[1] = 4;
        GameDriver.press(GameDriver.FIRE); // 火符 costs 5: refused
        assertEquals(4, BattleScreen.state);
        battle.stats[1] = 30;
        GameDriver.press(GameDriver.FIRE);
        assertEquals(2, BattleScreen.state);
        waitForTheMenu();
        // The cast takes mpCost[0] from stats[1], so a cost of 5 leaves 25.
        assertEquals(30 - GameCanvas.gameData.mpCost[0], battle.stats[1]);

        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE); // items
        assertEquals(5, BattleScreen.state);
        battle.stats[0] = 5;
        GameDriver.press(GameDriver.FIRE); // a potion
        assertEquals(1, GameCanvas.menu.itemCounts[20]);
        // The potion adds 30 capped at stats[2]: from 5 it gives 35, unless stats[2] is lower.
        assertEquals(Math.min(5 + 30, battle.stats[2]), battle.stats[0]);
        waitForTheMenu();

        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE); // flee
        assertEquals(3, battle.resultType);
        backToTheMap();

        // One point short of expNeeded, any win raises the level from 1 to 2.
        BattleScreen.expGained = battle.expNeeded - 1;
        int coins = GameCanvas.coins, potions = GameCanvas.menu.itemCounts[20];
        walkUntilABattle(game);
        // Filling stats[0] up to stats[2] keeps the hero standing through the fight.
        battle.stats[0] = battle.stats[2];
        while (battle.menuCursor != 0) GameDriver.press(GameDriver.LEFT); // the cursor stayed on flee
        GameDriver.fightToTheResult();
        assertEquals(1, battle.resultType);
        assertEquals(2, BattleScreen.level);
        String result = String.join("|", java.util.Arrays.copyOf(battle.resultTexts, battle.resultLineCount));
        assertTrue(result, result.contains("恭喜你升级啦"));
        // Coin rewards vary, so the text is checked against the change. If coins did not change,
        // no coin text may appear; otherwise the text must name the exact gain.
        if (GameCanvas.coins == coins) assertFalse(result.contains("文钱"));
        else assertTrue(result, result.contains("获得" + (GameCanvas.coins - coins) + "文钱"));
        if (result.contains(GameCanvas.gameData.itemNames[20])) assertEquals(potions + 1, GameCanvas.menu.itemCounts[20]);
        backToTheMap();
    }

    static void walkUntilABattle(GameCanvas game) throws Exception {
        GameDriver.waitFor("a battle", () -> {
            if (GameCanvas.state == 0 && game.moveStep == 0) {
                // The hero walks right while x is below 5 and left otherwise.
                int key = GameCanvas.playerX < 5 ? GameDriver.RIGHT : GameDriver.LEFT;
                // The arrow is sent again when the hero faces the wrong way (4 for right, 3 for
                // left) or stands on a turning point, x 5 or x 3.
                if (game.facing != (key == GameDriver.RIGHT ? 4 : 3) || GameCanvas.playerX == 5 || GameCanvas.playerX == 3) {
                    GameDriver.up(0);
                    GameDriver.down(key);
                }
            }
            return GameCanvas.state == 3;
        });
        // up(0) is sent once more after the battle starts, then the test waits for battle menu
        // state 1.
        GameDriver.up(0);
        waitForTheMenu();
    }

    static void waitForTheMenu() throws Exception {
        GameDriver.waitFor("the battle menu", () -> GameCanvas.state == 3 && BattleScreen.state == 1);
    }

    static void backToTheMap() throws Exception {
        GameDriver.waitFor("the map", () -> {
            // Fire goes out on every poll, paging the result texts, until the canvas is back at
            // state 0.
            GameDriver.press(GameDriver.FIRE);
            return GameCanvas.state == 0;
        });
    }
}
