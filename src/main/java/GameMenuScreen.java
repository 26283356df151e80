/*
 * Runs the front-end menus as a small state machine held in the static field state. paint draws
 * the screen for the current state, and handleKey turns key presses into moveCursor and selectItem
 * calls that change state, cursor and the shared static flags. Startup is a splash countdown:
 * drawSplash loads images and calls the GameCanvas init methods at fixed tick values, then lands
 * on state 0. State 0 shows the title picker, or the eight-entry pause list once inGame is set.
 * Help and about text is shown through GameCanvas text panels as an overlay that takes over
 * painting, scrolling and selection until it is closed.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameMenuScreen implements GameConstants {
	/**
	 * Indexed by cursor in selectItem's inGame branch, and moveCursor wraps over 8, so positions 0
	 * to 7 match these entries.
	 */
	String[] pauseMenuItems =
		{	"返回游戏",  "重新开始",  "保  存",  "载  入",  "帮  助",  "设  置",   "回主菜单", "退  出"};    
	
	/**
	 * Four pages passed to game.showText. Indices 0 to 3 match the help menu cursor, and index 3
	 * is also opened as the about overlay from the title menu.
	 */
	private String[] helpTexts = {
			"藤原刚的孙子—年方１３岁的藤原浩，自小素质极高，对降妖伏魔之术颇有研究，但缺乏实践经验，于是藤原刚让藤原浩与自己数年前收服的冰蓝一起修炼，最终成为一代优秀伏魔师的故事………", //story
			"进入游戏后，根据剧情来完成任务。游戏中会有冰蓝帮助战斗。人物死亡，则返回主菜单。商店中物品根据人物等级提高而增加", //gameplay
			"方向键：控制主角移动。/n中间键和5号键：确认作用。/n下键/右键 翻动对话./n左软键：确定/游戏中菜单/n右软键：返回/暂停", //controls
			"游戏功略:/n访问guide.example/n内容提供:示例工作室/n示例公司代理发行/n客服联系人:张三/n电话:0000000000/nemail: /nsupport@mail.example", //about
	};

	/**
	 * Cursor position to restore when a submenu or overlay closes; it is set as the submenu is
	 * entered.
	 */
	byte returnCursor;


	static boolean inGame = false;
	/**
	 * Shared by every state, so its meaning depends on state; most transitions reset it to 0 or to
	 * returnCursor.
	 */
	static byte cursor;
/** Splash Timer. */
	byte splashTimer;
	/**
	 * Starts at -2 for the splash. Starting or loading a game sets -3, which paint neither clears
	 * nor draws.
	 */
	static byte state = -2;
	Image logoFirst, logoSecond;
	public Image titleBackground;
	public Image gameOverImage;
	Image iconImage;
	AnimatedSprite helpSprite;
	static Image background;
	public Image menuImage;
	public AnimatedSprite optionSprite;
	AnimatedSprite arrowSprite;
	public AnimatedSprite scrollArrows;
	GameCanvas game;
	/**
	 * While true, paint draws only the text panel, moveCursor scrolls the text and selectItem does
	 * nothing.
	 */
	boolean overlayShown = false;
	/**
	 * bounceFlip toggles on every title frame and bounceOffset follows it as 1 or 0, shifting the
	 * title art by one pixel.
	 */
	boolean bounceFlip = false;
	int bounceOffset;

	static boolean soundOn = false;
	int anchor;
	byte[] buffer;
	/**
	 * 1 marks the about text, which returns to state 0; 2 marks a help page, which returns to
	 * state 3; closing resets it to 0.
	 */
	int overlayType;
	static boolean loading = false;
	boolean blinkOn = false;
	/**
	 * colorPhase walks 0 to 255 and back in steps of colorStep to drive drawBlinkingText.
	 */
	int colorStep = 20;
	int colorPhase = 0;
	static int frameCount;
	byte textBlink = 0;
	/**
	 * Loads both splash logos and sets GameCanvas.state to 1, which paint is expected to follow
	 * with the splash state -2.
	 */
	public GameMenuScreen(GameCanvas game) {
		cursor = 0;
		splashTimer = 60;
		overlayShown = false;
		this.game = game;
		soundOn = true;
		inGame = false;
		logoSecond = GameCanvas.loadImage("/images/logo1.png");
		logoFirst = GameCanvas.loadImage("/images/logo0.png");
		GameCanvas.state = 1;

	}

	public void paint(Graphics g) {
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		if (overlayShown) {
			if (background != null) g.drawImage(background, 0, 0, g.TOP | g.LEFT);
				else  { g.setColor(0x0); g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT); }
			if (overlayType == 1) drawOutlinedText(g, 120, 25,"关  于", 0x3732f5, 0xffffff, 1);
			else helpSprite.drawTile(g, 95, 25, cursor*2);
			g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			g.setColor(255,255,255);
			game.drawTextPanel(g, 10, 50, false);
			game.drawSoftKeys(g, -1, 4, 306);
			// The up arrow shows when lines are scrolled off the top, and the down arrow when more
			// than linesPerPage lines remain from topLine. textBlink flips between 0 and 1 each
			// frame, moving the arrows by a pixel.
			if (game.topLine > 0)
			scrollArrows.drawTile(g, 115, 296 + textBlink, 0);
			if (game.dialogLines.size() - game.topLine > game.linesPerPage)
			scrollArrows.drawTile(g, 115, 306 + textBlink, 1);
			if (textBlink == 0) textBlink = 1;
				else textBlink = 0;
			return;
		}

		// Clears to black for states -2 to 8 except 6, so the pause text in state 6 is drawn over
		// the frame already on screen.
		if (state >= -2 && state < 9 && state != 6){
			g.setColor(0, 0, 0);g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);}

		switch (state) {
/** Splash screen.	*/
case -2:
drawSplash (g);
			break;

/** Title screen.	*/
case 0:
// The pause list starts at y 40.
if (inGame) drawMenuItems(g, pauseMenuItems, 40);
	else drawTitle(g);
			break;
case 1:
	drawSoundMenu(g);
	game.drawSoftKeys(g, -1, 4, 306);
			break;
case 3:
	drawHelpMenu(g);
	game.drawSoftKeys(g, -1, 4, 306);
			break;
case 4:
	g.setClip(0,0,128,128); g.setColor(0xffe784);
	game.drawTextPanel(g, 2, 15, false);
			break;
case 5:
	if (background != null) g.drawImage(background, 0, 0, g.TOP | g.LEFT);
		else  { g.setColor(0x0); g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT); }
	drawOutlinedText(g, 120, 160, "保 存 成 功", 0x3732f5, 0xffffff, 1);	
	break;
case 6:
	g.setColor(255, 255, 255);
	drawOutlinedText(g, 120, 160, "游戏暂停", 0xff, 0xffffff, 1);
	break;
case 8:
	// frameCount counts game-over frames and is reset when selectItem leaves state 8.
	g.setColor(0,0,0);frameCount++;
	g.drawImage(gameOverImage, 0, 0, g.TOP | g.LEFT);
	drawBlinkingText(g, "你挂了", 120, 20, 250, 50, 80);
	drawBlinkingText(g, "左软键返回主菜单", 120, 40, 250, 50, 80);
	GameCanvas.signIcon.drawTile(g, 2, 308, 0);

	break;
case 9:
	drawRingMenu(g);
	game.drawMenuOverlay(g);
	break;
case 11:
game.drawTextPanel(g, 5, 20, false);
g.drawString("结束游戏", 64, 86, g.TOP | g.HCENTER);
GameCanvas.signIcon.drawTile(g, 20, 86, 2);
break;
default:
break;
		}



	}
	/**
	 * Scales R, G and B by colorPhase/255 and packs them as 0xRRGGBB. For example, colorPhase 100
	 * with R 250 gives 100*250/255 = 98 for red. Both calls in state 8 share the phase, so it
	 * advances twice per frame.
	 */
	public void drawBlinkingText(Graphics g, String message, int xcoord, int ycoord, int R, int G, int B) {
			 g.setColor((colorPhase * R / 255) * 65536 + (colorPhase * G / 255) * 256 + (colorPhase * B / 255));
			 colorPhase += colorStep;
			 // Clamps at the ends and reverses the step: 240+20 = 260 becomes 255 and the step
			 // becomes -20.
			 if (colorPhase >= 255) {colorPhase = 255; colorStep = -colorStep;
			 } else if (colorPhase <= 0) {colorPhase = 0; colorStep = -colorStep; }
			 g.drawString(message, xcoord, ycoord, g.TOP|g.HCENTER);
		 }
//-------------------------------------------------------------------------------------------------------------------------------------------//

	private void drawMenuItems(Graphics g, String[] items,  int ypos) {
		if (background != null) g.drawImage(background, 0, 0, g.TOP | g.LEFT);
			else  { g.setColor(0x0); g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT); }
		// Row i sits at ypos + 25*i. The row equal to cursor is drawn red with arrows at x 56 and
		// 180; the others are blue.
		for (int i = 0; i < items.length; i++) {

	if (i == cursor) {
		drawOutlinedText(g, 120, i * 25 + ypos, items[i], 0xff0000, 0xffffff, 1);
		arrowSprite.drawTile(g, 56, i * 25 + ypos + 2, 0);
		arrowSprite.drawTile(g, 180, i * 25 + ypos + 2, 1);
	} else {
		drawOutlinedText(g, 120, i * 25 + ypos, items[i], 0x3732f5, 0xffffff, 1);
	}
}
	}
//-------------------------------------------------------------------------------------------------------------------------------------------//
	private void drawTitle(Graphics g) {
		// The translate by (30,105) is undone at the end, so later drawing uses the screen origin
		// again.
		if (bounceFlip) {bounceOffset = 0;} else {bounceOffset = 1;}
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.drawImage(titleBackground, 0, 0, g.TOP | g.LEFT);
		g.translate(30, 105);
		g.drawImage(menuImage, 44 + bounceOffset, 144 + bounceOffset, g.TOP | g.LEFT);
		arrowSprite.drawTile(g, 24 + bounceOffset, 176, 1);
		arrowSprite.drawTile(g, 148 - bounceOffset, 176, 0);
		// The tile index is the cursor, so each of the six title options has its own tile.
		optionSprite.drawTile(g, 61 + bounceOffset, 154 + bounceOffset, cursor);
		g.translate(-30, -105);
		bounceFlip = !bounceFlip;
		// Sleeps 100 ms on every title paint, which slows the bounce.
		GameCanvas.sleepMs(100);
	}
	private void drawSplash(Graphics g){
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		// Above 45 shows logoFirst, from 31 to 45 logoSecond, and from 1 to 30 a loading bar fed
		// the remaining count out of 30.
		if (splashTimer > 45) {
		g.drawImage(logoFirst, 120, 160, g.VCENTER | g.HCENTER);
		} else {
		if (splashTimer > 30) g.drawImage(logoSecond, 120, 160, g.VCENTER | g.HCENTER);
			else if (splashTimer > 0) game.drawLoading(g, splashTimer, 30, true);
		}
		// resources are loaded a few at a time while the splash counts down
		switch (splashTimer) {
			case 55:
game.loadTalkImages();
break;

		case 50:
		GameCanvas.playSound("0");
		break;

case 45:
game.loadFontImages();

break;



case 40:
game.initScene();

			break;


case 30:
	game.initMenu();
	break;


case 26:
// Both logos are last drawn at 31, so they are released here before the title images load.
logoFirst = null;
logoSecond = null;
GameCanvas.sleepMs(40);
break;

case 24:

titleBackground = GameCanvas.loadImage("/images/game.png");
menuImage = GameCanvas.loadImage("/images/menu1.png");
break;






case 23:

arrowSprite = new AnimatedSprite(GameCanvas.loadImage("/images/menu3.png"), 8, 9);
optionSprite = new AnimatedSprite(GameCanvas.loadImage("/images/menu0.png"), 46, 33);
break;

case 22:
scrollArrows = new AnimatedSprite(GameCanvas.loadImage("/images/scroll-arrows.png"), 9, 8);
iconImage = GameCanvas.loadImage("/images/icon1.png");
break;


case 20:
	game.initBattle();
break;

case 15:
game.initGameData();
game.initEvents();
			break;

case 10:
game.initPlayer();

break;

default:
break;


		}
		// The switch sees the value before the decrement, so each case runs once on the countdown
		// from 60. When the timer reaches 0 the title menu opens with cursor 0.
		if (splashTimer > 0) splashTimer--;
		if (splashTimer == 0){
		state = 0;
		cursor = 0;

		}
	}

	/**
	 * With no overlay, wraps cursor over the item count of the current state. Adding the count
	 * first keeps it non-negative: in state 3, cursor 0 with dir -1 gives (0-1+4)%4 = 3.
	 */
	private void moveCursor(byte dir) {
		if (overlayShown) {game.scrollText(dir); return;}
		int counter = 1;
		switch (state){
			case 0:{
				// the load entry is skipped unless loadGame(0) succeeds
				if (inGame) { int linesQty = 8;
						if (game.loadGame(0)) {cursor = (byte) (((cursor + dir) + linesQty) % linesQty); return;}
						cursor = (byte) (((cursor + dir) + linesQty) % linesQty);
						  // When no save loads, a cursor that lands on entry 3 steps one further
						  // in the same direction, so down from 2 gives 4 and up from 4 gives 2.
						  if (cursor == 3  && dir == 1) {cursor +=1;
						  } else
						 if (cursor == 3  && dir == -1) {cursor -=1;}
							 return;}
				else {
						int linesQty = 6;
						if (game.loadGame(0)) {cursor = (byte) (((cursor + dir) + linesQty) % linesQty); return;}
						cursor = (byte) (((cursor + dir) + linesQty) % linesQty);
						  // The same skip on the six-entry title menu, with the load entry at 1.
						  if (cursor == 1  && dir == 1) {cursor +=1;
						  } else
						 if (cursor == 1  && dir == -1) {cursor -=1;}
							 return;}}
			case 3: counter = 4; break;
			case 1: counter = 2; break;
			// The ring menu has six entries. blinkOn makes the next drawRingMenu use its highlight
			// layout once.
			case 9: counter = 6; blinkOn = true; break;
			default: break;
		}
		cursor = (byte) ((cursor + dir + counter) % counter);
	}

	/**
	 * Carries out the entry under cursor for the current state; it does nothing while an overlay
	 * is open.
	 */
	private void selectItem() {
		if (overlayShown) return;
		switch (state){
		case 0:{
			if (inGame) {
						switch (cursor) {
							case 1: cursor = 0; returnCursor = 1; InventoryScreen.diaryPage = 0; background = null; startNewGame(); break;
							case 2:
								// A successful save shows state 5; a failed one shows a notice and
								// stays on the list.
								if (game.storeGame()) state = 5; else game.showNotice("保存失败"); cursor = 0; returnCursor = 2; break;

							// On a successful load, loading and holdStep are set around
							// changeState(5), and then the menu moves to the blank state -3.
							case 3: if (game.loadGame(0)) {background = null; loading = true;  GameCanvas.holdStep = true; game.changeState((byte) 5); loading = false; inGame = true; state = -3; cursor = 0;} cursor = 0; break;
							case 4: state = 3; cursor = 0; returnCursor = 4; helpSprite = new AnimatedSprite(GameCanvas.loadImage("/images/help.png"), 49, 13); break;
							case 5: state = 1; if (soundOn) cursor = 0; else cursor = 1; returnCursor = 5; break;
							// Returning to the title reloads any title images that are missing,
							// since the title drawing needs them.
							case 6: loadTitleImages(); cursor = 0; state = 0; inGame = false; background = null; break; // return to main menu;
							case 7: game.shutdown(); break;//exit
							// Resume reloads the map sprites and sets GameCanvas.state to 0,
							// handing control back to the game.
							case 0: cursor = 0; background = null; GameCanvas.map.loadSprites(); GameCanvas.state = 0;
								break;
							default: break;
}
						break;
						}
							switch (cursor) {
        case 0:   startNewGame(); InventoryScreen.diaryPage = 0; break;
        case 1:   if (game.loadGame(0)) {background = null; loading = true;  GameCanvas.holdStep = true; game.changeState((byte) 5); loading = false; inGame = true; state = -3; cursor = 0;} cursor = 0; break;
		// releaseMapImages also loads the menu background that the submenus draw behind their
		// items.
		case 2: releaseMapImages();state = 1; if (soundOn) cursor = 0; else cursor = 1; returnCursor = 2; break;
		case 3: releaseMapImages();state = 3; cursor = 0;returnCursor = 3; helpSprite = new AnimatedSprite(GameCanvas.loadImage("/images/help.png"), 49, 13); break;
		// Opens helpTexts[3] as the about overlay at width 220 with parameter 8.
		case 4: releaseMapImages();game.showText(helpTexts[3], 220, 8);overlayShown = true; overlayType = 1;   cursor = 0; returnCursor = 4; break;
		case 5: game.shutdown();break;//exit
		default: break;
}
				break;
}
		case 5:
		state = 0;
		cursor = 0;
		break;
		case 11:
		inGame = false;
		state = 0;
		cursor = 0;
		game.clearText();
		break;
		case 10:
		cursor = 0;
		game.clearText();
		GameCanvas.state = 0;
		break;
		case 8:
		loadTitleImages(); //return to main menu
		state = 0;
		inGame = false;
		gameOverImage = null; frameCount = 0; break;
		case 1: {
						if (cursor == 0) { soundOn = true;//on
								GameCanvas.playSound("0");
							} else {soundOn = false; GameCanvas.stopSound();}
						// Applies the chosen sound setting and returns to the list entry saved in
						// returnCursor.
						state = 0; cursor = returnCursor;
				  break;}

case 3:
				// Opens the chosen help page as an overlay and remembers the page, so closing it
				// comes back to the same entry.
				game.showText(helpTexts[cursor], 220, 8);
			overlayShown = true;
			overlayType = 2;
			returnCursor = cursor;
			break;

case 9:{
	switch (cursor) {
	case 0: releaseMapImages(); state = 0; cursor = 0; break;
	case 1:
	case 2:
	case 3:
		case 4:
		case 5:
		 // Ring entries 1 to 5 become menu.mode 0 to 4 before changeState(2).
		 GameCanvas.menu.mode = cursor-1; game.changeState((byte) 2); break;
	default: break;

}
			break;

}
		default: break;

	}
	}
	/**
	 * Clears the map sprites and loads the menu background only if none is held yet.
	 */
	void releaseMapImages() {
		GameCanvas.map.clearSprites();
		if (background == null) background = GameCanvas.loadImage("/images/menu.png");
	}

	private void startNewGame() {
		inGame = true;
		state = -3;
		background = null;
		game.changeState((byte) 5);
	}

	/**
	 * Clears the text and hides the overlay; it has no effect when no overlay is shown.
	 */
	private void closeOverlay() {
		if (overlayShown) {
			game.clearText();
			overlayShown = false;
			return;
		}
	}


	/**
	 * Always returns true, whatever the key.
	 */
	public boolean handleKey(int key) {
		switch (key) {
			case KEY_SOFT_RIGHT:
				// The right soft key closes an overlay and goes back to the state that opened it,
				// with the saved cursor.
				if (overlayShown) {
					if (overlayType == 1) {state = 0; cursor = returnCursor; }
					else
					if (overlayType == 2) {state = 3; cursor = returnCursor;}
			overlayType = 0;
			GameCanvas.inDialog = false;
			if (state != 8){
					game.clearText();
					overlayShown = false;
					}
					break;}
				switch (state){
					// On the pause list, the right soft key reloads the map sprites and opens the
					// ring menu (state 9).
					case 0: if (inGame) {background = null; GameCanvas.map.loadSprites(); state = 9; cursor = 0;
						} break;
					case 1:	{if (cursor == 0) {//on
									soundOn = true;
									GameCanvas.playSound("0");
								 } else {soundOn = false; GameCanvas.stopSound();} state = 0; cursor = returnCursor; break;}
					// Leaving help puts the cursor on the help entry of the current list (4 in the
					// pause list, 3 on the title) and drops the help sprite.
					case 3: state = 0;
							if (inGame) cursor = 4;
								else cursor = 3;
							helpSprite = null;
				break;
					case 5:
					state = 0;
					cursor = returnCursor;
					break;
					// States 6 and 9 hand control back to the game through GameCanvas.state = 0.
					case 6: cursor = 0; GameCanvas.state = 0;
					break;
					case 9:	cursor = 0; GameCanvas.state = 0;
					break;
					default: break;
				}
			break;
			case KEY_SOFT_LEFT:
			case KEY_FIRE:
				selectItem();
				break;
			case KEY_UP:
			case KEY_LEFT:
				moveCursor((byte) -1);
				break;
			case KEY_RIGHT:
			case KEY_DOWN:
				moveCursor((byte) 1);
				break;
			default: break;
		}
		return true;
	}



	private void drawHelpMenu(Graphics g) {
		if (background != null) g.drawImage(background, 0, 0, g.TOP | g.LEFT);
			else  { g.setColor(0x0); g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT); }
		drawOutlinedText(g, 120, 40, "游  戏  帮  助", 0x3732f5, 0xffffff, 1);
		// Rows are 40 px apart from y 80. Sprite frame i*2 is the normal row and i*2+1 the
		// highlighted one; the overlay header also uses cursor*2.
		for (int i = 0; i < 4; i++) {

	if (cursor == i) {
		helpSprite.drawTile(g, 95, 80 + (i * 40), i*2 + 1);
		arrowSprite.drawTile(g, 56, 82 + (i * 40), 0);
		arrowSprite.drawTile(g, 180, 82 + (i * 40), 1);
	} else helpSprite.drawTile(g, 95, 80 + (i * 40), i*2);
}

	}
	private void drawSoundMenu(Graphics g) {
		if (background!= null) g.drawImage(background, 0, 0, g.TOP | g.LEFT);
			else {g.setColor(0x0); g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT); }
		drawOutlinedText(g, 120, 40, "声  音  设  置", 0x3732f5, 0xffffff, 1);
		GameCanvas.signIcon.drawTile(g, 2, 308, 1);
		// Cursor 0 highlights the on row and 1 the off row; any other value draws neither row.
		switch (cursor) {
			case 0: drawOutlinedText(g, 120, 120, "声音     开", 0xff0000, 0xffffff, 1);
				drawOutlinedText(g, 120, 170, "声音     关", 0x3732f5, 0xffffff, 1); arrowSprite.drawTile(g, 56, 125, 0); arrowSprite.drawTile(g, 180, 125, 1); break;
case 1: drawOutlinedText(g, 120, 120, "声音     开", 0x3732f5, 0xffffff, 1);
				drawOutlinedText(g, 120, 170, "声音     关", 0xff0000, 0xffffff, 1); arrowSprite.drawTile(g, 56, 175, 0); arrowSprite.drawTile(g, 180, 175, 1); break;
			default: break;
		}
	}

	public void drawOutlinedText(Graphics g, int x, int y, String words, int outlineColour, int fillColour, int style) {
		int anchor = anchorFor(style);
		 // Draws the text at the four diagonal one-pixel offsets in the outline colour, then in
		 // the fill colour on top.
		 g.setColor(outlineColour);
		 g.drawString(words, x - 1, y - 1, anchor);
		 g.drawString(words, x + 1, y - 1, anchor);
		 g.drawString(words, x - 1, y + 1, anchor);
		 g.drawString(words, x + 1, y + 1, anchor);
		 g.setColor(fillColour);
		 g.drawString(words, x, y, anchor);
	 }
	// maps a text style to a drawString anchor
	public int anchorFor(int style) {
		// An unlisted style returns the anchor already stored in the field, which starts at 0.
		// Style 1 gives 17, the same as Graphics.TOP | Graphics.HCENTER.
		switch (style) {
			case 0:   anchor = 20; break;
			case 1:   anchor = 17; break;
			case 2:   anchor = 24; break;
			case 3:   anchor = 3; break;
			case 4:   anchor = 33; break;
			case 5:   anchor = 36; break;
			case 6:   anchor = 40; break;
			case 7:   anchor = 6; break;
			case 8:   anchor = 10; break;
			default: break;


		}
		return anchor;
	}
	/**
	 * Draws the map, then the previous, current and next ring icons, wrapping over 0 to 5: cursor
	 * 0 shows 5 before it and cursor 5 shows 0 after it. After a cursor move, one frame uses
	 * slightly shifted boxes and a lighter centre colour, then blinkOn resets.
	 */
	private void drawRingMenu(Graphics g) {
		game.drawMap(g);
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.drawImage(iconImage, 0, 232, g.TOP | g.LEFT);
		if (blinkOn) {
			g.setColor(0xf6cd43);
			g.fillRect(-7, 208, 29, 17); g.fillRect(32, 252, 29, 17);
			g.setColor(0xffffcc);
			g.fillRect(26, 223, 29, 17);
			if (cursor - 1 < 0) InventoryScreen.titleIcons.drawTile(g, -7, 208, 5);
			else InventoryScreen.titleIcons.drawTile(g, -7, 208, cursor - 1);
			InventoryScreen.titleIcons.drawTile(g, 26, 223, cursor);
			if (cursor + 1 > 5) InventoryScreen.titleIcons.drawTile(g, 32, 252, 0);
			else InventoryScreen.titleIcons.drawTile(g, 32, 252, cursor + 1);
			blinkOn = false;
		} else {
			g.setColor(0xf6cd43);
			g.fillRect(-10, 206, 29, 17); g.fillRect(34, 250, 29, 17);
			g.setColor(0xf3e8c2);
			g.fillRect(25, 221, 29, 17);
			if (cursor - 1 < 0) InventoryScreen.titleIcons.drawTile(g, -10, 206, 5);
			else InventoryScreen.titleIcons.drawTile(g, -10, 206, cursor - 1);
			InventoryScreen.titleIcons.drawTile(g, 25, 221, cursor);
			if (cursor + 1 > 5) InventoryScreen.titleIcons.drawTile(g, 34, 250, 0);
			else InventoryScreen.titleIcons.drawTile(g, 34, 250, cursor + 1);
		}
}
	public void loadTitleImages() {
		// Does nothing when all three title resources are already loaded; otherwise it reloads all
		// three.
		if (titleBackground != null && menuImage != null && optionSprite != null) return;
			else {
		titleBackground = GameCanvas.loadImage("/images/game.png");
		menuImage = GameCanvas.loadImage("/images/menu1.png");
		optionSprite = new AnimatedSprite(GameCanvas.loadImage("/images/menu0.png"), 46, 33);
	}
	}

	void releaseTitleImages() {
		titleBackground = null;
		menuImage = null;
		optionSprite = null;
	}
}
