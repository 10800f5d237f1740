package com.braviro.android;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

/**
 * Represents a flower.
 */
public class AndroidFlower implements Comparable<AndroidFlower> {
    public static NumberFormat FORMATTER = new DecimalFormat("#,###,##0.00");
    public static NumberFormat FORMATTER_4decimals = new DecimalFormat("#,###,##0.0000");
    public static NumberFormat FORMATTER_FORCED_BILLIONS = new DecimalFormat("000,000,000.0000");
    public static NumberFormat FORMATTER_FORCED_BILLIONS_NO_DECIMALS = new DecimalFormat("000,000,000");
    public static NumberFormat FORMATTER_NO_DECIMALS = new DecimalFormat("#,###,###");

            /**
             * The DEFAULT_ values and the GALAXY_ set further down are reference values. passTime
             * reads only the mutable multipliers below, which main reassigns from the GALAXY_ set.
             */
            public static int DEFAULT_WATER_BONUS_MULTIPLIER = 2;

            public static int DEFAULT_FERTILIZER_MULTIPLIER = 3;

            public static int DEFAULT_FERTILIZER_SUPER_MULTIPLIER = 5;

            public static int DEFAULT_WARP_SPEED_MULTIPLIER = 30;

            public static int DEFAULT_GIGA_FERTILIZER_MULTIPLIER = 4;

            
            public static int GALAXY_BONUS_WATER_MULTIPLIER = 5;

            
            public static int GALAXY_BONUS_FERTILIZER_MULTIPLIER = 6;

            
            public static int GALAXY_BONUS_SUPER_FERTILIZER_MULTIPLIER = 8;

            
            public static int GALAXY_BONUS_WARP_MULTIPLIER = 100;

            
            public static int GALAXY_BONUS_GIGA_MULTIPLIER = 5;

    
            static public boolean GALAXY_MULTIPLIERS_IN_EFFECT = false;

            // multipliers used by passTime
            public static int FERTILIZER_MULTIPLIER = 3;
            /**
             * These are static and shared by every flower. passTime reads them on every pass, so a
             * change applies to all flowers from the next pass.
             */
            public static int FERTILIZER_SUPER_MULTIPLIER = 5;
            public static int WATER_BONUS_MULTIPLIER = 2;
            public static int GIGA_FERTILIZER_MULTIPLIER = 3;
            public static int WARP_SPEED_MULTIPLIER = 30;



    // some contants
    /** 12 hours, in ms */
    static public final long SUN_LENGTH_MS = 43200000L;
    /** 36 hours, in ms */
    static public final long NO_SHRINK_NIGHT_LENGTH_MS = 129600000L;


    /**
     * 30 minutes: the first half hour after a 4-hour watering grows at WATER_BONUS_MULTIPLIER.
     */
    static public final long WATER_BONUS_LENGTH_MS = 1800000L;
    /** 4 hours, in ms */
    static public final long WATER_LENGTH_MS = 14400000L;
    /**
     * 24 hours, the longest a single pass in passTime may run.
     */
    static public final long MAX_MILLIS = 86400000L;
    /**
     * Rates are in 1/10,000,000 cm per ms. Growth of 5 per ms is 18,000,000 units, or 1.8 cm, per
     * hour. Sun shrink of 2 is 0.72 cm per hour and night shrink of 1 is 0.36.
     */
    static public final int SUN_SHRINK_CM10M_PER_MS = 2;
    static public final int NIGHT_SHRINK_CM10M_PER_MS = 1;
    static public final int GROWTH_CM10M_PER_MS = 5;
    /**
     * 24 hours after _lCreatedStamp, checked by canBeAttacked.
     */
    static public final long NOOB_IMMUNITY_LENGTH_MS = 86400000L;
    /**
     * One billion cm is 1e16 units. A long tops out near 9.22e18 units, about 922 billion cm, so
     * whole billions are kept in the ITEM_BILLIONS count instead.
     */
    static public final long ONE_BILLION_10M = 10000000000000000L;  // 1 billion cm.
    static public final long TWO_BILLION_10M = ONE_BILLION_10M * 2;
    static public final long TEN_BILLION_10M = ONE_BILLION_10M * 10;

    // attack immunity after a server restart (half a day)
   static public final long SERVER_RESTART_IMMUNITY_LENGTH_MS = 43200000L;

    /**
     * 0 when the last pass held height, -1 when it shrank, otherwise the product of growth
     * multipliers. Reset at the start of every pass.
     */
    public int _lastGrowthMultiplier = 0; // the multiplier applied during the last growth step
    public int _lastGrowthSpeed10mPerMs = 0; // the last growth speed in cm10m per ms.

    // === shields =====
   static public final long DEFAULT_SHIELD_REGENERATION_10M_PER_Hr = 40000000L;
   /**
    * Max shield is in whole units, while strength and regeneration are stored × 10,000,000. A full
    * 25 is 250,000,000, and the default regeneration of 40,000,000 is 4 units per hour.
    */
   static public final int DEFAULT_SHIELD_MAX = 25;

    public boolean _bSaved = false;

    // SHOP ITEMS:
    public final static int ITEM_AUTO_WATER = 0;
    /**
     * ITEM_ indices address both _itemCounts and ITEM_DESCRIPTIONS. Counts are streamed in index
     * order, so indices must stay stable. Fertilizer, super fertilizer and auto-water count
     * sunsets; warp and giga fertilizer count milliseconds; ITEM_BILLIONS counts whole billions of
     * cm.
     */
    public final static int ITEM_FERTILIZER = 1;
    public final static int ITEM_NO_ADS = 2;
    public final static int ITEM_NEVER_SHRINK = 3;
    public final static int ITEM_SUN_DOWN = 4;
    public final static int ITEM_WARP_SPEED = 5;
    public final static int ITEM_SUPER_FERTILIZER = 6;
    public final static int ITEM_SOIL_UPGRADES = 7;
    public final static int ITEM_GIGA_FERTILIZER = 8;
    public final static int ITEM_BILLIONS = 9;

    // information strings about the items the shop is selling
    public final static String[] ITEM_DESCRIPTIONS = {
        "Auto-Water: soil stays moist until sundown (%87 min)",
        "Fertilizer: 3x growth until sundown",
        "Remove ads",
        "Never shrink: even when dry or after days of neglect.",
        "Put the sun down right away.",
        "Warp Speed: Speed up time for a short period",
        "Super Fertilizer: 5x until sundown. Combine with normal fertilizer for 8x!",
        "Soil upgrades",
        "Giga Fertilizer",
        "billions"
    };

    /**
     * Values index FLOWER_TYPE_NAMES. Streams store the type through writeByte and readByte, so it
     * must fit in a signed byte.
     */
    static public final byte FLOWER_TYPE_TULIP = 0;
    static public final byte FLOWER_TYPE_ROSE = 1;
    static public final byte FLOWER_TYPE_ORCHID = 2;
    static public final byte FLOWER_TYPE_DAISY = 3;
    static public final byte FLOWER_TYPE_DAFFODIL = 4;
    static public final byte FLOWER_TYPE_SUNFLOWER = 5;
    static public final byte FLOWER_TYPE_IRIS = 6;

    static public final String[] FLOWER_TYPE_NAMES = {
                                   "Tulip",
                                   "Rose",
                                    "Orchid",
                                    "Daisy",
                                    "Daffodil",
                                    "Sunflower",
                                    "Iris"
    };

    /**
     * the count of each shop item the player owns.
     */
    public long[] _itemCounts;

    /**
     * the last time this Flower was accessed, in ms. This represents the starting
     * time before the relevant time data are remembered.
     */
    public long _lLastAccessStamp;

    /**
     * the last time this Flower was saved.
     */
    public long _lLastSaveStamp;


    /**
     * the time the flower was created at, in ms.
     */
    public long _lCreatedStamp;

    /**
     * the name of the Flower.
     */
    public String _sPlayerName;

    /**
     * the Player's password to log into their account
     */
    public String _sPassword;

    /**
     * Android UID of the player that owns this flower
     */
    public String _sPlayerUID;

    /**
     * one of the FLOWER_TYPE tiems
     */
    public int _flowerType;

    /**
     * the total amount of time the sun will be up, in ms. A negative value
     * indicates that the sun is already down.
     */
    public long _lSunTimeRemainingMs;

    /**
     * the total amount of milliseconds the water is permitting the flower
     * plant to grow, in ms. A negative value means the soil is dry.
     */
    public long _lWaterTimeRemainingMs;

    /**
     * the height of the plant in units of 1/10,000,000 centimeter, kept in a long
     * so that large values can be held.
     */
     public long _lHeightCm10m;

    public long _lShieldStrength10m;
    public long _lShieldRegeneration10mPerHr;
    public int _iMaxShield;

    public AndroidUser _user;

    // transient (not-to-be-saved) data
    public boolean _bHasPlayedSinceRestart = false;   // used to determine whether this flower has been subjegated to real-time attacks yet following a server restart.

    // ====== combat related items ======
    public boolean _bCombatEnabled = false;
    /**
     * Changes only when setCombatEnabled actually flips the state.
     */
    public long _combatToggleStamp = 0;

    // ACTIVE flower-to... for showing notifications who attacked/who you attacked most recently
    public AndroidFlower _mostRecentTargetFlower = null;
    public AndroidFlower _mostRecentAttackerFlower = null;
    
    // transient field governing whether to show sundown notification
    public boolean _bShowSundown = true;


    // ====== Stars (daily in-game income) ======
    public long _lStarIncomeStamp = 0; // the last time (stamp) stars where gathered
    /**
     * passTime resets this to 0 once the plant stays dry more than 36 hours past sundown.
     */
    public int _iStarStreak = 0;       // the current streak of days using the game and collecting the daily reward

    public int _iIncomeUpgrades = 0;
    /**
     * Point values of purchases. Being a set, the same amount bought twice is recorded once.
     * addPurchase, hasPurchased and getPurchases synchronize on the set itself.
     */
    public HashSet<Integer> _pointPurchases = new HashSet<Integer>();

    // transient field denoting whether the flower needs saved
    public boolean _bChangedSinceSave = false;


    /** private constructor, used when reading a flower from a stream */
    private AndroidFlower() {
        // Sized from ITEM_DESCRIPTIONS so every ITEM_ index has a slot.
        _itemCounts = new long[ITEM_DESCRIPTIONS.length];
        _user = null;
        // 25 whole shield units. A flower loaded from version 1 keeps this value, since that
        // version has no shield fields.
        _lShieldStrength10m = 250000000L; // 25 to start
        _lShieldRegeneration10mPerHr = DEFAULT_SHIELD_REGENERATION_10M_PER_Hr;
        _iMaxShield = DEFAULT_SHIELD_MAX;
    }

    /**
     * Sun and water start at 0, so the flower counts as night and dry until attended. The shield
     * starts as in the private constructor.
     */
    public AndroidFlower(final String sPlayerName, final String sPassword, final long lPlayerId, final long lPlayerPid, final String sPlayerUID, final int flowerType, final AndroidUser user) {
        this();
        _sPlayerName = sPlayerName;
        _sPassword = sPassword;
        _sPlayerUID = sPlayerUID;
        _flowerType = flowerType;
        _lCreatedStamp = System.currentTimeMillis();
        _lLastAccessStamp = _lCreatedStamp;
        _lHeightCm10m = 0;
        _lSunTimeRemainingMs = 0;
        _lWaterTimeRemainingMs = 0;
        _user = user;
        _lLastSaveStamp = _lCreatedStamp;
    }

    /**
     * If the player is younger than NOOB_IMMUNITY_LENGTH_MS, then that sucker can't get attacked.
     *
     * Therefore, in one day from starting to play, the player can start playing defense/offense.
     *
     * If the server has been up for less than SERVER_RESTART_IMMUNITY_LENGTH_MS and the flower
     * hasn't been played since the restart, then the player can't get attacked.
     *
     *
     * @return true if the flower is allowed to be attacked; false if it should not be available to be attacked yet.
     */
    public boolean canBeAttacked(final long lServerUptime) {
        // All three must hold: at least 24 hours since creation; played since the restart or the
        // server up at least 12 hours; and combat enabled. Age uses the current wall clock, while
        // uptime comes from the caller.
        return (
                // no longer protected by noob immunity
                ((System.currentTimeMillis() - _lCreatedStamp) >= NOOB_IMMUNITY_LENGTH_MS)

                   &&

                // ... and if this flower has been played since the server restart
                // OR if the server has been up long enough.
                (_bHasPlayedSinceRestart  || (lServerUptime >= SERVER_RESTART_IMMUNITY_LENGTH_MS))
                   &&

                // and only it if has combat enabled.
                _bCombatEnabled
               );
    }

    /**
     * sets the flower that most recently attacked this flower.
     * you can also call this with a null value, to simply unflag notifications about who attacked this flower last.
     * @param flower
     */
    public void setMostRecentAttacker(AndroidFlower flower) {
        _mostRecentAttackerFlower = flower;
    }


    /**
     * sets the flower this flower most recently attacked.
     * you can also call this with a null value, to simply unflag notifications about who this flower attacked last.
     * @param flower
     */
    public void setMostRecentTarget(AndroidFlower flower) {
        _mostRecentTargetFlower = flower;
    }

    /**
     * Returns the most recent target this flower has attacked.
     * @return the most recent target this flower has attacked.
     */
    public AndroidFlower getMostRecentTargetFlower() {
        return _mostRecentTargetFlower;
    }

    /**
     * gets the most recent attacker of this flower.
     */
    public AndroidFlower getMostRecentAttackerFlower() {
        return _mostRecentAttackerFlower;
    }

    /**
     * Adds a signed amount and clamps to 0..max × 10,000,000. With max 25, adding 300,000,000 to 0
     * gives 250,000,000.
     */
    public long affectShield(final long lAmount10m) {
        _lShieldStrength10m += lAmount10m;
        _lShieldStrength10m = Math.max(_lShieldStrength10m, 0);
        _lShieldStrength10m = Math.min(_lShieldStrength10m, (_iMaxShield * 10000000L));

        return _lShieldStrength10m;
    }

    public void forceShieldToMax() {
        _lShieldStrength10m = _iMaxShield * 10000000L;
    }

    /**
     * Never goes below DEFAULT_SHIELD_MAX, and a delta of 0 just applies that floor. Current
     * strength is not lowered to match a smaller max.
     */
    public int changeMaxShield(final int iAmount) {
        _iMaxShield += iAmount;
        _iMaxShield = Math.max(DEFAULT_SHIELD_MAX, _iMaxShield);

        return _iMaxShield;
    }

    /**
     * Never goes below DEFAULT_SHIELD_REGENERATION_10M_PER_Hr, which is 4 shield units per hour.
     */
    public long changeShieldRegeneration10mPerHr(final long lAmount) {
        _lShieldRegeneration10mPerHr += lAmount;
        _lShieldRegeneration10mPerHr = Math.max(DEFAULT_SHIELD_REGENERATION_10M_PER_Hr, _lShieldRegeneration10mPerHr);

        return _lShieldRegeneration10mPerHr;
    }

    public long getShieldStrength10m() {
        return _lShieldStrength10m;
    }

    public int getMaxShield() {
        return _iMaxShield;
    }

    public long getShieldRegereationRate10mPerHr() {
        return _lShieldRegeneration10mPerHr;
    }

    public boolean isCombatEnabled() {
        return _bCombatEnabled;
    }
    public long getCombatToggleStamp() {
        return _combatToggleStamp;
    }
    public void setCombatEnabled(boolean b) {
        // if the state is changing.
        if(b != _bCombatEnabled)
            _combatToggleStamp = System.currentTimeMillis(); // mark when the change occured

        _bCombatEnabled = b;
    }

    /**
     * Reads a version number, then that version's fields. A non-null flower is filled in place,
     * and any field its version lacks keeps the value the flower already had. A null flower starts
     * from the private constructor's defaults. Version -1, written for a mangled flower, yields
     * null; any other unknown version throws.
     */
    public static AndroidFlower GetFlowerFromStream(final DataInputStream dataIn, AndroidFlower flower) throws Exception {
        AndroidFlower flowerReturn = null;

        final int version = dataIn.readInt();

        switch(version) {
        case -1:
            flowerReturn = null;
            break;

        case 1:
            flowerReturn = getFlowerFromV1Stream(dataIn, flower);
            break;
        case 2:
            flowerReturn = getFlowerFromV2Stream(dataIn, flower);
            break;
        case 3:
            flowerReturn = getFlowerFromV3Stream(dataIn, flower);
            break;
        case 4:
            flowerReturn = getFlowerFromV4Stream(dataIn, flower);
            break;
        case 5:
            flowerReturn = getFlowerFromV5Stream(dataIn, flower);
            break;
        case 6:
            flowerReturn = getFlowerFromV6Stream(dataIn, flower);
            break;
        case 7:
            flowerReturn = getFlowerFromV7Stream(dataIn, flower);
            break;
        case 8:
            flowerReturn = getFlowerFromV8Stream(dataIn, flower);
            break;
        default:
            // rats - unknown version....
            throw new Exception("Unknown flower version(" + version + ")");
        }

        return flowerReturn;
    }

    /**
     * Version 1 holds identity, stamps, height, sun, water and int item counts. Item slots past
     * iNumItems keep their prior values. A stream with more items than ITEM_DESCRIPTIONS.length
     * fails with ArrayIndexOutOfBoundsException.
     */
    private static AndroidFlower getFlowerFromV1Stream(final DataInputStream dataIn, AndroidFlower flower) throws Exception {
        if(flower == null)
            flower = new AndroidFlower();

       flower._sPlayerName = dataIn.readUTF();
       flower._sPassword = dataIn.readUTF();
       flower._sPlayerUID = dataIn.readUTF();
       flower._flowerType = dataIn.readByte();
       flower._lCreatedStamp = dataIn.readLong();
       flower._lLastAccessStamp = dataIn.readLong();
       flower._lHeightCm10m = dataIn.readLong();
       flower._lSunTimeRemainingMs = dataIn.readLong();
       flower._lWaterTimeRemainingMs = dataIn.readLong();

       final int iNumItems = dataIn.readInt();

       for(int i=0; i<iNumItems; i++) {
           flower._itemCounts[i] = dataIn.readInt();
       }

       // Every load rewrites angle brackets in the name to braces, matching what
       // putFlowerIntoStream does before writing.
       flower._sPlayerName = flower._sPlayerName.replaceAll("<", "{");
       flower._sPlayerName = flower._sPlayerName.replaceAll(">", "}");

       // flags & new stuff
       flower.changeShieldRegeneration10mPerHr(0);
       flower.changeMaxShield(0);

       return flower;
    }

    /**
     * Version 2 adds max shield, regeneration and shield strength after the items. Strength is
     * taken as read and is not clamped to the max.
     */
    static private AndroidFlower getFlowerFromV2Stream(final DataInputStream dataIn, AndroidFlower flower) throws Exception {
        if(flower == null)
            flower = new AndroidFlower();

       flower._sPlayerName = dataIn.readUTF();
       flower._sPassword = dataIn.readUTF();
       flower._sPlayerUID = dataIn.readUTF();
       flower._flowerType = dataIn.readByte();
       flower._lCreatedStamp = dataIn.readLong();
       flower._lLastAccessStamp = dataIn.readLong();
       flower._lHeightCm10m = dataIn.readLong();
       flower._lSunTimeRemainingMs = dataIn.readLong();
       flower._lWaterTimeRemainingMs = dataIn.readLong();

       final int iNumItems = dataIn.readInt();

       for(int i=0; i<iNumItems; i++) {
           flower._itemCounts[i] = dataIn.readInt();
       }

       flower._sPlayerName = flower._sPlayerName.replaceAll("<", "{");
       flower._sPlayerName = flower._sPlayerName.replaceAll(">", "}");

       // flags & new stuff....
       flower._iMaxShield = dataIn.readInt();
       flower._lShieldRegeneration10mPerHr = dataIn.readLong();
       flower._lShieldStrength10m = dataIn.readLong();

       flower.changeShieldRegeneration10mPerHr(0);
       flower.changeMaxShield(0);

       return flower;
    }

    static private AndroidFlower getFlowerFromV3Stream(final DataInputStream dataIn, AndroidFlower flower) throws Exception {
        if(flower == null)
            flower = new AndroidFlower();

       flower._sPlayerName = dataIn.readUTF();
       flower._sPassword = dataIn.readUTF();
       flower._sPlayerUID = dataIn.readUTF();
       flower._flowerType = dataIn.readByte();
       flower._lCreatedStamp = dataIn.readLong();
       flower._lLastAccessStamp = dataIn.readLong();
       flower._lHeightCm10m = dataIn.readLong();
       flower._lSunTimeRemainingMs = dataIn.readLong();
       flower._lWaterTimeRemainingMs = dataIn.readLong();

       final int iNumItems = dataIn.readInt();

       for(int i=0; i<iNumItems; i++) {
           flower._itemCounts[i] = dataIn.readInt();
       }

       flower._sPlayerName = flower._sPlayerName.replaceAll("<", "{");
       flower._sPlayerName = flower._sPlayerName.replaceAll(">", "}");

       // flags & new stuff....
       flower._iMaxShield = dataIn.readInt();
       flower._lShieldRegeneration10mPerHr = dataIn.readLong();
       flower._lShieldStrength10m = dataIn.readLong();

       flower.changeShieldRegeneration10mPerHr(0);

       flower.changeMaxShield(0);
       // Version 3 adds the combat flag. It carries no star income stamp, so that stamp is set to
       // the last access stamp.
       flower._bCombatEnabled = dataIn.readBoolean();

       flower._lStarIncomeStamp = flower._lLastAccessStamp;

       return flower;
    }

    /**
     * Version 4 adds the star income stamp and streak.
     */
    static private AndroidFlower getFlowerFromV4Stream(final DataInputStream dataIn, AndroidFlower flower) throws Exception {
        if(flower == null)
            flower = new AndroidFlower();

       flower._sPlayerName = dataIn.readUTF();
       flower._sPassword = dataIn.readUTF();
       flower._sPlayerUID = dataIn.readUTF();
       flower._flowerType = dataIn.readByte();
       flower._lCreatedStamp = dataIn.readLong();
       flower._lLastAccessStamp = dataIn.readLong();
       flower._lHeightCm10m = dataIn.readLong();
       flower._lSunTimeRemainingMs = dataIn.readLong();
       flower._lWaterTimeRemainingMs = dataIn.readLong();

       final int iNumItems = dataIn.readInt();

       for(int i=0; i<iNumItems; i++) {
           flower._itemCounts[i] = dataIn.readInt();
       }

       flower._sPlayerName = flower._sPlayerName.replaceAll("<", "{");
       flower._sPlayerName = flower._sPlayerName.replaceAll(">", "}");

       // flags & new stuff....
       flower._iMaxShield = dataIn.readInt();
       flower._lShieldRegeneration10mPerHr = dataIn.readLong();
       flower._lShieldStrength10m = dataIn.readLong();

       flower.changeShieldRegeneration10mPerHr(0);

       flower.changeMaxShield(0);
       flower._bCombatEnabled = dataIn.readBoolean();

       // new daily income stuff
       flower._lStarIncomeStamp = dataIn.readLong();
       flower._iStarStreak = dataIn.readInt();

       return flower;
    }

    /**
     * Version 5 adds income upgrades.
     */
    static private AndroidFlower getFlowerFromV5Stream(final DataInputStream dataIn, AndroidFlower flower) throws Exception {
        if(flower == null)
            flower = new AndroidFlower();

       flower._sPlayerName = dataIn.readUTF();
       flower._sPassword = dataIn.readUTF();
       flower._sPlayerUID = dataIn.readUTF();
       flower._flowerType = dataIn.readByte();
       flower._lCreatedStamp = dataIn.readLong();
       flower._lLastAccessStamp = dataIn.readLong();
       flower._lHeightCm10m = dataIn.readLong();
       flower._lSunTimeRemainingMs = dataIn.readLong();
       flower._lWaterTimeRemainingMs = dataIn.readLong();

       final int iNumItems = dataIn.readInt();

       for(int i=0; i<iNumItems; i++) {
           flower._itemCounts[i] = dataIn.readInt();
       }

       flower._sPlayerName = flower._sPlayerName.replaceAll("<", "{");
       flower._sPlayerName = flower._sPlayerName.replaceAll(">", "}");

       // flags & new stuff....
       flower._iMaxShield = dataIn.readInt();
       flower._lShieldRegeneration10mPerHr = dataIn.readLong();
       flower._lShieldStrength10m = dataIn.readLong();

       flower.changeShieldRegeneration10mPerHr(0);

       flower.changeMaxShield(0);
       flower._bCombatEnabled = dataIn.readBoolean();

       // new daily income stuff
       flower._lStarIncomeStamp = dataIn.readLong();
       flower._iStarStreak = dataIn.readInt();
       flower._iIncomeUpgrades = dataIn.readInt();

       return flower;
    }

    /**
     * Version 6 adds point purchases as a count followed by that many ints. They are added to the
     * existing set, so a reused flower keeps purchases it already held, and duplicate values
     * collapse.
     */
    static private AndroidFlower getFlowerFromV6Stream(final DataInputStream dataIn, AndroidFlower flower) throws Exception {
        if(flower == null)
            flower = new AndroidFlower();

       flower._sPlayerName = dataIn.readUTF();
       flower._sPassword = dataIn.readUTF();
       flower._sPlayerUID = dataIn.readUTF();
       flower._flowerType = dataIn.readByte();
       flower._lCreatedStamp = dataIn.readLong();
       flower._lLastAccessStamp = dataIn.readLong();
       flower._lHeightCm10m = dataIn.readLong();
       flower._lSunTimeRemainingMs = dataIn.readLong();
       flower._lWaterTimeRemainingMs = dataIn.readLong();

       final int iNumItems = dataIn.readInt();

       for(int i=0; i<iNumItems; i++) {
           flower._itemCounts[i] = dataIn.readInt();
       }

       flower._sPlayerName = flower._sPlayerName.replaceAll("<", "{");
       flower._sPlayerName = flower._sPlayerName.replaceAll(">", "}");

       // flags & new stuff....
       flower._iMaxShield = dataIn.readInt();
       flower._lShieldRegeneration10mPerHr = dataIn.readLong();
       flower._lShieldStrength10m = dataIn.readLong();

       flower.changeShieldRegeneration10mPerHr(0);

       flower.changeMaxShield(0);
       flower._bCombatEnabled = dataIn.readBoolean();

       // new daily income stuff
       flower._lStarIncomeStamp = dataIn.readLong();
       flower._iStarStreak = dataIn.readInt();
       flower._iIncomeUpgrades = dataIn.readInt();
       
       int iPurchases = dataIn.readInt();
       
       for(int i=0; i<iPurchases; i++) {
           int iNumPointsThisPurchase = dataIn.readInt();
           
           flower._pointPurchases.add(iNumPointsThisPurchase);
       }

       return flower;
    }

    /**
     * Version 7 is version 6 with item counts stored as longs.
     */
    static private AndroidFlower getFlowerFromV7Stream(final DataInputStream dataIn, AndroidFlower flower) throws Exception {
        if(flower == null)
            flower = new AndroidFlower();

       flower._sPlayerName = dataIn.readUTF();
       flower._sPassword = dataIn.readUTF();
       flower._sPlayerUID = dataIn.readUTF();
       flower._flowerType = dataIn.readByte();
       flower._lCreatedStamp = dataIn.readLong();
       flower._lLastAccessStamp = dataIn.readLong();
       flower._lHeightCm10m = dataIn.readLong();
       flower._lSunTimeRemainingMs = dataIn.readLong();
       flower._lWaterTimeRemainingMs = dataIn.readLong();

       final int iNumItems = dataIn.readInt();

       for(int i=0; i<iNumItems; i++) {
           flower._itemCounts[i] = dataIn.readLong();
       }

       flower._sPlayerName = flower._sPlayerName.replaceAll("<", "{");
       flower._sPlayerName = flower._sPlayerName.replaceAll(">", "}");

       // flags & new stuff....
       flower._iMaxShield = dataIn.readInt();
       flower._lShieldRegeneration10mPerHr = dataIn.readLong();
       flower._lShieldStrength10m = dataIn.readLong();

       flower.changeShieldRegeneration10mPerHr(0);

       flower.changeMaxShield(0);
       flower._bCombatEnabled = dataIn.readBoolean();

       // new daily income stuff
       flower._lStarIncomeStamp = dataIn.readLong();
       flower._iStarStreak = dataIn.readInt();
       flower._iIncomeUpgrades = dataIn.readInt();

       int iPurchases = dataIn.readInt();

       for(int i=0; i<iPurchases; i++) {
           int iNumPointsThisPurchase = dataIn.readInt();

           flower._pointPurchases.add(iNumPointsThisPurchase);
       }

       return flower;
    }
    
    /**
     * Version 8 adds the last save stamp at the end. It is the version putFlowerIntoStream writes.
     */
    static private AndroidFlower getFlowerFromV8Stream(final DataInputStream dataIn, AndroidFlower flower) throws Exception {
        if(flower == null)
            flower = new AndroidFlower();

       flower._sPlayerName = dataIn.readUTF();
       flower._sPassword = dataIn.readUTF();
       flower._sPlayerUID = dataIn.readUTF();
       flower._flowerType = dataIn.readByte();
       flower._lCreatedStamp = dataIn.readLong();
       flower._lLastAccessStamp = dataIn.readLong();
       flower._lHeightCm10m = dataIn.readLong();
       flower._lSunTimeRemainingMs = dataIn.readLong();
       flower._lWaterTimeRemainingMs = dataIn.readLong();

       final int iNumItems = dataIn.readInt();

       for(int i=0; i<iNumItems; i++) {
           flower._itemCounts[i] = dataIn.readLong();
       }

       flower._sPlayerName = flower._sPlayerName.replaceAll("<", "{");
       flower._sPlayerName = flower._sPlayerName.replaceAll(">", "}");

       // flags & new stuff....
       flower._iMaxShield = dataIn.readInt();
       flower._lShieldRegeneration10mPerHr = dataIn.readLong();
       flower._lShieldStrength10m = dataIn.readLong();

       flower.changeShieldRegeneration10mPerHr(0);

       flower.changeMaxShield(0);
       flower._bCombatEnabled = dataIn.readBoolean();

       // new daily income stuff
       flower._lStarIncomeStamp = dataIn.readLong();
       flower._iStarStreak = dataIn.readInt();
       flower._iIncomeUpgrades = dataIn.readInt();

       int iPurchases = dataIn.readInt();

       for(int i=0; i<iPurchases; i++) {
           int iNumPointsThisPurchase = dataIn.readInt();

           flower._pointPurchases.add(iNumPointsThisPurchase);
       }

       flower._lLastSaveStamp = dataIn.readLong();
       
       return flower;
    }

    /**
     * Each writer must mirror its reader field for field. The (int) cast keeps only the low 32
     * bits, so counts above Integer.MAX_VALUE do not survive versions 1 to 6.
     */
    public void putFlowerIntoV1Stream(final DataOutputStream dataOut) throws Exception {
            dataOut.writeInt(1);

            dataOut.writeUTF(_sPlayerName);
            dataOut.writeUTF(_sPassword);
            dataOut.writeUTF(_sPlayerUID);
            dataOut.writeByte(_flowerType);
            dataOut.writeLong(_lCreatedStamp);
            dataOut.writeLong(_lLastAccessStamp);
            dataOut.writeLong(_lHeightCm10m);
            dataOut.writeLong(_lSunTimeRemainingMs);
            dataOut.writeLong(_lWaterTimeRemainingMs);

            // items here
            dataOut.writeInt(ITEM_DESCRIPTIONS.length);
            for(int i=0; i<ITEM_DESCRIPTIONS.length; i++) {
                dataOut.writeInt((int)_itemCounts[i]);
            }
    }

    /**
     * put this flower into the output stream. If mangled, only a -1 version marker is written, so the flower read back
     * from the stream will be <code>null</code>. If not mangled, the flower will be saved into the stream.
     *
     * @param dataOut
     * @param bMangle
     */
    public void putFlowerIntoStream(final DataOutputStream dataOut, final boolean bMangle) throws Exception {
        // destroy any angle brackets
        _sPlayerName = _sPlayerName.replaceAll("<", "{");
        // The name is rewritten on this object itself, even when bMangle is true and only -1 is
        // written.
        _sPlayerName = _sPlayerName.replaceAll(">", "}");

        if(bMangle) {
            // mark the flower as mangled instead of saving it.
            dataOut.writeInt(-1);
        }
        else {
        // Always writes version 8, which GetFlowerFromStream reads back through
        // getFlowerFromV8Stream.
        putFlowerIntoV8Stream(dataOut);
        }
    }

    public void putFlowerIntoV2Stream(final DataOutputStream dataOut) throws Exception {
        dataOut.writeInt(2);

        dataOut.writeUTF(_sPlayerName);
        dataOut.writeUTF(_sPassword);
        dataOut.writeUTF(_sPlayerUID);
        dataOut.writeByte(_flowerType);
        dataOut.writeLong(_lCreatedStamp);
        dataOut.writeLong(_lLastAccessStamp);
        dataOut.writeLong(_lHeightCm10m);
        dataOut.writeLong(_lSunTimeRemainingMs);
        dataOut.writeLong(_lWaterTimeRemainingMs);

        // items here
        dataOut.writeInt(ITEM_DESCRIPTIONS.length);
        for(int i=0; i<ITEM_DESCRIPTIONS.length; i++) {
            dataOut.writeInt((int)_itemCounts[i]);
        }

        // flags here
        dataOut.writeInt(_iMaxShield);
        dataOut.writeLong(_lShieldRegeneration10mPerHr);
        dataOut.writeLong(_lShieldStrength10m);
    }

    public void putFlowerIntoV3Stream(final DataOutputStream dataOut) throws Exception {
        dataOut.writeInt(3);

        dataOut.writeUTF(_sPlayerName);
        dataOut.writeUTF(_sPassword);
        dataOut.writeUTF(_sPlayerUID);
        dataOut.writeByte(_flowerType);
        dataOut.writeLong(_lCreatedStamp);
        dataOut.writeLong(_lLastAccessStamp);
        dataOut.writeLong(_lHeightCm10m);
        dataOut.writeLong(_lSunTimeRemainingMs);
        dataOut.writeLong(_lWaterTimeRemainingMs);

        // items here
        dataOut.writeInt(ITEM_DESCRIPTIONS.length);
        for(int i=0; i<ITEM_DESCRIPTIONS.length; i++) {
            dataOut.writeInt((int)_itemCounts[i]);
        }

        // flags here
        dataOut.writeInt(_iMaxShield);
        dataOut.writeLong(_lShieldRegeneration10mPerHr);
        dataOut.writeLong(_lShieldStrength10m);
        dataOut.writeBoolean(_bCombatEnabled);
    }

    public void putFlowerIntoV4Stream(final DataOutputStream dataOut) throws Exception {
        dataOut.writeInt(4);

        dataOut.writeUTF(_sPlayerName);
        dataOut.writeUTF(_sPassword);
        dataOut.writeUTF(_sPlayerUID);
        dataOut.writeByte(_flowerType);
        dataOut.writeLong(_lCreatedStamp);
        dataOut.writeLong(_lLastAccessStamp);
        dataOut.writeLong(_lHeightCm10m);
        dataOut.writeLong(_lSunTimeRemainingMs);
        dataOut.writeLong(_lWaterTimeRemainingMs);

        // items here
        dataOut.writeInt(ITEM_DESCRIPTIONS.length);
        for(int i=0; i<ITEM_DESCRIPTIONS.length; i++) {
            dataOut.writeInt((int)_itemCounts[i]);
        }

        // flags here
        dataOut.writeInt(_iMaxShield);
        dataOut.writeLong(_lShieldRegeneration10mPerHr);
        dataOut.writeLong(_lShieldStrength10m);
        dataOut.writeBoolean(_bCombatEnabled);

        // new daily income stuff
        dataOut.writeLong(_lStarIncomeStamp);
        dataOut.writeInt(_iStarStreak);

    }

    public void putFlowerIntoV5Stream(final DataOutputStream dataOut) throws Exception {
        dataOut.writeInt(5);

        dataOut.writeUTF(_sPlayerName);
        dataOut.writeUTF(_sPassword);
        dataOut.writeUTF(_sPlayerUID);
        dataOut.writeByte(_flowerType);
        dataOut.writeLong(_lCreatedStamp);
        dataOut.writeLong(_lLastAccessStamp);
        dataOut.writeLong(_lHeightCm10m);
        dataOut.writeLong(_lSunTimeRemainingMs);
        dataOut.writeLong(_lWaterTimeRemainingMs);

        // items here
        dataOut.writeInt(ITEM_DESCRIPTIONS.length);
        for(int i=0; i<ITEM_DESCRIPTIONS.length; i++) {
            dataOut.writeInt((int)_itemCounts[i]);
        }

        // flags here
        dataOut.writeInt(_iMaxShield);
        dataOut.writeLong(_lShieldRegeneration10mPerHr);
        dataOut.writeLong(_lShieldStrength10m);
        dataOut.writeBoolean(_bCombatEnabled);

        // new daily income stuff
        dataOut.writeLong(_lStarIncomeStamp);
        dataOut.writeInt(_iStarStreak);
        dataOut.writeInt(_iIncomeUpgrades);


    }

    public void putFlowerIntoV6Stream(final DataOutputStream dataOut) throws Exception {
        dataOut.writeInt(6);

        dataOut.writeUTF(_sPlayerName);
        dataOut.writeUTF(_sPassword);
        dataOut.writeUTF(_sPlayerUID);
        dataOut.writeByte(_flowerType);
        dataOut.writeLong(_lCreatedStamp);
        dataOut.writeLong(_lLastAccessStamp);
        dataOut.writeLong(_lHeightCm10m);
        dataOut.writeLong(_lSunTimeRemainingMs);
        dataOut.writeLong(_lWaterTimeRemainingMs);

        // items here
        dataOut.writeInt(ITEM_DESCRIPTIONS.length);
        for(int i=0; i<ITEM_DESCRIPTIONS.length; i++) {
            dataOut.writeInt((int)_itemCounts[i]);
        }

        // flags here
        dataOut.writeInt(_iMaxShield);
        dataOut.writeLong(_lShieldRegeneration10mPerHr);
        dataOut.writeLong(_lShieldStrength10m);
        dataOut.writeBoolean(_bCombatEnabled);

        // new daily income stuff
        dataOut.writeLong(_lStarIncomeStamp);
        dataOut.writeInt(_iStarStreak);
        dataOut.writeInt(_iIncomeUpgrades);
        
        // what points did we purchase?!#
        dataOut.writeInt(_pointPurchases.size());
        
        if(_pointPurchases.size() > 0) {
            Iterator<Integer> purchasesItr = _pointPurchases.iterator();
            
            while(purchasesItr.hasNext())
                dataOut.writeInt(purchasesItr.next());
        }
    }

    public void putFlowerIntoV7Stream(final DataOutputStream dataOut) throws Exception {
        dataOut.writeInt(7);

        dataOut.writeUTF(_sPlayerName);
        dataOut.writeUTF(_sPassword);
        dataOut.writeUTF(_sPlayerUID);
        dataOut.writeByte(_flowerType);
        dataOut.writeLong(_lCreatedStamp);
        dataOut.writeLong(_lLastAccessStamp);
        dataOut.writeLong(_lHeightCm10m);
        dataOut.writeLong(_lSunTimeRemainingMs);
        dataOut.writeLong(_lWaterTimeRemainingMs);

        // items here
        dataOut.writeInt(ITEM_DESCRIPTIONS.length);
        for(int i=0; i<ITEM_DESCRIPTIONS.length; i++) {
            dataOut.writeLong(_itemCounts[i]);
        }

        // flags here
        dataOut.writeInt(_iMaxShield);
        dataOut.writeLong(_lShieldRegeneration10mPerHr);
        dataOut.writeLong(_lShieldStrength10m);
        dataOut.writeBoolean(_bCombatEnabled);

        // new daily income stuff
        dataOut.writeLong(_lStarIncomeStamp);
        dataOut.writeInt(_iStarStreak);
        dataOut.writeInt(_iIncomeUpgrades);

        // what points did we purchase?!#
        dataOut.writeInt(_pointPurchases.size());

        if(_pointPurchases.size() > 0) {
            Iterator<Integer> purchasesItr = _pointPurchases.iterator();

            while(purchasesItr.hasNext())
                dataOut.writeInt(purchasesItr.next());
        }
    }

    public void putFlowerIntoV8Stream(final DataOutputStream dataOut) throws Exception {
        dataOut.writeInt(8);

        dataOut.writeUTF(_sPlayerName);
        dataOut.writeUTF(_sPassword);
        dataOut.writeUTF(_sPlayerUID);
        dataOut.writeByte(_flowerType);
        dataOut.writeLong(_lCreatedStamp);
        dataOut.writeLong(_lLastAccessStamp);
        dataOut.writeLong(_lHeightCm10m);
        dataOut.writeLong(_lSunTimeRemainingMs);
        dataOut.writeLong(_lWaterTimeRemainingMs);

        // items here
        dataOut.writeInt(ITEM_DESCRIPTIONS.length);
        for(int i=0; i<ITEM_DESCRIPTIONS.length; i++) {
            dataOut.writeLong(_itemCounts[i]);
        }

        // flags here
        dataOut.writeInt(_iMaxShield);
        dataOut.writeLong(_lShieldRegeneration10mPerHr);
        dataOut.writeLong(_lShieldStrength10m);
        dataOut.writeBoolean(_bCombatEnabled);

        // new daily income stuff
        dataOut.writeLong(_lStarIncomeStamp);
        dataOut.writeInt(_iStarStreak);
        dataOut.writeInt(_iIncomeUpgrades);

        // what points did we purchase?!#
        synchronized (_pointPurchases) {
        dataOut.writeInt(_pointPurchases.size());

        // Purchases are written in HashSet iteration order, which is unspecified. The reader
        // rebuilds a set, so order does not matter.
        if(_pointPurchases.size() > 0) {
            Iterator<Integer> purchasesItr = _pointPurchases.iterator();

            while(purchasesItr.hasNext())
                dataOut.writeInt(purchasesItr.next());
            
        }
        }
        
        // Written last, matching the read order in getFlowerFromV8Stream.
        dataOut.writeLong(_lLastSaveStamp);
    }
    
    /**
     * Puts taller flowers first, comparing billions and then remaining height. Returns 1 when the
     * other flower is taller, 0 for equal heights and -1 otherwise.
     */
    public int compareTo(AndroidFlower otherFlower) {
        if(otherFlower._itemCounts[ITEM_BILLIONS] == _itemCounts[ITEM_BILLIONS] && otherFlower._lHeightCm10m == _lHeightCm10m)
            return 0;
        // taller flowers (by billions, then by height) sort first
        return (otherFlower._itemCounts[ITEM_BILLIONS] > _itemCounts[ITEM_BILLIONS] || ((otherFlower._itemCounts[ITEM_BILLIONS] == this._itemCounts[ITEM_BILLIONS]) && (otherFlower._lHeightCm10m > _lHeightCm10m)))?1:-1;
    }
    public int compareToOld(AndroidFlower otherFlower) {
        return (otherFlower._lHeightCm10m > _lHeightCm10m)?1:-1;
    }

    /**
     * returns the last time this Flower was passed time.
     *
     * @return the last time this Flower was passed time, in ms.
     */
    public long getStampMs() {
        return _lLastAccessStamp;
    }

    public String getPlayerUID() {
        return _sPlayerUID;
    }
    public void setPlayerUID(String s) {
        _sPlayerUID = s;
    }

    public int getType() {
        return _flowerType;
    }

    /**
     * Returns the height of the plant, in units of 1/10,000,000 cm. For display
     * purposes, divide by 10000000
     */
    public long getHeightCm10m() {
        return _lHeightCm10m;
    }

    public String getName() {
        return _sPlayerName;
    }

    /**
     * The name is not sanitized here. Angle brackets are rewritten on the next putFlowerIntoStream
     * or load.
     */
    public void setPlayerName(final String sNewName) {
        _sPlayerName = sNewName;

        _bChangedSinceSave = true;
    }

    public long getWaterTimeRemaining() {
        return _lWaterTimeRemainingMs;
    }

    public synchronized void addToWaterTimeRemaining(final long l) {
        _lWaterTimeRemainingMs += l;

        _bChangedSinceSave = true;
    }

    public long getSunTimeRemaining() {
        return _lSunTimeRemainingMs;
    }

    public synchronized void addToSunTimeRemaining(final long l) {
        _lSunTimeRemainingMs += l;

        _bChangedSinceSave = true;
    }

    /**
     * Sun-down ignores l and leaves its own count alone. It ends the day at once and uses one
     * round of auto-water, fertilizer and super fertilizer. Sun set to 0 here will not fire
     * passTime's sundown check again, because the next pass drives sun below 0. An index out of
     * range throws.
     */
    public synchronized void addToItemCount(final int item, final long l) {
        _bChangedSinceSave = true;

        if(item == ITEM_SUN_DOWN) {
            _lSunTimeRemainingMs = 0;

            // use up one round of the daily items.
            addToItemCount(ITEM_AUTO_WATER, -1);
            addToItemCount(ITEM_FERTILIZER, -1);
            addToItemCount(ITEM_SUPER_FERTILIZER, -1);
        }
        else if(item == ITEM_NEVER_SHRINK) {
            // Never-shrink is an on/off item held at 0 or 1.
            _itemCounts[item] += l;

            // keep between 0 and 1.
            _itemCounts[item] = Math.max(0, _itemCounts[item]);
            _itemCounts[item] = Math.min(1, _itemCounts[item]);
        }
        else {
            // Counts never go below 0, so over-consuming just empties them.
            _itemCounts[item] += l;

            // if negative, change to zero.
            _itemCounts[item] = Math.max(0, _itemCounts[item]);
        }
    }

    public long getItemCount(int item) {
        return _itemCounts[item];
    }

    /**
     * Does everything it can to keep the flower fed.
     */
    public synchronized void attendFlower() {
        _bChangedSinceSave = true;
        // Marking the flower as played lifts restart immunity in canBeAttacked.
        _bHasPlayedSinceRestart = true;

        // if night
        if(_lSunTimeRemainingMs <= 0) {

            // At night sun is 0 or below, so this always sets exactly 12 hours. It also restarts
            // the 36-hour no-shrink clock.
            _lSunTimeRemainingMs = Math.max(SUN_LENGTH_MS, _lSunTimeRemainingMs); // set the sun to be up for 12 hrs, or keep the sun longer if it exsits.
            // Topping water up to 4 hours resets water used to 0, which also restarts the
            // 30-minute water bonus; for example, 1 hour left becomes 14,400,000 ms. Water already
            // above 4 hours is kept.
            _lWaterTimeRemainingMs = Math.max(WATER_LENGTH_MS, _lWaterTimeRemainingMs); // set water to last 4hrs, or what was left over if more
        }
        else {
            // if day b/c sun is up
            _lWaterTimeRemainingMs = Math.max(WATER_LENGTH_MS, _lWaterTimeRemainingMs);
        }
    }

    public void setLastStarIncomeStamp(final long l) {
        _lStarIncomeStamp = l;
    }
    public long getLastStarIncomeStamp() {
        return _lStarIncomeStamp;
    }

    public void incrementStarStreak(final int i) {
        _iStarStreak += i;
    }
    public int getStarStreak() {
        return _iStarStreak;
    }

     /**
      * passTime advances this flower from its last access stamp up to the given stamp, applying growth, shrinking and
      * item use. Warp speed lets more in-game time pass than real time; the amount of real time passed is returned.
      * @param lNewAccessStamp
      * @param iMaxPasses   -1 means infintie number of passes; 0 means no passes; other indicates the request maximum number of passes to perform
      */
     public synchronized long passTime(final long lNewAccessStamp, final int iMaxPasses) {
         // When the new stamp is not after the last access stamp, only these flags change and 0 is
         // returned.
         _bChangedSinceSave = true;
         _bHasPlayedSinceRestart = true;

         long lTotalTimeRemainingToPass = lNewAccessStamp - _lLastAccessStamp;
         long lTimePassedReal = 0;

         // if negative or zero time, then pass no time.
         if(lTotalTimeRemainingToPass <= 0)
             return lTimePassedReal;

         // WARP provides limited real time to burn:
         long lRealTimeWarpingMax = getItemCount(ITEM_WARP_SPEED) / WARP_SPEED_MULTIPLIER;
         long warpDiff = Math.min(lTotalTimeRemainingToPass, lRealTimeWarpingMax); // only this amount of real time can be warped.
         // Only the warped share of the real interval is stretched. Passing 600,000 real ms with
         // 120,000 real ms of warp at 30x, 480,000 ms pass normally and 120,000 ms become 3,600,000,
         // so 4,080,000 virtual ms are simulated.
         if(warpDiff > 0) {
             // reduce the warped real time by the warp amount.
             long nonWarpMS = lTotalTimeRemainingToPass - warpDiff;
             warpDiff = warpDiff * WARP_SPEED_MULTIPLIER; // warp at a speed!

             // update the total delta-t to include the warped time.
             lTotalTimeRemainingToPass = nonWarpMS + warpDiff;
         }

         long lTimePassedVirtual = 0;
         lTimePassedReal = 0;
         // The stamp moves to lNewAccessStamp before any pass runs. When iMaxPasses stops the loop
         // early, the time left over is not carried into the next call.
         _lLastAccessStamp = lNewAccessStamp;

         // This counts down once per pass. Starting at -1 it only gets more negative and never
         // reaches 0, so the remaining time alone ends the loop.
         int iStopCondition = iMaxPasses;

         // soil upgrades add to the base growth speed
         int soilUpgrades = (int)getItemCount(ITEM_SOIL_UPGRADES);

         // each pass runs until the next state change (sunset, water running out, bonus or item expiring) or a day at most
         while((lTotalTimeRemainingToPass > 0) &&
                 (iStopCondition != 0)) {
             // Item and state flags are read once at the start of each pass. Items consumed or
             // expiring during the pass take effect from the next pass.
             boolean bHasAutoWater = getItemCount(ITEM_AUTO_WATER) > 0;
             boolean bHasNeverShrink = getItemCount(ITEM_NEVER_SHRINK) > 0;
             boolean bHasFertilizer = getItemCount(ITEM_FERTILIZER) > 0;
             boolean bHasSuperFertilizer = getItemCount(ITEM_SUPER_FERTILIZER) > 0;
             boolean bHasWarpSpeed = getItemCount(ITEM_WARP_SPEED) > 0;
             boolean bHasGigaFertilizer = getItemCount(ITEM_GIGA_FERTILIZER) > 0;
             boolean bSunUp = _lSunTimeRemainingMs > 0;
             boolean bMoist = _lWaterTimeRemainingMs > 0;
             // Water used counts up from a fresh 4-hour watering. At 14,400,000 ms remaining, 0 ms
             // are used and 1,800,000 ms of bonus remain. At 12,600,000 ms remaining, 1,800,000 ms
             // are used and the bonus is gone. Water above 4 hours makes the used time negative,
             // which stretches the bonus past 30 minutes.
             long lWaterTimeUsed = WATER_LENGTH_MS - _lWaterTimeRemainingMs;
             boolean bHasWaterBonus = lWaterTimeUsed < WATER_BONUS_LENGTH_MS;
             long lWaterBonusRemaining = WATER_BONUS_LENGTH_MS - lWaterTimeUsed;

             // reset the last growth factor to be nonexistant in case growth never occurs
             _lastGrowthMultiplier = 0;

             // Each pass is cut short at the nearest state change below, so the rate chosen for
             // the pass holds for all of it.
             long lTimeToPassThisLoop = lTotalTimeRemainingToPass;

             // the maximum amount of time that will be passed during this run-pass.
             lTimeToPassThisLoop = Math.min(lTimeToPassThisLoop, MAX_MILLIS);

             // figure information for the growth spurt (effectively, here's what the plant will do this spurt):
             //  --> if warp, consume warp, stop things quickly.
               if(bHasWarpSpeed)
                 lTimeToPassThisLoop = Math.min(lTimeToPassThisLoop, getItemCount(ITEM_WARP_SPEED)); // stop by WARP amount

             //  --> if giga fertilizer, then stop when it runs out.
             if(bHasGigaFertilizer)
                 lTimeToPassThisLoop = Math.min(lTimeToPassThisLoop, getItemCount(ITEM_GIGA_FERTILIZER)); // stop by GIGA amount

             // Capping at the remaining sun makes a pass end exactly at sunset. That is the only
             // way _lSunTimeRemainingMs lands on 0, which triggers the daily item use further
             // down.
             if(bSunUp) {
                 // stop at sundown
                 lTimeToPassThisLoop = Math.min(lTimeToPassThisLoop, _lSunTimeRemainingMs);
            }
             else { // items only work while the sun is up
                 // Clearing these flags stops night passes from consuming giga fertilizer or
                 // holding water up with auto-water; the stored counts are untouched. Warp is not
                 // cleared and keeps being used at night.
                 bHasAutoWater = false;
                 bHasFertilizer = false;
                 bHasSuperFertilizer = false;
                 bHasGigaFertilizer = false;
             }


             //  --> if bonus water, then stop when used up.
             if(bHasWaterBonus)
                 lTimeToPassThisLoop = Math.min(lTimeToPassThisLoop, lWaterBonusRemaining); // stop by water bonus amount

            //  --> if moist without auto-water, stop when the water runs out.
             if(bMoist && !bHasAutoWater) {
                 // With auto-water the water level is raised again after the pass, so running out
                 // is not a state change.
                 lTimeToPassThisLoop = Math.min(lTimeToPassThisLoop, _lWaterTimeRemainingMs);
             }

             // sun is up and the plant is watered -> grow
             if(bSunUp) {
                     if(bMoist) {
                         // With the starting values of the active multipliers: water bonus 2 ×
                         // (fertilizer 3 + super fertilizer 5) × giga 3 = 48. With no soil
                         // upgrades that is 5 × 48 = 240 cm10m per ms, or 86.4 cm per hour.
                         int totalMultiplier = 1;

                         if(bHasWaterBonus)
                             totalMultiplier *= WATER_BONUS_MULTIPLIER;

                         if(bHasFertilizer) {
                             if(bHasSuperFertilizer)
                                 totalMultiplier *= (FERTILIZER_MULTIPLIER + FERTILIZER_SUPER_MULTIPLIER);
                             else
                                 totalMultiplier *= FERTILIZER_MULTIPLIER;
                         }
                         else if(bHasSuperFertilizer)
                             totalMultiplier *= FERTILIZER_SUPER_MULTIPLIER;

                         if(bHasGigaFertilizer) {
                             totalMultiplier *= GIGA_FERTILIZER_MULTIPLIER;
                         }

                         // Each soil upgrade adds 1 cm10m per ms to the base speed before
                         // multiplying, so 5 upgrades double the base.
                         _lHeightCm10m += (GROWTH_CM10M_PER_MS + soilUpgrades) * lTimeToPassThisLoop * totalMultiplier;
                         _lastGrowthMultiplier = totalMultiplier;
                         _lastGrowthSpeed10mPerMs = (GROWTH_CM10M_PER_MS + soilUpgrades);
                     }
                     else if(bHasNeverShrink) {
                         // Sun up but dry, with never-shrink: height holds, and a multiplier of 0
                         // marks "no change".
                         _lastGrowthMultiplier = 0;
                         _lastGrowthSpeed10mPerMs = GROWTH_CM10M_PER_MS + soilUpgrades;
                     }
                     else {
                         // Dry in daylight shrinks 2 cm10m per ms, which is 0.72 cm per hour. A
                         // multiplier of -1 marks shrinking.
                         _lHeightCm10m -= SUN_SHRINK_CM10M_PER_MS * lTimeToPassThisLoop;
                         _lastGrowthMultiplier = -1;
                         _lastGrowthSpeed10mPerMs = SUN_SHRINK_CM10M_PER_MS;
                     }
             }
             else {
                 // how long the sun has been down
                 long lTotalMsSunDown = Math.abs(_lSunTimeRemainingMs);

                 // night and watered
                 if(bMoist) {
                     // Moist at night, height holds. Sun remaining keeps falling below 0 after
                     // sunset, so its absolute value is how long the night has lasted.
                     _lastGrowthMultiplier = 0;
                     _lastGrowthSpeed10mPerMs = SUN_SHRINK_CM10M_PER_MS;

                 }
                 else {
                     // no shrinking during the first part of the night
                     if(lTotalMsSunDown < NO_SHRINK_NIGHT_LENGTH_MS) {
                         // pass only up to the end of the no-shrink window
                         lTimeToPassThisLoop = Math.min(lTimeToPassThisLoop, (NO_SHRINK_NIGHT_LENGTH_MS - lTotalMsSunDown));

                         // The first 36 hours (129,600,000 ms) after sundown never shrink. The
                         // pass is cut where that window ends, so shrinking starts at exactly the
                         // right moment.
                         _lastGrowthMultiplier = 0;
                         _lastGrowthSpeed10mPerMs = SUN_SHRINK_CM10M_PER_MS;
                     }
                     else {
                         // Past the window the star streak is reset even with never-shrink,
                         // because the reset sits outside this check.
                         if(bHasNeverShrink) {
                             _lastGrowthMultiplier = 0;
                             _lastGrowthSpeed10mPerMs = NIGHT_SHRINK_CM10M_PER_MS;
                         }
                         else {
                             // Night shrinking is 1 cm10m per ms, which is 0.36 cm per hour.
                             _lHeightCm10m -= NIGHT_SHRINK_CM10M_PER_MS * lTimeToPassThisLoop;
                             _lastGrowthMultiplier = -1;
                             _lastGrowthSpeed10mPerMs = NIGHT_SHRINK_CM10M_PER_MS;
                         }

                         // reset your star streak
                         _iStarStreak = 0;
                     }
                 }
             }

             // remove the time from the total time remaining, even if the flower didn't change
             lTotalTimeRemainingToPass -= lTimeToPassThisLoop;
            lTimePassedVirtual += lTimeToPassThisLoop;

            // A warped pass counts only 1/WARP_SPEED_MULTIPLIER of its length as real time. The
            // integer division drops any remainder smaller than the multiplier.
            if(bHasWarpSpeed)
                lTimePassedReal += (lTimeToPassThisLoop / WARP_SPEED_MULTIPLIER);
            else
                lTimePassedReal += lTimeToPassThisLoop;

         // Sun and water are reduced on every pass, even at night, so both go negative. Negative
         // sun is the time since sundown.
         _lSunTimeRemainingMs -= lTimeToPassThisLoop;
            _lWaterTimeRemainingMs -= lTimeToPassThisLoop;

         // This holds water at 12,599,999 ms, which is 1,800,001 ms used, one more than the bonus
         // length. Auto-water therefore keeps the soil moist but never grants the water bonus.
         if(bHasAutoWater)
            _lWaterTimeRemainingMs = Math.max(_lWaterTimeRemainingMs, (WATER_LENGTH_MS - WATER_BONUS_LENGTH_MS - 1));

            if(bHasWarpSpeed) {
                // Warp is counted in virtual ms, so the virtual length of the pass is what gets
                // used up.
                long lWarpUsed = Math.min(getItemCount(ITEM_WARP_SPEED), lTimeToPassThisLoop);

                addToItemCount(ITEM_WARP_SPEED, -lWarpUsed);
            }

            if(bHasGigaFertilizer) {
                addToItemCount(ITEM_GIGA_FERTILIZER, -Math.min(getItemCount(ITEM_GIGA_FERTILIZER), lTimeToPassThisLoop));
            }

         // at sundown, use up one round of the daily items
            if(_lSunTimeRemainingMs == 0) {
                // This runs only when a pass ends exactly at 0. Night passes drive sun below 0, so
                // it fires once per sunset. addToItemCount floors each count at 0.
                addToItemCount(ITEM_AUTO_WATER, -1);
                addToItemCount(ITEM_FERTILIZER, -1);
                addToItemCount(ITEM_SUPER_FERTILIZER, -1);
            }

            // never let it go below 0.
            _lHeightCm10m = Math.max(0, _lHeightCm10m);
            
            // Height is clamped at zero first. Running this on every pass keeps height at or below
            // two billion cm between passes.
            fixBillions();

         iStopCondition--;
         }

         return lTimePassedReal;
     }
     
     public synchronized void fixBillions() {
         // check to see if we should update billions count...
         if(_lHeightCm10m > TWO_BILLION_10M) {
             // Moves all but one whole billion into ITEM_BILLIONS, so the height left is between
             // one and two billion cm. For example, 3.5e16 units (3.5 billion cm) gives 3 - 1 = 2
             // billions moved and 1.5 billion cm left. A height of exactly two billion cm is left
             // alone.
             long lBillionsToRemove = (_lHeightCm10m / ONE_BILLION_10M) - 1;
             
             // add billions...
             addToItemCount(ITEM_BILLIONS, lBillionsToRemove);
             
             // and remove height...
             _lHeightCm10m -= (lBillionsToRemove * ONE_BILLION_10M);
         }
     }
   
     public int getLastGrowthMultiplier() {
         return _lastGrowthMultiplier;
     }
     
     public int getLastGrowthSpeed10mPerMs() {
         return _lastGrowthSpeed10mPerMs;
     }
   
     /**
      * force the height of the plant to be the given newHeight
      * @param lNewHeight in units of 1/10,000,000 cm
      */
     public void forceHeight(long lNewHeight) {
         _bChangedSinceSave = true;
         
         // Adds to the existing billions count rather than replacing it, using the same split as
         // fixBillions. The fixBillions call afterwards then finds nothing left to move.
         if(lNewHeight > TWO_BILLION_10M) {
             // drain our height into the billions count
             long lNewBillions = lNewHeight / ONE_BILLION_10M;
             
             addToItemCount(ITEM_BILLIONS, lNewBillions - 1);
             
             lNewHeight -= (lNewBillions-1) * ONE_BILLION_10M;
         }
         
         _lHeightCm10m = lNewHeight;
         
         fixBillions();
     }
     
     /**
      * force the height of the plant to be the given newHeight
      * @param lNewBillions the new number of billions
      * @param lNewHeight in units of 1/10,000,000 cm
      */
     public void forceHeight(long lNewBillions, long lNewHeight) {
         _bChangedSinceSave = true;
         
         // Sets billions outright, discarding the previous count. fixBillions then moves any
         // height over two billion cm on top of lNewBillions.
         _itemCounts[AndroidFlower.ITEM_BILLIONS] = lNewBillions;
         _lHeightCm10m = lNewHeight;
         
         fixBillions();
     }

     public int getIncomeUpgrades() {
         return _iIncomeUpgrades;
     }
     public void setIncomeUpgrades(int i) {
         _bChangedSinceSave = true;
         
         _iIncomeUpgrades = i;
     }
     /**
      * For example, 5 upgrades give 1.5 per hour.
      */
     public static double getIncomePerHour(int iUpgrades) {
         // starts at 1, then adds 0.1 for each upgrade
         // no upgrades is 1
         // 1 upgrade is 1.1
         // 2 upgrades is 1.2...
         
         return 1d + 0.10*iUpgrades;
     }
     
     public boolean hasPurchasedSomething() {
         return !_pointPurchases.isEmpty();
     }
     
     /**
      * Returns false and leaves the set unchanged for a point value already recorded.
      * _bChangedSinceSave is set either way.
      */
     public boolean addPurchase(int iPoints) {
         _bChangedSinceSave = true;
         
         synchronized (_pointPurchases) {
             if(_pointPurchases.contains(iPoints))
                 return false;
             
             _pointPurchases.add(iPoints);
         }

         return true;
     }
     
     public boolean hasPurchased(int iPoints) {
         synchronized (_pointPurchases) {
             return _pointPurchases.contains(iPoints);
         }
     }
     
     /**
      * Returns a copy taken under the set's lock, so callers can iterate it without holding the
      * lock.
      */
     public Vector<Integer> getPurchases() {
         Vector<Integer> v = new Vector<Integer>();
         synchronized (_pointPurchases) {
             Iterator<Integer> pointsItr = _pointPurchases.iterator();
             
             while(pointsItr.hasNext())
                 v.add(pointsItr.next());

             return v;
         }
     }
     
    public void setLastAccessStamp(long l) {
        _lLastAccessStamp = l;
    }

    public String toString() {
        return "flowerType(" + _flowerType + "), name(" + _sPlayerName + "), pass(****), height(" + _lHeightCm10m + ") lastStamp(" + _lLastAccessStamp + ")";
    }

    /**
     * @return a pretty height; 4 fixed decimal points below a billion, none above.
     */
    public String getFormattedHeight() {
        long lBillions = getItemCount(ITEM_BILLIONS);

        return getFormattedHeight(lBillions, _lHeightCm10m);
    }

    /**
     * @return a pretty height without decimal points
     */
    public String getFormattedHeightNoDecimals() {
        long lBillions = getItemCount(ITEM_BILLIONS);

        return getFormattedHeightNoDecimals(lBillions, _lHeightCm10m);
    }

    /**
     * @return a pretty height; 4 fixed decimal points below a billion, none above.
     */
    public static String getFormattedHeight(long lBillions, long lNoBillions10m) {

        // in case the noncentimters are >1b
        if(lNoBillions10m >= AndroidFlower.ONE_BILLION_10M) {
            // fixBillions can leave 1 to 2 billion cm in height, so one whole billion is moved
            // into the displayed count here. With billions 2 and height 1.5e16, this gives 3
            // billions and 5e15 remaining, shown as "3,500,000,000".
            long lExtraBillions = lNoBillions10m / AndroidFlower.ONE_BILLION_10M;
            lNoBillions10m = lNoBillions10m % AndroidFlower.ONE_BILLION_10M; // increment billions count, and remove those from the noncentimters

            lBillions += lExtraBillions;
        }

        String s = null;
        if(lBillions > 0) {
            String sFormattedBillions = FORMATTER_NO_DECIMALS.format(lBillions);
            double dNoBillions = (double)lNoBillions10m / (double)10000000l; // get centimeters from the 10m multiple of no-billions remaining
            // The forced pattern zero-pads the remainder to nine digits, so it reads as the low
            // digits of one number. For example, 3 billions and 5,000,000 cm give "3,005,000,000".
            String sFormattedNoBullions = FORMATTER_FORCED_BILLIONS_NO_DECIMALS.format(dNoBillions);

            s = sFormattedBillions + "," + sFormattedNoBullions;
        }
        else {
            // Below a billion the height shows exactly four decimals, e.g. 123,456,780 cm as
            // "123,456,780.0000".
            s = FORMATTER_4decimals.format((double)lNoBillions10m/(double)10000000l);
        }

        return s;
    }

    /**
     * @return a pretty height without decimal points
     */
    public static String getFormattedHeightNoDecimals(long lBillions, long lNoBillions10m) {

        // in case the noncentimters are >1b
        if(lNoBillions10m >= AndroidFlower.ONE_BILLION_10M) {
            long lExtraBillions = lNoBillions10m / AndroidFlower.ONE_BILLION_10M;
            lNoBillions10m = lNoBillions10m % AndroidFlower.ONE_BILLION_10M; // increment billions count, and remove those from the noncentimters

            lBillions += lExtraBillions;
        }

        String s = null;
        if(lBillions > 0) {
            String sFormattedBillions = FORMATTER_NO_DECIMALS.format(lBillions);
            double dNoBillions = (double)lNoBillions10m / (double)10000000l; // get centimeters from the 10m multiple of no-billions remaining
            String sFormattedNoBullions = FORMATTER_FORCED_BILLIONS_NO_DECIMALS.format(dNoBillions);

            s = sFormattedBillions + "," + sFormattedNoBullions;
        }
        else {
            // Below a billion the height is rounded to whole centimeters; otherwise this matches
            // getFormattedHeight.
            s = FORMATTER_NO_DECIMALS.format((double)lNoBillions10m/(double)10000000l);
        }

        return s;
    }

    /**
     * Runs passTime and the formatters with sample values. It reassigns the shared static
     * multipliers, which changes growth for every flower in the same JVM.
     */
    public static void main(String[] args) throws Exception {
        AndroidFlower flower = new AndroidFlower("player1","pass", 0l, 0l, "uid",FLOWER_TYPE_ROSE, null);

        flower.attendFlower();
        long oneHr = 3600000L;
        long lNewStamp = 0;

        flower.setLastAccessStamp(0);
        flower.addToWaterTimeRemaining(oneHr*1000000);
        flower.addToSunTimeRemaining(oneHr*1000000);
        flower.addToItemCount(ITEM_WARP_SPEED, oneHr*1000000);
        flower.addToItemCount(ITEM_GIGA_FERTILIZER, oneHr*4000);
        flower.addToItemCount(ITEM_FERTILIZER, 200);
        flower.addToItemCount(ITEM_SUPER_FERTILIZER, 200);
        flower.addToItemCount(ITEM_SOIL_UPGRADES, 11869);
        AndroidFlower.FERTILIZER_MULTIPLIER = GALAXY_BONUS_FERTILIZER_MULTIPLIER;
        AndroidFlower.FERTILIZER_SUPER_MULTIPLIER = GALAXY_BONUS_SUPER_FERTILIZER_MULTIPLIER;
        AndroidFlower.GIGA_FERTILIZER_MULTIPLIER = GALAXY_BONUS_GIGA_MULTIPLIER;
        AndroidFlower.WARP_SPEED_MULTIPLIER = GALAXY_BONUS_WARP_MULTIPLIER;
        AndroidFlower.WATER_BONUS_MULTIPLIER = GALAXY_BONUS_WATER_MULTIPLIER;

        System.out.println("BEFORE:");
        System.out.println("sunRemaining("+FORMATTER.format(flower._lSunTimeRemainingMs)+") = ("+FORMATTER.format((double)flower._lSunTimeRemainingMs/(double)(oneHr))+")");
        System.out.println("height("+flower.getHeightCm10m()/10000000d+")");


        System.out.println("\npass time");
        lNewStamp += oneHr*350;
        long lRealTimePassed = flower.passTime(lNewStamp, -1);
        System.out.println("real time passed("+FORMATTER.format((double)lRealTimePassed/(double)oneHr) + ") hours");
        System.out.println("height("+flower.getHeightCm10m()/10000000d+")");
        System.out.println("autoWater("+FORMATTER.format(flower.getItemCount(AndroidFlower.ITEM_AUTO_WATER))+")");
        System.out.println("fertilizerCount("+FORMATTER.format(flower.getItemCount(AndroidFlower.ITEM_FERTILIZER))+")");
        System.out.println("sunRemaining("+FORMATTER.format(flower._lSunTimeRemainingMs)+") = ("+FORMATTER.format((double)flower._lSunTimeRemainingMs/(double)(oneHr))+")");
        System.out.println("height("+FORMATTER.format(flower.getHeightCm10m()/10000000d)+")");

        System.out.println("==================================================================================");

        // 1,234,567,800,000,000 units is 123,456,780 cm. That is under a billion, so billions
        // stays 0 and the four-decimal format is used.
        flower.forceHeight(0, 1234567800000000l);
        System.out.println("billions: " + flower.getItemCount(ITEM_BILLIONS));
        System.out.println("force height to 123,456,780cm");
        System.out.println("height         ("+FORMATTER.format(flower.getHeightCm10m()/10000000d));
        System.out.println("formatted      ("+flower.getFormattedHeight());
        System.out.println("formatted-none ("+flower.getFormattedHeightNoDecimals());

        System.out.println("==================================================================================");

        // 1.2345678e16 lies between one and two billion cm, so fixBillions leaves it alone.
        // getFormattedHeight still splits off one billion and shows "1,234,567,800".
        flower.forceHeight(0, 12345678000000000l);
        System.out.println("billions: " + flower.getItemCount(ITEM_BILLIONS));
        System.out.println("force height to 1,234,567,800cm");
        System.out.println("height         ("+FORMATTER.format(flower.getHeightCm10m()/10000000d));
        System.out.println("formatted      ("+flower.getFormattedHeight());

        System.out.println("==================================================================================");

        // fixBillions moves 11 billions and keeps 1.345678e16. The display adds one more billion,
        // giving "12,345,678,000".
        flower.forceHeight(0, 123456780000000000l);
        System.out.println("billions: " + flower.getItemCount(ITEM_BILLIONS));
        System.out.println("force height to 12,345,678,000cm");
        System.out.println("height         ("+FORMATTER.format(flower.getHeightCm10m()/10000000d));
        System.out.println("formatted      ("+flower.getFormattedHeight());

        System.out.println("==================================================================================");

        // fixBillions moves 122 billions and keeps 1.45678e16, which displays as
        // "123,456,780,000".
        flower.forceHeight(0, 1234567800000000000l);
        System.out.println("billions: " + flower.getItemCount(ITEM_BILLIONS));
        System.out.println("force height to 123,456,780,000cm");
        System.out.println("height         ("+FORMATTER.format(flower.getHeightCm10m()/10000000d));
        System.out.println("formatted      ("+flower.getFormattedHeight());

        System.out.println("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");

        flower.forceHeight(0, 0);
        System.out.println("billions: " + flower.getItemCount(ITEM_BILLIONS));
        System.out.println("force height to 0cm");
        System.out.println("height         ("+FORMATTER.format(flower.getHeightCm10m()/10000000d));
        System.out.println("formatted      ("+flower.getFormattedHeight());


        flower.setLastAccessStamp(0);
        flower.addToWaterTimeRemaining(oneHr*1000000);
        flower.addToSunTimeRemaining(oneHr*1000000);
        flower.addToItemCount(ITEM_WARP_SPEED, oneHr*1000000);
        flower.addToItemCount(ITEM_GIGA_FERTILIZER, oneHr*4000000);
        flower.addToItemCount(ITEM_FERTILIZER, 200);
        flower.addToItemCount(ITEM_SUPER_FERTILIZER, 200);
        flower.addToItemCount(ITEM_SOIL_UPGRADES, 11869);
        AndroidFlower.FERTILIZER_MULTIPLIER = 5;
        AndroidFlower.FERTILIZER_SUPER_MULTIPLIER = 5;
        AndroidFlower.GIGA_FERTILIZER_MULTIPLIER = 16;
        AndroidFlower.WARP_SPEED_MULTIPLIER = 100;
        AndroidFlower.WATER_BONUS_MULTIPLIER = 5;

        System.out.println("\npass time");
        lNewStamp = oneHr*10000;
        lRealTimePassed = flower.passTime(lNewStamp, -1);
        System.out.println("real time passed("+FORMATTER.format((double)lRealTimePassed/(double)oneHr) + ") hours");
        System.out.println("billions: " + flower.getItemCount(ITEM_BILLIONS));
        System.out.println("height         ("+FORMATTER.format(flower.getHeightCm10m()/10000000d));
        System.out.println("formatted      ("+flower.getFormattedHeight());

        System.out.println("\npass time");
        lNewStamp += 1*oneHr;
        lRealTimePassed = flower.passTime(lNewStamp, -1);

        System.out.println("real time passed("+FORMATTER.format((double)lRealTimePassed/(double)oneHr) + ") hours");
        System.out.println("billions: " + flower.getItemCount(ITEM_BILLIONS));
        System.out.println("formatted      ("+flower.getFormattedHeight());

        System.out.println("\npass time");
        lNewStamp += 1*oneHr;
        lRealTimePassed = flower.passTime(lNewStamp, -1);

        System.out.println("real time passed("+FORMATTER.format((double)lRealTimePassed/(double)oneHr) + ") hours");
        System.out.println("billions: " + flower.getItemCount(ITEM_BILLIONS));
        System.out.println("formatted      ("+flower.getFormattedHeight());

        // Units per ms × 3,600,000 ms / 10,000,000 units per cm gives cm per hour, hence 0.36.
        System.out.println("speed / hr = " + FORMATTER.format(flower.getLastGrowthSpeed10mPerMs() * 0.36));
        System.out.println("multiplier = " + FORMATTER.format(flower.getLastGrowthMultiplier()));
    }

     public void setLastSaveStamp(long l) {
         _lLastSaveStamp = l;
         _bSaved = false;
     }

     public long getLastSaveStamp() {
         return _lLastSaveStamp;
     }
}
