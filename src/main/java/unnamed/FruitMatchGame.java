/*
 * Runs a falling-fruit puzzle on top of the GameScreen state machine. handleKey and tick switch on
 * getState(), and render draws each state: 0 menu, 1 play, 2 high scores, 3 help, 4 volume, 5
 * about, 6 pause menu, 7 paused, 8 game over, 9 name entry and 10 complete; during play they also
 * switch on the phase field. A dropper puts a random fruit frame into the top row of a random
 * column of a 6x6 sprite grid, fruits sink one cell at a time into empty cells, and the player
 * rotates the cells touching one of 5x5 buttons. Each tick checkMatches clears 2x2 blocks of one
 * fruit plus the same-fruit cells joined to them, adding to score and matchCount, and updateColumn
 * runs a countdown on any full column that ends the game. Reaching matchGoal lowers speed, the
 * tick interval shared by falling, dropping and the column counters, and resetBoard starts the
 * next level until speed reaches 5; initGame must run first because it creates every sprite,
 * player and array the other methods use.
 */
package unnamed;

import com.welbeno.random.BoundedRandom;
import com.welbeno.random.GameScreen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class FruitMatchGame extends GameScreen {
  /**
   * Sub-state of play (state 1): 0 running, 1 level cleared, 2 column overflowed, 3 game-over
   * image waiting for a key, 4 last level cleared.
   */
  private int phase;
  /**
   * 2x2 blocks matched on this level; checkMatches clamps it to matchGoal and then switches phase
   * to 1.
   */
  private int matchCount;
  /**
   * Tick interval for falling, dropping and column counters; it starts at 25 and drops by one per
   * level, so render shows level 26 - speed, and phase 4 follows once it reaches 5.
   */
  private int speed;
  /**
   * Top-left of a 200-pixel-wide play area centred on screen, e.g. a 240-pixel screen width gives
   * originX 20; every sprite is placed relative to this point.
   */
  private int originX;
  private int originY;
  private LayerManager layers = null;
  /**
   * True while no rotation is running; a turn key sets it false and tick sets it back after three
   * ticks.
   */
  private boolean cursorReady;
  /**
   * Direction of the pending rotation: true moves the four cells anticlockwise on screen, false
   * clockwise.
   */
  private boolean turningLeft;
  /**
   * Rotation step: 1 nudges the cells, 2 writes their rotated frames, and the next tick wraps it
   * to 0.
   */
  private int blinkTick;
  /**
   * cursorRow is the first index into buttons and so picks the horizontal position (keys 4 and 6);
   * cursorCol is the second, vertical index (keys 2 and 8); both stay in 0..4.
   */
  private int cursorCol;
  private int cursorRow;
  private Player bgMusic = null;
  private VolumeControl bgMusicVolume = null;
  private Player matchSound = null;
  private VolumeControl matchSoundVolume = null;
  private Player deadMusic = null;
  private VolumeControl deadMusicVolume = null;
  private Player leftSound = null;
  private VolumeControl leftSoundVolume = null;
  private Player rightSound = null;
  private VolumeControl rightSoundVolume = null;
  private Sprite background = null;
  private Sprite player = null;
  private Sprite dropper = null;
  private Sprite fruitTemplate = null;
  /**
   * Counts ticks in dropState 0; a new fruit is picked whenever it reaches a multiple of speed.
   */
  private int dropTimer;
  private Sprite cursor = null;
  /**
   * Rotation points indexed [horizontal][vertical]; MIDP sprites collide only when both are
   * visible, so a button hidden by resetBoard touches no cell and selecting it rotates nothing.
   */
  private Sprite[][] buttons = null;
  /**
   * Playfield cells indexed [column][row], with row 0 at the top; the frame is the contents: 0 to
   * 6 a fruit, 7 and 8 the clearing animation, 9 empty.
   */
  private Sprite[][] grid = null;
  /**
   * Resting positions of the cells, saved at rotation step 1 so the nudged cells can be put back
   * at step 2.
   */
  private int[][] gridX = null;
  private int[][] gridY = null;
  /**
   * Per-cell tick counters; a cell may fall into an empty cell below whenever its counter is a
   * multiple of speed.
   */
  private int[][] fallTimers = null;
  private boolean movingRight;
  /**
   * Each of four walk frames appears twice, so the player sprite changes picture every second
   * tick.
   */
  private int[] walkFrames = {0, 0, 1, 1, 2, 2, 3, 3};
  private BoundedRandom rngFruit = null;
  private BoundedRandom rngDrop = null;
  /**
   * Frames of the cells around the pressed button, taken at rotation step 1: A top-left, B
   * top-right, C bottom-left, D bottom-right.
   */
  private int savedFrameA;
  private int savedFrameB;
  private int savedFrameC;
  private int savedFrameD;
  /**
   * One counter for the clear animation shared by every cell in a scan, not kept per cell.
   */
  private int clearStep;
  private int dropColumn;
  /**
   * dropStep is both the placing delay in dropState 1 and the level-up pause timer in phase 1.
   */
  private int dropStep;
  /**
   * 0 waits to pick a fruit; 1 shows the fruit above its column until it is placed.
   */
  private int dropState;
  /**
   * One digit sprite per column, shown while that column is full; its frames 0 to 9 count toward a
   * loss at 9.
   */
  private Sprite[] columnCounters = null;
  private int[] columnTimers = null;
  private int[] columnFrames = null;
  private Image levelUpImage = null;
  private Image gameOverImage = null;
  /**
   * Matches needed to clear a level: 10, or 5 on the checkerboard layouts resetBoard uses for even
   * speeds.
   */
  private int matchGoal;

  public FruitMatchGame(TP tp) {
    super(tp);
  }

  /**
   * Builds every sprite, player and array once; resetBoard later restores the per-level fields
   * without reloading, so state that must restart each level has to be reset in both places.
   */
  public final void initGame() {
    customColors = true;
    panelColor = 5111292;
    textColor = 7151587;
    // Each player keeps its VolumeControl beside it so applyVolumes can update all of them
    // together.
    bgMusic = loadPlayer("trop.mid", true);
    deadMusic = loadPlayer("dead.mid", false);
    matchSound = loadPlayer("tring.mid", false);
    bgMusicVolume = getVolumeControl(bgMusic);
    deadMusicVolume = getVolumeControl(deadMusic);
    matchSoundVolume = getVolumeControl(matchSound);
    leftSound = loadPlayer("left.mid", false);
    leftSoundVolume = getVolumeControl(leftSound);
    rightSound = loadPlayer("right.mid", false);
    rightSoundVolume = getVolumeControl(rightSound);
    // controlsText holds alternating key and label entries.
    controlsText[0] = "4";
    controlsText[1] = "LEFT";
    controlsText[2] = "2";
    controlsText[3] = "UP";
    controlsText[4] = "1 & 5";
    controlsText[5] = "TURN LEFT";
    controlsText[6] = "8";
    controlsText[7] = "DOWN";
    controlsText[8] = "6";
    controlsText[9] = "RIGHT";
    controlsText[10] = "3";
    controlsText[11] = "TURN RIGHT";
    aboutText[0] = "Tropical Punch";
    aboutText[3] = "Example Studio";
    aboutText[11] = "***";
    aboutText[12] = "";
    aboutText[13] = "";
    phase = 0;
    matchCount = 0;
    originX = screenWidth / 2 - 100;
    originY = screenHeight / 2 - 100;
    layers = new LayerManager();
    rngFruit = new BoundedRandom();
    rngDrop = new BoundedRandom();
    background = loadStaticSprite("/bg.png");
    background.setPosition(originX, originY);
    player = loadSprite("/alyssa.png", 2, 2);
    player.setFrameSequence(walkFrames);
    player.setPosition(originX + 40, originY + 100);
    movingRight = true;
    player.defineReferencePixel(player.getWidth() / 2, player.getHeight() / 2);
    dropper = loadSprite("/nyet.png", 2, 1);
    // fruitTemplate is both the preview under the dropper and the source every grid cell copies,
    // so all cells share its ten frames.
    fruitTemplate = loadSprite("/fruits.png", 10, 1);
    fruitTemplate.setFrame(rngFruit.nextBounded(6));
    dropper.setPosition(originX + 20, originY + 30);
    // The preview sits 20 pixels right of the dropper, which puts it over a grid column: a dropper
    // at originX+20+c*20 gives originX+40+c*20, the x of column c.
    fruitTemplate.setPosition(dropper.getX() + 20, dropper.getY() + 20);
    cursor = loadSprite("/block.png", 1, 3);
    buttons = new Sprite[5][5];
    grid = new Sprite[6][6];
    gridX = new int[6][6];
    gridY = new int[6][6];
    fallTimers = new int[6][6];
    columnCounters = new Sprite[6];
    columnTimers = new int[6];
    columnFrames = new int[6];
    int i;
    for (i = 0; i < 5; i++) {
      for (int j = 0; j < 5; j++) {
        buttons[i][j] = loadSprite("/tombol.png", 1, 3);
        layers.append(buttons[i][j]);
        // Button [i][j] lands at originX+52+i*20, originY+82+j*20; [0][0] at originX+52,
        // originY+82 lies between cell x values originX+40 and originX+60 and cell y values
        // originY+70 and originY+90, where four cells meet.
        buttons[i][j].setPosition(originX + 60 + i * 20 - 8, originY + 90 + j * 20 - 8);
        buttons[i][j].defineReferencePixel(buttons[i][j].getWidth() / 2, buttons[i][j].getHeight() / 2);
      }
    }
    for (i = 0; i < 6; i++) {
      columnCounters[i] = loadSprite("/numbers.png", 10, 1);
      columnFrames[i] = 0;
      columnTimers[i] = 0;
      layers.append(columnCounters[i]);
      columnCounters[i].setVisible(false);
      // Counters sit at originY+60, just above row 0 at originY+70.
      columnCounters[i].setPosition(originX + 40 + i * 20, originY + 60);
      for (int j = 0; j < 6; j++) {
        // Each cell is a copy of fruitTemplate, so it can show any fruit, clearing or empty frame.
        grid[i][j] = new Sprite(fruitTemplate);
        // The rotation uses this collision box to find which cells touch the pressed button.
        grid[i][j].defineCollisionRectangle(1, 1, 18, 18);
        grid[i][j].defineReferencePixel(grid[i][j].getWidth() / 2, grid[i][j].getHeight() / 2);
        layers.append(grid[i][j]);
        grid[i][j].setPosition(originX + 40 + i * 20, originY + 70 + j * 20);
        // Frame 9 is the empty cell, so the board starts blank.
        grid[i][j].setFrame(9);
        gridX[i][j] = grid[i][j].getX();
        gridY[i][j] = grid[i][j].getY();
        fallTimers[i][j] = 0;
      }
    }
    cursor.setPosition(buttons[cursorRow][cursorCol].getX() - 12, buttons[cursorRow][cursorCol].getY() - 12);
    // LayerManager paints index 0 on top, so the buttons appended first sit above everything and
    // the background appended last sits beneath all other layers.
    layers.append(cursor);
    layers.append(dropper);
    layers.append(fruitTemplate);
    layers.append(player);
    layers.append(background);
    cursorReady = true;
    dropState = 0;
    dropStep = 0;
    dropColumn = 0;
    dropTimer = 0;
    clearStep = 0;
    cursorRow = 0;
    cursorCol = 0;
    blinkTick = 0;
    // buttons[cursorCol][cursorRow] is [0][0] here, the same button refreshCursor would mark.
    buttons[cursorCol][cursorRow].setFrame(1);
    // The four saved rotation frames all start equal to savedFrameD.
    savedFrameC = savedFrameD;
    savedFrameB = savedFrameD;
    savedFrameA = savedFrameD;
    // Speed 25 shows as level 1 in render.
    speed = 25;
    levelUpImage = loadImage("/levelup.png");
    gameOverImage = loadImage("/gameover.png");
    matchGoal = 10;
  }

  /**
   * Number keys are tested under game action 0, which Canvas.getGameAction returns for keys with
   * no game action; a number key mapped to an action is handled by that action's case instead.
   */
  public final void handleKey(int keyCode) {
    int gameAction = getGameAction(keyCode);
    switch (getState()) {
      case 0:
        switch (gameAction) {
          case 0:
            if (keyCode == KEY_NUM2) {
              if (getMenuIndex() - 1 >= 0) {
                setMenuIndex(getMenuIndex() - 1);
              }
              return;
            } else if (keyCode == KEY_NUM8) {
              if (getMenuIndex() + 1 < getMenuSize()) {
                setMenuIndex(getMenuIndex() + 1);
              }
              return;
            } else if (keyCode == KEY_NUM5) {
              // Menu order: 0 name entry before play, 1 high scores, 2 help, 3 volume, 4 about, 5
              // release media and quit.
              switch (getMenuIndex()) {
                case 0:
                  setState(9);
                  break;
                case 1:
                  setState(2);
                  loadHighScores();
                  break;
                case 2:
                  setState(3);
                  break;
                case 3:
                  setState(4);
                  break;
                case 4:
                  setState(5);
                  break;
                case 5:
                  releaseMedia();
                  quit();
              }
            } else {
              return;
            }
            // Choice 0 is resume in the pause menu, so a later pause opens on resume.
            setChoice(0);
            return;
          case UP:
            if (getMenuIndex() - 1 >= 0) {
              setMenuIndex(getMenuIndex() - 1);
            }
            return;
          default:
            return;
          case DOWN:
            if (getMenuIndex() + 1 < getMenuSize()) {
              setMenuIndex(getMenuIndex() + 1);
            }
            return;
          case FIRE:
            switch (getMenuIndex()) {
              case 0:
                setState(9);
                break;
              case 1:
                setState(2);
                loadHighScores();
                break;
              case 2:
                setState(3);
                break;
              case 3:
                setState(4);
                break;
              case 4:
                setState(5);
                break;
              case 5:
                releaseMedia();
                quit();
            }
            setChoice(0);
            return;
        }
      case 1:
        // # pauses and * opens the pause menu; the same key still goes on to the phase handling
        // below.
        if (keyCode == KEY_POUND) {
          setState(7);
        } else if (keyCode == KEY_STAR) {
          setState(6);
        }

        switch (phase) {
          case 0:
            switch (gameAction) {
              case 0:
                switch (keyCode) {
                  case KEY_NUM2:
                    // Key 2 moves the highlight up because cursorCol is the vertical index.
                    --cursorCol;
                    if (cursorCol <= 0) {
                      cursorCol = 0;
                    }
                    refreshCursor();
                    break;
                  case KEY_NUM4:
                    --cursorRow;
                    if (cursorRow <= 0) {
                      cursorRow = 0;
                    }
                    refreshCursor();
                    break;
                  case KEY_NUM6:
                    ++cursorRow;
                    if (cursorRow >= 4) {
                      cursorRow = 4;
                    }
                    refreshCursor();
                    break;
                  case KEY_NUM8:
                    ++cursorCol;
                    if (cursorCol >= 4) {
                      cursorCol = 4;
                    }
                    refreshCursor();
                    break;
                  default:
                    break;
                }
                break;
              case UP:
                --cursorCol;
                if (cursorCol <= 0) {
                  cursorCol = 0;
                }
                refreshCursor();
                break;
              case LEFT:
                --cursorRow;
                if (cursorRow <= 0) {
                  cursorRow = 0;
                }
                refreshCursor();
                break;
              case RIGHT:
                ++cursorRow;
                if (cursorRow >= 4) {
                  cursorRow = 4;
                }
                refreshCursor();
                break;
              case DOWN:
                ++cursorCol;
                if (cursorCol >= 4) {
                  cursorCol = 4;
                }
                refreshCursor();
                break;
              case FIRE:
                // A turn press during a running rotation only changes turningLeft; blinkTick is
                // not reset, so the running three-tick rotation carries on.
                if (cursorReady) {
                  cursorReady = false;
                }

                turningLeft = true;
                break;
              default:
                break;
            }

            // keys 1 and 5 turn left, key 3 turns right
            switch (keyCode) {
              case KEY_NUM1:
              case KEY_NUM5:
                if (cursorReady) {
                  cursorReady = false;
                }

                turningLeft = true;
                return;
              case KEY_NUM3:
                if (cursorReady) {
                  cursorReady = false;
                }

                turningLeft = false;
                return;
              default:
                return;
            }
          case 3:
            // Confirm on the game-over image moves to the GAME OVER screen.
            if (gameAction == 0) {
              if (keyCode == KEY_NUM5) {
                setState(8);
              }
            } else if (gameAction == FIRE) {
              setState(8);
            } else {
              return;
            }

            phase = 0;
            return;
          default:
            return;
        }
      case 2:
      case 3:
      case 5:
        // High scores, help and about all return to the menu on 5 or fire and rewind the scroll
        // offset.
        if (gameAction == 0) {
          if (keyCode == KEY_NUM5) {
            setState(0);
          }
        } else if (gameAction == FIRE) {
          setState(0);
        } else {
          return;
        }

        setScroll(0);
        return;
      case 4:
        switch (gameAction) {
          case 0:
            switch (keyCode) {
              case KEY_NUM4:
                // Volume moves in steps of 20 between 0 and 100; applyVolumes then passes the new
                // level to all five controls.
                if (getVolume() > 0) {
                  setVolume(getVolume() - 20);
                }

                setVolumeChanged(true);
                applyVolumes();
                return;
              case KEY_NUM5:
                setState(0);
                setVolumeChanged(false);
                return;
              case KEY_NUM6:
                if (getVolume() < 100) {
                  setVolume(getVolume() + 20);
                }

                setVolumeChanged(true);
                applyVolumes();
                return;
              default:
                return;
            }
          case LEFT:
            if (getVolume() > 0) {
              setVolume(getVolume() - 20);
            }

            setVolumeChanged(true);
            applyVolumes();
            return;
          case RIGHT:
            if (getVolume() < 100) {
              setVolume(getVolume() + 20);
            }

            setVolumeChanged(true);
            applyVolumes();
            return;
          case FIRE:
            setState(0);
            setVolumeChanged(false);
            return;
          default:
            return;
        }
      case 6:
        switch (gameAction) {
          case 0:
            switch (keyCode) {
              case KEY_NUM4:
                // Left selects choice 1, which quits to the menu; right selects choice 0, which
                // resumes.
                if (getChoice() == 0) {
                  setChoice(1);
                }

                return;
              case KEY_NUM5:
                switch (getChoice()) {
                  case 0:
                    setState(1);
                    return;
                  case 1:
                    // Quitting from pause resets score, speed and matches, clears the board and
                    // rewinds the main music.
                    score = 0;
                    speed = 25;
                    matchCount = 0;
                    setState(0);
                    resetBoard();
                    restartMusic();
                    return;
                  default:
                    return;
                }
              case KEY_NUM6:
                if (getChoice() == 1) {
                  setChoice(0);
                }

                return;
              default:
                return;
            }
          case LEFT:
            if (getChoice() == 0) {
              setChoice(1);
            }

            return;
          case RIGHT:
            if (getChoice() == 1) {
              setChoice(0);
            }

            return;
          case FIRE:
            switch (getChoice()) {
              case 0:
                setState(1);
                break;
              case 1:
                score = 0;
                speed = 25;
                matchCount = 0;
                setState(0);
                resetBoard();
                restartMusic();
            }

            return;
          default:
            return;
        }
      case 7:
        // While paused, only # or * resumes play.
        if (keyCode != KEY_POUND && keyCode != KEY_STAR) {
          break;
        }

        setState(1);
        break;
      case 8:
        if (gameAction == 0) {
          if (keyCode == KEY_NUM5) {
            // Confirming saves the score, clears name entry, goes back to level 1, shows the high
            // score table and swaps the death tune for the main music.
            saveScore();
          }
        } else if (gameAction == FIRE) {
          saveScore();
        } else {
          return;
        }

        resetNameEntry();
        score = 0;
        speed = 25;
        matchCount = 0;
        setState(2);
        resetBoard();
        stopSound(deadMusic);
        restartMusic();
        return;
      case 9:
        switch (gameAction) {
          case 0:
            switch (keyCode) {
              case KEY_NUM2:
                // Up and down cycle through the letters with wrap-around and write the chosen
                // letter at the current name position; left and right move among ten positions, 0
                // to 9, also wrapping.
                --letterIndex;
                if (letterIndex < 0) {
                  letterIndex = letterCount - 1;
                }

                playerName[nameCursor] = letters[letterIndex];
                return;
              case KEY_NUM4:
                --nameCursor;
                if (nameCursor < 0) {
                  nameCursor = 9;
                }

                return;
              case KEY_NUM5:
                // Starting play stops the menu music; restartMusic rewinds and plays it again
                // later.
                setState(1);
                stopSound(bgMusic);
                return;
              case KEY_NUM6:
                ++nameCursor;
                if (nameCursor > 9) {
                  nameCursor = 0;
                }

                return;
              case KEY_NUM8:
                ++letterIndex;
                if (letterIndex > letterCount - 1) {
                  letterIndex = 0;
                }

                playerName[nameCursor] = letters[letterIndex];
                return;
              default:
                return;
            }
          case UP:
            --letterIndex;
            if (letterIndex < 0) {
              letterIndex = letterCount - 1;
            }

            playerName[nameCursor] = letters[letterIndex];
            return;
          case LEFT:
            --nameCursor;
            if (nameCursor < 0) {
              nameCursor = 9;
            }

            return;
          case RIGHT:
            ++nameCursor;
            if (nameCursor > 9) {
              nameCursor = 0;
            }

            return;
          case DOWN:
            ++letterIndex;
            if (letterIndex > letterCount - 1) {
              letterIndex = 0;
            }

            playerName[nameCursor] = letters[letterIndex];
            return;
          case FIRE:
            setState(1);
            stopSound(bgMusic);
            return;
          default:
            return;
        }
      case 10:
        // Confirming saves and resets as on game over; the music was already restarted when phase
        // 4 switched to this state.
        if (gameAction == 0) {
          if (keyCode == KEY_NUM5) {
            saveScore();
          }
        } else if (gameAction == FIRE) {
          saveScore();
        } else {
          return;
        }

        resetNameEntry();
        score = 0;
        speed = 25;
        matchCount = 0;
        setState(2);
        setScroll(0);
        resetBoard();
    }

  }

  /**
   * Clears every button to frame 0, marks the selected one with frame 1 and moves the cursor 12
   * pixels up and left of it; it runs after each cursor move.
   */
  private void refreshCursor() {
    int i;
    for (i = 0; i < 5; i++) {
      for (int j = 0; j < 5; j++) {
        buttons[i][j].setFrame(0);
      }
    }

    buttons[cursorRow][cursorCol].setFrame(1);
    cursor.setPosition(buttons[cursorRow][cursorCol].getX() - 12, buttons[cursorRow][cursorCol].getY() - 12);
  }

  /**
   * Restores a level's start: shows all buttons, picks layout and goal from speed, empties every
   * cell and counter and clears rotation and drop state; score and speed are left to the caller.
   */
  private void resetBoard() {
    matchCount = 0;
    phase = 0;

    int i;
    for (i = 0; i < 5; i++) {
      for (int j = 0; j < 5; j++) {
        buttons[i][j].setVisible(true);
      }
    }

    // even speeds use a checkerboard of buttons and a lower match goal
    if (speed % 2 == 0) {
      // E.g. speed 24 (level 2) hides the 12 buttons whose two indices add up to an odd number.
      matchGoal = 5;
      buttons[1][0].setVisible(false);
      buttons[3][0].setVisible(false);
      buttons[0][1].setVisible(false);
      buttons[2][1].setVisible(false);
      buttons[4][1].setVisible(false);
      buttons[1][2].setVisible(false);
      buttons[3][2].setVisible(false);
      buttons[0][3].setVisible(false);
      buttons[2][3].setVisible(false);
      buttons[4][3].setVisible(false);
      buttons[1][4].setVisible(false);
      buttons[3][4].setVisible(false);
    } else {
      matchGoal = 10;
    }

    for (i = 0; i < 6; i++) {
      columnFrames[i] = 0;
      columnTimers[i] = 0;
      columnCounters[i].setVisible(false);

      for (int j = 0; j < 6; j++) {
        grid[i][j].setFrame(9);
        gridX[i][j] = grid[i][j].getX();
        gridY[i][j] = grid[i][j].getY();
        fallTimers[i][j] = 0;
      }
    }

    cursorReady = true;
    dropState = 0;
    dropStep = 0;
    dropColumn = 0;
    dropTimer = 0;
    clearStep = 0;
    cursorRow = 0;
    cursorCol = 0;
    blinkTick = 0;
    buttons[cursorCol][cursorRow].setFrame(1);
    savedFrameC = savedFrameD;
    savedFrameB = savedFrameD;
    savedFrameA = savedFrameD;
  }

  // Marks a cell of the given fruit as cleared and spreads to the cells around it.
  private void clearNeighbours(int col, int row, int frame, int points) {
    // An index off the board throws ArrayIndexOutOfBoundsException, which is caught here and ends
    // only that branch of the recursion.
    try {
      // A cell already set to 7 no longer equals a fruit frame, so the recursion never clears the
      // same cell twice and always ends.
      if (grid[col][row].getFrame() != frame) {
        return;
      }

      grid[col][row].setFrame(7);
      // Spreads to all eight neighbours, diagonals included, each worth 10; only the first ring
      // seeded by checkMatches pays 15.
      clearNeighbours(col - 1, row, frame, 10);
      clearNeighbours(col - 1, row + 1, frame, 10);
      clearNeighbours(col, row - 1, frame, 10);
      clearNeighbours(col + 1, row, frame, 10);
      clearNeighbours(col + 1, row + 1, frame, 10);
      clearNeighbours(col + 1, row - 1, frame, 10);
      clearNeighbours(col, row + 1, frame, 10);
      clearNeighbours(col - 1, row - 1, frame, 10);
      // Points are added after the neighbours are done, once for each cell cleared.
      score += points;
    } catch (ArrayIndexOutOfBoundsException e) {
      return;
    }
  }

  // Counts down a full column; when its counter reaches 9 the game is lost.
  private void updateColumn(int col) {
    // A hidden counter restarts from frame 0 the next time the column fills; columnTimers is not
    // cleared, so the first step after refilling can come sooner than speed ticks.
    if (!columnCounters[col].isVisible()) {
      columnCounters[col].setFrame(0);
      columnFrames[col] = 0;
    }

    try {
      // Row 5 is the bottom; frames 7 and above (clearing or empty) mean the column is not full,
      // and the nested tests then require rows 4 to 0 all to hold fruit.
      if (grid[col][5].getFrame() >= 7) {
        columnCounters[col].setVisible(false);
      } else {
        if (grid[col][4].getFrame() < 7) {
          if (grid[col][3].getFrame() < 7) {
            if (grid[col][2].getFrame() < 7) {
              if (grid[col][1].getFrame() < 7) {
                if (grid[col][0].getFrame() < 7) {
                  columnCounters[col].setVisible(true);
                  ++columnTimers[col];
                  // The counter steps once every speed ticks and stops at 9: at speed 25 a column
                  // that stays full loses after about 225 ticks.
                  if (columnTimers[col] % speed == 0) {
                    columnTimers[col] = 0;
                    ++columnFrames[col];
                    if (columnFrames[col] >= 9) {
                      columnFrames[col] = 9;
                    }
                  }

                  columnCounters[col].setFrame(columnFrames[col]);
                  if (columnCounters[col].getFrame() == 9) {
                    // Frame 9 sets phase 2, which tick turns into the death tune and phase 3.
                    phase = 2;
                  }

                  return;
                }

                columnCounters[col].setVisible(false);
                return;
              }

              columnCounters[col].setVisible(false);
              return;
            }

            columnCounters[col].setVisible(false);
            return;
          }

          columnCounters[col].setVisible(false);
          return;
        }

        columnCounters[col].setVisible(false);
      }

    } catch (ArrayIndexOutOfBoundsException e) {
      return;
    }
  }

  // Clears 2x2 blocks of one fruit, then animates cleared cells (frame 7 -> 8 -> empty 9).
  private void checkMatches() {
    for (int col = 0; col < 6; col++) {
      for (int row = 0; row < 6; row++) {
        // Colours 0 to 6 are the fruit frames; clearing and empty frames never form a block.
        for (int colour = 0; colour < 7; colour++) {
          try {
            // Blocks at column 5 or row 5 throw on col+1 or row+1 and are skipped by the catch.
            if (grid[col][row].getFrame() == colour && grid[col + 1][row].getFrame() == colour && grid[col][row + 1].getFrame() == colour && grid[col + 1][row + 1].getFrame() == colour) {
              grid[col][row].setFrame(7);
              grid[col + 1][row].setFrame(7);
              grid[col][row + 1].setFrame(7);
              grid[col + 1][row + 1].setFrame(7);
              // A 2x2 block scores 10, each same-fruit cell on its eight side neighbours 15, and
              // cells further out 10: a block with one extra touching fruit gives 25.
              score += 10;
              clearNeighbours(col - 1, row, colour, 15);
              clearNeighbours(col - 1, row + 1, colour, 15);
              clearNeighbours(col, row - 1, colour, 15);
              clearNeighbours(col + 2, row, colour, 15);
              clearNeighbours(col + 2, row + 1, colour, 15);
              clearNeighbours(col + 1, row - 1, colour, 15);
              clearNeighbours(col, row + 2, colour, 15);
              clearNeighbours(col + 1, row + 2, colour, 15);
              // Each block counts once toward matchGoal, however many extra cells it clears.
              ++matchCount;
              if (matchCount >= matchGoal) {
                matchCount = matchGoal;
                phase = 1;
              }
            }
          } catch (ArrayIndexOutOfBoundsException e) {
          }
        }

        // A cell at 7 moves to 8 on every second count and plays the match sound, and a cell at 8
        // empties to 9 on every third; clearStep spans the whole scan, so the pace depends on how
        // many cleared cells there are.
        if (grid[col][row].getFrame() == 7) {
          ++clearStep;
          if (clearStep % 2 != 0) {
            continue;
          }

          grid[col][row].setFrame(8);
          playSound(matchSound);
        } else if (grid[col][row].getFrame() == 8) {
          ++clearStep;
          if (clearStep % 3 != 0) {
            continue;
          }

          grid[col][row].setFrame(9);
        } else {
          continue;
        }

        // Reset after each step so the next cell counts from zero.
        clearStep = 0;
      }
    }

  }

  /**
   * Only state 1 does anything; its phase decides whether the board runs, a level-up pause counts
   * down, or play ends.
   */
  public final void tick() {
    switch (getState()) {
      case 1:
        switch (phase) {
          case 0:
            cursor.nextFrame();
            checkMatches();

            int j;
            int i;
            // A rotation spans three ticks: blinkTick 1 darkens the button and nudges the touching
            // cells toward their new places, 2 puts them back and writes the rotated frames, 3
            // wraps to 0 and frees the cursor.
            if (!cursorReady) {
              ++blinkTick;
              if (blinkTick >= 3) {
                blinkTick = 0;
                cursorReady = true;
              }

              if (blinkTick == 1) {
                buttons[cursorRow][cursorCol].setFrame(2);
              } else if (blinkTick == 2) {
                buttons[cursorRow][cursorCol].setFrame(1);
              }

              // rotate the four fruits around the pressed button: first nudge them, then swap their frames
              for (i = 0; i < 6; i++) {
                for (j = 0; j < 6; j++) {
                  // Touching cells are sorted into quadrants by comparing each cell's top-left
                  // corner with the button's top-left corner.
                  if (grid[i][j].collidesWith(buttons[cursorRow][cursorCol], false)) {
                    if (blinkTick == 1) {
                      gridX[i][j] = grid[i][j].getX();
                      gridY[i][j] = grid[i][j].getY();
                      // A left turn nudges each cell part way anticlockwise, to 2 pixels short of
                      // the button edge: bottom-right up, top-left down, top-right left,
                      // bottom-left right; e.g. the top-left cell of button [0][0] moves from
                      // originY+70 to originY+80.
                      if (turningLeft) {
                        if (grid[i][j].getX() > buttons[cursorRow][cursorCol].getX() && grid[i][j].getY() > buttons[cursorRow][cursorCol].getY()) {
                          grid[i][j].setPosition(grid[i][j].getX(), buttons[cursorRow][cursorCol].getY() - 2);
                          savedFrameD = grid[i][j].getFrame();
                        } else if (grid[i][j].getX() < buttons[cursorRow][cursorCol].getX() && grid[i][j].getY() < buttons[cursorRow][cursorCol].getY()) {
                          grid[i][j].setPosition(grid[i][j].getX(), buttons[cursorRow][cursorCol].getY() - 2);
                          savedFrameA = grid[i][j].getFrame();
                        } else if (grid[i][j].getX() > buttons[cursorRow][cursorCol].getX() && grid[i][j].getY() < buttons[cursorRow][cursorCol].getY()) {
                          grid[i][j].setPosition(buttons[cursorRow][cursorCol].getX() - 2, grid[i][j].getY());
                          savedFrameB = grid[i][j].getFrame();
                        } else if (grid[i][j].getX() < buttons[cursorRow][cursorCol].getX() && grid[i][j].getY() > buttons[cursorRow][cursorCol].getY()) {
                          grid[i][j].setPosition(buttons[cursorRow][cursorCol].getX() - 2, grid[i][j].getY());
                          savedFrameC = grid[i][j].getFrame();
                        }
                      }

                      // A right turn nudges the other way, clockwise.
                      if (!turningLeft) {
                        if (grid[i][j].getX() > buttons[cursorRow][cursorCol].getX() && grid[i][j].getY() > buttons[cursorRow][cursorCol].getY()) {
                          grid[i][j].setPosition(buttons[cursorRow][cursorCol].getX() - 2, grid[i][j].getY());
                          savedFrameD = grid[i][j].getFrame();
                        } else if (grid[i][j].getX() < buttons[cursorRow][cursorCol].getX() && grid[i][j].getY() < buttons[cursorRow][cursorCol].getY()) {
                          grid[i][j].setPosition(buttons[cursorRow][cursorCol].getX() - 2, grid[i][j].getY());
                          savedFrameA = grid[i][j].getFrame();
                        } else if (grid[i][j].getX() > buttons[cursorRow][cursorCol].getX() && grid[i][j].getY() < buttons[cursorRow][cursorCol].getY()) {
                          grid[i][j].setPosition(grid[i][j].getX(), buttons[cursorRow][cursorCol].getY() - 2);
                          savedFrameB = grid[i][j].getFrame();
                        } else if (grid[i][j].getX() < buttons[cursorRow][cursorCol].getX() && grid[i][j].getY() > buttons[cursorRow][cursorCol].getY()) {
                          grid[i][j].setPosition(grid[i][j].getX(), buttons[cursorRow][cursorCol].getY() - 2);
                          savedFrameC = grid[i][j].getFrame();
                        }
                      }
                    } else if (blinkTick == 2) {
                      // Positions are restored before the quadrant tests because a nudged cell can
                      // cross the button's edge: a bottom-right cell moved up to originY+80 would
                      // test as top-right.
                      grid[i][j].setPosition(gridX[i][j], gridY[i][j]);
                      // Left turn: the bottom-left fruit goes to bottom-right, bottom-right to
                      // top-right, top-right to top-left and top-left to bottom-left.
                      if (turningLeft) {
                        if (grid[i][j].getX() > buttons[cursorRow][cursorCol].getX() && grid[i][j].getY() > buttons[cursorRow][cursorCol].getY()) {
                          grid[i][j].setFrame(savedFrameC);
                        } else if (grid[i][j].getX() < buttons[cursorRow][cursorCol].getX() && grid[i][j].getY() < buttons[cursorRow][cursorCol].getY()) {
                          grid[i][j].setFrame(savedFrameB);
                        } else if (grid[i][j].getX() > buttons[cursorRow][cursorCol].getX() && grid[i][j].getY() < buttons[cursorRow][cursorCol].getY()) {
                          grid[i][j].setFrame(savedFrameD);
                        } else if (grid[i][j].getX() < buttons[cursorRow][cursorCol].getX() && grid[i][j].getY() > buttons[cursorRow][cursorCol].getY()) {
                          grid[i][j].setFrame(savedFrameA);
                        }
                      }

                      // Right turn: the top-left fruit goes to top-right, top-right to
                      // bottom-right, bottom-right to bottom-left and bottom-left to top-left.
                      if (!turningLeft) {
                        if (grid[i][j].getX() > buttons[cursorRow][cursorCol].getX() && grid[i][j].getY() > buttons[cursorRow][cursorCol].getY()) {
                          grid[i][j].setFrame(savedFrameB);
                        } else if (grid[i][j].getX() < buttons[cursorRow][cursorCol].getX() && grid[i][j].getY() < buttons[cursorRow][cursorCol].getY()) {
                          grid[i][j].setFrame(savedFrameC);
                        } else if (grid[i][j].getX() > buttons[cursorRow][cursorCol].getX() && grid[i][j].getY() < buttons[cursorRow][cursorCol].getY()) {
                          grid[i][j].setFrame(savedFrameA);
                        } else if (grid[i][j].getX() < buttons[cursorRow][cursorCol].getX() && grid[i][j].getY() > buttons[cursorRow][cursorCol].getY()) {
                          grid[i][j].setFrame(savedFrameD);
                        }
                      }
                    }
                  }
                }
              }
            }

            // The player walks back and forth, turning when x+12 reaches originX+140 or falls to
            // originX+70, mirrored while walking left; nothing else in the game reads its
            // position.
            if (movingRight) {
              if (player.getX() + 12 >= originX + 140) {
                player.setTransform(Sprite.TRANS_MIRROR);
                movingRight = false;
              }

              player.move(4, 0);
            } else {
              if (player.getX() + 12 <= originX + 70) {
                player.setTransform(Sprite.TRANS_NONE);
                movingRight = true;
              }

              player.move(-4, 0);
            }

            player.nextFrame();

            // let fruits fall one cell into empty space below
            for (i = 0; i < 6; i++) {
              for (j = 0; j < 6; j++) {
                ++fallTimers[i][j];
                if (fallTimers[i][j] % speed == 0) {
                  try {
                    // Rows are scanned top down and the break leaves the column after one move, so
                    // each column sees at most one fall per tick and the timers below skip that
                    // tick; the frame is copied whatever it is, and row 5 throws on j+1 and is
                    // skipped.
                    if (grid[i][j + 1].getFrame() == 9) {
                      grid[i][j + 1].setFrame(grid[i][j].getFrame());
                      grid[i][j].setFrame(9);
                      break;
                    }
                  } catch (ArrayIndexOutOfBoundsException e) {
                  }
                }
              }

              // The column check runs after that column's fall, so it sees the moved cell.
              updateColumn(i);
            }

            switch (dropState) {
              case 0:
                ++dropTimer;
                // Every speed ticks the dropper moves over a random column and the preview takes a
                // random frame; e.g. column 3 puts the dropper at originX+80 and the fruit at
                // originX+100, the x of grid column 3.
                if (dropTimer % speed == 0) {
                  dropper.setFrame(0);
                  dropColumn = rngDrop.nextBounded(6);
                  dropper.setPosition(originX + 20 + dropColumn * 20, originY + 30);
                  fruitTemplate.setPosition(dropper.getX() + 20, dropper.getY() + 20);
                  fruitTemplate.setFrame(rngFruit.nextBounded(7));
                  dropState = 1;
                }
                return;
              case 1:
                ++dropStep;
                // Java applies % before /, so this holds when dropStep % speed is 0 or 1: just
                // after a reset to 0 the first tick (1 / 2 = 0) places the fruit at once, while
                // from 2 it waits until the remainder wraps.
                if (dropStep % speed / 2 == 0) {
                  // The fruit lands only if the column's top cell is empty; otherwise it is not
                  // placed, and frame 9 hides the preview in either case.
                  if (grid[dropColumn][0].getFrame() == 9) {
                    grid[dropColumn][0].setFrame(fruitTemplate.getFrame());
                  }

                  dropper.setFrame(1);
                  fruitTemplate.setFrame(9);
                  dropState = 0;
                }
                return;
              default:
                return;
            }
          case 1:
            // Every 20 ticks speed falls by one; above 5 resetBoard starts the next level, and at
            // 5 phase 4 ends play, so clearing the level shown as 20 (speed 6) completes the game.
            ++dropStep;
            if (dropStep % 20 == 0) {
              --speed;
              if (speed <= 5) {
                speed = 5;
              }

              if (speed <= 5) {
                phase = 4;
              } else if (speed > 5) {
                resetBoard();
              }
            }
            return;
          case 2:
            // The death tune starts once; phase 3 then idles until handleKey gets a confirm.
            playSound(deadMusic);
            phase = 3;
            return;
          case 3:
            return;
          case 4:
            // All levels are done: switch to the completion screen and bring back the main music.
            setState(10);
            stopSound(matchSound);
            restartMusic();
            return;
          default:
            return;
        }
      default:
        break;
    }
  }

  /**
   * In play the layers are drawn under the level-up or game-over image, followed by a 200 by 38
   * header holding score and level at the top of the play area.
   */
  public final void render(Graphics graphics) {
    switch (getState()) {
    case 0:
      drawBackground(graphics);
      drawMenu(graphics, false);
      break;
    case 1:
      drawBackground(graphics);
      layers.paint(graphics, 0, 0);
      switch(phase) {
        case 1:
          drawCentered(graphics, levelUpImage);
          break;
        case 2:
        case 3:
          drawCentered(graphics, gameOverImage);
          break;
      }
      graphics.setColor(panelColor);
      graphics.fillRect(originX, originY, 200, 38);
      graphics.setColor(textColor);
      graphics.drawString("SCORE", originX + 20, originY + 5, Graphics.TOP | Graphics.LEFT);
      graphics.drawString("LEVEL", originX + 120, originY + 5, Graphics.TOP | Graphics.LEFT);
      graphics.drawRect(originX + 1, originY + 1, 198, 36);
      graphics.drawRect(originX + 2, originY + 2, 196, 34);
      drawNumber(graphics, score, originX + 20, originY + 17);
      // The level shown is 26 - speed: 1 at speed 25, 20 at speed 6.
      drawNumber(graphics, 25 - speed + 1, originX + 120, originY + 17);
      break;
    case 2:
      drawBackground(graphics);
      drawHighScores(graphics, true);
      break;
    case 3:
      drawBackground(graphics);
      drawHelp(graphics, true);
      break;
    case 4:
      drawBackground(graphics);
      drawVolume(graphics, true);
      break;
    case 5:
      drawBackground(graphics);
      drawAbout(graphics, true);
      break;
    case 6:
      drawBackground(graphics);
      drawPauseMenu(graphics, true);
      break;
    case 7:
      drawBackground(graphics);
      drawMessage(graphics, "PAUSED", true);
      break;
    case 8:
      drawBackground(graphics);
      drawMessage(graphics, "GAME OVER", true);
      break;
    case 9:
      drawBackground(graphics);
      drawNameEntry(graphics, true);
      break;
    case 10:
      drawBackground(graphics);
      drawGameComplete(graphics, true);
      break;
    }
  }

  /**
   * A MediaException from rewinding is ignored, so the tune is still played.
   */
  public final void restartMusic() {
    try {
      bgMusic.setMediaTime(0L);
    } catch (MediaException e) {
    }

    playSound(bgMusic);
  }

  /**
   * Runs after each volume change so all five players follow the new setting.
   */
  private void applyVolumes() {
    applyVolume(bgMusicVolume);
    applyVolume(deadMusicVolume);
    applyVolume(matchSoundVolume);
    applyVolume(leftSoundVolume);
    applyVolume(rightSoundVolume);
  }

  /**
   * Stops the main music and closes all five players before quitting; any exception is swallowed
   * so quitting goes ahead.
   */
  private void releaseMedia() {
    try {
      bgMusic.stop();
      bgMusic.close();
      deadMusic.close();
      matchSound.close();
      leftSound.close();
      rightSound.close();
    } catch (Exception e) {
    }

  }
}
