/*
 * Tests AndroidUser's binary save format across versions 1 to 16, and its rules for the inbox,
 * recent messages, message blocking, friends, stars, points and offer streaks. Stream tests go
 * through read(), which fails if getUserFromStream leaves bytes unread, so every layout must be
 * consumed exactly. userStream builds the older versions byte by byte. The expected lists record
 * the defaults and conversions the reader applies to fields a version lacks.
 */
package com.braviro.android;

import static org.junit.Assert.*;

import java.io.*;
import java.util.Arrays;
import org.junit.Test;

public class AndroidUserTest {

    static DataInputStream in(byte[] b) {
        return new DataInputStream(new ByteArrayInputStream(b));
    }

    /**
     * Returns whatever getUserFromStream gives, null included. The check that available() is 0
     * runs either way.
     */
    static AndroidUser read(byte[] b) throws Exception {
        DataInputStream din = in(b);
        AndroidUser u = AndroidUser.getUserFromStream(din, null);
        assertEquals("bytes left", 0, din.available());
        return u;
    }

    @Test public void version16RoundTripsAndMangledReadsNull() throws Exception {
        // The constructor's two numbers come back from getNumericId and getPid.
        AndroidUser u = new AndroidUser("uid", 7, 8);
        u.setTotalEarnedPoints(100);
        u.spendPoints(10.5);
        u.addManualPoints(2.25);
        u.setRecentName("Rose");
        u.increaseReferrals(3);
        u.setDetectedCountryCode("fr");
        u.addMessageToInbox("s1", "m1", false);
        u.addMessageToInbox("s2", "m2", false);
        u.addMessageToRecentList("r", "b");
        u.setAge(30); u.setGender(AndroidUser.GENDER_FEMALE); u.setMaritalStatus(AndroidUser.MARITAL_STATUS_MARRIED);
        u.setScoreBlocked(true);
        u.setStampMs(5000);
        u.setFacebook(true);
        u.setTotalEarnedStars(50);
        u.setSpentStars(3.5);
        u.addManualStars(1.25);
        u.addFriend(42, false);
        u.addToEarnedBonusSeedsFromFriend(42, 1.5);
        u.addToEarnedBonusStarsFromFriend(42, 2.5);
        u.setDeviceType(AndroidUser.DEVICE_TYPE_APPLE);
        u.addToMaxFriends(4);
        u.setOffersCompleted(9);
        u.setLastOfferStamp(4000);
        u.setOfferStreak(2);
        u.setHasPurchasedSomething(true);
        u.setLastSaveStamp(66);
        ABPAccount a = new ABPAccount();
        a.setName("abp");
        a.setItemCount(ABPAccount.UPGRADE_MULTI_SHOT, 3);
        u.setABPAccount(a);
        u.setReceive5050Messages(false);
        // Both this flag and receive5050Messages read back as true for versions that lack them, so
        // setting them false shows they are really written.
        u._bSaveStarMessages = false;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        u.putUserIntoStream(new DataOutputStream(b), false);
        // Derived expectations: available stars are 50 - 3.5 + 1.25 = 47.75, truncated to 47. Max
        // friends are the default 10 plus 4 = 14.
        AndroidUser r = read(b.toByteArray());
        // a null chosen country is saved as the detected one
        assertEquals(Arrays.asList(7L, 8L, "uid", 100, 10.5, 2.25, "Rose", 3, "fr", 2, "s1", 1, "b", 30,
                AndroidUser.GENDER_FEMALE, AndroidUser.MARITAL_STATUS_MARRIED, true, 5000L, true, 50, 3.5, 47L, true,
                1.5, 2.5, AndroidUser.DEVICE_TYPE_APPLE, 14, 9, 4000L, 2, true, 66L, "abp", 3, false, false),
            Arrays.asList(r.getNumericId(), r.getPid(), r.getUID(), r.getEarnedPoints(), r.getSpentPoints(),
                r.getManualPointsDbl(), r.getRecentName(), r.getNumberOfReferrals(), r.getChosenCountryCode(false),
                r.getNumUndeliveredMessages(), r.getOldestUndeliveredMessageSender(), r.getNumRecentMessages(),
                r.getRecentMessageBody(0), r.getAge(), r.getGender(), r.getMaritalStatus(), r.isScoreBlocked(),
                r.getStampMs(), r.isFaceBook(), r.getTotalEarnedStars(), r.getSpentStars(),
                r.getAvailableStarsNotSync(), r.isFriend(42), r.getEarnedBonusSeedsFromFriend(42),
                r.getEarnedBonusStarsFromFriend(42), r.getDeviceType(), r.getMaxFriends(),
                r.getNumOffersCompleted(), r.getLastOfferStamp(), r.getOfferStreak(), r.hasPurchasedSomething(),
                r.getLastSaveStamp(), r.getABPAccount().getName(),
                r.getABPAccount().getItemCount(ABPAccount.UPGRADE_MULTI_SHOT), r.receive5050Messages(),
                r._bSaveStarMessages));
        // Inbox order survives the round trip: after the oldest is removed, the second message is
        // next.
        r.removeOldestUndeliveredMessage();
        assertEquals("m2", r.getOldestUndeliveredMessageBody());

        b.reset();
        u.putUserIntoStream(new DataOutputStream(b), true);
        // Writing with true gives a stream that reads as null.
        assertNull(read(b.toByteArray()));
        // Versions 0 and 17 lie outside 1..16, so each throws with its version in the message.
        for (int v : new int[] {0, 17}) {
            try {
                AndroidUser.getUserFromStream(in(new byte[] {0, 0, 0, (byte) v}), null);
                fail("version " + v + " read");
            } catch (Exception expected) {
                assertTrue(expected.getMessage().contains("version(" + v + ")"));
            }
        }
    }

    /** The layout of version v with n friends: each version is the previous one plus trailing fields. */
    static byte[] userStream(int v, int n) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeInt(v);
        o.writeLong(1); o.writeLong(2); o.writeUTF("id");
        o.writeInt(250); o.writeInt(40); o.writeDouble(1.5); o.writeUTF("nm");
        o.writeLong(3); o.writeInt(4); o.writeUTF("de");
        if (v >= 2) {
            // One inbox message, then two recent messages in list order, so index 1 reads back as
            // r1.
            o.writeInt(1); o.writeUTF("s"); o.writeUTF("m");
            o.writeInt(2); o.writeUTF("r0"); o.writeUTF("b0"); o.writeUTF("r1"); o.writeUTF("b1");
        }
        // Age, gender and marital status are stored as bytes.
        if (v >= 3) { o.writeByte(30); o.writeByte(1); o.writeByte(0); }
        if (v >= 4) o.writeBoolean(true);
        if (v >= 5) { o.writeBoolean(true); o.writeLong(5); }
        if (v >= 6) o.writeBoolean(true);
        if (v >= 7) {
            // Total stars, spent stars as an int, manual stars, then n friends, each with id,
            // seeds and stars. Friend i is id 100+i with i seeds and 2i stars, so friend 112 has
            // 12 and 24.
            o.writeInt(60); o.writeInt(7); o.writeDouble(0.5);
            o.writeInt(n);
            for (int i = 0; i < n; i++) { o.writeLong(100 + i); o.writeDouble(i); o.writeDouble(2 * i); }
        }
        if (v >= 8) o.writeInt(2);
        // A friend-limit value of 9 is stored here.
        if (v >= 9) o.writeInt(9);
        // Offers completed, last offer stamp and offer streak, then spent stars as a double that
        // replaces the int.
        if (v >= 10) { o.writeInt(11); o.writeLong(12); o.writeInt(13); o.writeDouble(7.25); }
        // Spent points as a double, replacing the int 40.
        if (v >= 11) o.writeDouble(40.5);
        if (v >= 12) o.writeBoolean(true);
        if (v >= 13) o.writeLong(14);
        if (v >= 14) {
            o.writeBoolean(true);
            // A presence flag, then the ABP account data; its item 0 is expected to read as 6.
            o.writeInt(1); o.writeUTF("abp"); o.writeInt(1); o.writeInt(6);
        }
        // Flags for 5050 messages and star messages; versions without them read as true.
        if (v >= 15) o.writeBoolean(false);
        if (v >= 16) o.writeBoolean(false);
        return b.toByteArray();
    }

    @Test public void readsEveryOlderVersionInOrder() throws Exception {
        for (int v = 1; v <= 16; v++) {
            // 13 friends is more than the default 10, which brings out the v7/v8 friend-limit
            // rule.
            AndroidUser r = read(userStream(v, 13));
            boolean msgs = v >= 2, demo = v >= 3, friends = v >= 7;
            // Demographics read as -1 before v3. The stamp is compared only from v5. Available
            // stars are 60 - 7 + 0.5 = 53.5, or 60 - 7.25 + 0.5 = 53.25 from v10, both truncated
            // to 53. The friend limit is 13 + 5 = 18 for v7 and v8, and the stored 9 is expected
            // to read as 19.
            assertEquals("v" + v, Arrays.asList(1L, 2L, "id", 250, v >= 11 ? 40.5 : 40.0, 1.5, "nm", 4, "de", "de",
                    msgs ? 1 : 0, msgs ? 2 : 0, msgs ? "m" : null, msgs ? "r1" : null, msgs ? "b1" : null,
                    demo ? 30 : -1, demo ? 1 : -1, demo ? 0 : -1, v >= 4, v >= 5, v >= 5 ? 5L : 0L, v >= 6,
                    // v6 seeds the stars from the earned points, all spent
                    friends ? 60 : v == 6 ? 250 : 0, v >= 10 ? 7.25 : friends ? 7.0 : v == 6 ? 250.0 : 0.0,
                    friends ? 53L : 0L, friends ? 13 : 0, friends ? 12.0 : 0.0, friends ? 24.0 : 0.0,
                    // v7 raises the limit to the friend count; v7 and v8 then add 5; from v9 it is stored
                    v >= 9 ? 19 : friends ? 18 : 10, v >= 8 ? 2 : 0, v >= 10 ? 11 : 0, v >= 10 ? 12L : 0L,
                    v >= 10 ? 13 : 0, v >= 12, v >= 13 ? 14L : 0L, v >= 14 ? 6 : -1, v < 15, v < 16),
                Arrays.asList(r.getNumericId(), r.getPid(), r.getUID(), r.getEarnedPoints(), r.getSpentPoints(),
                    r.getManualPointsDbl(), r.getRecentName(), r.getNumberOfReferrals(), r.getChosenCountryCode(false),
                    r.getDetectedCountryCode(), r.getNumUndeliveredMessages(), r.getNumRecentMessages(),
                    r.getOldestUndeliveredMessageBody(), r.getRecentMessageSender(1), r.getRecentMessageBody(1),
                    r.getAge(), r.getGender(), r.getMaritalStatus(), r.isScoreBlocked(), r.areMessagesBlocked(),
                    v >= 5 ? r.getStampMs() : 0L, r.isFaceBook(), r.getTotalEarnedStars(), r.getSpentStars(),
                    r.getAvailableStarsNotSync(), r.getFriendsCountCached(), r.getEarnedBonusSeedsFromFriend(112),
                    r.getEarnedBonusStarsFromFriend(112), r.getMaxFriends(), r.getDeviceType(),
                    r.getNumOffersCompleted(), r.getLastOfferStamp(), r.getOfferStreak(), r.hasPurchasedSomething(),
                    v >= 13 ? r.getLastSaveStamp() : 0L, v >= 14 ? r.getABPAccount().getItemCount(0) : -1,
                    r.receive5050Messages(), r._bSaveStarMessages));
        }
        // v7/v8 with few friends: the limit is the default plus 5
        assertEquals(15, read(userStream(7, 8)).getMaxFriends());
        // 8 friends is below the default 10, so the limit is 10 + 5 = 15 in both versions.
        assertEquals(15, read(userStream(8, 8)).getMaxFriends());
    }

    @Test public void inboxKeeps150AndForceDropsOldest() {
        AndroidUser u = new AndroidUser("u", 1, 2);
        assertNull(u.getOldestUndeliveredMessageSender());
        for (int i = 0; i < AndroidUser.MAX_INBOX_SIZE; i++) assertTrue(u.addMessageToInbox("s" + i, "m" + i, false));
        // A full inbox refuses a normal add. A forced add drops the oldest, s0, so the count stays
        // at the maximum and s1 becomes oldest.
        assertFalse(u.addMessageToInbox("x", "y", false));
        assertTrue(u.addMessageToInbox("new", "body", true));
        assertEquals(AndroidUser.MAX_INBOX_SIZE, u.getNumUndeliveredMessages());
        assertEquals("s1", u.getOldestUndeliveredMessageSender());
        // Removing 149 messages leaves only the forced one.
        for (int i = 1; i < AndroidUser.MAX_INBOX_SIZE; i++) u.removeOldestUndeliveredMessage();
        assertEquals("new", u.getOldestUndeliveredMessageSender());
        assertEquals("body", u.getOldestUndeliveredMessageBody());
    }

    @Test public void recentMessagesNewestFirstCappedAndRemovable() {
        AndroidUser u = new AndroidUser("u", 1, 2);
        // 151 messages, s0 to s150, go into a list capped at the maximum, newest first. s150 sits
        // at 0 and the oldest kept, m1, at 149, while m0 is dropped.
        for (int i = 0; i <= AndroidUser.MAX_INBOX_SIZE; i++) u.addMessageToRecentList("s" + i, "m" + i);
        assertEquals(AndroidUser.MAX_INBOX_SIZE, u.getNumRecentMessages());
        assertEquals("s150", u.getRecentMessageSender(0));
        assertEquals("m1", u.getRecentMessageBody(149));
        // Removing index 1 (s149) shifts the later entries up by one.
        u.removeRecentMessage(1);
        assertEquals("s148", u.getRecentMessageSender(1));
        assertEquals("m1", u.getRecentMessageBody(148));
        // 149 is now past the end and -1 is negative, so neither removes anything and 149 remain.
        u.removeRecentMessage(149);
        u.removeRecentMessage(-1);
        assertEquals(149, u.getNumRecentMessages());
    }

    @Test public void blockingMessagesDropsThemAndRefusesNew() {
        AndroidUser u = new AndroidUser("u", 1, 2);
        u.addMessageToInbox("s", "m", false);
        u.addMessageToRecentList("s", "m");
        // Blocking empties both lists, then refuses every add, even a forced one, by returning
        // false.
        u.setMessagesBlocked(true);
        assertEquals(0, u.getNumUndeliveredMessages());
        assertEquals(0, u.getNumRecentMessages());
        assertFalse(u.addMessageToInbox("s", "m", true));
        assertFalse(u.addMessageToRecentList("s", "m"));
        // Unblocking does not bring back the dropped messages.
        u.setMessagesBlocked(false);
        assertNull(u.getOldestUndeliveredMessageSender());
        assertTrue(u.addMessageToInbox("a", "b", false));
        assertTrue(u.addMessageToRecentList("c", "d"));
        assertEquals("d", u.getRecentMessageBody(0));
    }

    @Test public void friendsLimitAndContributions() {
        AndroidUser u = new AndroidUser("u", 1, 2);
        // The first DEFAULT_MAX_FRIENDS adds succeed and the next plain add fails. A duplicate
        // fails even when forced, while a forced new friend goes past the limit, making 11.
        for (long f = 0; f < AndroidUser.DEFAULT_MAX_FRIENDS; f++) assertTrue(u.addFriend(f, false));
        assertFalse(u.addFriend(10, false));
        assertFalse(u.addFriend(3, true)); // duplicate
        assertTrue(u.addFriend(10, true));
        assertEquals(11, u.getFriendsCountCached());
        // Raising the limit by 5 to 15 allows a twelfth friend.
        u.addToMaxFriends(5);
        assertTrue(u.addFriend(11, false));
        // Contributions add up per friend: 1.5 + 2.0 = 3.5 seeds.
        u.addToEarnedBonusSeedsFromFriend(3, 1.5);
        u.addToEarnedBonusSeedsFromFriend(3, 2.0);
        u.addToEarnedBonusStarsFromFriend(3, 4.0);
        u.addToEarnedBonusStarsFromFriend(99, 4.0); // not a friend: dropped
        assertEquals(3.5, u.getEarnedBonusSeedsFromFriend(3), 0);
        assertEquals(4.0, u.getEarnedBonusStarsFromFriend(3), 0);
        // removeFriend returns false for an id not held. One of the twelve friends leaves, so the
        // count is 11.
        assertTrue(u.removeFriend(3));
        assertFalse(u.removeFriend(3));
        assertEquals(11, u.getFriendsCountCached());
        assertEquals(0.0, u.getEarnedBonusStarsFromFriend(99), 0);
        assertTrue(u.addFriend(3, false)); // a returning friend keeps earlier totals
        assertEquals(3.5, u.getEarnedBonusSeedsFromFriend(3), 0);
    }

    @Test public void starsAndSeedsSpending() {
        AndroidUser u = new AndroidUser("u", 1, 2);
        // Available stars are earned 10 + manual 0.5 - spent 3.2 = 7.3, truncated to 7. The
        // one-argument addManualStars(-4) is expected to have no effect.
        u.setTotalEarnedStars(10);
        u.addManualStars(0.5);
        u.addManualStars(-4);
        u.setTotalSpentStars(3.2);
        assertEquals(7, u.getAvailableStarsNotSync()); // 7.3 truncated
        // Spending more than the truncated balance, or a negative amount, fails. Spending 7.0 adds
        // to the 3.2 already spent.
        assertFalse(u.spendStars(7.3));
        assertFalse(u.spendStars(-1));
        assertTrue(u.spendStars(7.0));
        assertEquals(10.2, u.getSpentStars(), 1e-9);
        // With true as the second argument the negative amount applies: 10.5 - 10.2 - 2 = -1.7,
        // truncated toward zero to -1.
        u.addManualStars(-2, true);
        assertEquals(-1, u.getAvailableStarsNotSync());
        // Points allow a negative balance: 10 + 2.5 + 1 - 20 = -6.5. The manual total of 3.5 reads
        // as the int 3.
        u.setTotalEarnedPoints(10);
        u.addManualPoints(2.5);
        u.addManualPoints(1);
        u.spendPoints(20);
        assertEquals(-6.5, u.getAvailablePointsNotSync(), 0);
        assertEquals(3, u.getManualPointsInt());
    }

    @Test public void offerStreakDropsPerGapOver36Hours() {
        AndroidUser u = new AndroidUser("u", 1, 2);
        // Each completed offer raises both the count and the streak, and sets the last offer
        // stamp.
        u.incrementOffersCompleted();
        u.incrementOffersCompleted();
        assertEquals(2, u.getNumOffersCompleted());
        assertEquals(2, u.getOfferStreak());
        long t = u.getLastOfferStamp();
        // setStampMs checks the gap since the last offer. A gap of exactly OFFER_STREAK_TIME keeps
        // the streak.
        u.setStampMs(t + AndroidUser.OFFER_STREAK_TIME);
        assertEquals(2, u.getOfferStreak());
        long gap = AndroidUser.OFFER_STREAK_TIME + 1;
        // One ms more drops the streak by one and moves the last offer stamp to the new time, so
        // the next gap is measured from there.
        u.setStampMs(t + gap);
        assertEquals(1, u.getOfferStreak());
        assertEquals(t + gap, u.getLastOfferStamp());
        // Two more such gaps take the streak to 0 and no lower.
        u.setStampMs(t + 2 * gap);
        u.setStampMs(t + 3 * gap);
        assertEquals(0, u.getOfferStreak());
    }
}
