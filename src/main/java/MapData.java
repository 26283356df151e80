/*
 * Keeps a 28-column by 6-deep viewport of isometric map cells around the player and renders it
 * into two 300x300 offscreen images that take turns being shown. initCells fills the viewport with
 * flattened map indices. drawAllCells walks the viewport column by column, painting terrain,
 * border accents, pieces, overlays and markers from the sprite sheets. paint blits whichever image
 * frameIndex selects at offsetX/offsetY, and shiftView redraws into the other image, flips
 * frameIndex and moves the offsets by one diamond step. drawSprites repaints the pieces of a few
 * cells near the focus straight onto the screen, and loadSprites must run before any drawing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Map data and isometric renderer.
 * - Converts viewport [col][depth] coords into screen coords via skew math
 * - Renders the visible cells into one of two offscreen buffers
 * - Draws base tiles (terrain), overlay tiles, and pieces
 */
public class MapData implements GameConstants {
   GameCanvas game;

   int focusCol = 12;           // Reference column of the viewport
   int focusRow = 3;            // Reference row of the viewport (depth axis)
   /**
    * All layers are indexed by decoding a cell index as [idx / mapHeight][idx % mapHeight], so
    * each inner array must be mapHeight long; a value of 0 draws nothing.
    */
   static byte[][] baseTiles;       // Terrain layer: sprite id (1..N) by [col][row]
   static byte[][] overlayTiles;    // Overlay layer: sprite id (1..N) by [col][row]
   static byte[][] pieceTypes;      // Pieces layer: sprite id (1..N) by [col][row]
   static byte[][] extraTiles;      // Extra layer by [col][row]
   public int offsetX, offsetY;     // Pixel offsets at which the prebuilt buffer is drawn

   int cellWidth, rowHeight;    // Diamond cell dimensions (source art metrics)
   Image bufferImageA, bufferImageB; // Double-buffer images
   Graphics bufferGfxA, bufferGfxB;  // Graphics for A and B
   int gridCols, gridRows;      // Viewport size in columns and depth rows
   /**
    * Each entry is either col * mapHeight + row of a real map cell or -1 for a position off the
    * map; the viewport column index drives screen y and the depth index drives screen x.
    */
   int[][] cells;                // Cell indices per viewport (encodes real map coord)
   /**
    * frameIndex 0 means image A is shown and 1 means image B is shown.
    */
   int frameIndex, bufferWidth, bufferHeight;

  // Screen-space origin of the isometric grid (upper-left of viewport)
  int originX, originY;

  // Flag to force full redraw on the next paint
  static boolean needsRedraw = false;

   /**
    * Slots: 0 holds terrain and markers; 1, 5, 6 and 7 hold the piece bands 1-10, 11-20, 21-30 and
    * 31-35; 2 holds pieces above 35 and may be null; 3 holds overlays; 4 holds border accents.
    */
   static AnimatedSprite[] sprites;

  /**
   * Construct viewport state and buffers sized to the rendered area (not whole map)
   */
  public MapData(GameCanvas canvas) {
     gridCols = 28;
     gridRows = 6;
     game = canvas;
     offsetX = -6;
     offsetY = 0;
     cellWidth = 48; // DIAMOND cell width in pixels in source art
     rowHeight = 24;       // DIAMOND row step (used by skew math via cellX/rowY)
     frameIndex = 0;
     bufferWidth = 300; // constant draw area
     bufferHeight = 300;
     cells = new int[gridCols][gridRows]; // viewport -> map index (col*H + row)
     if (bufferImageA == null) {
        bufferImageA = Image.createImage(bufferWidth, bufferHeight);
     }
     if (bufferImageB == null) {
        bufferImageB = Image.createImage(bufferWidth, bufferHeight);
     }
     bufferGfxA = bufferImageA.getGraphics();
     bufferGfxB = bufferImageB.getGraphics();
      // With this origin, viewport column 0 at depth 0 lands at (-24, -12), so the grid starts
      // partly outside the buffer's upper-left corner.
      setOrigin(-24, -12); // initial screen anchor of the grid
      // The slots stay null until loadSprites fills them, and every draw method reads them.
      sprites = new AnimatedSprite[8];
  }

   /**
    * Fill viewport [col][depth] with valid map cell ids based on focus col/row.
    * Skewed viewport: map a 2D rhombus into rectangular [col][depth] indices.
    * Handles odd/even focus bands to match iso stagger. Out-of-map cells set to -1.
    */
   public void initCells() {
      // The start cell is viewport column 0 at depth 0. With the defaults (focusCol 12, odd
      // focusRow 3), startCol = playerX - 3 - 6 + 1 = playerX - 8 and startRow = playerY + 3 - 6 =
      // playerY - 3.
      int startCol;
      if (focusRow % 2 == 0) {
         startCol = GameCanvas.playerX - focusRow - focusCol / 2;
      } else {
         startCol = GameCanvas.playerX - focusRow - (focusCol + 1) / 2 + 1;
      }
      int startRow = GameCanvas.playerY + focusRow - focusCol / 2;

      // Build two staggered rows per step to simulate iso stagger in a square [col][depth]
      for (int i = 0; i < gridCols / 2; i++) {
         mapCell(startCol + i, startRow + i, 2 * i, cells);
         mapCell(startCol + (i + 1), startRow + i, 2 * i + 1, cells); // +1 stagger
      }
   }

  /**
   * Project a global (col,row) into consecutive depth rows below it.
   * Out-of-map gets -1 (simplifies later checks).
   */
  private void mapCell(int col, int row, int parity, int[][] cellArray) {
     // Depth j walks the diagonal (col + j, row - j). For example, with mapHeight 20, col + j = 5
     // and row - j = 7 store 5 * 20 + 7 = 107, which the layer accessors decode back to [5][7].
     for (int j = 0; j < gridRows; j++) {
        if (col + j < 0 || row - j < 0 || col + j >= GameCanvas.mapWidth || row - j >= GameCanvas.mapHeight) {
           cellArray[parity][j] = -1;
        } else {
           cellArray[parity][j] = (col + j) * GameCanvas.mapHeight + row - j;
        }
     }
  }

   /**
    * Clear both buffers and draw the whole scene into A.
    */
   public void resetScene() {
      // Restores the constructor's offsets so the freshly drawn image A is blitted at the starting
      // position.
      offsetX = -6;
      offsetY = 0;

      bufferGfxA.setClip(0, 0, bufferImageA.getWidth(), bufferImageA.getHeight());
      bufferGfxB.setClip(0, 0, bufferImageB.getWidth(), bufferImageB.getHeight());
      bufferGfxA.setColor(0, 0, 0);
      bufferGfxA.fillRect(0, 0, bufferImageA.getWidth(), bufferImageA.getHeight());
      bufferGfxB.fillRect(0, 0, bufferImageB.getWidth(), bufferImageB.getHeight());
      drawAllCells(bufferGfxA);
      // frameIndex 0 makes the next paint show image A, the image just drawn.
      frameIndex = 0;
   }

  /**
   * Scroll by one "diamond step" (dx,dy in {-1,0,1}).
   * Alternates rendering between buffers A and B.
   */
  public void shiftView(final int dx, final int dy) {
     // Alternate between A and B buffers as the new backing store
     if (frameIndex == 0) {
        // The image not currently shown is redrawn, then frameIndex flips below so the next paint
        // shows the new one.
        scrollFrame(bufferGfxB, bufferImageA, dx, dy);   // render into B
     } else if (frameIndex == 1) {
        scrollFrame(bufferGfxA, bufferImageB, dx, dy);   // render into A
     }
    frameIndex = 1 - frameIndex; // ping-pong
  }

  /**
   * Render current scene into target buffer and shift displayed offset by one step.
   * Encodes compass to iso offsets: (-16,-8),(+16,+8),(+16,-8),(-16,+8).
   */
  private void scrollFrame(Graphics buffer, Image backing, int dx, int dy) {
     buffer.setColor(0, 0, 0);
     buffer.setClip(0, 0, bufferWidth, bufferHeight);
     buffer.fillRect(0, 0, bufferWidth, bufferHeight);
     drawAllCells(buffer);

     // Only the four single-axis moves change the offsets; (0,0) or a diagonal pair still redraws
     // and flips but leaves the offsets. Along x the view moves up-left or down-right; along y it
     // moves up-right or down-left.
     if (dx == -1 && dy == 0) {
        offsetX -= 16;
        offsetY -= 8;
     } else if (dx == 1 && dy == 0) {
        offsetX += 16;
        offsetY += 8;
     } else if (dy == -1 && dx == 0) {
        offsetX += 16;
        offsetY -= 8;
     } else if (dy == 1 && dx == 0) {
        offsetX -= 16;
        offsetY += 8;
     }
  }

   /**
    * Adds to the blit offsets without redrawing, so the buffer and the positions from
    * screenX/screenY move together. The parameters shadow the fields, hence the use of this.
    */
   public void moveOffset(int offsetX, int offsetY) {
     this.offsetX += offsetX;
      this.offsetY += offsetY;
   }

  /**
   * Accessors for map layers with bounds check; out-of-range returns 0 (sentinel).
   */
  public static byte baseTileAt(int cellIdx) {
     // An index of -1 from the viewport fails inBounds and reads as 0, so callers need no separate
     // off-map test.
     return inBounds(cellIdx) ? baseTiles[cellIdx / GameCanvas.mapHeight][cellIdx % GameCanvas.mapHeight] : 0;
  }

  public static byte pieceAt(int cellIdx) {
     return inBounds(cellIdx) ? pieceTypes[cellIdx / GameCanvas.mapHeight][cellIdx % GameCanvas.mapHeight] : 0;
  }

  private static byte overlayAt(int cellIdx) {
     return inBounds(cellIdx) ? overlayTiles[cellIdx / GameCanvas.mapHeight][cellIdx % GameCanvas.mapHeight] : 0;
  }

  public static byte extraAt(int cellIdx) {
     return inBounds(cellIdx) ? extraTiles[cellIdx / GameCanvas.mapHeight][cellIdx % GameCanvas.mapHeight] : 0;
  }

  private static boolean inBounds(int cellIdx) {
     // True only for 0 <= cellIdx < mapWidth * mapHeight; any index in that range decodes to a
     // column below mapWidth and a row below mapHeight.
     return (cellIdx < 0 | cellIdx >= GameCanvas.mapWidth * GameCanvas.mapHeight) != true;
  }

   /**
    * Blit the prebuilt composite to screen with clipping and current offsets
    */
   public void paint(Graphics g) {
      // needsRedraw is a static request flag; clearing it here means the full rebuild happens
      // once, on the next paint.
      if (needsRedraw) {
         resetScene();
         needsRedraw = false;
      }

      g.setClip(-10, -10, 300, 300);
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, 300, 300);
      if (frameIndex == 0) {
         // Anchor 0 means top-left; after resetScene the buffer lands at (-8, -4).
         g.drawImage(bufferImageA, offsetX - 2, offsetY - 4, 0);
      } else {
         g.drawImage(bufferImageB, offsetX - 2, offsetY - 4, 0);
      }
   }

   /**
    * Matches where the buffered copy of a piece appears on screen: drawPieces draws it at cellX +
    * 16 and paint blits the buffer at offsetX - 2, hence + 14.
    */
   public int screenX(int col, int depth) {
      return offsetX + cellX(col, depth) + 16 - 2;
   }

   /**
    * The same reasoning applies vertically: rowY + 8 in the buffer, blitted at offsetY - 4, hence
    * + 4. Depth does not change y.
    */
   public int screenY(int col) {
      return offsetY + rowY(col) + 8 - 2 - 2;
   }
   /**
    * Skew math for isometric/diagonal layouts: returns base X for a cell.
    * Accounts for stagger based on column parity.
    */
   private int cellX(int col, int depth) {
      // Odd viewport columns shift half a cell (24 px) right. For example, column 3 at depth 2
      // gives -24 + 96 + 24 = 96, while column 2 at depth 2 gives 72.
      if (col % 2 != 0) {
         return originX + depth * cellWidth + cellWidth / 2;
      } else {
         return originX + depth * cellWidth;
      }
   }
   private int rowY(int col) {
     // Each viewport column sits 12 px lower than the one before; column 3 gives -12 + 3 * 24 / 2
     // = 24.
     return originY + col * rowHeight / 2;
   }

   private void setOrigin(int originX, int originY) {
     this.originX = originX;
      this.originY = originY;
   }

   /**
    * Draw all viewport cells into the buffer.
    */
   private void drawAllCells(Graphics g) {
      // Columns are painted in increasing order, with each column's terrain before its pieces, so
      // higher columns (lower on screen) cover what earlier columns drew.
      for (int i = 0; i < cells.length; i++) {
         drawTiles(g, i, 0, cells[i].length);
      }
   }

   public void drawSprites(Graphics g) {
      // clipMode is set to 1 on every piece and overlay sheet only for these direct draws and set
      // back to 0 afterwards. Sheet 2 exists only on levels that have their own image, hence the
      // null check.
      sprites[1].clipMode = 1;
      sprites[5].clipMode = 1;
      sprites[6].clipMode = 1;
      sprites[7].clipMode = 1;
     if (sprites[2] != null) {
        sprites[2].clipMode = 1;
     }
      sprites[3].clipMode = 1;
      // Redraw the pieces of a fixed set of cells around the focus
      drawCellSprites(g, focusCol, focusRow - 1);
      // With the defaults these cells are viewport columns 12 to 17 at depths 1 to 3. Any new
      // focus must keep focusCol + 5 below 28 and focusRow between 2 and 5.
      drawCellSprites(g, focusCol, focusRow);
      drawCellSprites(g, focusCol + 1, focusRow - 1);
      drawCellSprites(g, focusCol + 1, focusRow - 2);
      drawCellSprites(g, focusCol + 2, focusRow - 1);
      drawCellSprites(g, focusCol + 2, focusRow);
      drawCellSprites(g, focusCol + 3, focusRow - 2);
      drawCellSprites(g, focusCol + 3, focusRow - 1);
      drawCellSprites(g, focusCol + 4, focusRow);
      drawCellSprites(g, focusCol + 4, focusRow - 1);
      drawCellSprites(g, focusCol + 5, focusRow - 1);

      sprites[1].clipMode = 0;
      sprites[5].clipMode = 0;
      sprites[6].clipMode = 0;
      sprites[7].clipMode = 0;
     if (sprites[2] != null) {
        sprites[2].clipMode = 0;
     }
      sprites[3].clipMode = 0;
   }

   /**
    * Uses the same piece banding as drawPieces for one cell but draws through screenX/screenY onto
    * the screen. Unlike drawPieces, it draws no markers and draws the overlay only when the cell
    * also holds a piece.
    */
   private void drawCellSprites(Graphics g, int col, int depth) {
      int x2 = screenX(col, depth);

      if (cells[col][depth] != -1) {

         if (pieceAt(cells[col][depth]) > 0) {
            // Piece variants (banded by thresholds)
            if (pieceAt(cells[col][depth]) <= 35) {
               if (pieceAt(cells[col][depth]) <= 10) {
                  sprites[1].drawTile(g, x2, screenY(col), pieceAt(cells[col][depth]) - 1);
               } else if (pieceAt(cells[col][depth]) <= 20) {
                  sprites[5].drawTile(g, x2, screenY(col), pieceAt(cells[col][depth]) - 1 - 10);
               } else {
                  if (pieceAt(cells[col][depth]) <= 30) {
                     sprites[6].drawTile(g, x2, screenY(col), pieceAt(cells[col][depth]) - 1 - 20);
                  } else {
                     sprites[7].drawTile(g, x2, screenY(col), pieceAt(cells[col][depth]) - 1 - 30);
                  }
               }
            } else {
               sprites[2].drawTile(g, x2, screenY(col), pieceAt(cells[col][depth]) - 1 - 35);
            }
            if (overlayAt(cells[col][depth]) > 0) {
               sprites[3].drawTile(g, x2, screenY(col), overlayAt(cells[col][depth]) - 1);
            }
         }
      }
   }

   /**
    * Draw terrain for columns/rows in [startRow,endRow), adding outline accents
    * when cells border empty space.
    */
   private void drawTiles(Graphics g, int col, int startRow, int endRow) {
      // The last two viewport columns (26 and 27) get no terrain, but their pieces are still drawn
      // below.
      if (col < cells.length - 2) {
         int x = 0;
         int y = 0;

         for (int j = startRow; j < endRow; j++) {
            if (cells[col][j] != -1) {
               x = cellX(col, j);
               y = rowY(col);

               // A base tile of 0 leaves the cell and its border bare; tile n draws frame n - 1 of
               // sheet 0.
               if (baseTileAt(cells[col][j]) > 0) {
                  // Base fill
                  sprites[0].drawTile(g, x, y, baseTileAt(cells[col][j]) - 1);

                  // Border detail when neighbors are void
                  if ((col < gridCols - 1 && cells[col + 1][j] == -1)
                          || (j < gridRows - 1 && cells[col][j + 1] == -1)
                          || (j > 0 && cells[col][j - 1] == -1)) {
                     // The neighbours tested are the next viewport column and both adjacent
                     // depths, and void means off the map (-1). Base ids above 6 get accent frame
                     // 3 under their own accent frame, id - 1.
                     if (baseTileAt(cells[col][j]) > 6) {
                        sprites[4].drawTile(g, x, y, 3);
                     }
                     sprites[4].drawTile(g, x, y, baseTileAt(cells[col][j]) - 1);
                  }
               }
            }
         }
      }

      // This column's pieces follow its terrain so they sit on top of it.
      drawPieces(g, col, startRow, endRow);
   }

   /** Draw pieces and overlays; add highlight markers for level-specific rules */
   private void drawPieces(Graphics g, int col, int startRow, int endRow) {
      int x = 0;
      int y = 0;

      for (int j = startRow; j < endRow; j++) {
         // x and y are computed even for off-map cells, but they are used only when the cell holds
         // a piece or an overlay.
         x = cellX(col, j);
         y = rowY(col);
         if (cells[col][j] != -1 && pieceAt(cells[col][j]) > 0) {
            // Piece variants (banded by thresholds)
            if (pieceAt(cells[col][j]) <= 35) {
               // Bands subtract their base: 1-10 use sheet 1, 11-20 sheet 5, 21-30 sheet 6, 31-35
               // sheet 7, and above 35 sheet 2. For example, piece 27 draws frame 27 - 1 - 20 = 6
               // of sheet 6.
               if (pieceAt(cells[col][j]) <= 10) {
                  sprites[1].drawTile(g, x + 16, y + 8, pieceAt(cells[col][j]) - 1);
               } else if (pieceAt(cells[col][j]) <= 20) {
                  sprites[5].drawTile(g, x + 16, y + 8, pieceAt(cells[col][j]) - 1 - 10);
               } else {
                  if (pieceAt(cells[col][j]) <= 30) {
                     sprites[6].drawTile(g, x + 16, y + 8, pieceAt(cells[col][j]) - 1 - 20);
                  } else {
                     sprites[7].drawTile(g, x + 16, y + 8, pieceAt(cells[col][j]) - 1 - 30);
                  }
               }
            } else {
               sprites[2].drawTile(g, x + 16, y + 8, pieceAt(cells[col][j]) - 1 - 35);
            }

            // Highlight markers above selected piece types (level-specific)
            if (pieceAt(cells[col][j]) <= 22 || (pieceAt(cells[col][j]) == 35)) {
               // The marker is frame 6 of the terrain sheet, drawn 80 px above the cell. Pieces up
               // to 22 or exactly 35 get it on every level, pieces 36 to 38 on levels 0 and 1, and
               // piece 36 on level 9.
               sprites[0].drawTile(g, x, y - 80, 6);
            }

            if ((GameCanvas.level == 0 || GameCanvas.level == 1)
                    && (pieceAt(cells[col][j]) > 35 && pieceAt(cells[col][j]) < 39)) {
               sprites[0].drawTile(g, x, y - 80, 6);
            }

            if ((GameCanvas.level == 9)
                    && (pieceAt(cells[col][j]) == 36)) {
               sprites[0].drawTile(g, x, y - 80, 6);
            }
         }

         // Overlay (always draw if non-zero)
         if (overlayAt(cells[col][j]) > 0) {
            // For an off-map cell overlayAt receives -1 and returns 0, so no overlay is drawn
            // there without an explicit -1 test.
            sprites[3].drawTile(g, x + 16, y + 8, overlayAt(cells[col][j]) - 1);
         }
      }
   }

  /** Release all sprite resources */
  void clearSprites() {
     // drawTiles, drawPieces and drawSprites use these slots without null checks (except slot 2 in
     // drawSprites), so loadSprites must run again before the next draw.
     sprites[0] = null;
     sprites[1] = null;
     sprites[2] = null;
     sprites[3] = null;
     sprites[4] = null;
     sprites[5] = null;
     sprites[6] = null;
     sprites[7] = null;
  }

  /**
   * Load sprite sheets and set per-sheet metadata (frame size, offsets).
   * - Common sheets (terrain, piece variants, overlays, borders)
   * - Level-specific sheet when hasLevelImage[level] == 1
   */
  void loadSprites() {
    // Every sheet has frames 46 px wide. Terrain frames are 24 high; piece and overlay frames are
    // 94 high with offset (15, 78); border accents are 18 high with offset (0, -12).
    sprites[0] = new AnimatedSprite(GameCanvas.loadImage("/images/01.png"), 46, 24);
    sprites[1] = new AnimatedSprite(GameCanvas.loadImage("/images/02-1.png"), 46, 94);
    sprites[1].setOffset(15, 78);
    sprites[5] = new AnimatedSprite(GameCanvas.loadImage("/images/02-2.png"), 46, 94);
    sprites[5].setOffset(15, 78);
    sprites[6] = new AnimatedSprite(GameCanvas.loadImage("/images/02-3.png"), 46, 94);
    sprites[6].setOffset(15, 78);
    sprites[7] = new AnimatedSprite(GameCanvas.loadImage("/images/02-4.png"), 46, 94);
    sprites[7].setOffset(15, 78);
    sprites[3] = new AnimatedSprite(GameCanvas.loadImage("/images/03.png"), 46, 94);
    sprites[3].setOffset(15, 78);
    sprites[4] = new AnimatedSprite(GameCanvas.loadImage("/images/05.png"), 46, 18);
    sprites[4].setOffset(0, -12);

    // Slot 2, for pieces above 35, is loaded only when the level has its own image, named after
    // the level number; otherwise the slot keeps its previous value.
    if (GameCanvas.hasLevelImage[GameCanvas.level] == 1) {
      sprites[2] = new AnimatedSprite(GameCanvas.loadImage("/images/" + GameCanvas.level + ".png"), 46, 94);
      sprites[2].setOffset(15, 78);
    }
  }
}
