/*
 * Tests AndroidFlower's growth simulation, its items, shield, combat, purchases and binary save
 * format. Each test builds a rose flower at stamp 0 through flower() and advances it with
 * passTime. It then checks height, item counts and timers against totals worked out by hand from
 * the segment lengths. The multipliers are static, mutable fields shared by every flower, so
 * setMultipliers pins them to known values before each test and restoreMultipliers puts the saved
 * ones back afterwards. The stream tests write with putFlowerIntoStream, or build byte layouts by
 * hand, and read back with GetFlowerFromStream.
 */
package com.braviro.android;

import static com.braviro.android.AndroidFlower.*;
import static org.junit.Assert.*;

import java.io.*;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AndroidFlowerTest {
    /**
     * H is one hour and HALF is half an hour, both in milliseconds. Stamps and timers are in ms,
     * and at the growth speed of 5 each ms of growth adds 5 height units before multipliers.
     */
    static final long H = 3600000L, HALF = 1800000L;
    int[] saved;

    /**
     * Order matters: the current values are saved first and only then overwritten. Every expected
     * height below assumes fertilizer 3, super fertilizer 5, water bonus 2, giga 3 and warp 30.
     */
    @Before public void setMultipliers() {
        saved = new int[] {FERTILIZER_MULTIPLIER, FERTILIZER_SUPER_MULTIPLIER, WATER_BONUS_MULTIPLIER,
                GIGA_FERTILIZER_MULTIPLIER, WARP_SPEED_MULTIPLIER};
        FERTILIZER_MULTIPLIER = 3; FERTILIZER_SUPER_MULTIPLIER = 5; WATER_BONUS_MULTIPLIER = 2;
        GIGA_FERTILIZER_MULTIPLIER = 3; WARP_SPEED_MULTIPLIER = 30;
    }

    @After public void restoreMultipliers() {
        FERTILIZER_MULTIPLIER = saved[0]; FERTILIZER_SUPER_MULTIPLIER = saved[1]; WATER_BONUS_MULTIPLIER = saved[2];
        GIGA_FERTILIZER_MULTIPLIER = saved[3]; WARP_SPEED_MULTIPLIER = saved[4];
    }

    /** A flower at stamp 0; watered and sun up when attended. */
    static AndroidFlower flower(boolean attend) {
        // The name holds angle brackets on purpose; the stream tests expect them to come back as
        // braces.
        AndroidFlower f = new AndroidFlower("p<1>", "pw", 1, 2, "uid", FLOWER_TYPE_ROSE, null);
        // Attending happens before the stamp is reset, so the fresh water and sun timers are in
        // place when setLastAccessStamp(0) starts the clock and passTime(t) simulates exactly t
        // ms.
        if (attend) f.attendFlower();
        f.setLastAccessStamp(0);
        return f;
    }

    /**
     * main is expected to print a fixed walkthrough. Stdout is redirected into a UTF-8 buffer and
     * restored in finally, so a failure inside main cannot leave later tests printing into the
     * buffer.
     */
    @Test public void mainPrintsWalkthrough() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            AndroidFlower.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String s = buf.toString("UTF-8");
        // Each expected line must appear whole, ended by either "\n" or "\r\n", so the check holds
        // for both kinds of line ending.
        for (String line : new String[] {"real time passed(350.00) hours", "height(1,260,464,800.00)",
                "formatted      (123,456,780.0000", "formatted-none (123,456,780", "formatted      (1,234,567,800",
                "formatted      (12,345,678,000", "formatted      (123,456,780,000", "formatted      (6,839,351,596,800",
                "speed / hr = 8,547.48", "multiplier = 800.00"})
            assertTrue(line, s.contains(line + "\n") || s.contains(line + "\r\n"));
    }

    @Test public void tendedFlowerGrowsWithWaterBonus() {
        AndroidFlower f = flower(true);
        // passTime returns how much time it consumed, so a second call at the same stamp returns
        // 0. The expected total is 5*1,800,000*2 = 18,000,000 plus 5*1,800,000 = 9,000,000, which
        // is 27,000,000.
        assertEquals(H, f.passTime(H, -1));
        // 30 min at 5 x 2, then 30 min at 5
        assertEquals(5 * HALF * 2 + 5 * HALF, f.getHeightCm10m());
        // A last multiplier of 1 shows that the final segment ran after the water bonus ended.
        assertEquals(1, f.getLastGrowthMultiplier());
        assertEquals(H, f.getStampMs());
        assertEquals(0, f.passTime(H, -1));
        // attending by day tops water up to 4 h but leaves the sun
        f.attendFlower();
        assertEquals(WATER_LENGTH_MS, f.getWaterTimeRemaining());
        assertEquals(SUN_LENGTH_MS - H, f.getSunTimeRemaining());
    }

    @Test public void dryDayThenNightShrinkAfter36Hours() {
        AndroidFlower f = flower(true);
        f.addToItemCount(ITEM_FERTILIZER, 2);
        f.passTime(SUN_LENGTH_MS, -1);
        // The expected height is worked out per segment. The first half hour has fertilizer 3
        // times water bonus 2, which is 6. The rest of the water runs at 3. The dry daylight after
        // the water ends shrinks the height by 2 per ms.
        long h = 5 * HALF * 6 + 5 * (WATER_LENGTH_MS - HALF) * 3 - 2 * (SUN_LENGTH_MS - WATER_LENGTH_MS);
        assertEquals(h, f.getHeightCm10m());
        // -1 marks the last segment as shrinking.
        assertEquals(-1, f.getLastGrowthMultiplier());
        assertEquals(1, f.getItemCount(ITEM_FERTILIZER)); // one used at sundown
        f.incrementStarStreak(3);
        // Through the no-shrink part of the night, both the height and the star streak hold.
        f.passTime(SUN_LENGTH_MS + NO_SHRINK_NIGHT_LENGTH_MS, -1);
        assertEquals(h, f.getHeightCm10m());
        assertEquals(3, f.getStarStreak());
        // One hour past that window the height falls by 1 per ms, H units in all, and the star
        // streak resets to 0.
        long t = SUN_LENGTH_MS + NO_SHRINK_NIGHT_LENGTH_MS + H;
        f.passTime(t, -1);
        assertEquals(h - H, f.getHeightCm10m());
        assertEquals(0, f.getStarStreak());
        // never-shrink holds the height, but the streak is still reset
        f.addToItemCount(ITEM_NEVER_SHRINK, 5);
        // Adding 5 leaves a count of 1, so the never-shrink item is capped at one.
        assertEquals(1, f.getItemCount(ITEM_NEVER_SHRINK));
        f.incrementStarStreak(2);
        f.passTime(t + H, -1);
        assertEquals(h - H, f.getHeightCm10m());
        assertEquals(0, f.getStarStreak());
        // a long neglect never takes the height below 0
        f.addToItemCount(ITEM_NEVER_SHRINK, -1);
        // Adding -1 took the item back to 0, so the shrink applies again. 10,000 hours would far
        // exceed h, yet the expected height is 0.
        f.passTime(t + 10000 * H, -1);
        assertEquals(0, f.getHeightCm10m());
    }

    @Test public void neverShrinkHoldsDryDaylight() {
        // The flower is unattended, so the soil is dry. An hour of sun is added and never-shrink
        // is owned, so the hour passes with multiplier 0 and the height stays at 1000.
        AndroidFlower f = flower(false);
        f.addToSunTimeRemaining(H);
        f.addToItemCount(ITEM_NEVER_SHRINK, 1);
        f.forceHeight(1000);
        f.passTime(H, -1);
        assertEquals(1000, f.getHeightCm10m());
        assertEquals(0, f.getLastGrowthMultiplier());
    }

    @Test public void autoWaterKeepsSoilMoistWithoutBonusAndNightHolds() {
        AndroidFlower f = flower(true);
        f.addToItemCount(ITEM_AUTO_WATER, 1);
        f.passTime(SUN_LENGTH_MS, -1);
        // Expected height: 30 minutes at 5 with water bonus 2, then the rest of the day at plain
        // 5. Auto water keeps the soil moist, but without the bonus.
        long h = 5 * HALF * 2 + 5 * (SUN_LENGTH_MS - HALF);
        assertEquals(h, f.getHeightCm10m());
        // By the end of the day the auto-water count has fallen from 1 to 0, and the water timer
        // is expected at WATER_LENGTH_MS - HALF - 1.
        assertEquals(WATER_LENGTH_MS - HALF - 1, f.getWaterTimeRemaining());
        assertEquals(0, f.getItemCount(ITEM_AUTO_WATER));
        // moist at night: height holds
        f.passTime(SUN_LENGTH_MS + H, -1);
        assertEquals(h, f.getHeightCm10m());
        // Multiplier 0 means the night segment neither grew nor shrank the flower.
        assertEquals(0, f.getLastGrowthMultiplier());
        // attending at night gives 12 h of sun and a fresh 4 h of water (with bonus again)
        f.attendFlower();
        assertEquals(SUN_LENGTH_MS, f.getSunTimeRemaining());
        assertEquals(WATER_LENGTH_MS, f.getWaterTimeRemaining());
    }

    /**
     * Returns the multiplier after half an hour for a freshly attended flower, which is still
     * inside the water bonus. It also checks that the speed is 5 plus one per soil upgrade, and
     * that the height equals speed * 1,800,000 ms * multiplier.
     */
    static int multiplierAfterHalfHour(int fert, int sup, long giga, int soil) {
        AndroidFlower f = flower(true);
        f.addToItemCount(ITEM_FERTILIZER, fert);
        f.addToItemCount(ITEM_SUPER_FERTILIZER, sup);
        f.addToItemCount(ITEM_GIGA_FERTILIZER, giga);
        f.addToItemCount(ITEM_SOIL_UPGRADES, soil);
        f.passTime(HALF, -1);
        assertEquals((5 + soil) * HALF * f.getLastGrowthMultiplier(), f.getHeightCm10m());
        assertEquals(5 + soil, f.getLastGrowthSpeed10mPerMs());
        // Giga fertilizer is counted in ms and used up ms for ms by day. Giving HALF and passing
        // HALF therefore leaves 0.
        assertEquals(0, f.getItemCount(ITEM_GIGA_FERTILIZER));
        return f.getLastGrowthMultiplier();
    }

    @Test public void fertilizersMultiplyGrowth() {
        // Water bonus alone gives 2, fertilizer 3*2 = 6, and super fertilizer 5*2 = 10. With both
        // plus giga the multiplier is (3+5)*2*3 = 48, so fertilizer and super fertilizer add while
        // the bonus and giga multiply.
        assertEquals(2, multiplierAfterHalfHour(0, 0, 0, 0));
        assertEquals(6, multiplierAfterHalfHour(1, 0, 0, 0));
        assertEquals(10, multiplierAfterHalfHour(0, 1, 0, 0));
        assertEquals(48, multiplierAfterHalfHour(1, 1, HALF, 5));
        // giga stops the pass when it runs out and is not used at night
        AndroidFlower f = flower(true);
        // Giga lasts only 900,000 ms here. That stretch grows 5*900,000*6 = 27,000,000, then the
        // next 900,000 ms grows 5*900,000*2 = 9,000,000.
        f.addToItemCount(ITEM_GIGA_FERTILIZER, HALF / 2);
        f.passTime(HALF, -1);
        assertEquals(5 * HALF / 2 * 2 * 3 + 5 * HALF / 2 * 2, f.getHeightCm10m());
        // flower(false) is never attended, so it has no sun and the whole hour is night.
        AndroidFlower night = flower(false);
        night.addToItemCount(ITEM_GIGA_FERTILIZER, 1000);
        night.passTime(H, -1);
        assertEquals(1000, night.getItemCount(ITEM_GIGA_FERTILIZER));
    }

    @Test public void warpStretchesOnlyItsShareOfRealTime() {
        AndroidFlower f = flower(true);
        f.addToItemCount(ITEM_WARP_SPEED, 2 * HALF); // 120,000 real ms at 30x
        // The 600,000 real ms split into 120,000 warped ms, stretched by 30 to 3,600,000 flower
        // ms, and 480,000 ordinary ms. The return value is still the real 600,000.
        assertEquals(600000, f.passTime(600000, -1));
        assertEquals(0, f.getItemCount(ITEM_WARP_SPEED));
        // The warped hour is half with water bonus and half without, then 480,000 ms at 5. The sun
        // timer drops by flower time, 3,600,000 + 480,000 = 4,080,000, not by real time.
        assertEquals(5 * HALF * 2 + 5 * HALF + 5 * 480000, f.getHeightCm10m());
        assertEquals(SUN_LENGTH_MS - 4080000, f.getSunTimeRemaining());
        // a pass limit stops early, yet the stamp still moves to the new stamp
        AndroidFlower g = flower(true);
        // With a limit of one pass, only the first segment runs: the 1,800,000 ms water-bonus
        // stretch. That amount is returned and is all the sun drops by.
        assertEquals(HALF, g.passTime(H, 1));
        assertEquals(H, g.getStampMs());
        assertEquals(SUN_LENGTH_MS - HALF, g.getSunTimeRemaining());
    }

    @Test public void billionsAndHeightFormatting() {
        AndroidFlower f = flower(false);
        // 3.5 billion is forced in. Billions move into ITEM_BILLIONS one at a time while the
        // height is over two billion: 3.5 to 2.5 to 1.5, leaving a count of 2.
        f.forceHeight(35 * ONE_BILLION_10M / 10);
        assertEquals(2, f.getItemCount(ITEM_BILLIONS));
        assertEquals(15 * ONE_BILLION_10M / 10, f.getHeightCm10m());
        // Formatting adds the billions back, so 2 billions plus 1.5 billion prints as
        // 3,500,000,000.
        assertEquals("3,500,000,000", f.getFormattedHeight());
        f.forceHeight(35 * ONE_BILLION_10M / 10); // adds to the billions
        assertEquals(4, f.getItemCount(ITEM_BILLIONS));
        f.forceHeight(0, TWO_BILLION_10M); // sets them; exactly two billion stays
        assertEquals(0, f.getItemCount(ITEM_BILLIONS));
        assertEquals(TWO_BILLION_10M, f.getHeightCm10m());
        // 50,000,000,000,000 units at 10,000,000 units per displayed unit is 5,000,000. Added to 3
        // billions, that gives 3,005,000,000.
        f.forceHeight(3, 50000000000000L);
        assertEquals("3,005,000,000", f.getFormattedHeight());
        assertEquals("3,005,000,000", f.getFormattedHeightNoDecimals());
        // The static forms take billions and raw units directly. The decimal form shows four
        // places, and the no-decimal form rounds 123,456,780.6 up to 123,456,781.
        assertEquals("123,456,780.6000", getFormattedHeight(0, 1234567806000000L));
        assertEquals("123,456,781", getFormattedHeightNoDecimals(0, 1234567806000000L));
        // passTime moves whole billions over two into the count
        AndroidFlower g = flower(true);
        g.forceHeight(TWO_BILLION_10M);
        // One ms at speed 5 with bonus 2 adds 10. That pushes the height past two billion, so one
        // billion moves into the count.
        g.passTime(1, -1);
        assertEquals(1, g.getItemCount(ITEM_BILLIONS));
        assertEquals(ONE_BILLION_10M + 10, g.getHeightCm10m());
        // taller (by billions first) sorts first
        AndroidFlower tall = flower(false), shortF = flower(false);
        tall.forceHeight(1, 5);
        shortF.forceHeight(0, TWO_BILLION_10M);
        // compareTo returns -1 for the taller flower, so sorting puts it first. One billion plus 5
        // outranks two billion with no billions because the billion count is compared first.
        assertEquals(-1, tall.compareTo(shortF));
        assertEquals(1, shortF.compareTo(tall));
        shortF.forceHeight(1, 6);
        assertEquals(1, tall.compareTo(shortF));
        tall.forceHeight(1, 6);  // a tie puts neither first
        assertEquals(0, tall.compareTo(shortF));
    }

    @Test public void itemsSunDownAndCountsFloor() {
        AndroidFlower f = flower(true);
        f.addToItemCount(ITEM_AUTO_WATER, 2);
        f.addToItemCount(ITEM_FERTILIZER, 1);
        f.addToItemCount(ITEM_SUPER_FERTILIZER, 3);
        f.addToItemCount(ITEM_SUN_DOWN, 1);
        // Adding a sun-down item ends the day at once. The sun goes to 0, the item itself is not
        // kept, and one each of auto water, fertilizer and super fertilizer is used.
        assertEquals(0, f.getSunTimeRemaining());
        assertEquals(0, f.getItemCount(ITEM_SUN_DOWN));
        assertEquals(1, f.getItemCount(ITEM_AUTO_WATER));
        assertEquals(0, f.getItemCount(ITEM_FERTILIZER));
        assertEquals(2, f.getItemCount(ITEM_SUPER_FERTILIZER));
        // Negative additions floor each count at 0.
        f.addToItemCount(ITEM_WARP_SPEED, -5);
        assertEquals(0, f.getItemCount(ITEM_WARP_SPEED));
        f.addToItemCount(ITEM_NEVER_SHRINK, -3);
        assertEquals(0, f.getItemCount(ITEM_NEVER_SHRINK));
    }

    @Test public void shieldsClampAndFloor() {
        AndroidFlower f = flower(false); // a new flower starts with a full shield of 25
        // affectShield returns the new strength. Shield values are kept times 10,000,000, and
        // adding 300,000,000 to the full 25 clamps it at 250,000,000.
        assertEquals(250000000L, f.affectShield(300000000L));
        // changeMaxShield returns the new maximum. A change of 0 or a negative change leaves it as
        // it is, while +5 raises 25 to 30.
        assertEquals(DEFAULT_SHIELD_MAX, f.changeMaxShield(0));
        assertEquals(250000000L, f.affectShield(300000000L));
        // Draining more than the strength floors it at 0.
        assertEquals(0, f.affectShield(-300000000L));
        assertEquals(DEFAULT_SHIELD_MAX, f.changeMaxShield(-5));
        assertEquals(30, f.changeMaxShield(5));
        // forceShieldToMax fills the shield to the new maximum of 30, which is 300,000,000.
        f.forceShieldToMax();
        assertEquals(300000000L, f.getShieldStrength10m());
        // Regeneration changes follow the same rule: -1 is ignored and +5 is added.
        assertEquals(DEFAULT_SHIELD_REGENERATION_10M_PER_Hr, f.changeShieldRegeneration10mPerHr(-1));
        assertEquals(DEFAULT_SHIELD_REGENERATION_10M_PER_Hr + 5, f.changeShieldRegeneration10mPerHr(5));
    }

    @Test public void combatNeedsAgeRestartPlayAndToggle() {
        AndroidFlower f = flower(false);
        f.setCombatEnabled(true);
        // Enabling combat records a nonzero toggle stamp.
        long stamp = f.getCombatToggleStamp();
        assertTrue(stamp > 0);
        // The flower was just created, so it is inside NOOB_IMMUNITY_LENGTH_MS and no attack is
        // allowed.
        assertFalse(f.canBeAttacked(SERVER_RESTART_IMMUNITY_LENGTH_MS)); // noob immunity
        // Moving the creation stamp back by the noob window ends that immunity.
        f._lCreatedStamp -= NOOB_IMMUNITY_LENGTH_MS;
        assertTrue(f.canBeAttacked(SERVER_RESTART_IMMUNITY_LENGTH_MS));
        // Even then, an argument one below SERVER_RESTART_IMMUNITY_LENGTH_MS is refused. After
        // attendFlower, an argument of 0 is allowed.
        assertFalse(f.canBeAttacked(SERVER_RESTART_IMMUNITY_LENGTH_MS - 1));
        f.attendFlower();
        assertTrue(f.canBeAttacked(0));
        // Enabling again while already enabled keeps the old toggle stamp of 1 rather than
        // restamping.
        f._combatToggleStamp = 1;
        f.setCombatEnabled(true);
        assertEquals(1, f.getCombatToggleStamp());
        // Disabling combat refuses the attack that was allowed above.
        f.setCombatEnabled(false);
        assertFalse(f.canBeAttacked(SERVER_RESTART_IMMUNITY_LENGTH_MS));
    }

    @Test public void purchasesAreASet() {
        AndroidFlower f = flower(false);
        assertFalse(f.hasPurchasedSomething());
        // addPurchase returns false for an id already held, so purchases behave as a set.
        assertTrue(f.addPurchase(500));
        assertFalse(f.addPurchase(500));
        assertTrue(f.hasPurchased(500));
        assertFalse(f.hasPurchased(100));
        assertEquals(Arrays.asList(500), f.getPurchases());
    }

    static DataInputStream in(byte[] b) {
        return new DataInputStream(new ByteArrayInputStream(b));
    }

    @Test public void version8RoundTripsAndMangledReadsNull() throws Exception {
        AndroidFlower f = flower(true);
        f.passTime(H, -1);
        // Every item count is set above the int range to check that counts are stored as longs.
        // The sun-down slot is swapped for slot 0 because adding sun down applies its effect
        // instead of keeping a count.
        for (int i = 0; i < ITEM_DESCRIPTIONS.length; i++) f.addToItemCount(i == ITEM_SUN_DOWN ? 0 : i, 5000000000L + i);
        f.changeMaxShield(7);
        f.changeShieldRegeneration10mPerHr(9);
        f.affectShield(-11);
        f.setCombatEnabled(true);
        f.setLastStarIncomeStamp(77);
        f.incrementStarStreak(4);
        f.setIncomeUpgrades(6);
        f.addPurchase(100);
        f.addPurchase(200);
        f.setLastSaveStamp(88);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Writing with false gives a normal stream, and the read must consume every byte.
        f.putFlowerIntoStream(new DataOutputStream(b), false);
        DataInputStream din = in(b.toByteArray());
        AndroidFlower r = GetFlowerFromStream(din, null);
        assertEquals(0, din.available());
        assertArrayEquals(f._itemCounts, r._itemCounts);
        // Expected: the name with braces in place of angle brackets, max shield 25+7 = 32, two
        // purchases, and every other field equal to what was written.
        assertEquals(Arrays.asList("p{1}", "pw", "uid", (int) FLOWER_TYPE_ROSE, f._lCreatedStamp, H, f.getHeightCm10m(),
                f.getSunTimeRemaining(), f.getWaterTimeRemaining(), 32, f.getShieldRegereationRate10mPerHr(),
                f.getShieldStrength10m(), true, 77L, 4, 6, 2, true, 88L),
            Arrays.asList(r.getName(), r._sPassword, r.getPlayerUID(), r.getType(), r._lCreatedStamp, r.getStampMs(),
                r.getHeightCm10m(), r.getSunTimeRemaining(), r.getWaterTimeRemaining(), r.getMaxShield(),
                r.getShieldRegereationRate10mPerHr(), r.getShieldStrength10m(), r.isCombatEnabled(),
                r.getLastStarIncomeStamp(), r.getStarStreak(), r.getIncomeUpgrades(), r.getPurchases().size(),
                r.hasPurchased(100) && r.hasPurchased(200), r.getLastSaveStamp()));

        b.reset();
        AndroidFlower m = flower(false);
        // Writing with true makes the reader return null for that stream. It also changes the
        // in-memory name to the brace form.
        m.putFlowerIntoStream(new DataOutputStream(b), true);
        assertEquals("p{1}", m.getName());
        assertNull(GetFlowerFromStream(in(b.toByteArray()), m));
        try {
            // A version above 8 is refused with an exception whose message names the version.
            GetFlowerFromStream(in(new byte[] {0, 0, 0, 9}), null);
            fail("version 9 read");
        } catch (Exception expected) {
            assertTrue(expected.getMessage().contains("version(9)"));
        }
    }

    /** The layout of version v: each version is the previous one plus trailing fields. */
    static byte[] flowerStream(int v) throws IOException {
        // Version 1 writes the version, name, password, uid, type byte, five longs, then the item
        // count and items. Items are ints before version 7 and longs from 7. Later versions append
        // shield, combat, star income, upgrades, purchases and the last save stamp.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeInt(v);
        o.writeUTF("a<b>"); o.writeUTF("pw"); o.writeUTF("id"); o.writeByte(FLOWER_TYPE_IRIS);
        for (long l = 11; l <= 15; l++) o.writeLong(l); // created, access, height, sun, water
        o.writeInt(3);
        for (int i = 0; i < 3; i++) {
            // Item 0 gets a value above the int range only when longs are written.
            if (v >= 7) o.writeLong(i == 0 ? 5000000000L : 100 + i);
            else o.writeInt(100 + i);
        }
        if (v >= 2) { o.writeInt(30); o.writeLong(50000000L); o.writeLong(16); }
        if (v >= 3) o.writeBoolean(true);
        if (v >= 4) { o.writeLong(17); o.writeInt(18); }
        if (v >= 5) o.writeInt(19);
        // Two purchases share id 20, so reading must collapse them to one.
        if (v >= 6) { o.writeInt(2); o.writeInt(20); o.writeInt(20); }
        if (v >= 8) o.writeLong(21);
        return b.toByteArray();
    }

    @Test public void readsEveryOlderVersionInOrder() throws Exception {
        for (int v = 1; v <= 8; v++) {
            DataInputStream din = in(flowerStream(v));
            AndroidFlower r = GetFlowerFromStream(din, null);
            // Defaults for fields a version lacks: default shield values and combat off before v2.
            // The star income stamp is the access stamp 12 at v3 and 0 before. The last save stamp
            // falls back to the created stamp. Billions are 0 because only three items are stored.
            assertEquals(Arrays.asList(0, "a{b}", "pw", "id", (int) FLOWER_TYPE_IRIS, 11L, 12L, 13L, 14L, 15L,
                    v >= 7 ? 5000000000L : 100L, 102L, 0L, v >= 2 ? 30 : DEFAULT_SHIELD_MAX,
                    v >= 2 ? 50000000L : DEFAULT_SHIELD_REGENERATION_10M_PER_Hr, v >= 2 ? 16L : 250000000L, v >= 3,
                    v >= 4 ? 17L : v == 3 ? 12L : 0L, v >= 4 ? 18 : 0, v >= 5 ? 19 : 0,
                    v >= 6 ? Arrays.asList(20) : Arrays.asList(), v == 8 ? 21L : r._lCreatedStamp),
                Arrays.asList(din.available(), r.getName(), r._sPassword, r.getPlayerUID(), r.getType(),
                    r._lCreatedStamp, r.getStampMs(), r.getHeightCm10m(), r.getSunTimeRemaining(),
                    r.getWaterTimeRemaining(), r.getItemCount(0), r.getItemCount(2), r.getItemCount(ITEM_BILLIONS),
                    r.getMaxShield(), r.getShieldRegereationRate10mPerHr(), r.getShieldStrength10m(),
                    r.isCombatEnabled(), r.getLastStarIncomeStamp(), r.getStarStreak(), r.getIncomeUpgrades(),
                    r.getPurchases(), v == 8 ? r.getLastSaveStamp() : r._lCreatedStamp));
        }
        // read into an existing flower: fields the version lacks are kept, purchases are added
        AndroidFlower f = flower(false);
        f.incrementStarStreak(7);
        f.addPurchase(5);
        // Reading into a given flower returns that same object.
        assertSame(f, GetFlowerFromStream(in(flowerStream(1)), f));
        // Version 1 carries no star streak, so the existing 7 survives.
        assertEquals(7, f.getStarStreak());
        GetFlowerFromStream(in(flowerStream(6)), f);
        // Version 6 purchases are added to the existing one, so 5 and 20 give a count of 2.
        assertEquals(2, f.getPurchases().size());
    }
}
