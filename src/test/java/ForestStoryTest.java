/*
 * Plays the forest chapter to its end. A hero raised to level 10 talks to the pet, follows the
 * bird's letter to the fox and wins the fox's battle with the pet. The story then runs a battle
 * the pet fights alone, until the ending picture and the title. Each stage waits on canvas flags,
 * then checks portrait indices, map pieces and quest flags the story sets.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class ForestStoryTest {
    @Test
    public void thePetJoinsTheFoxIsSealedAndThePetAloneEndsTheStory() throws Exception {
        GameCanvas game = GameDriver.newGame();
        BattleScreen.level = 10; // a hero who trained on the road
        // Both calls follow the level change, so the stats and the restore are done at level 10
        // before any fight.
        GameCanvas.battle.recalcStats();
        GameCanvas.battle.restoreHp();
        GameDriver.travel(game, 2, 1);

        GameDriver.step(game, GameDriver.UP);
        GameDriver.push(GameDriver.UP); // talk to the pet
        GameDriver.waitFor("the pet's story", () -> game.dialogActive);
        assertEquals(2, game.faceIndex);
        GameDriver.finishQuest(game);
        assertTrue(BattleScreen.hasPet);
        // Cells are indexed x * mapHeight + y, so this checks that tile (6, 8) holds piece 0 once
        // the pet has joined.
        assertEquals(0, MapData.pieceAt(6 * GameCanvas.mapHeight + 8));
        assertEquals(2, InventoryScreen.diaryPage);

        for (int i = 0; i < 3; i++) GameDriver.step(game, GameDriver.LEFT);
        // The arrow is held here rather than pushed, because the bird starts while the key is
        // down. It is released only after birdFlying is set.
        GameDriver.down(GameDriver.UP); // onto the point where the bird comes
        GameDriver.waitFor("the bird", () -> GameCanvas.birdFlying);
        GameDriver.up(GameDriver.UP);
        GameDriver.waitFor("the letter", () -> game.dialogActive && !GameCanvas.birdFlying);
        GameDriver.finishQuest(game);
        // The letter's quest moves the hero by itself, leaving it at (5, 5) with facing 1.
        assertEquals(5, GameCanvas.playerX); // walked up to the fox
        assertEquals(5, GameCanvas.playerY);
        assertEquals(1, game.facing);

        GameDriver.step(game, GameDriver.UP);
        GameDriver.push(GameDriver.UP); // face the fox
        GameDriver.waitFor("the fox's story", () -> game.dialogActive);
        assertEquals(4, game.faceIndex);
        // Fire is pressed only while a dialog shows, and the poll ends when the canvas enters
        // state 3.
        GameDriver.waitFor("the battle", () -> {
            if (game.dialogActive) GameDriver.press(GameDriver.FIRE);
            return GameCanvas.state == 3;
        });
        assertEquals(6, GameCanvas.battle.stageIndex);
        assertEquals(2, GameCanvas.battle.difficulty);
        assertTrue(GameDriver.fightToTheResult()); // the pet attacks too
        assertEquals(1, GameCanvas.battle.resultType);
        RandomBattleTest.backToTheMap();
        GameDriver.finishQuest(game);
        // Tile (5, 3), index 5 * mapHeight + 3, turns to piece 4 after the win.
        assertEquals(4, MapData.pieceAt(5 * GameCanvas.mapHeight + 3)); // the seal stone

        GameDriver.push(GameDriver.UP); // quest 29: the pet fights alone
        GameDriver.waitFor("the pet's battle", () -> {
            if (game.dialogActive) GameDriver.press(GameDriver.FIRE);
            return GameCanvas.state == 3;
        });
        assertTrue(QuestManager.petFightsAlone);
        GameDriver.waitFor("the ending picture", () -> {
            // The assertion runs on every poll, so BattleScreen state 2 appearing at any point in
            // this battle fails the test. The poll ends when winShown is set.
            assertNotEquals("the hero never attacks", 2, BattleScreen.state);
            if (game.dialogActive) GameDriver.press(GameDriver.FIRE);
            return game.winShown;
        });
        // The flag is cleared again by the time the ending picture shows.
        assertFalse(QuestManager.petFightsAlone);
        GameDriver.waitFor("the title", () -> GameCanvas.state == 1 && GameMenuScreen.state == 0 && !GameMenuScreen.inGame);
    }
}
