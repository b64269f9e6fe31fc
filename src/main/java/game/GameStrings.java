package game;

public final class GameStrings {
  
  public static String soundQuestion, yesLabel, noLabel;
  public static String playLabel, mode3Label, soundLabel, creditsLabel, aboutLabel, moreGamesLabel, exitLabel, resumeLabel;
  public static String mode0Label, mode1Label, mode2Label, modeHelpLabel, quitLabel, pauseTitle, modeMenuTitle, soundToggleLabel;
  public static String muteLabel, onLabel, offLabel, resetLabel, creditsSection0Label, creditsSection1Label, creditsSection2Label;
  public static String creditsSection3Label, exitQuestion, quitQuestion, retryQuestion, levelCompleteTitle, levelFailedTitle, timeUpTitle, gameOverTitle;
  public static String completedText, textJ2, scoreTipText, textL2, textM2, textN2, textO2, textP2;
  public static String textQ2, textR2, textS2, textT2, textU2, textV2, textW2, textX2;
  public static String textY2, textZ2, textAa, scoreTipTitle, textAc, textAd, textAe, textAf;
  public static String textAg, textAh, textAi, textAj, phaseTipTitle, textAl, textAm, textAn;
  public static String textAo, textAp, textAq, textAr;
  public static String levelReachedText, phaseTipText, scoreLabel, timeLabel, bestTimeLabel, pointsLabel, firstStatLabel, secondStatLabel, thirdStatLabel;
  public static String[] rankEntries = new String[31];
  public static char[] loadingText, levelLabelChars, scoreLabelChars, noneChars, lockedChars, lockedHintChars, timeLabelChars;
  public static char[] bonusLabel, chainLabel, streakLabel, gapLabel, blockedLabel, lapLabel;
  
  /**
   * Loads the few strings needed before the full set; call before anything reads soundQuestion, yesLabel,
   * noLabel or loadingText.
   */
  public static void initCoreStrings() {
    soundQuestion = ResourceLoader.getString(570360425);
    yesLabel = ResourceLoader.getString(570360401);
    noLabel = ResourceLoader.getString(570360379);
    // Stored as a char array so it can be drawn without a String conversion each frame.
    loadingText = ResourceLoader.getString(570360370).toCharArray();
  }
  
  /**
   * Every field is overwritten on each call, so calling again reloads all texts from ResourceLoader.
   */
  public static void initStrings() {
    // playLabel depends on demo mode, so Control.demoMode must be set before this runs.
    if (Control.demoMode != 0) {
      playLabel = ResourceLoader.getString(570360462);
    } else {
      playLabel = ResourceLoader.getString(570360483);
    }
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
    textJ2 = ResourceLoader.getString(570360444);
    scoreTipText = ResourceLoader.getString(570360354);
    textL2 = ResourceLoader.getString(570360427);
    textM2 = ResourceLoader.getString(570360478);
    textN2 = ResourceLoader.getString(570360366);
    textO2 = ResourceLoader.getString(570360435);
    textP2 = ResourceLoader.getString(570360404);
    textQ2 = ResourceLoader.getString(570360423);
    textR2 = ResourceLoader.getString(570360346);
    textS2 = ResourceLoader.getString(570360460);
    textT2 = ResourceLoader.getString(570360429);
    textU2 = ResourceLoader.getString(570360371);
    textV2 = ResourceLoader.getString(570360482);
    textW2 = ResourceLoader.getString(570360396);
    textX2 = ResourceLoader.getString(570360447);
    textY2 = ResourceLoader.getString(570360498);
    textZ2 = ResourceLoader.getString(570360347);
    textAa = ResourceLoader.getString(570360392);
    scoreTipTitle = ResourceLoader.getString(570360452);
    textAc = ResourceLoader.getString(570360451);
    textAd = ResourceLoader.getString(570360339);
    textAe = ResourceLoader.getString(570360386);
    textAf = ResourceLoader.getString(570360413);
    textAg = ResourceLoader.getString(570360437);
    textAh = ResourceLoader.getString(570360369);
    textAi = ResourceLoader.getString(570360433);
    textAj = ResourceLoader.getString(570360438);
    phaseTipTitle = ResourceLoader.getString(570360441);
    textAl = ResourceLoader.getString(570360434);
    textAm = ResourceLoader.getString(570360380);
    textAn = ResourceLoader.getString(570360459);
    textAo = ResourceLoader.getString(570360477);
    textAp = ResourceLoader.getString(570360357);
    textAq = ResourceLoader.getString(570360471);
    textAr = ResourceLoader.getString(570360342);
    // The 31 entries use consecutive ids, so rankEntries[i] comes from base id plus i; changing
    // the array size shifts which ids are read.
    for (int i = 0; i < 31; i++) {
      rankEntries[i] = ResourceLoader.getString(i + 570360245);
    }
    levelReachedText = ResourceLoader.getString(570360244);
    phaseTipText = ResourceLoader.getString(570360464);
    scoreLabel = ResourceLoader.getString(570360446);
    timeLabel = ResourceLoader.getString(570360494);
    bestTimeLabel = ResourceLoader.getString(570360411);
    pointsLabel = ResourceLoader.getString(570360430);
    firstStatLabel = ResourceLoader.getString(570360496);
    secondStatLabel = ResourceLoader.getString(570360493);
    thirdStatLabel = ResourceLoader.getString(570360415);
  }
}
