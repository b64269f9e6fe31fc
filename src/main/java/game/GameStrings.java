package game;

public final class GameStrings {
  
  public static String textA, textB, textC;
  public static String textD, textE, textF, textG, textH, textI, textJ, textK;
  public static String textL, textM, textN, textO, textP, textQ, textR, textS;
  public static String textT, textU, textV, textW, textX, textY3, textZ;
  public static String textA2, textB2, textC2, textD2, textE2, textF2, textG2, textH2;
  public static String textI2, textJ2, textK2, textL2, textM2, textN2, textO2, textP2;
  public static String textQ2, textR2, textS2, textT2, textU2, textV2, textW2, textX2;
  public static String textY2, textZ2, textAa, textAb, textAc, textAd, textAe, textAf;
  public static String textAg, textAh, textAi, textAj, textAk, textAl, textAm, textAn;
  public static String textAo, textAp, textAq, textAr;
  public static String textAs, textAt, textAu, textAv, textAw, textAx, textAy, textAz2, textAA;
  public static String[] textArrayA4 = new String[31];
  public static char[] charsA3, charsB3, charsC2, charsG2, charsD3, charsE3, charsF3;
  public static char[] charsH2, charsI2, charsJ3, charsK3, charsL2, charsM2;
  
  /**
   * Loads the few strings needed before the full set; call before anything reads textA, textB,
   * textC or charsA3.
   */
  public static void initCoreStrings() {
    textA = Config.getString(570360425);
    textB = Config.getString(570360401);
    textC = Config.getString(570360379);
    // Stored as a char array so it can be drawn without a String conversion each frame.
    charsA3 = Config.getString(570360370).toCharArray();
  }
  
  /**
   * Every field is overwritten on each call, so calling again reloads all texts from Config.
   */
  public static void initStrings() {
    // textD depends on demo mode, so Control.demoMode must be set before this runs.
    if (Control.demoMode != 0) {
      textD = Config.getString(570360462);
    } else {
      textD = Config.getString(570360483);
    }
    textE = Config.getString(570360242);
    textF = Config.getString(570360349);
    textG = Config.getString(570360474);
    textH = Config.getString(570360341);
    textI = Config.getString(570360345);
    textJ = Config.getString(570360400);
    textK = Config.getString(570360388);
    textL = Config.getString(570360239);
    textM = Config.getString(570360240);
    textN = Config.getString(570360241);
    textO = Config.getString(570360243);
    textP = Config.getString(570360436);
    textQ = Config.getString(570360352);
    textR = Config.getString(570360448);
    textS = Config.getString(570360382);
    textT = Config.getString(570360385);
    textU = Config.getString(570360361);
    textV = Config.getString(570360472);
    textW = Config.getString(570360487);
    textX = Config.getString(570360374);
    textY3 = Config.getString(570360418);
    textZ = Config.getString(570360377);
    textA2 = Config.getString(570360479);
    textB2 = Config.getString(570360362);
    textC2 = Config.getString(570360351);
    textD2 = Config.getString(570360431);
    textE2 = Config.getString(570360397);
    textF2 = Config.getString(570360363);
    textG2 = Config.getString(570360412);
    textH2 = Config.getString(570360395);
    charsB3 = Config.getString(570360376).toCharArray();
    charsC2 = Config.getString(570360497).toCharArray();
    charsG2 = Config.getString(570360455).toCharArray();
    charsD3 = Config.getString(570360358).toCharArray();
    charsE3 = Config.getString(570360383).toCharArray();
    charsF3 = Config.getString(570360367).toCharArray();
    textI2 = Config.getString(570360391);
    charsH2 = Config.getString(570360398).toCharArray();
    charsI2 = Config.getString(570360442).toCharArray();
    charsJ3 = Config.getString(570360387).toCharArray();
    charsK3 = Config.getString(570360360).toCharArray();
    charsL2 = Config.getString(570360410).toCharArray();
    charsM2 = Config.getString(570360405).toCharArray();
    textJ2 = Config.getString(570360444);
    textK2 = Config.getString(570360354);
    textL2 = Config.getString(570360427);
    textM2 = Config.getString(570360478);
    textN2 = Config.getString(570360366);
    textO2 = Config.getString(570360435);
    textP2 = Config.getString(570360404);
    textQ2 = Config.getString(570360423);
    textR2 = Config.getString(570360346);
    textS2 = Config.getString(570360460);
    textT2 = Config.getString(570360429);
    textU2 = Config.getString(570360371);
    textV2 = Config.getString(570360482);
    textW2 = Config.getString(570360396);
    textX2 = Config.getString(570360447);
    textY2 = Config.getString(570360498);
    textZ2 = Config.getString(570360347);
    textAa = Config.getString(570360392);
    textAb = Config.getString(570360452);
    textAc = Config.getString(570360451);
    textAd = Config.getString(570360339);
    textAe = Config.getString(570360386);
    textAf = Config.getString(570360413);
    textAg = Config.getString(570360437);
    textAh = Config.getString(570360369);
    textAi = Config.getString(570360433);
    textAj = Config.getString(570360438);
    textAk = Config.getString(570360441);
    textAl = Config.getString(570360434);
    textAm = Config.getString(570360380);
    textAn = Config.getString(570360459);
    textAo = Config.getString(570360477);
    textAp = Config.getString(570360357);
    textAq = Config.getString(570360471);
    textAr = Config.getString(570360342);
    // The 31 entries use consecutive ids, so textArrayA4[i] comes from base id plus i; changing
    // the array size shifts which ids are read.
    for (int i = 0; i < 31; i++) {
      textArrayA4[i] = Config.getString(i + 570360245);
    }
    textAs = Config.getString(570360244);
    textAt = Config.getString(570360464);
    textAu = Config.getString(570360446);
    textAv = Config.getString(570360494);
    textAw = Config.getString(570360411);
    textAx = Config.getString(570360430);
    textAy = Config.getString(570360496);
    textAz2 = Config.getString(570360493);
    textAA = Config.getString(570360415);
  }
}
