package game;

import javax.microedition.lcdui.Image;

/**
 * Static image cache. allocateArrays() must run before any load method, and each load/release pair
 * owns its own slots.
 */
final class GameAssets {

  // amounts of images for pseudo arrays
  static final int ALPHABET = 3;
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
  private static final int BUTTONS = 8;

  public static int sHalfWidth;
  public static int sBarWidth;
  public static int sBarMaxWidth;
  public static int sMapWidth;
  public static int sMapHeight;
  public static int sCursorX;
  public static int sPanelY;
  public static int sTitleHeight;
  public static Image sSplashImage;
  public static Label sTitleImage;
  public static Label sSelectionIcon;
  public static Label[] sButtonIcons;
  public static Label[] sArrowIcons;
  public static Label sCursorIcon;
  public static Label sHeartIcon;
  public static Label sCashIcon;
  public static Label sHudIcon;
  public static Label sTipIcon;
  public static Label sCopyrights;
  public static Label[][] sMenuIcons;
  public static Label sGreenIcon;
  public static Label sRedIcon;
  public static Label sPauseIcon;
  public static Label sResumeIcon;
  public static Label sQuitIcon;
  public static Label sHelpIcon;
  public static int sPauseWidth;
  public static int sResumeWidth;
  public static int sQuitWidth;
  public static int sHelpWidth;
  public static Label sMusicIcon;
  public static Label sSoundIcon;
  public static Label sVibraIcon;
  public static Label sOnIcon;
  public static Label sOffIcon;
  public static Label sExitIcon;
  public static int sSettingsWidth; // width of the sound icon
  public static int sSettingsHeight; // height of the off icon
  public static Label sTip;
  public static Label sScrollIcon;
  public static Label sScrollBarIcon;
  public static Label sLogo;
  public static Label sTimer;
  public static Label sLowBar;
  public static Label sHighBar;
  public static Label sPercent;
  public static Label sWarning;
  public static Label[] s2DIcons;
  public static Label[] sDigitIcons;
  public static Label[] sAlphabetIcons;
  public static Label[] s3DIcons;
  public static Label[] sSlotOverlays;
  public static Label[][] sSlotUnderlays;
  public static Label[] sFontIcons;
  private static Label[] sFaceIcons;
  private static Label[] sFaceMasks;

  /**
   * Built at class init while the member arrays are still null, so every element starts out null.
   * loadGameImages reassigns all three.
   */
  public static Label[][] sPortraitIcons = {sFontIcons, sFaceIcons, sFaceMasks };

  public static Label[] sHudIcons;
  private static Label[] sLetters1;
  private static Label[] sLetters2;
  private static Label[] sLetters3;

  /**
   * Same as sPortraitIcons: the elements stay null until loadGameImages stores the letter arrays.
   */
  public static Label[][] sLetterIcons = {sLetters1, sLetters2, sLetters3 };

  public static Label[] sDialogIcons;
  public static Label[] sIcon;
  public static Label[] sWeaponIcons;
  public static Label[] sWeaponMasks;
  public static Label[] sStatusIcons;
  public static Label[] sProgressIcons;


  /**
   * Sizes come from the constants, and the loaders index right up to them. sSlotUnderlays is
   * FRAMES by TILES and s2DIcons needs HERO + 1 slots.
   */
  public static void allocateArrays() {
    sButtonIcons = new Label[ BUTTONS ];
    sArrowIcons = new Label[ 3 ];
    s3DIcons = new Label[ FRAMES ];
    s2DIcons = new Label[ 7 ];
    sDigitIcons = new Label[ DIGITS ];
    sAlphabetIcons = new Label[ ALPHABET ];
    sDialogIcons = new Label[ DIALOGS ];
    sSlotOverlays = new Label[ FRAMES ];
    sSlotUnderlays = new Label[ FRAMES ][ TILES ];
    sFontIcons = new Label[ CHARACTERS ];
    sFaceIcons = new Label[ FACES ];
    sFaceMasks = new Label[ FACES ];
    sHudIcons = new Label[ HUD ];
    sLetters1 = new Label[ ALPHABET ];
    sLetters2 = new Label[ ALPHABET ];
    sLetters3 = new Label[ ALPHABET ];
    sIcon = new Label[ 1 ];
    sWeaponIcons = new Label[ WEAPONS ];
    sWeaponMasks = new Label[ WEAPONS ];
    sStatusIcons = new Label[ STATUS ];
    sProgressIcons = new Label[ PROGRESS ];
    sMenuIcons = new Label[ 3 ][ MENUS ];
  }


  /**
   * Fills sButtonIcons[6] and sSelectionIcon. loadGameImages later reuses sSelectionIcon as
   * s3DIcons[2], so this must run first.
   */
  public static void loadButtons() {
    sButtonIcons[ 6 ] = new Label( Bytes.mergeBytes( ResourceLoader.readResource( 33555013 ), ResourceLoader.readResource( 67109551 ) ) );
    sSelectionIcon = new Label( Bytes.mergeBytes( ResourceLoader.readResource( 33555112 ), ResourceLoader.readResource( 67109219 ) ) );
    sTitleImage = new Label( Bytes.loadBytes( 33555082 ) );
    sArrowIcons[ 0 ] = new Label( Bytes.loadBytes( 33555014 ) );
    sArrowIcons[ 1 ] = new Label( Bytes.loadBytes( 33555094 ) );
    sArrowIcons[ 2 ] = new Label( Bytes.loadBytes( 33555048 ) );
    sCursorIcon = new Label( Bytes.loadBytes( 33554983 ) );
  }


  /**
   * Thread.yield between decodes lets other threads run during long loading.
   */
  public static void loadHud() {
    sTipIcon = new Label( Bytes.mergeBytes( ResourceLoader.readResource( 33555080 ), ResourceLoader.readResource( 67109546 ) ) );
    sHudIcon = new Label( Bytes.loadBytes( 33555115 ) );
    sTitleHeight = sHudIcon.getHeight();
    Thread.yield();
    sButtonIcons[ 7 ] = new Label( Bytes.mergeBytes( ResourceLoader.readResource( 33555013 ), ResourceLoader.readResource( 67109218 ) ) );
    Thread.yield();
    // Centres the panel in the space below the title bar. For a 320 canvas with a 40 title: 40 +
    // (280 >> 1) = 180.
    sPanelY = sTitleHeight + ( Control.canvasHeight - sTitleHeight >> 1 );
  }


  /**
   * Clears only what loadHud set. With no title bar, the panel falls back to the canvas centre.
   */
  public static void releaseHud() {
    sTipIcon = null;
    sHudIcon = null;
    sButtonIcons[ 7 ] = null;
    sPanelY = Control.canvasHeight >> 1;
  }


  /**
   * Options 0 and 3 load the plain images. Any other value merges each image with a second
   * resource at its base + options - 1, and row 0, 1 and 2 each use their own base.
   */
  public static void loadMenuLabels( int options ) {
    if( options == 0 || options == 3 ) {
      sMenuIcons[ 0 ][ 0 ] = new Label( Bytes.loadBytes( 33554797 ) );
      sMenuIcons[ 0 ][ 1 ] = new Label( Bytes.loadBytes( 33554798 ) );
      sMenuIcons[ 0 ][ 2 ] = new Label( Bytes.loadBytes( 33554799 ) );
      sMenuIcons[ 0 ][ 3 ] = new Label( Bytes.loadBytes( 33554800 ) );
      Thread.yield();
      sMenuIcons[ 1 ][ 0 ] = new Label( Bytes.loadBytes( 33554801 ) );
      sMenuIcons[ 1 ][ 1 ] = new Label( Bytes.loadBytes( 33554802 ) );
      sMenuIcons[ 1 ][ 2 ] = new Label( Bytes.loadBytes( 33554803 ) );
      sMenuIcons[ 1 ][ 3 ] = new Label( Bytes.loadBytes( 33554804 ) );
      Thread.yield();
      sMenuIcons[ 2 ][ 0 ] = new Label( Bytes.loadBytes( 33554805 ) );
      sMenuIcons[ 2 ][ 1 ] = new Label( Bytes.loadBytes( 33554806 ) );
      sMenuIcons[ 2 ][ 2 ] = new Label( Bytes.loadBytes( 33554807 ) );
      sMenuIcons[ 2 ][ 3 ] = new Label( Bytes.loadBytes( 33554808 ) );
      Thread.yield();
    } else {
      sMenuIcons[ 0 ][ 0 ] = new Label( Bytes.mergeBytes( ResourceLoader.readResource( 33554797 ), ResourceLoader.readResource( 67109223 + ( options - 1 ) ) ) );
      sMenuIcons[ 0 ][ 1 ] = new Label( Bytes.mergeBytes( ResourceLoader.readResource( 33554798 ), ResourceLoader.readResource( 67109223 + ( options - 1 ) ) ) );
      sMenuIcons[ 0 ][ 2 ] = new Label( Bytes.mergeBytes( ResourceLoader.readResource( 33554799 ), ResourceLoader.readResource( 67109223 + ( options - 1 ) ) ) );
      sMenuIcons[ 0 ][ 3 ] = new Label( Bytes.mergeBytes( ResourceLoader.readResource( 33554800 ), ResourceLoader.readResource( 67109223 + ( options - 1 ) ) ) );
      Thread.yield();
      sMenuIcons[ 1 ][ 0 ] = new Label( Bytes.mergeBytes( ResourceLoader.readResource( 33554801 ), ResourceLoader.readResource( 67109225 + ( options - 1 ) ) ) );
      sMenuIcons[ 1 ][ 1 ] = new Label( Bytes.mergeBytes( ResourceLoader.readResource( 33554802 ), ResourceLoader.readResource( 67109225 + ( options - 1 ) ) ) );
      sMenuIcons[ 1 ][ 2 ] = new Label( Bytes.mergeBytes( ResourceLoader.readResource( 33554803 ), ResourceLoader.readResource( 67109225 + ( options - 1 ) ) ) );
      sMenuIcons[ 1 ][ 3 ] = new Label( Bytes.mergeBytes( ResourceLoader.readResource( 33554804 ), ResourceLoader.readResource( 67109225 + ( options - 1 ) ) ) );
      Thread.yield();
      sMenuIcons[ 2 ][ 0 ] = new Label( Bytes.mergeBytes( ResourceLoader.readResource( 33554805 ), ResourceLoader.readResource( 67109227 + ( options - 1 ) ) ) );
      sMenuIcons[ 2 ][ 1 ] = new Label( Bytes.mergeBytes( ResourceLoader.readResource( 33554806 ), ResourceLoader.readResource( 67109227 + ( options - 1 ) ) ) );
      sMenuIcons[ 2 ][ 2 ] = new Label( Bytes.mergeBytes( ResourceLoader.readResource( 33554807 ), ResourceLoader.readResource( 67109227 + ( options - 1 ) ) ) );
      sMenuIcons[ 2 ][ 3 ] = new Label( Bytes.mergeBytes( ResourceLoader.readResource( 33554808 ), ResourceLoader.readResource( 67109227 + ( options - 1 ) ) ) );
      Thread.yield();
    }
    sHeartIcon = new Label( Bytes.loadBytes( 33555105 ) );
    sCashIcon = new Label( Bytes.loadBytes( 33555109 ) );
    sGreenIcon = new Label( Bytes.loadBytes( 33554809 ) );
    sRedIcon = new Label( Bytes.loadBytes( 33554810 ) );

    Thread.yield();
  }


  /**
   * Clears exactly the 3 x 4 menu grid and the four icons set by loadMenuLabels.
   */
  public static void releaseMenuLabels() {
    for( int i = 0; i < 3; i++ ) {
      for( int j = 0; j < 4; j++ ) {
        sMenuIcons[ i ][ j ] = null;
      }
    }
    sHeartIcon = null;
    sCashIcon = null;
    sGreenIcon = null;
    sRedIcon = null;
  }


  /**
   * Loads everything the game screen needs in batches, yielding between them. It needs
   * allocateArrays and loadButtons to have run first.
   */
  public static void loadGameImages() {

    // pause menu icons
    sMusicIcon = new Label( Bytes.loadBytes( 33555090 ) );
    sSoundIcon = new Label( Bytes.loadBytes( 33555089 ) );
    sVibraIcon = new Label( Bytes.loadBytes( 33555091 ) );
    sOnIcon = new Label( Bytes.loadBytes( 33555032 ) );
    sOffIcon = new Label( Bytes.loadBytes( 33555033 ) );
    sExitIcon = new Label( Bytes.loadBytes( 33555030 ) );
    // Cached once, so layout code need not query the icons on every frame.
    sSettingsWidth = sSoundIcon.getWidth();
    sSettingsHeight = sOffIcon.getHeight();
    Thread.yield();
    sPauseIcon = new Label( Bytes.loadBytes( 33555031 ) );
    sResumeIcon = new Label( Bytes.loadBytes( 33554988 ) );
    sQuitIcon = new Label( Bytes.loadBytes( 33555074 ) );
    sHelpIcon = new Label( Bytes.loadBytes( 33555041 ) );
    sPauseWidth = sPauseIcon.getWidth();
    sResumeWidth = sResumeIcon.getWidth();
    sQuitWidth = sQuitIcon.getWidth();
    sHelpWidth = sHelpIcon.getWidth();
    // labels
    sTip = new Label( Bytes.loadBytes( 33555069 ) );
    sScrollIcon = new Label( ResourceLoader.readResource( 33555027 ), 0x69 );
    sScrollBarIcon = new Label( ResourceLoader.readResource( 33555085 ), 0x69 );
    sLogo = new Label( ResourceLoader.readResource( 33554989 ), 0xff );
    Thread.yield();

    sTimer = new Label( Bytes.loadBytes( 33554964 ) );
    sLowBar = new Label( Bytes.loadBytes( 33555092 ) );
    sHighBar = new Label( Bytes.loadBytes( 33554996 ) );
    Thread.yield();
    sPercent = new Label( Bytes.loadBytes( 33554977 ) );
    sWarning = new Label( Bytes.loadBytes( 33555067 ) );
    // Slot HERO holds the plain image, and slots 0..HERO-1 merge the same base with resources from
    // 67109217 upward.
    s2DIcons[ HERO ] = new Label( Bytes.loadBytes( 33555097 ) );
    for( int i = 0; i < HERO; i++ ) {
      s2DIcons[ i ] = new Label( Bytes.mergeBytes( ResourceLoader.readResource( 33555097 ), ResourceLoader.readResource( i + 67109217 ) ) );
    }
    Thread.yield();
    for( int i = 0; i < FRAMES; i++ ) {
      // Fills sButtonIcons 0..5 only; slots 6 and 7 belong to loadButtons and loadHud.
      sButtonIcons[ i ] = new Label( Bytes.mergeBytes( ResourceLoader.readResource( 33555013 ), ResourceLoader.readResource( i + 67109217 ) ) );
    }
    Thread.yield();
    for( int i = 0; i < HERO; i++ ) {
      for( int j = 0; j < TILES; j++ ) {
        sSlotUnderlays[ i ][ j ] = new Label( Bytes.mergeBytes( ResourceLoader.readResource( j + 33554820 ), ResourceLoader.readResource( i + 67109217 ) ) );
      }
    }
    Thread.yield();
    for( int i = 0; i < FRAMES; i++ ) {
      sSlotOverlays[ i ] = new Label( Bytes.mergeBytes( ResourceLoader.readResource( 33555052 ), ResourceLoader.readResource( i + 67109217 ) ) );
      // Slot 2 shares the sSelectionIcon instance instead of decoding it again.
      if( i == 2 ) {
        s3DIcons[ i ] = sSelectionIcon;
      } else {
        s3DIcons[ i ] = new Label( Bytes.mergeBytes( ResourceLoader.readResource( 33555112 ), ResourceLoader.readResource( i + 67109217 ) ) );
      }
    }
    Thread.yield();
    for( int i = 0; i < DIALOGS; i++ ) {
      sDialogIcons[ i ] = new Label( Bytes.loadBytes( i + 33554842 ) );
    }
    for( int i = 0; i < DIGITS; i++ ) {
      sDigitIcons[ i ] = new Label( Bytes.loadBytes( i + 33554814 ) );
    }
    Thread.yield();
    for( int i = 0; i < STATUS; i++ ) {
      sStatusIcons[ i ] = new Label( Bytes.loadBytes( i + 33554856 ) );
    }
    for( int i = 0; i < 3; i++ ) {
      sFontIcons[ i ] = new Label( Bytes.loadBytes( i + 33554824 ) );
    }
    // Slots 3 and 4 alias slots 1 and 0; only three font images are decoded.
    sFontIcons[ CHARACTERS - 2 ] = sFontIcons[ CHARACTERS - 4 ];
    sFontIcons[ CHARACTERS - 1 ] = sFontIcons[ CHARACTERS - 5 ];
    Thread.yield();
    // Every array filled here has length 3, so a single FACES loop covers them all.
    for( int i = 0; i < FACES; i++ ) {
      sFaceIcons[ i ] = new Label( Bytes.loadBytes( i + 33554827 ) );
      sFaceMasks[ i ] = new Label( Bytes.loadBytes( i + 33554830 ) );
      sHudIcons[ i ] = new Label( Bytes.loadBytes( i + 33554817 ) );
      sLetters1[ i ] = new Label( Bytes.loadBytes( i + 33554833 ) );
      sLetters2[ i ] = new Label( Bytes.loadBytes( i + 33554836 ) );
      sLetters3[ i ] = new Label( Bytes.loadBytes( i + 33554839 ) );
      sWeaponIcons[ i ] = new Label( Bytes.loadBytes( i + 33554850 ) );
      sWeaponMasks[ i ] = new Label( Bytes.loadBytes( i + 33554853 ) );
      sProgressIcons[ i ] = new Label( Bytes.loadBytes( i + 33554860 ) );
      sAlphabetIcons[ i ] = new Label( Bytes.loadBytes( i + 33554811 ) );
    }
    Thread.yield();
    // Stores the now-filled arrays, which replaces the null elements set at class init.
    sLetterIcons[ 0 ] = sLetters1;
    sLetterIcons[ 1 ] = sLetters2;
    sLetterIcons[ 2 ] = sLetters3;
    sPortraitIcons[ 0 ] = sFontIcons;
    sPortraitIcons[ 1 ] = sFaceIcons;
    sPortraitIcons[ 2 ] = sFaceMasks;
    sIcon[ 0 ] = new Label( Bytes.loadBytes( 33554849 ) );
    // Derived from the width of the first 3D icon, so s3DIcons[0] must already be loaded.
    sMapWidth = FixedMath.fixedDivide( FixedMath.toFixed( s3DIcons[ 0 ].getWidth() ), FixedMath.toFixed( 2 ) );
    // The bar width starts at three fifths of the map width, and sBarMaxWidth keeps that same
    // value.
    sBarMaxWidth = sBarWidth = sBarWidth = FixedMath.fixedDivide( FixedMath.toFixed( s3DIcons[ 0 ].getWidth() ), FixedMath.toFixed( 2 ) ) * 3 / 5;
    sCursorX = s3DIcons[ 0 ].getWidth();
    sMapHeight = sSlotOverlays[ 0 ].getWidth();
  }


  /**
   * Only nulls references, so memory is reclaimed once no other holder remains. Button slots 6 and
   * 7 and sSelectionIcon are left untouched.
   */
  public static void releaseGameImages() {
    sPauseIcon = null;
    sResumeIcon = null;
    sQuitIcon = null;
    sHelpIcon = null;
    sMusicIcon = null;
    sSoundIcon = null;
    sVibraIcon = null;
    sOnIcon = null;
    sOffIcon = null;
    sExitIcon = null;
    sTip = null;
    sScrollIcon = null;
    sScrollBarIcon = null;
    sLogo = null;
    sTimer = null;
    sLowBar = null;
    sHighBar = null;
    sPercent = null;
    sWarning = null;
    s2DIcons[ HERO ] = null;
    for( int i = 0; i < FRAMES; i++ ) {
      s2DIcons[ i ] = null;
      s3DIcons[ i ] = null;
      sSlotOverlays[ i ] = null;
      sButtonIcons[ i ] = null;
      for( int j = 0; j < TILES; j++ ) {
        sSlotUnderlays[ i ][ j ] = null;
      }
    }
    for( int i = 0; i < DIALOGS; i++ ) {
      sDialogIcons[ i ] = null;
    }
    // All of these arrays have three decoded slots, so a DIGITS-bounded loop reaches them all.
    for( int i = 0; i < DIGITS; i++ ) {
      sDigitIcons[ i ] = null;
      sFaceIcons[ i ] = null;
      sFaceMasks[ i ] = null;
      sFontIcons[ i ] = null;
      sHudIcons[ i ] = null;
      sLetters1[ i ] = null;
      sLetters2[ i ] = null;
      sLetters3[ i ] = null;
      sWeaponIcons[ i ] = null;
      sWeaponMasks[ i ] = null;
      sProgressIcons[ i ] = null;
      sStatusIcons[ i ] = null;
      sAlphabetIcons[ i ] = null;
    }
    // Index 3 lies beyond the shared loop and is cleared separately; the same goes for the font
    // slots just below.
    sStatusIcons[ 3 ] = null;
    sFontIcons[ CHARACTERS - 2 ] = null;
    sFontIcons[ CHARACTERS - 1 ] = null;
    sLetterIcons[ 0 ] = null;
    sLetterIcons[ 1 ] = null;
    sLetterIcons[ 2 ] = null;
    sPortraitIcons[ 0 ] = null;
    sPortraitIcons[ 1 ] = null;
    sPortraitIcons[ 2 ] = null;
    sIcon[ 0 ] = null;
  }
}
