/*
 * Keeps player progress in static fields: the furthest level reached, six unlock flags, eighteen
 * tip-shown flags, and 114 per-level slots of three ints. These are loaded from record store 1 and
 * written back whole. Slots are grouped by mode starting at mode * 30: modes 0 to 2 hold 30 levels
 * each (slots 0-89), and mode 3 holds the last 24 (slots 90-113). In each slot, x is 0 for a
 * locked level and 1 for an opened one, and unlockNext never overwrites a value of 2. load must
 * run before any other method, since it creates slots.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class SaveGame {
    // global vars
    public static int       levelsReached = 0;     // count levels completed
    public static boolean[] unlocked    = new boolean[6];
    public static boolean   howToPlayTipShown = false,
                            shooterSpotsTipShown = false,
                            aimingTipShown = false,
                            stopTipShown = false,
                            wallsTipShown = false,
                            fastShotsTipShown = false,
                            targetsTipShown = false,
                            reverseTipShown = false,
                            swapTipShown = false,
                            poppingShotsTipShown = false,
                            bonusTimeTipShown = false,
                            bombTipShown = false,
                            turnAroundTipShown = false,
                            burstTipShown = false,
                            portalsTipShown = false,
                            chainsTipShown = false,
                            colourBlastTipShown = false,
                            survivalTipShown = false;

    // slot states
    public static IntTriple[]    slots        = null;

    /**
     * Each entry covers one of the first 30 slots and is read at idx+1 by unlockNext. A value of
     * -1 means no link; any other value is added to 90 to give a slot in mode 3.
     */
    private static final byte[] SLOT_NEXT = { 0, 1, 2, 3, -1,
                                              4, 5, 6, 7, -1,
                                              8, 9, 10, 11, -1,
                                              12, 13, 14, 15, -1,
                                              16, 17, 18, 19, -1,
                                              20, 21, 22, -1,
                                              23 };

    /**
     * unlockNext clears this to null on every call and sets it to the level-reached text only when
     * levelsReached grows.
     */
    public static String message = null;


    public static void load() {
        int i=0;

        // Only the first call reads anything; once slots exists, later calls return without
        // reloading.
        if( slots==null ) {
            slots = new IntTriple[ 114 ];
            for( i=0; i<slots.length; i++ )   slots[i] = new IntTriple();
            if( RecordStoreUtil.hasStore(1) ) {
                if( RecordStoreUtil.hasStore(1) ) {
                    try {
                        byte[] buff = RecordStoreUtil.readRecord(1, 1);
                        ByteArrayInputStream bIn = new ByteArrayInputStream(buff);
                        DataInputStream in = new DataInputStream(bIn);

                        // Fields are read in exactly the order save writes them, so adding or
                        // moving a field means changing both methods, and older records would then
                        // misread. The zero padding after the slots is never read.
                        levelsReached = in.readInt();
                        for(i=0; i<unlocked.length; i++)   unlocked[i] = in.readBoolean();
                        howToPlayTipShown = in.readBoolean();
                        shooterSpotsTipShown = in.readBoolean();
                        aimingTipShown = in.readBoolean();
                        stopTipShown = in.readBoolean();
                        wallsTipShown = in.readBoolean();
                        fastShotsTipShown = in.readBoolean();
                        targetsTipShown = in.readBoolean();
                        reverseTipShown = in.readBoolean();
                        swapTipShown = in.readBoolean();
                        poppingShotsTipShown = in.readBoolean();
                        bonusTimeTipShown = in.readBoolean();
                        bombTipShown = in.readBoolean();
                        turnAroundTipShown = in.readBoolean();
                        burstTipShown = in.readBoolean();
                        portalsTipShown = in.readBoolean();
                        chainsTipShown = in.readBoolean();
                        colourBlastTipShown = in.readBoolean();
                        survivalTipShown = in.readBoolean();
                        for(i=0; i<slots.length; i++) {
                            slots[i].x = in.readInt();
                            slots[i].y = in.readInt();
                            slots[i].z = in.readInt();
                        }
                    } catch(IOException e) {
                        System.out.println(e);
                        // clear corrupted data
                        RecordStoreUtil.deleteStore(1);
                        throw new RuntimeException("SaveGameMgr:  Could not load game");
                    }
                }
                return;
            }
            // doesn't have the saved game rstore
            reset();
        }
    }

    public static void reset() {
        // slots must already exist; load allocates it before calling here.
        int i = 0;
        levelsReached = 0;
        for(i=0; i<slots.length; i++) {
            slots[i].x = 0;
            slots[i].y = 0;
            slots[i].z = 0;
        }
        // make the first level of modes 0 and 3 playable
        slots[ 0 ].x = 1;
        slots[ 90 ].x = 1;
        for(i=0; i<unlocked.length; i++)    unlocked[i] = false;

        howToPlayTipShown = false;
        shooterSpotsTipShown = false;
        aimingTipShown = false;
        stopTipShown = false;
        wallsTipShown = false;
        fastShotsTipShown = false;
        targetsTipShown = false;
        reverseTipShown = false;
        swapTipShown = false;
        poppingShotsTipShown = false;
        bonusTimeTipShown = false;
        bombTipShown = false;
        turnAroundTipShown = false;
        burstTipShown = false;
        portalsTipShown = false;
        chainsTipShown = false;
        colourBlastTipShown = false;
        survivalTipShown = false;
    }


    /**
     * determine the last unlocked level of a given mode.
     * @param mode the mode to select the levels for
     * @return index of the last unlocked level within the mode,  or -1 if none
     */
    public static int countUnlocked(int mode) {
        int result = 0;
        int last = 0;  // mode 3 only has 24 levels
        int idx = mode * 30;
        last = idx + ( (mode==3) ? 24 : 30 ) - 1;
        result = idx;
        // Scans from the mode's first slot to its last, stops at the first locked one and returns
        // the slot before it. For example, mode 1 with slots 30-32 open and 33 locked gives 33 - 1
        // - 30 = 2. A locked first slot gives -1, and a fully open mode gives 29 (23 for mode 3).
        while( idx<=last ) {
            result = idx;
            if( slots[idx].x==0 )    {
                result--;
                break;
            }
            idx++;
        }
        result = result - (mode * 30);
        return result;
    }

    /**
     * determine if the first level of the given mode is unlocked
     * @param mode the mode
     * @return true if the first level of the mode is unlocked
     */
    public static boolean isModeOpen(int mode) {
        return slots[ mode * 30 ].x != 0;
    }

    public static void recordMax(int i, int value) {
        slots[i].y = Math.max(slots[i].y, value);
    }

    public static void recordMin(int i, int value) {
        // A z of 0 means no value yet, so the first result is stored as given. After that, mode 3
        // keeps the larger value and every other mode keeps the smaller. The choice follows the
        // global Screen.mode, not the slot's own mode.
        if( slots[i].z == 0 ) {
            slots[i].z = value;
        } else if( Screen.mode != 3 ) {
            slots[i].z = Math.min(slots[i].z, value);
        } else {
            slots[i].z = Math.max(slots[i].z, value);
        }
    }


    public static void unlockNext(int idx, int state) {
        // A level already at 2 keeps that value; any other state is replaced, even by a lower one.
        if( slots[idx].x!=2 ) {
            slots[ idx ].x = state;
        }
        message = null;
        // Only the first 30 levels advance levelsReached. The message is set only when it grows.
        if( idx>=levelsReached && idx < 30 ) {
            int prev = levelsReached;
            // For example, with levelsReached at 3, finishing idx 4 sets it to 5 and the message
            // shows 5. Finishing idx 1 changes neither.
            levelsReached = idx+1;
            if( prev < levelsReached )  message = Strings.replaceAll(GameStrings.levelReachedText, "**", Integer.toString(levelsReached));
        }

        // make the following level visible,  unless it is already completed
        if( idx < slots.length - 24 -1 && slots[idx+1].x!=2 ) {
            slots[idx+1].x = 1;
        }
        // make the linked level among the last 24 slots visible, unless it is already completed
        if( idx < SLOT_NEXT.length-1 ) {
            byte offset = SLOT_NEXT[idx+1];
            if( offset!=-1 ) {
                int target = offset + (slots.length - 24);
                if( slots[ target ].x!=2 ) {
                    slots[ target ].x = 1;
                }
            }
        }
    }


    public static boolean save() {
        int i=0;
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bOut);
        try {
            out.writeInt(levelsReached);
            for(i=0; i<unlocked.length; i++)   out.writeBoolean(unlocked[i]);
            out.writeBoolean(howToPlayTipShown);
            out.writeBoolean(shooterSpotsTipShown);
            out.writeBoolean(aimingTipShown);
            out.writeBoolean(stopTipShown);
            out.writeBoolean(wallsTipShown);
            out.writeBoolean(fastShotsTipShown);
            out.writeBoolean(targetsTipShown);
            out.writeBoolean(reverseTipShown);
            out.writeBoolean(swapTipShown);
            out.writeBoolean(poppingShotsTipShown);
            out.writeBoolean(bonusTimeTipShown);
            out.writeBoolean(bombTipShown);
            out.writeBoolean(turnAroundTipShown);
            out.writeBoolean(burstTipShown);
            out.writeBoolean(portalsTipShown);
            out.writeBoolean(chainsTipShown);
            out.writeBoolean(colourBlastTipShown);
            out.writeBoolean(survivalTipShown);
            for(i=0; i<slots.length; i++) {
                out.writeInt(slots[i].x);
                out.writeInt(slots[i].y);
                out.writeInt(slots[i].z);
            }
            // The payload is 4 + 6 + 18 + 114 * 12 = 1396 bytes, so 140 zero bytes pad it to 1536.
            // A payload already on a boundary would get a full 512 more.
            i = 512 - (bOut.size() % 512);
            // pad to a 512 byte boundary
            while( i-- > 0 )   bOut.write(0);
            bOut.close();

        } catch(IOException e) {
            System.out.println(e);
            throw new RuntimeException("SaveGameMgr:  Could not save game");
        }
        // The result is whatever writeRecord reports; only a failure while building the bytes
        // throws.
        return RecordStoreUtil.writeRecord(1, 1, bOut.toByteArray());
    }

}
