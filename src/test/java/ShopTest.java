/*
 * Opens the road merchant's shop and checks buying, switching to selling, selling and leaving. The
 * hero travels to point 1 of level 1 and steps up twice. It waits until the merchant is no longer
 * waiting and fires; the shop is canvas state 4 and lists shopLists[0].
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class ShopTest {
    @Test
    public void buySwitchToSellingSellAndLeave() throws Exception {
        GameCanvas game = GameDriver.newGame();
        InventoryScreen menu = GameCanvas.menu;
        GameDriver.travel(game, 1, 1);
        GameDriver.step(game, GameDriver.UP);
        GameDriver.step(game, GameDriver.UP);
        GameDriver.waitFor("the merchant to listen", () -> !GameCanvas.waiting);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the shop", () -> GameCanvas.state == 4);
        assertArrayEquals(GameCanvas.gameData.shopLists[0], InventoryScreen.visibleItems);

        // With 15 coins, one potion at 10 leaves 5, too few for a second.
        GameCanvas.coins = 15;
        GameDriver.press(GameDriver.SOFT_LEFT); // a potion for 10
        assertEquals(3, menu.itemCounts[20]);
        assertEquals(5, GameCanvas.coins);
        GameDriver.press(GameDriver.SOFT_LEFT); // not enough coins left
        assertEquals(3, menu.itemCounts[20]);
        assertEquals(5, GameCanvas.coins);

        GameDriver.press(GameDriver.RIGHT); // selling
        assertFalse(InventoryScreen.buyMode);
        assertArrayEquals(new int[] {0, 20}, InventoryScreen.visibleItems);
        GameDriver.press(GameDriver.SOFT_LEFT); // the wooden sword, for a quarter of its price
        assertEquals(0, menu.itemCounts[0]);
        // The sale pays statValues[0][2] / 4 in integer division, so a price of 30 would add 7.
        assertEquals(5 + GameCanvas.gameData.statValues[0][2] / 4, GameCanvas.coins);
        GameDriver.press(GameDriver.LEFT); // back to buying
        assertTrue(InventoryScreen.buyMode);

        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(0, GameCanvas.state);
        Thread.sleep(300);
        // Polling again after 300 ms shows the closing key did not reopen the shop.
        assertEquals(0, GameCanvas.state); // and it stays closed
        assertFalse(GameCanvas.inEvent);
    }
}
