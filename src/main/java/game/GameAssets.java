/*
 * Holds every image and image-derived layout number the game draws with, as static fields shared
 * by all callers. allocateArrays must run before any loader, because the loaders only fill slots
 * in arrays it creates. loadHud, loadMenuLabels and loadGameImages each have a release method that
 * nulls what they loaded, so groups of images can be loaded and dropped as screens change.
 * loadButtons must run before loadGameImages, which reuses selectorIcon. After the images decode,
 * loadGameImages derives cell sizes and radii from the first frame and slot icons.
 */
package game;

import javax.microedition.lcdui.Image;

/**
 * Every member is static, so all screens read the same loaded images.
 */
final class GameAssets {

  // amounts of images for pseudo arrays
  static final int ALPHABET = 3;
  /**
   * Used both as the loop bound for the merged hero icons and as the index of the unmerged one.
   */
  private static final int HERO = 6;
  private static final int TILES = 4;
  private static final int FRAMES = 6;
  private static final int CHARACTERS = 5;
  private static final int DIALOGS = 7;
  private static final int DIGITS = 3;
  private static final int FACES = 3;
  private static final int HUD = 3;
  private static final int WEAPONS = 3;
  private static final int STATUS = 4;
  private static final int PROGRESS = 3;
  private static final int MENUS = 4;
  /**
   * fontSheets has eight slots: loadGameImages fills 0 to 5, loadButtons fills 6 and loadHud fills
   * 7.
   */
  private static final int BUTTONS = 8;

  /**
   * Fixed-point half of frameIcons[0]'s width, set together with defaultRadius.
   */
  public static int halfWidth;
  public static int orbitRadius;
  public static int captureRadius;
  public static int defaultRadius;
  public static int cellHeight;
  public static int cellWidth;
  /**
   * Vertical centre used for layout; loadHud and releaseHud compute it two different ways.
   */
  public static int frameOffset;
  public static int titleFontHeight;
  public static int panelOffset;
  public static Image splashImage;
  public static TileImage titleImage;
  public static TileImage selectorIcon;
  public static TileImage[] fontSheets;
  public static TileImage[] levelIcons;
  public static TileImage levelCursor;
  public static TileImage leftArrow;
  public static TileImage rightArrow;
  public static TileImage titleBar;
  public static TileImage headerImage;
  public static TileImage titleLabel;
  public static TileImage bottomBar;
  public static TileImage[][] backgroundTiles;
  public static TileImage overlay;
  public static TileImage cornerImage;
  public static TileImage hudLeftEnd;
  public static TileImage hudRightEnd;
  public static TileImage hudFillTile;
  public static TileImage meterTile;
  public static int hudLeftWidth;
  public static int hudRightWidth;
  public static int hudFillWidth;
  public static int meterTileWidth;
  public static TileImage wallLeftEnd;
  public static TileImage wallHorizontalTile;
  public static TileImage wallRightEnd;
  public static TileImage wallTopEnd;
  public static TileImage wallVerticalTile;
  public static TileImage wallBottomEnd;
  public static int wallTileWidth; // width of the horizontal wall tile
  public static int wallTileHeight; // height of the vertical wall tile
  public static TileImage tipLabel;
  public static TileImage scrollIcon;
  public static TileImage scrollBar;
  public static TileImage fadeIcon;
  public static TileImage decoTop;
  public static TileImage decoBottom;
  public static TileImage highLabel;
  public static TileImage altDecoTop;
  public static TileImage altDecoBottom;
  public static TileImage[] heroIcons;
  public static TileImage[] digitIcons;
  public static TileImage[] letterIcons;
  public static TileImage[] frameIcons;
  public static TileImage[] slotIcons;
  public static TileImage[][] tileIcons;
  public static TileImage[] fontLabels;
  private static TileImage[] sFaceIcons;
  private static TileImage[] sFaceMasks;

  /**
   * Static initialization copies the three field values while they are still null, so the slots
   * hold nothing until loadGameImages writes them.
   */
  public static TileImage[][] iconRows = {fontLabels, sFaceIcons, sFaceMasks };

  public static TileImage[] hudPanels;
  private static TileImage[] sLetters1;
  private static TileImage[] sLetters2;
  private static TileImage[] sLetters3;

  /**
   * Same as iconRows: the elements stay null until loadGameImages stores the letter arrays.
   */
  public static TileImage[][] textRows = {sLetters1, sLetters2, sLetters3 };

  public static TileImage[] dialogIcons;
  public static TileImage[] mapIcon;
  public static TileImage[] weaponIcons;
  public static TileImage[] weaponShadows;
  public static TileImage[] statusIcons;
  public static TileImage[] progressIcons;


  /**
   * Sizes come from the constants, and the loaders index right up to them. tileIcons is
   * FRAMES by TILES and heroIcons needs HERO + 1 slots.
   */
  public static void allocateArrays() {
    fontSheets = new TileImage[ BUTTONS ];
    levelIcons = new TileImage[ 3 ];
    frameIcons = new TileImage[ FRAMES ];
    heroIcons = new TileImage[ 7 ];
    digitIcons = new TileImage[ DIGITS ];
    letterIcons = new TileImage[ ALPHABET ];
    dialogIcons = new TileImage[ DIALOGS ];
    slotIcons = new TileImage[ FRAMES ];
    // loadGameImages fills these rows in a loop bounded by HERO, which equals FRAMES, so both
    // constants must change together.
    tileIcons = new TileImage[ FRAMES ][ TILES ];
    fontLabels = new TileImage[ CHARACTERS ];
    sFaceIcons = new TileImage[ FACES ];
    sFaceMasks = new TileImage[ FACES ];
    hudPanels = new TileImage[ HUD ];
    sLetters1 = new TileImage[ ALPHABET ];
    sLetters2 = new TileImage[ ALPHABET ];
    sLetters3 = new TileImage[ ALPHABET ];
    mapIcon = new TileImage[ 1 ];
    weaponIcons = new TileImage[ WEAPONS ];
    weaponShadows = new TileImage[ WEAPONS ];
    statusIcons = new TileImage[ STATUS ];
    progressIcons = new TileImage[ PROGRESS ];
    // loadMenuLabels writes columns 0 to 3 by literal index and releaseMenuLabels loops to a
    // literal 4, so MENUS must stay 4.
    backgroundTiles = new TileImage[ 3 ][ MENUS ];
  }


  /**
   * Fills fontSheets[6] and selectorIcon. loadGameImages later reuses selectorIcon as
   * frameIcons[2], so this must run first.
   */
  public static void loadButtons() {
    // Same first resource as fontSheets 0 to 5 in loadGameImages, paired with a different second
    // resource.
    fontSheets[ 6 ] = new TileImage( Bytes.mergeBytes( ResourceLoader.readResource( 33555013 ), ResourceLoader.readResource( 67109551 ) ) );
    // Built from the same first resource as frameIcons, which is why frameIcons[2] can share this
    // instance.
    selectorIcon = new TileImage( Bytes.mergeBytes( ResourceLoader.readResource( 33555112 ), ResourceLoader.readResource( 67109219 ) ) );
    titleImage = new TileImage( Bytes.loadBytes( 33555082 ) );
    levelIcons[ 0 ] = new TileImage( Bytes.loadBytes( 33555014 ) );
    levelIcons[ 1 ] = new TileImage( Bytes.loadBytes( 33555094 ) );
    levelIcons[ 2 ] = new TileImage( Bytes.loadBytes( 33555048 ) );
    levelCursor = new TileImage( Bytes.loadBytes( 33554983 ) );
  }


  /**
   * titleBar must load before frameOffset is computed, since the offset is derived from its height
   * through titleFontHeight.
   */
  public static void loadHud() {
    headerImage = new TileImage( Bytes.mergeBytes( ResourceLoader.readResource( 33555080 ), ResourceLoader.readResource( 67109546 ) ) );
    titleBar = new TileImage( Bytes.loadBytes( 33555115 ) );
    titleFontHeight = titleBar.getHeight();
    Thread.yield();
    fontSheets[ 7 ] = new TileImage( Bytes.mergeBytes( ResourceLoader.readResource( 33555013 ), ResourceLoader.readResource( 67109218 ) ) );
    Thread.yield();
    // The shift applies to the difference, so with a 320-pixel canvas and a 40-pixel title bar
    // this gives 40 + (280 >> 1) = 180, the middle of the area below the bar.
    frameOffset = titleFontHeight + ( Control.canvasHeight - titleFontHeight >> 1 );
  }


  /**
   * fontSheets[6] is left in place; only the slot loadHud filled is cleared, and frameOffset falls
   * back to the canvas middle, 160 for a 320-pixel canvas.
   */
  public static void releaseHud() {
    headerImage = null;
    titleBar = null;
    fontSheets[ 7 ] = null;
    frameOffset = Control.canvasHeight >> 1;
  }


  /**
   * Modes 0 and 3 load the plain images. Any other value merges each image with a second
   * resource at its base + mode - 1, and row 0, 1 and 2 each use their own base.
   */
  public static void loadMenuLabels( int mode ) {
    // Both branches fill the same twelve slots from the same first resources; only the second
    // resource differs.
    if( mode == 0 || mode == 3 ) {
      backgroundTiles[ 0 ][ 0 ] = new TileImage( Bytes.loadBytes( 33554797 ) );
      backgroundTiles[ 0 ][ 1 ] = new TileImage( Bytes.loadBytes( 33554798 ) );
      backgroundTiles[ 0 ][ 2 ] = new TileImage( Bytes.loadBytes( 33554799 ) );
      backgroundTiles[ 0 ][ 3 ] = new TileImage( Bytes.loadBytes( 33554800 ) );
      Thread.yield();
      backgroundTiles[ 1 ][ 0 ] = new TileImage( Bytes.loadBytes( 33554801 ) );
      backgroundTiles[ 1 ][ 1 ] = new TileImage( Bytes.loadBytes( 33554802 ) );
      backgroundTiles[ 1 ][ 2 ] = new TileImage( Bytes.loadBytes( 33554803 ) );
      backgroundTiles[ 1 ][ 3 ] = new TileImage( Bytes.loadBytes( 33554804 ) );
      Thread.yield();
      backgroundTiles[ 2 ][ 0 ] = new TileImage( Bytes.loadBytes( 33554805 ) );
      backgroundTiles[ 2 ][ 1 ] = new TileImage( Bytes.loadBytes( 33554806 ) );
      backgroundTiles[ 2 ][ 2 ] = new TileImage( Bytes.loadBytes( 33554807 ) );
      backgroundTiles[ 2 ][ 3 ] = new TileImage( Bytes.loadBytes( 33554808 ) );
      Thread.yield();
    } else {
      // Each row's second resources sit two apart, so mode 1 pairs row 1 with 67109225 and mode 2
      // pairs it with 67109226.
      backgroundTiles[ 0 ][ 0 ] = new TileImage( Bytes.mergeBytes( ResourceLoader.readResource( 33554797 ), ResourceLoader.readResource( 67109223 + ( mode - 1 ) ) ) );
      backgroundTiles[ 0 ][ 1 ] = new TileImage( Bytes.mergeBytes( ResourceLoader.readResource( 33554798 ), ResourceLoader.readResource( 67109223 + ( mode - 1 ) ) ) );
      backgroundTiles[ 0 ][ 2 ] = new TileImage( Bytes.mergeBytes( ResourceLoader.readResource( 33554799 ), ResourceLoader.readResource( 67109223 + ( mode - 1 ) ) ) );
      backgroundTiles[ 0 ][ 3 ] = new TileImage( Bytes.mergeBytes( ResourceLoader.readResource( 33554800 ), ResourceLoader.readResource( 67109223 + ( mode - 1 ) ) ) );
      Thread.yield();
      backgroundTiles[ 1 ][ 0 ] = new TileImage( Bytes.mergeBytes( ResourceLoader.readResource( 33554801 ), ResourceLoader.readResource( 67109225 + ( mode - 1 ) ) ) );
      backgroundTiles[ 1 ][ 1 ] = new TileImage( Bytes.mergeBytes( ResourceLoader.readResource( 33554802 ), ResourceLoader.readResource( 67109225 + ( mode - 1 ) ) ) );
      backgroundTiles[ 1 ][ 2 ] = new TileImage( Bytes.mergeBytes( ResourceLoader.readResource( 33554803 ), ResourceLoader.readResource( 67109225 + ( mode - 1 ) ) ) );
      backgroundTiles[ 1 ][ 3 ] = new TileImage( Bytes.mergeBytes( ResourceLoader.readResource( 33554804 ), ResourceLoader.readResource( 67109225 + ( mode - 1 ) ) ) );
      Thread.yield();
      backgroundTiles[ 2 ][ 0 ] = new TileImage( Bytes.mergeBytes( ResourceLoader.readResource( 33554805 ), ResourceLoader.readResource( 67109227 + ( mode - 1 ) ) ) );
      backgroundTiles[ 2 ][ 1 ] = new TileImage( Bytes.mergeBytes( ResourceLoader.readResource( 33554806 ), ResourceLoader.readResource( 67109227 + ( mode - 1 ) ) ) );
      backgroundTiles[ 2 ][ 2 ] = new TileImage( Bytes.mergeBytes( ResourceLoader.readResource( 33554807 ), ResourceLoader.readResource( 67109227 + ( mode - 1 ) ) ) );
      backgroundTiles[ 2 ][ 3 ] = new TileImage( Bytes.mergeBytes( ResourceLoader.readResource( 33554808 ), ResourceLoader.readResource( 67109227 + ( mode - 1 ) ) ) );
      Thread.yield();
    }
    // These four load the same way in every mode.
    leftArrow = new TileImage( Bytes.loadBytes( 33555105 ) );
    rightArrow = new TileImage( Bytes.loadBytes( 33555109 ) );
    overlay = new TileImage( Bytes.loadBytes( 33554809 ) );
    cornerImage = new TileImage( Bytes.loadBytes( 33554810 ) );

    Thread.yield();
  }


  /**
   * Nulls exactly the slots and four fields that loadMenuLabels set.
   */
  public static void releaseMenuLabels() {
    for( int i = 0; i < 3; i++ ) {
      for( int j = 0; j < 4; j++ ) {
        backgroundTiles[ i ][ j ] = null;
      }
    }
    leftArrow = null;
    rightArrow = null;
    overlay = null;
    cornerImage = null;
  }


  /**
   * Needs allocateArrays and loadButtons to have run. Within the method, frameIcons and slotIcons
   * must be filled before the derived sizes at the end are read.
   */
  public static void loadGameImages() {

    // wall tiles
    wallLeftEnd = new TileImage( Bytes.loadBytes( 33555090 ) );
    wallHorizontalTile = new TileImage( Bytes.loadBytes( 33555089 ) );
    wallRightEnd = new TileImage( Bytes.loadBytes( 33555091 ) );
    wallTopEnd = new TileImage( Bytes.loadBytes( 33555032 ) );
    wallVerticalTile = new TileImage( Bytes.loadBytes( 33555033 ) );
    wallBottomEnd = new TileImage( Bytes.loadBytes( 33555030 ) );
    // Cached once, so layout code need not query the wall tiles on every frame.
    wallTileWidth = wallHorizontalTile.getWidth();
    wallTileHeight = wallVerticalTile.getHeight();
    Thread.yield();
    hudLeftEnd = new TileImage( Bytes.loadBytes( 33555031 ) );
    hudRightEnd = new TileImage( Bytes.loadBytes( 33554988 ) );
    hudFillTile = new TileImage( Bytes.loadBytes( 33555074 ) );
    meterTile = new TileImage( Bytes.loadBytes( 33555041 ) );
    // Widths are cached so callers can lay out the bar without holding the images.
    hudLeftWidth = hudLeftEnd.getWidth();
    hudRightWidth = hudRightEnd.getWidth();
    hudFillWidth = hudFillTile.getWidth();
    meterTileWidth = meterTile.getWidth();
    // labels
    tipLabel = new TileImage( Bytes.loadBytes( 33555069 ) );
    titleLabel = new TileImage( Bytes.loadBytes( 33555116 ) );
    scrollIcon = new TileImage( ResourceLoader.readResource( 33555027 ), 0x69 );
    scrollBar = new TileImage( ResourceLoader.readResource( 33555085 ), 0x69 );
    fadeIcon = new TileImage( ResourceLoader.readResource( 33554989 ), 0xff );
    Thread.yield();

    decoTop = new TileImage( Bytes.loadBytes( 33554964 ) );
    decoBottom = new TileImage( Bytes.loadBytes( 33555092 ) );
    highLabel = new TileImage( Bytes.loadBytes( 33554996 ) );
    Thread.yield();
    altDecoTop = new TileImage( Bytes.loadBytes( 33554977 ) );
    altDecoBottom = new TileImage( Bytes.loadBytes( 33555067 ) );
    // Slot HERO keeps the unmerged base image. Index i of the second resource selects the same
    // variant for heroIcons, fontSheets, tileIcons, slotIcons and frameIcons, so slot i of each
    // array matches.
    heroIcons[ HERO ] = new TileImage( Bytes.loadBytes( 33555097 ) );
    for( int i = 0; i < HERO; i++ ) {
      heroIcons[ i ] = new TileImage( Bytes.mergeBytes( ResourceLoader.readResource( 33555097 ), ResourceLoader.readResource( i + 67109217 ) ) );
    }
    Thread.yield();
    for( int i = 0; i < FRAMES; i++ ) {
      // Fills fontSheets 0..5 only; slots 6 and 7 belong to loadButtons and loadHud.
      fontSheets[ i ] = new TileImage( Bytes.mergeBytes( ResourceLoader.readResource( 33555013 ), ResourceLoader.readResource( i + 67109217 ) ) );
    }
    Thread.yield();
    for( int i = 0; i < HERO; i++ ) {
      for( int j = 0; j < TILES; j++ ) {
        // Each row takes four consecutive first resources starting at 33554820 and pairs each with
        // variant i.
        tileIcons[ i ][ j ] = new TileImage( Bytes.mergeBytes( ResourceLoader.readResource( j + 33554820 ), ResourceLoader.readResource( i + 67109217 ) ) );
      }
    }
    Thread.yield();
    for( int i = 0; i < FRAMES; i++ ) {
      slotIcons[ i ] = new TileImage( Bytes.mergeBytes( ResourceLoader.readResource( 33555052 ), ResourceLoader.readResource( i + 67109217 ) ) );
      // Slot 2 shares the selectorIcon instance instead of decoding it again.
      if( i == 2 ) {
        frameIcons[ i ] = selectorIcon;
      } else {
        frameIcons[ i ] = new TileImage( Bytes.mergeBytes( ResourceLoader.readResource( 33555112 ), ResourceLoader.readResource( i + 67109217 ) ) );
      }
    }
    Thread.yield();
    for( int i = 0; i < DIALOGS; i++ ) {
      // Dialog, digit and status icons come from consecutive resource ids, one per index.
      dialogIcons[ i ] = new TileImage( Bytes.loadBytes( i + 33554842 ) );
    }
    for( int i = 0; i < DIGITS; i++ ) {
      digitIcons[ i ] = new TileImage( Bytes.loadBytes( i + 33554814 ) );
    }
    Thread.yield();
    for( int i = 0; i < STATUS; i++ ) {
      statusIcons[ i ] = new TileImage( Bytes.loadBytes( i + 33554856 ) );
    }
    for( int i = 0; i < 3; i++ ) {
      // Only three of the five slots are decoded; the last two are aliases set next.
      fontLabels[ i ] = new TileImage( Bytes.loadBytes( i + 33554824 ) );
    }
    // With CHARACTERS = 5 this makes slot 3 share slot 1's image and slot 4 share slot 0's.
    fontLabels[ CHARACTERS - 2 ] = fontLabels[ CHARACTERS - 4 ];
    fontLabels[ CHARACTERS - 1 ] = fontLabels[ CHARACTERS - 5 ];
    Thread.yield();
    // One loop fills ten arrays, relying on FACES, HUD, ALPHABET, WEAPONS and PROGRESS all being
    // 3; changing any one of them breaks this loop.
    for( int i = 0; i < FACES; i++ ) {
      sFaceIcons[ i ] = new TileImage( Bytes.loadBytes( i + 33554827 ) );
      sFaceMasks[ i ] = new TileImage( Bytes.loadBytes( i + 33554830 ) );
      hudPanels[ i ] = new TileImage( Bytes.loadBytes( i + 33554817 ) );
      sLetters1[ i ] = new TileImage( Bytes.loadBytes( i + 33554833 ) );
      sLetters2[ i ] = new TileImage( Bytes.loadBytes( i + 33554836 ) );
      sLetters3[ i ] = new TileImage( Bytes.loadBytes( i + 33554839 ) );
      weaponIcons[ i ] = new TileImage( Bytes.loadBytes( i + 33554850 ) );
      weaponShadows[ i ] = new TileImage( Bytes.loadBytes( i + 33554853 ) );
      progressIcons[ i ] = new TileImage( Bytes.loadBytes( i + 33554860 ) );
      letterIcons[ i ] = new TileImage( Bytes.loadBytes( i + 33554811 ) );
    }
    Thread.yield();
    // Stores the now-filled arrays into the row tables that were built from null fields.
    textRows[ 0 ] = sLetters1;
    textRows[ 1 ] = sLetters2;
    textRows[ 2 ] = sLetters3;
    iconRows[ 0 ] = fontLabels;
    iconRows[ 1 ] = sFaceIcons;
    iconRows[ 2 ] = sFaceMasks;
    mapIcon[ 0 ] = new TileImage( Bytes.loadBytes( 33554849 ) );
    // Derived from the width of the first 3D icon, so frameIcons[0] must already be loaded.
    halfWidth = defaultRadius = FixedMath.fixedDivide( FixedMath.toFixed( frameIcons[ 0 ].getWidth() ), FixedMath.toFixed( 2 ) );
    // The bar width starts at three fifths of the map width, and captureRadius keeps that same
    // value.
    captureRadius = orbitRadius = orbitRadius = FixedMath.fixedDivide( FixedMath.toFixed( frameIcons[ 0 ].getWidth() ), FixedMath.toFixed( 2 ) ) * 3 / 5;
    // One cell is as wide as a frame icon and as tall as a slot icon.
    cellWidth = frameIcons[ 0 ].getWidth();
    cellHeight = slotIcons[ 0 ].getHeight();
  }


  /**
   * Only nulls references, so memory is reclaimed once no other holder remains. Button slots 6 and
   * 7 and selectorIcon are left untouched.
   */
  public static void releaseGameImages() {
    hudLeftEnd = null;
    hudRightEnd = null;
    hudFillTile = null;
    meterTile = null;
    wallLeftEnd = null;
    wallHorizontalTile = null;
    wallRightEnd = null;
    wallTopEnd = null;
    wallVerticalTile = null;
    wallBottomEnd = null;
    tipLabel = null;
    titleLabel = null;
    scrollIcon = null;
    scrollBar = null;
    fadeIcon = null;
    decoTop = null;
    decoBottom = null;
    highLabel = null;
    altDecoTop = null;
    altDecoBottom = null;
    heroIcons[ HERO ] = null;
    // fontSheets is cleared only up to FRAMES, which keeps slots 6 and 7.
    for( int i = 0; i < FRAMES; i++ ) {
      heroIcons[ i ] = null;
      frameIcons[ i ] = null;
      slotIcons[ i ] = null;
      fontSheets[ i ] = null;
      for( int j = 0; j < TILES; j++ ) {
        tileIcons[ i ][ j ] = null;
      }
    }
    for( int i = 0; i < DIALOGS; i++ ) {
      dialogIcons[ i ] = null;
    }
    // DIGITS bounds arrays sized by other constants that are also 3; statusIcons has four slots,
    // so its last one is cleared separately.
    for( int i = 0; i < DIGITS; i++ ) {
      digitIcons[ i ] = null;
      sFaceIcons[ i ] = null;
      sFaceMasks[ i ] = null;
      fontLabels[ i ] = null;
      hudPanels[ i ] = null;
      sLetters1[ i ] = null;
      sLetters2[ i ] = null;
      sLetters3[ i ] = null;
      weaponIcons[ i ] = null;
      weaponShadows[ i ] = null;
      progressIcons[ i ] = null;
      statusIcons[ i ] = null;
      letterIcons[ i ] = null;
    }
    statusIcons[ 3 ] = null;
    // The alias slots hold the same images as slots 1 and 0 and are cleared separately from the
    // loop.
    fontLabels[ CHARACTERS - 2 ] = null;
    fontLabels[ CHARACTERS - 1 ] = null;
    // Only slot contents are nulled; the arrays themselves stay allocated, so loadGameImages can
    // run again without allocateArrays.
    textRows[ 0 ] = null;
    textRows[ 1 ] = null;
    textRows[ 2 ] = null;
    iconRows[ 0 ] = null;
    iconRows[ 1 ] = null;
    iconRows[ 2 ] = null;
    mapIcon[ 0 ] = null;
  }
}
