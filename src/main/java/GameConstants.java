/*
 * Shared constants held in an interface, so implementing classes such as AnimatedSprite and
 * InventoryScreen read screen size, key codes and state numbers unqualified. SCREEN_WIDTH and
 * SCREEN_HEIGHT form the full-screen clip those classes restore after narrowing it.
 */
import javax.microedition.lcdui.Font;

/**
 * GameConstants - Game-wide constants
 * Holds state IDs, direction constants, key codes,
 * and other shared values used across all screens.
 */
public interface GameConstants {

    int SCREEN_WIDTH          = 240;
    int SCREEN_HEIGHT         = 320;
    int SPRITE_SIZE_LARGE     = 16;
    int TILE_SIZE             = 32;
    int LEFT                  = 4;
    int RIGHT                 = 8;
    int FLAG_ONE              = 1;
    int FLAG_TWO              = 2;
    int ICON_SIZE             = 20;
    int ROW_HEIGHT_SMALL      = 17;
    int ROW_HEIGHT            = 24;
    int COUNT_THREE           = 3;
    int OFFSET_LARGE          = 33;
    int OFFSET_MEDIUM         = 36;
    int OFFSET_SMALL          = 40;
    int COUNT_SIX             = 6;
    int COUNT_TEN             = 10;

    byte DIR_FOUR             = 4;
    byte DIR_FIVE             = 5;
    byte DIR_ZERO             = 0;
    byte DIR_ONE              = 1;
    byte DIR_TWO              = 2;
    byte DIR_THREE            = 3;

    /**
     * KEY_UP through KEY_FIRE equal the MIDP Canvas game-action values (UP 1, LEFT 2, RIGHT 5,
     * DOWN 6, FIRE 8), while KEY_ASTERISK, KEY_HASH and KEY_0 to KEY_9 are the character codes of
     * '*', '#' and '0' to '9', as Canvas numeric key codes use.
     */
    int KEY_UP                = 1;
    int KEY_DOWN              = 6;
    int KEY_LEFT              = 2;
    int KEY_RIGHT             = 5;
    int KEY_FIRE              = 8;
    /**
     * Negative values are device-specific key codes outside the Canvas game actions.
     */
    int KEY_SOFT_LEFT         = -6;
    int KEY_SOFT_RIGHT        = -7;
    int KEY_SOFT_EXTRA        = -8;
    int KEY_ASTERISK          = 42;
    int KEY_HASH              = 35;
    int KEY_0                 = 48;
    int KEY_1                 = 49;
    int KEY_2                 = 50;
    int KEY_3                 = 51;
    int KEY_4                 = 52;
    int KEY_5                 = 53;
    int KEY_6                 = 54;
    int KEY_7                 = 55;
    int KEY_8                 = 56;
    int KEY_9                 = 57;
    /**
     * The arguments are face, style and size: 0, 0, 0 gives a system, plain, medium font, and size
     * 8 selects SIZE_SMALL.
     */
    Font FONT_DEFAULT         = Font.getFont(0, 0, 0);
    Font FONT_SYSTEM_SMALL    = Font.getFont(0, 0, 8);
    byte STATE_ZERO           = 0;
    byte STATE_ONE            = 1;
    byte STATE_TWO            = 2;
    byte STATE_THREE          = 3;
    /**
     * InventoryScreen compares GameCanvas.state with STATE_SHOP before buying or selling.
     */
    byte STATE_SHOP           = 4;
    byte STATE_FIVE           = 5;
}
