/*
 * Holds the game's user-facing texts as static fields, each filled by ResourceLoader.getString
 * from a numeric id. Loading happens in two steps: initCoreStrings fills the four values needed
 * early, and initStrings fills the rest. Until each step has run, its fields stay null. Some texts
 * are kept as char arrays copied from the loaded strings, so changing an array never alters the
 * string it came from.
 */
package game;

public final class GameStrings {
  
  /**
   * Filled only by initCoreStrings; every other String field here stays null until initStrings
   * runs.
   */
  public static String soundQuestion, yesLabel, noLabel;
  public static String playLabel, mode3Label, soundLabel, creditsLabel, aboutLabel, moreGamesLabel, exitLabel, resumeLabel;
  public static String mode0Label, mode1Label, mode2Label, modeHelpLabel, quitLabel, pauseTitle, modeMenuTitle, soundToggleLabel;
  public static String muteLabel, onLabel, offLabel, resetLabel, creditsSection0Label, creditsSection1Label, creditsSection2Label;
  public static String creditsSection3Label, exitQuestion, quitQuestion, retryQuestion, levelCompleteTitle, levelFailedTitle, timeUpTitle, gameOverTitle;
  public static String completedText, howToPlayTitle, shooterSpotsTitle, stopTitle, wallsTitle, fastShotsTitle, reverseTitle, swapTitle;
  public static String turnAroundTitle, burstTitle, aimingTitle, bonusTimeTitle, targetsTitle, bombTitle, colourBlastTitle, poppingShotsTitle;
  public static String portalsTitle, survivalTitle, howToPlayText, shooterSpotsText, aimingText, stopText, wallsText, fastShotsText;
  public static String reverseText, swapText, turnAroundText, burstText, chainsText, bonusTimeText, targetsText, bombText;
  public static String colourBlastText, poppingShotsText, portalsText, survivalText;
  /**
   * scoreLabel and timeLabel are String forms loaded from ids 570360446 and 570360494. They are
   * separate from scoreLabelChars and timeLabelChars, which come from 570360497 and 570360367.
   */
  public static String levelReachedText, chainsTitle, scoreLabel, timeLabel, bestTimeLabel, pointsLabel, firstStatLabel, secondStatLabel, thirdStatLabel;
  /**
   * The length 31 must match the loop bound in initStrings, which writes exactly 31 entries. A
   * shorter array would throw ArrayIndexOutOfBoundsException, and a longer one would keep trailing
   * nulls.
   */
  public static String[] rankEntries = new String[31];
  /**
   * loadingText is set by initCoreStrings; the other arrays here and on the next line are set by
   * initStrings.
   */
  public static char[] loadingText, levelLabelChars, scoreLabelChars, noneChars, lockedChars, lockedHintChars, timeLabelChars;
  /**
   * These six arrays are assigned only in initStrings, so reading them before it runs yields null.
   */
  public static char[] bonusLabel, chainLabel, streakLabel, gapLabel, blockedLabel, lapLabel;
  
  /**
   * Loads the few strings needed before the full set; call before anything reads soundQuestion, yesLabel,
   * noLabel or loadingText.
   */
  public static void initCoreStrings() {
    // initStrings never reassigns these four fields, so they are loaded only here.
    soundQuestion = ResourceLoader.getString(570360425);
    yesLabel = ResourceLoader.getString(570360401);
    noLabel = ResourceLoader.getString(570360379);
    loadingText = ResourceLoader.getString(570360370).toCharArray();
  }
  
  /**
   * Every field is overwritten on each call, so calling again reloads all texts from ResourceLoader.
   */
  public static void initStrings() {
    // playLabel depends on demo mode, so Control.demoMode must be set before this runs.
    if (Control.demoMode != 0) {
      // The two ids differ, so the field holds one of two texts chosen from Control.demoMode at
      // call time. Calling initStrings again after demoMode changes updates it.
      playLabel = ResourceLoader.getString(570360462);
    } else {
      playLabel = ResourceLoader.getString(570360483);
    }
    // mode0Label through mode3Label and modeHelpLabel use the consecutive ids 570360239 to
    // 570360243. levelReachedText follows at 570360244 and the rank block starts at 570360245, but
    // each of these is fetched with its own literal.
    mode3Label = ResourceLoader.getString(570360242);
    soundLabel = ResourceLoader.getString(570360349);
    creditsLabel = ResourceLoader.getString(570360474);
    aboutLabel = ResourceLoader.getString(570360341);
    moreGamesLabel = ResourceLoader.getString(570360345);
    exitLabel = ResourceLoader.getString(570360400);
    resumeLabel = ResourceLoader.getString(570360388);
    mode0Label = ResourceLoader.getString(570360239);
    mode1Label = ResourceLoader.getString(570360240);
    mode2Label = ResourceLoader.getString(570360241);
    modeHelpLabel = ResourceLoader.getString(570360243);
    quitLabel = ResourceLoader.getString(570360436);
    pauseTitle = ResourceLoader.getString(570360352);
    modeMenuTitle = ResourceLoader.getString(570360448);
    soundToggleLabel = ResourceLoader.getString(570360382);
    muteLabel = ResourceLoader.getString(570360385);
    onLabel = ResourceLoader.getString(570360361);
    offLabel = ResourceLoader.getString(570360472);
    resetLabel = ResourceLoader.getString(570360487);
    creditsSection0Label = ResourceLoader.getString(570360374);
    creditsSection1Label = ResourceLoader.getString(570360418);
    creditsSection2Label = ResourceLoader.getString(570360377);
    creditsSection3Label = ResourceLoader.getString(570360479);
    exitQuestion = ResourceLoader.getString(570360362);
    quitQuestion = ResourceLoader.getString(570360351);
    retryQuestion = ResourceLoader.getString(570360431);
    levelCompleteTitle = ResourceLoader.getString(570360397);
    levelFailedTitle = ResourceLoader.getString(570360363);
    timeUpTitle = ResourceLoader.getString(570360412);
    gameOverTitle = ResourceLoader.getString(570360395);
    // From here several labels are stored as char arrays rather than Strings. Each is a fresh
    // copy, so the text they hold changes only when initStrings runs again.
    levelLabelChars = ResourceLoader.getString(570360376).toCharArray();
    scoreLabelChars = ResourceLoader.getString(570360497).toCharArray();
    noneChars = ResourceLoader.getString(570360455).toCharArray();
    lockedChars = ResourceLoader.getString(570360358).toCharArray();
    lockedHintChars = ResourceLoader.getString(570360383).toCharArray();
    timeLabelChars = ResourceLoader.getString(570360367).toCharArray();
    completedText = ResourceLoader.getString(570360391);
    bonusLabel = ResourceLoader.getString(570360398).toCharArray();
    chainLabel = ResourceLoader.getString(570360442).toCharArray();
    streakLabel = ResourceLoader.getString(570360387).toCharArray();
    gapLabel = ResourceLoader.getString(570360360).toCharArray();
    blockedLabel = ResourceLoader.getString(570360410).toCharArray();
    lapLabel = ResourceLoader.getString(570360405).toCharArray();
    // Titles here and the texts from howToPlayText onward are loaded in separate runs with
    // unrelated ids. chainsTitle is loaded only near the end, after the rank entries.
    howToPlayTitle = ResourceLoader.getString(570360444);
    shooterSpotsTitle = ResourceLoader.getString(570360354);
    stopTitle = ResourceLoader.getString(570360427);
    wallsTitle = ResourceLoader.getString(570360478);
    fastShotsTitle = ResourceLoader.getString(570360366);
    reverseTitle = ResourceLoader.getString(570360435);
    swapTitle = ResourceLoader.getString(570360404);
    turnAroundTitle = ResourceLoader.getString(570360423);
    burstTitle = ResourceLoader.getString(570360346);
    aimingTitle = ResourceLoader.getString(570360460);
    bonusTimeTitle = ResourceLoader.getString(570360429);
    targetsTitle = ResourceLoader.getString(570360371);
    bombTitle = ResourceLoader.getString(570360482);
    colourBlastTitle = ResourceLoader.getString(570360396);
    poppingShotsTitle = ResourceLoader.getString(570360447);
    portalsTitle = ResourceLoader.getString(570360498);
    survivalTitle = ResourceLoader.getString(570360347);
    howToPlayText = ResourceLoader.getString(570360392);
    shooterSpotsText = ResourceLoader.getString(570360452);
    aimingText = ResourceLoader.getString(570360451);
    stopText = ResourceLoader.getString(570360339);
    wallsText = ResourceLoader.getString(570360386);
    fastShotsText = ResourceLoader.getString(570360413);
    reverseText = ResourceLoader.getString(570360437);
    swapText = ResourceLoader.getString(570360369);
    turnAroundText = ResourceLoader.getString(570360433);
    burstText = ResourceLoader.getString(570360438);
    chainsText = ResourceLoader.getString(570360441);
    bonusTimeText = ResourceLoader.getString(570360434);
    targetsText = ResourceLoader.getString(570360380);
    bombText = ResourceLoader.getString(570360459);
    colourBlastText = ResourceLoader.getString(570360477);
    poppingShotsText = ResourceLoader.getString(570360357);
    portalsText = ResourceLoader.getString(570360471);
    survivalText = ResourceLoader.getString(570360342);
    // The 31 entries use consecutive ids, so rankEntries[i] comes from base id plus i; changing
    // the array size shifts which ids are read.
    for (int i = 0; i < 31; i++) {
      // Example: i = 0 reads 570360245 and i = 30 reads 570360275, the last id of the block.
      rankEntries[i] = ResourceLoader.getString(i + 570360245);
    }
    levelReachedText = ResourceLoader.getString(570360244);
    chainsTitle = ResourceLoader.getString(570360464);
    scoreLabel = ResourceLoader.getString(570360446);
    timeLabel = ResourceLoader.getString(570360494);
    bestTimeLabel = ResourceLoader.getString(570360411);
    pointsLabel = ResourceLoader.getString(570360430);
    firstStatLabel = ResourceLoader.getString(570360496);
    secondStatLabel = ResourceLoader.getString(570360493);
    thirdStatLabel = ResourceLoader.getString(570360415);
  }
}
