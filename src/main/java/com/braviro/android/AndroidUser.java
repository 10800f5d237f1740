/*
 * Holds one player's account state and moves it to and from a binary stream. That state covers
 * seed and star balances kept as separate earned, manual and spent totals, referral data, country
 * codes, demographics, two fixed-size message lists, a friend set with per-friend bonus
 * contributions, offer streak counters and an optional ABPAccount. putUserIntoStream writes
 * version 16 as a version number followed by fields in a fixed order, or writes only -1 when
 * mangling is asked for. getUserFromStream reads the version and dispatches to one of sixteen
 * readers; from version 2 up, each reader first calls the reader one version below and then reads
 * what its version added, so the write order must keep matching that chain. Some old versions get
 * balance or friend-limit adjustments after loading, and a few fields are read twice because a
 * later version stores them again with more precision.
 */
package com.braviro.android;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

/**
 * Locking is split: many accessors are synchronized on the user itself, while the friend set and
 * the two contribution maps are each also guarded by their own monitor. putUserIntoStream holds
 * the user lock and takes the friend set lock inside it. compareTo makes users sort by UID.
 */
public class AndroidUser implements Comparable<AndroidUser> 
   {
   //
   // fields
   //
   public static final int MAX_INBOX_SIZE = 150;
   /**
    * 36 hours in milliseconds, 1000 * 60 * 60 * 36 = 129,600,000; setStampMs lowers the offer
    * streak once this much time has passed since the last offer stamp.
    */
   public static final long OFFER_STREAK_TIME = 1000L *60l* 60l* 36l;//36 hours
   /**
    * Base friend limit; getMaxFriends adds _iMaxFriendsIncreases to it.
    */
   public static final int DEFAULT_MAX_FRIENDS = 10;

   private int _iOffersCompleted = 0;
   private long _lLastOfferStamp = 0l;
   /**
    * Raised by incrementOffersCompleted, lowered by setStampMs after a long gap, and kept at zero
    * or above by setOfferStreak.
    */
   private int _iOfferStreak = 0;
   private boolean _bHasPurchasedSomething = false;
   /**
    * Cached size of _myFriendsHash, refreshed by addFriend and removeFriend. It is not written to
    * the stream; the version 7 and later readers rebuild it through addFriend.
    */
   private int _iFriendsCount = 0;
   /**
    * Only set and read through its accessors; it is not part of the serialized layout.
    */
   private long _lLastAnnouncementStamp = 0;
   
   private ABPAccount _abpAccount = null;
   private boolean _bReceive5050Messages = true;
   
   /**
    * Starts at -1 and is not serialized, so it resets on every load; isRepeatTransaction compares
    * against it.
    */
   private int _iLastTransactionId = -1;
   
   //messages
   private String _sUndeliveredMessages[][];
   /**
    * Each row is a [sender, body] pair; index 0 is the newest recent message, while the
    * undelivered array keeps the oldest at index 0. Both arrays become null while messages are
    * blocked.
    */
   private String _sRecentMessages[][];

   private long _lNumericId;
   private long _lPublicId;
   private String _sUID;
   
   /**
    * Seed balance is earned + manual - spent. Spent seeds are a double but also travel as a
    * truncated int in the version 1 slot, and the version 11 reader then overwrites them with the
    * full double.
    */
   private int _iTotalEarnedPoints;
   private double _dTotalSpentPoints;
   private double _dTotalManualPoints;
   private String _sRecentName;

   /**
    * -1 means no referrer, as set by the public constructor.
    */
   private long _lPublicIdOfPersonThatReferedMe;
   private int _iTotalUsersReferedByMe;

   /**
    * Defaults to "unknown"; the setter ignores null, so it only becomes null through a stream that
    * cannot store null.
    */
   private String _sDetectedCountryCode; 
   /**
    * null means the user has made no choice; getChosenCountryCode(true) then falls back to the
    * detected code.
    */
   private String _sChosenCountryCode; 
   
   /**
    * Number of used rows at the front of each message array; the arrays themselves always have
    * MAX_INBOX_SIZE rows when allocated.
    */
   private int _iNumRecentMessages;
   private int _iNumUndeliveredMessages;
   /**
    * Opaque to this class and never written to the stream.
    */
   private Object _offersList; 
   
   //demographic info
   private byte _iUserGender;
   /**
    * Age, gender and marital status are stored as bytes, so the -1 "unspecified" constants fit,
    * but setters narrow larger ints.
    */
   private byte _iUserAge;
   private byte _iUserMaritalStatus;
   
   private boolean _bScoreBlocked;
   private boolean _bMessagesBlocked;
   private long _lLastAccessTimeStamp;
   
   private boolean _bFacebook; 
   
   //facebook fields
   private int _iEarnedStars;
   /**
    * Star balance is earned + manual - spent, truncated to a long by getAvailableStarsNotSync.
    */
   private double _dManualStars; 
   private double _dSpendStars; 
   
   /**
    * Extra friend slots on top of DEFAULT_MAX_FRIENDS; it can be granted directly, derived from
    * the friend count on old loads, or read from the stream.
    */
   private int _iMaxFriendsIncreases; 
   
   /**
    * Friend public ids; the seed and star maps hold each friend's accumulated contributions keyed
    * by the same id, and each of the three collections is locked on itself.
    */
   private HashSet<Long> _myFriendsHash; 
   private HashMap<Long, Double> _myFriendsSeedsContributions; 
   private HashMap<Long, Double> _myFriendsStarsContributions; 
   
   private int _iDeviceType; 
   
   /**
    * Public and initialised to the access stamp at construction; from version 13 it is read from
    * the stream.
    */
   public long _lLastSaveStamp; 
   /**
    * Device type codes stored in _iDeviceType; unknown is the default for new users.
    */
   public static final int DEVICE_TYPE_UNKNOWN = 0; 
   public static final int DEVICE_TYPE_ANDROID = 1; 
   public static final int DEVICE_TYPE_APPLE = 2; 
   
   
   //
   // data members
   //
   /**
    * current serialization version
    */
   public static final int CURRENT_VERSION = 16;
   
   //constants
   public static final int MARITAL_STATUS_UNMARRIED = 0;
   public static final int MARITAL_STATUS_MARRIED = 1;
   
   public static final int GENDER_MALE = 0;
   public static final int GENDER_FEMALE = 1;
   
   /**
    * These -1 defaults fit in the byte fields that store demographics.
    */
   public static final int AGE_UNSPECIFIED = -1;
   public static final int GENDER_UNSPECIFIED = -1;
   public static final int MARITAL_STATUS_UNSPECIFIED = -1;
   
   //
   // methods
   //

   private AndroidUser()
      {
      //init all the members
      _sUndeliveredMessages = new String[MAX_INBOX_SIZE][2];
      // Only getUserFromStream calls this constructor, as a blank target to be filled. Ids,
      // balances, name and country codes stay at Java defaults because the stream readers set
      // them.
      _sRecentMessages = new String[MAX_INBOX_SIZE][2];
      
      //demographic info
      _iUserGender = GENDER_UNSPECIFIED;
      _iUserAge = AGE_UNSPECIFIED;
      _iUserMaritalStatus = MARITAL_STATUS_UNSPECIFIED;
      _bScoreBlocked = false;
      _bMessagesBlocked = false;
      // New objects start with access and save stamps both equal to the current time; stream
      // versions 5 and 13 overwrite them.
      _lLastAccessTimeStamp = System.currentTimeMillis();
      _bFacebook = false; 
      _iEarnedStars = 0; 
      _dManualStars = 0.0; 
      _dSpendStars = 0; 
      _iMaxFriendsIncreases = 0; 
      _myFriendsHash = new HashSet<Long>(); 
      _myFriendsSeedsContributions = new HashMap<Long, Double>(); 
      _myFriendsStarsContributions = new HashMap<Long, Double>(); 
      _iDeviceType = DEVICE_TYPE_UNKNOWN; 
      _lLastSaveStamp = _lLastAccessTimeStamp; 
      
      _abpAccount = null;
      _bReceive5050Messages = true;
      
      // Also set by the field initializer at the end of the class; the version 16 reader
      // overwrites it.
      _bSaveStarMessages = true;
      }
   
   /**
    * Builds a fresh user: zero balances, name "Anonymous", no referrer, detected country "unknown"
    * with no chosen one, empty message lists, unspecified demographics, no friends and no
    * ABPAccount.
    */
   public AndroidUser(String sUid, long lId, long lPublicId)
      {
      _lNumericId = lId;
      _lPublicId = lPublicId;
      _sUID = sUid;
      
      _iTotalEarnedPoints = 0;
      _dTotalSpentPoints = 0;
      _dTotalManualPoints = 0;
      _sRecentName = "Anonymous";
      
      // -1 marks that nobody referred this user.
      _lPublicIdOfPersonThatReferedMe = -1;
      _iTotalUsersReferedByMe = 0;
      
      _sDetectedCountryCode = "unknown"; 
      _sChosenCountryCode = null; 
      
      _sUndeliveredMessages = new String[MAX_INBOX_SIZE][2];
      _sRecentMessages = new String[MAX_INBOX_SIZE][2];
      
      _iNumRecentMessages = 0;
      _iNumUndeliveredMessages = 0;
      
      //demographic info
      _iUserGender = GENDER_UNSPECIFIED;
      _iUserAge = AGE_UNSPECIFIED;
      _iUserMaritalStatus = MARITAL_STATUS_UNSPECIFIED;
      _bScoreBlocked = false;
      _bMessagesBlocked = false;
      _lLastAccessTimeStamp = System.currentTimeMillis();
      _bFacebook = false; 
      _iEarnedStars = 0; 
      _dManualStars = 0.0; 
      _dSpendStars = 0; 
      _iMaxFriendsIncreases = 0; 
      _myFriendsHash = new HashSet<Long>(); 
      _myFriendsSeedsContributions = new HashMap<Long, Double>(); 
      _myFriendsStarsContributions = new HashMap<Long, Double>(); 
      _iDeviceType = DEVICE_TYPE_UNKNOWN; 
      _offersList = null; 
      _lLastSaveStamp = _lLastAccessTimeStamp; 
      
      _abpAccount = null;
      _bReceive5050Messages = true;
      
      _bSaveStarMessages = true;
      }
   
   /**
    * Computed without taking the user lock. Example: 100 earned + 2.5 manual - 40 spent = 62.5.
    */
   public double getAvailablePointsNotSync()
      {
      return ((double)_iTotalEarnedPoints + _dTotalManualPoints - _dTotalSpentPoints);
      }
   
   public int getEarnedPoints()
      {
      return (_iTotalEarnedPoints);
      }
   
   public double getSpentPoints()
      {
      return (_dTotalSpentPoints);
      }

   public double getSpentStars()
      {
      return (_dSpendStars);
      }
   
   /**
    * The cast truncates toward zero, so 2.9 gives 2 and -2.9 gives -2.
    */
   public int getManualPointsInt()
      {
      return ((int)_dTotalManualPoints);
      }
   
   public double getManualPointsDbl()
      {
      return _dTotalManualPoints;
      }

   /**
    * No range check; a negative amount lowers the manual total.
    */
   public synchronized void addManualPoints(double dAmount)
      {
      _dTotalManualPoints += dAmount;
      }

   public synchronized void addManualPoints(int iAmount)
      {
      _dTotalManualPoints += iAmount;
      }
   
   /**
    *    Increase my referral count.
    *  
    */
   public void increaseReferrals(int iAmount)
      {
      // No sign check, so a negative amount lowers the count.
      _iTotalUsersReferedByMe += iAmount;
      }

   public int getNumberOfReferrals()
      {
      return (_iTotalUsersReferedByMe);
      }
   
   public long getNumericId()
      {
      return (_lNumericId);
      }
   
   public long getPid()
      {
      return (_lPublicId);
      }
   
   
   public String getUID()
      {
      return (_sUID);
      }
   
   /**
    * compareTo orders users by UID, so this changes where the user sorts.
    */
   public synchronized void setUID(String sNewUID)
      {
      _sUID = sNewUID;
      }
   
   public void setRecentName(String sName)
      {
      _sRecentName = sName;
      }

   public String getRecentName()
      {
      return(_sRecentName);
      }

   public synchronized void setTotalEarnedPoints(int iNewTotal)
      {
      _iTotalEarnedPoints = iNewTotal;
      }
   
   /**
    * Unlike spendStars there is no balance check here, so the available seed total can go below
    * zero.
    */
   public synchronized void spendPoints(double dAmount)
      {
      _dTotalSpentPoints += dAmount;
      }
   
   public boolean isFaceBook()
      {
      return _bFacebook;
      }

   public void setFacebook(boolean bIsFacebook)
      {
      _bFacebook = bIsFacebook;
      }

   @Override
   public String toString()
      {
      // Seeds print as a double, stars as the truncated long.
      return("User: uid(" + _sUID + "), lId(" + _lNumericId + "), pid(" + _lPublicId + "), seeds(" + getAvailablePointsNotSync() + "), stars(" + getAvailableStarsNotSync() + ")");
      }

   /**
    * With no chosen code, passing true returns the detected code, for example "unknown" on a new
    * user, and passing false returns null.
    */
   public String getChosenCountryCode(boolean bReturnDefault)
      {
      String sReturn = _sChosenCountryCode;
      if (bReturnDefault && (_sChosenCountryCode == null))
         {
         sReturn = _sDetectedCountryCode;
         }
      return sReturn;
      }

   public String getDetectedCountryCode()
      {
      return _sDetectedCountryCode;
      }

   public void setDetectedCountryCode(String sCode)
      {
      // null is ignored, so a set detected code cannot be cleared through this method.
      if (sCode != null)
         {
         _sDetectedCountryCode = sCode;
         }
      }

   
   /**
    * Passing null clears the choice and restores the fallback to the detected code.
    */
   public void setChosenCountryCode(String sCode)
      {
      _sChosenCountryCode = sCode;
      }


   //this method will read a data input stream and 
   //return a user
   //
   public static AndroidUser getUserFromStream(DataInputStream dataIn, AndroidUser user) throws Exception
      {
      AndroidUser userReturn;
      // A caller may pass an existing user to be filled in place; otherwise a blank one is made.
      if (user == null)
         {
         user = new AndroidUser();
         }
      
      //
      // read the version first
      //
      int iVersion = dataIn.readInt();
      // The leading int picks the reader. -1 is what the mangled writer produces and yields null,
      // while any other value outside 1 to 16 throws.
      switch(iVersion)
         {
         case 1: userReturn = getUserFromV1Stream(dataIn, user); break;
         case 2: userReturn = getUserFromV2Stream(dataIn, user); break;
         case 3: userReturn = getUserFromV3Stream(dataIn, user); break;
         case 4: userReturn = getUserFromV4Stream(dataIn, user); break;
         case 5: userReturn = getUserFromV5Stream(dataIn, user); break;
         case 6: 
            // Version 6 has no star fields, so stars are seeded from earned points and marked all
            // spent. Example: 120 earned points gives 120 earned stars, 120 spent and 0 manual, so
            // 0 available stars.
            user = getUserFromV6Stream(dataIn, user);
            user._iEarnedStars = user._iTotalEarnedPoints; 
            user._dSpendStars = user._iEarnedStars; 
            user._dManualStars = 0.0; 
            userReturn = user;
            break;
         // After the version 7 load, 5 more friend slots (DEFAULT_MAX_FRIENDS / 2) are added.
         // Example: 13 loaded friends give max(0, 13 - 10) = 3 increases, plus 5 = 8, so
         // getMaxFriends returns 18.
         case 7: {System.out.println("load v8: previous MaxFriends(" + user.getMaxFriends() + ")"); user = getUserFromV7Stream(dataIn, user); user._iMaxFriendsIncreases += (DEFAULT_MAX_FRIENDS/2); userReturn = user;} break;
         // Version 8 gets the same 5-slot bonus as version 7; from version 9 the increase count is
         // stored and read directly.
         case 8: user = getUserFromV8Stream(dataIn, user); user._iMaxFriendsIncreases += (DEFAULT_MAX_FRIENDS/2); userReturn = user; break;
         case 9: userReturn = getUserFromV9Stream(dataIn, user); break;
         case 10: userReturn = getUserFromV10Stream(dataIn, user); break;
         case 11: userReturn = getUserFromV11Stream(dataIn, user); break;
         case 12: userReturn = getUserFromV12Stream(dataIn, user); break;
         case 13: userReturn = getUserFromV13Stream(dataIn, user); break;
         case 14: userReturn = getUserFromV14Stream(dataIn, user); break;
         case 15: userReturn = getUserFromV15Stream(dataIn, user); break;
         case 16: userReturn = getUserFromV16Stream(dataIn, user); break;
         case -1: userReturn = null; break;
         default: throw (new Exception("Unrecognized user version(" + iVersion + ")"));
         }
      
      return(userReturn);
      }
   
   /**
    * Reads the base fields in the order the writer emits its first ten values; later readers build
    * on this one.
    */
   public static AndroidUser getUserFromV1Stream(DataInputStream dataIn, AndroidUser user) throws Exception
      {
      //version 1
      user._lNumericId = dataIn.readLong();
      user._lPublicId = dataIn.readLong();
      user._sUID = dataIn.readUTF();
      
      user._iTotalEarnedPoints = dataIn.readInt();
      // Spent points were stored as an int in this slot and widen to double here.
      user._dTotalSpentPoints = dataIn.readInt();
      user._dTotalManualPoints = dataIn.readDouble();
      user._sRecentName = dataIn.readUTF();
      
      user._lPublicIdOfPersonThatReferedMe = dataIn.readLong();
      user._iTotalUsersReferedByMe = dataIn.readInt();
      
      user._sChosenCountryCode = dataIn.readUTF();
      // Version 1 streams hold one country code, so it fills both detected and chosen.
      user._sDetectedCountryCode = user._sChosenCountryCode; 
      
      //reset the undelivered and recent message counts
      user._iNumRecentMessages = 0;
      // Version 1 has no message lists; the version 2 reader overwrites these counts when lists
      // follow.
      user._iNumUndeliveredMessages = 0;
      
      return (user);
      }
   
   public static AndroidUser getUserFromV2Stream(DataInputStream dataIn, AndroidUser user) throws Exception
      {
      user = getUserFromV1Stream(dataIn, user);
      
      // The cap keeps the loop within the 150 array rows; a count of 0 reads no pairs.
      user._iNumUndeliveredMessages = Math.min(MAX_INBOX_SIZE, dataIn.readInt());
      
      for(int i = 0; i < user._iNumUndeliveredMessages; i++)
         {
         user._sUndeliveredMessages[i][0] = dataIn.readUTF();
         user._sUndeliveredMessages[i][1] = dataIn.readUTF();
         }
      
      user._iNumRecentMessages = Math.min(MAX_INBOX_SIZE, dataIn.readInt());
      
      for(int i = 0; i < user._iNumRecentMessages; i++)
         {
         user._sRecentMessages[i][0] = dataIn.readUTF();
         user._sRecentMessages[i][1] = dataIn.readUTF();
         }
      
      return (user);
      }
   
   //v2, plus demographic info
   public static AndroidUser getUserFromV3Stream(DataInputStream dataIn, AndroidUser user) throws Exception
      {
      user = getUserFromV2Stream(dataIn, user);
      
      //demographic info
      user._iUserAge = dataIn.readByte();
      user._iUserGender = dataIn.readByte();
      user._iUserMaritalStatus = dataIn.readByte();
      
      return (user);
      }
   
   public static AndroidUser getUserFromV4Stream(DataInputStream dataIn, AndroidUser user) throws Exception
      {
      user = getUserFromV3Stream(dataIn, user);
      
      //score blocked
      user._bScoreBlocked = dataIn.readBoolean();
      return (user);
      }
   
   public static AndroidUser getUserFromV5Stream(DataInputStream dataIn, AndroidUser user) throws Exception
      {
      user = getUserFromV4Stream(dataIn, user);
      
      user._bMessagesBlocked = dataIn.readBoolean();
      // The stored access stamp replaces the construction-time stamp.
      user._lLastAccessTimeStamp = dataIn.readLong();
      return (user);
      }
   
   
   public static AndroidUser getUserFromV6Stream(DataInputStream dataIn, AndroidUser user) throws Exception
      {
      user = getUserFromV5Stream(dataIn, user);
      user._bFacebook = dataIn.readBoolean();
      return (user);
      }

   
   public static AndroidUser getUserFromV7Stream(DataInputStream dataIn, AndroidUser user) throws Exception
      {
      user = getUserFromV6Stream(dataIn, user);
      user._iEarnedStars = dataIn.readInt();
      // Spent stars arrive as an int here; the version 10 reader replaces them with a double.
      user._dSpendStars = dataIn.readInt();
      user._dManualStars = dataIn.readDouble();
      
      int iNumFriends = dataIn.readInt(); 
      for (int i = 0; i < iNumFriends; i++) 
         {
         long lFriend = dataIn.readLong(); 
         double dSeeds = dataIn.readDouble(); 
         double dStars = dataIn.readDouble(); 
         
         // The friend must be added before the contribution calls, because those only act for
         // current friends; forcing keeps friends beyond the current limit.
         user.addFriend(lFriend, true); //ignore the friend limit 
         user.addToEarnedBonusSeedsFromFriend(lFriend, dSeeds);
         user.addToEarnedBonusStarsFromFriend(lFriend, dStars);
         }
      // Example: 4 friends give max(0, 4 - 10) = 0 extra slots, and 12 friends give 2.
      user._iMaxFriendsIncreases = Math.max(0, user._myFriendsHash.size() - DEFAULT_MAX_FRIENDS); 
      return (user);
      }
 
   public static AndroidUser getUserFromV8Stream(DataInputStream dataIn, AndroidUser user) throws Exception
      {
      user = getUserFromV7Stream(dataIn, user);
      user._iDeviceType = dataIn.readInt(); 
      return (user);
      }

   public static AndroidUser getUserFromV9Stream(DataInputStream dataIn, AndroidUser user) throws Exception
      {
      user = getUserFromV8Stream(dataIn, user);
      // Replaces the increase count the version 7 reader derived from the friend count.
      user._iMaxFriendsIncreases = dataIn.readInt(); 
      return (user);
      }
   
   public static AndroidUser getUserFromV10Stream(DataInputStream dataIn, AndroidUser user) throws Exception
      {
      user = getUserFromV9Stream(dataIn, user);
      user._iOffersCompleted = dataIn.readInt();
      user._lLastOfferStamp = dataIn.readLong();
      user._iOfferStreak = dataIn.readInt();
      // Second copy of spent stars, as a double, replacing the int read by the version 7 reader.
      user._dSpendStars = dataIn.readDouble();
      return (user);
      }
   
   public static AndroidUser getUserFromV11Stream(DataInputStream dataIn, AndroidUser user) throws Exception
      {
      user = getUserFromV10Stream(dataIn, user);
      // Full-precision spent seeds replace the int read by the version 1 reader.
      user._dTotalSpentPoints = dataIn.readDouble();
      
      return (user);
      }
   
   public static AndroidUser getUserFromV12Stream(DataInputStream dataIn, AndroidUser user) throws Exception
      {
      user = getUserFromV11Stream(dataIn, user);
      user._bHasPurchasedSomething = dataIn.readBoolean();
      return (user); 
      }
   
   public static AndroidUser getUserFromV13Stream(DataInputStream dataIn, AndroidUser user) throws Exception
      {
      user = getUserFromV12Stream(dataIn, user);
      // Replaces the save stamp that was set to the time of construction.
      user._lLastSaveStamp = dataIn.readLong();
      return (user); 
      }
   
   public static AndroidUser getUserFromV14Stream(DataInputStream dataIn, AndroidUser user) throws Exception
      {
      user = getUserFromV13Stream(dataIn, user);
      // A boolean flag precedes the optional account; false means no ABPAccount fields follow.
      boolean isABP = dataIn.readBoolean();
      if(isABP)
         {
         user._abpAccount = ABPAccount.getFromStream(dataIn, null);
         }
      else
         {
         user._abpAccount = null;
         }
      return (user); 
      }
   
   public static AndroidUser getUserFromV15Stream(DataInputStream dataIn, AndroidUser user) throws Exception
      {
      user = getUserFromV14Stream(dataIn, user);
      // Versions below 15 keep the constructor default of true.
      user._bReceive5050Messages = dataIn.readBoolean();
      return user;
      }
   
   public static AndroidUser getUserFromV16Stream(DataInputStream dataIn, AndroidUser user) throws Exception
      {
      user = getUserFromV15Stream(dataIn, user);
      user._bSaveStarMessages = dataIn.readBoolean();
      return user;
      }
   
   
   /**
    * Writes under the user lock so fields do not change mid-record. With bMangle true, only -1 is
    * written, which getUserFromStream turns into null.
    */
   public synchronized void putUserIntoStream(DataOutputStream dataOut, boolean bMangle) throws Exception
      {
      if (bMangle == false)
         {
         //0: version
         //
         // write the version always
         //
         dataOut.writeInt(CURRENT_VERSION);

         //1: id
         dataOut.writeLong(_lNumericId);
         //2: public id
         dataOut.writeLong(_lPublicId);
         //3: uid
         dataOut.writeUTF(_sUID);

         //4: _iTotalEarnedPoints
         dataOut.writeInt(_iTotalEarnedPoints);
         //5: _iTotalSpentPoints
         dataOut.writeInt((int)_dTotalSpentPoints);
         //6: _iTotalManualPoints
         dataOut.writeDouble(_dTotalManualPoints);
         //7: _sRecentName
         dataOut.writeUTF(_sRecentName);


         //8: _lPublicIdOfPersonThatReferedMe
         dataOut.writeLong(_lPublicIdOfPersonThatReferedMe);
         //9: _iTotalUsersReferedByMe
         dataOut.writeInt(_iTotalUsersReferedByMe);
         //10: chosen country code 
         if (_sChosenCountryCode == null)
            {
            // Stores the detected code into the chosen field as a side effect, so
            // getChosenCountryCode(false) returns it from then on.
            _sChosenCountryCode = _sDetectedCountryCode; 
            }
         dataOut.writeUTF(_sChosenCountryCode);

         //13: undelivered length
         dataOut.writeInt(_iNumUndeliveredMessages);
         //14: undelivered strings
         for(int i = 0; i < _iNumUndeliveredMessages; i++)
            {
            // Rows are written oldest first, so reading them back keeps the queue order.
            dataOut.writeUTF(_sUndeliveredMessages[i][0]);
            dataOut.writeUTF(_sUndeliveredMessages[i][1]);
            }

         //15: recent length
         dataOut.writeInt(_iNumRecentMessages);
         //16: recent strings
         for(int i = 0; i < _iNumRecentMessages; i++)
            {
            // Written newest first, matching the read order of the version 2 reader.
            dataOut.writeUTF(_sRecentMessages[i][0]);
            dataOut.writeUTF(_sRecentMessages[i][1]);
            }

         //17: _iUserAge
         dataOut.writeByte(_iUserAge);
         //18: _iUserGender
         dataOut.writeByte(_iUserGender);
         //19: _iUserMaritalStatus
         dataOut.writeByte(_iUserMaritalStatus);

         //20: _bScoreBlocked
         dataOut.writeBoolean(_bScoreBlocked);
         //21: _bMessagesBlocked
         dataOut.writeBoolean(_bMessagesBlocked);
         //22: _lLastAccessTimeStamp
         dataOut.writeLong(_lLastAccessTimeStamp);
         //23: _bFacebook
         dataOut.writeBoolean(_bFacebook);
         //24: _iEarnedStars
         dataOut.writeInt(_iEarnedStars);
         //25: _iSpentStars
         dataOut.writeInt((int)_dSpendStars);
         //26: _dManualStars
         dataOut.writeDouble(_dManualStars);
         //27: _myFriendsHash
         // Friends are written from a snapshot taken with the count, so the set's lock is not held
         // while writing. Each friend is followed by its seed and star contributions, the order the
         // version 7 reader expects.
         Iterator<Long> friendsItr;
         synchronized (_myFriendsHash)
            {
            // The count and the snapshot are taken under the same lock, so the number of friend
            // records written matches the count.
            dataOut.writeInt(_myFriendsHash.size()); 
            friendsItr = getFriendsListCopy();
            }
         while (friendsItr.hasNext()) 
            {
            long lFriend = friendsItr.next();
            dataOut.writeLong(lFriend);
            // These lookups insert a 0.0 entry if none exists; a friend removed after the snapshot
            // is written with 0.0 for both values.
            dataOut.writeDouble(getEarnedBonusSeedsFromFriend(lFriend)); 
            dataOut.writeDouble(getEarnedBonusStarsFromFriend(lFriend)); 
            }
         //28: _iDeviceType 
         dataOut.writeInt(_iDeviceType); 
         //29: _iMaxFriendsIncrease 
         dataOut.writeInt(_iMaxFriendsIncreases); 
         //30: _iOffersCompleted
         dataOut.writeInt(_iOffersCompleted);
         //31: _lLastOfferStamp
         dataOut.writeLong(_lLastOfferStamp);
         //32: _iOfferStreak
         dataOut.writeInt(_iOfferStreak);
         //33
         dataOut.writeDouble(_dSpendStars);
         //34
         dataOut.writeDouble(_dTotalSpentPoints);
         //35
         dataOut.writeBoolean(_bHasPurchasedSomething);
         //36
         dataOut.writeLong(_lLastSaveStamp);
         //37
         if(_abpAccount != null)
         {
            // Flag then account body, as the version 14 reader expects.
            dataOut.writeBoolean(true); 
            _abpAccount.putIntoStream(dataOut, false);
         }
         else
         {
            dataOut.writeBoolean(false); 
         }
         //38
         dataOut.writeBoolean(_bReceive5050Messages);
         //39
         dataOut.writeBoolean(_bSaveStarMessages);
         }
      else
         {
         // Nothing else follows the -1 marker.
         dataOut.writeInt(-1);
         }
      }
   
   /**
    * Blocked users get nothing and false. Otherwise the message is added when there is room, or
    * when forced, which first drops the oldest. Example: with 150 queued and bForce true, row 0 is
    * removed, the count drops to 149, and the new message goes in row 149.
    */
   public synchronized boolean addMessageToInbox(String sSender, String sMessage, boolean bForce)
      {
      boolean bReturn = false;
      if (!_bMessagesBlocked)
         {
         if (_iNumUndeliveredMessages < MAX_INBOX_SIZE || bForce)
            {
            //if forcing and the new message won't fit???
            if ((_iNumUndeliveredMessages >= MAX_INBOX_SIZE) && (bForce))
               {
               removeOldestUndeliveredMessage();
               }

            // Appends at the end, so row 0 stays the oldest undelivered message.
            _sUndeliveredMessages[_iNumUndeliveredMessages][0] = sSender;
            _sUndeliveredMessages[_iNumUndeliveredMessages][1] = sMessage;
            _iNumUndeliveredMessages++;
            bReturn = true;
            }
         }
      return (bReturn);
      }

   public int getNumUndeliveredMessages()
      {
      return (_iNumUndeliveredMessages);
      }

   public int getNumRecentMessages()
      {
      return (_iNumRecentMessages);
      }

   /**
    * Returns null on an empty queue, including while messages are blocked, because the count is
    * then 0.
    */
   public String getOldestUndeliveredMessageSender()
      {
      return (_iNumUndeliveredMessages > 0 ?
               _sUndeliveredMessages[0][0] :
               null);
      }

   public String getOldestUndeliveredMessageBody()
      {
      return (_iNumUndeliveredMessages > 0 ?
               _sUndeliveredMessages[0][1] :
               null);
      }

   public synchronized void removeOldestUndeliveredMessage()
      {
      if (_iNumUndeliveredMessages > 0)
         {
         // Shifts every row up by one, so the cost grows with the queue length.
         for(int i = 0; i < _iNumUndeliveredMessages - 1; i++)
            {
            _sUndeliveredMessages[i][0] = _sUndeliveredMessages[i+1][0];
            _sUndeliveredMessages[i][1] = _sUndeliveredMessages[i+1][1];
            }

         // The vacated last row is cleared before the count drops.
         _sUndeliveredMessages[_iNumUndeliveredMessages-1][0] = null;
         _sUndeliveredMessages[_iNumUndeliveredMessages-1][1] = null;
         _iNumUndeliveredMessages--;
         }
      }

   public synchronized void removeRecentMessage(int iNumber) 
      {
      // Index 0 is the newest message. Out-of-range indexes and blocked users leave the list
      // unchanged.
      if (!_bMessagesBlocked && (iNumber >= 0) && (iNumber < _iNumRecentMessages)) 
         {
         for (int i = iNumber; i < _iNumRecentMessages-1; i++) 
            {
            _sRecentMessages[i][0] = _sRecentMessages[i+1][0]; 
            _sRecentMessages[i][1] = _sRecentMessages[i+1][1]; 
            }
         _iNumRecentMessages--;
         }
      }

   public synchronized boolean addMessageToRecentList(String sSender, String sMessage)
      {
      boolean bReturn = false;
      // Blocked users get false and nothing is stored; otherwise the message always goes in at
      // index 0 and true is returned.
      if (!_bMessagesBlocked)
         {
         //push all over one
         int iStartAt = Math.min(_iNumRecentMessages-1, MAX_INBOX_SIZE-2); //make sure we dont go beyond array sizes
         // The start index shifts rows right from the back. Example: with 0 messages it is -1 and
         // nothing moves; with 150 it is min(149, 148) = 148, so row 148 overwrites row 149 and
         // the oldest message drops out.
         for(int i = iStartAt; i >= 0; i--)
            {
            _sRecentMessages[i+1][0] = _sRecentMessages[i][0];
            _sRecentMessages[i+1][1] = _sRecentMessages[i][1];
            }

         _sRecentMessages[0][0] = sSender;
         _sRecentMessages[0][1] = sMessage;
         _iNumRecentMessages++;
         // Keeps the count at 150 once the list is full.
         _iNumRecentMessages = Math.min(_iNumRecentMessages, MAX_INBOX_SIZE);

         bReturn = true;
         }

      return (bReturn);
      }

   public synchronized void clearALLMessages()
      {
      // Frees both arrays; setMessagesBlocked reallocates them when a block is lifted.
      _iNumRecentMessages = 0;
      _sRecentMessages = null;
      _iNumUndeliveredMessages = 0;
      _sUndeliveredMessages = null;
      }
   
   public synchronized String getRecentMessageSender(int iIndex)
      {
      // The index runs from 0 (newest) to getNumRecentMessages() - 1 and is not checked here.
      return (_sRecentMessages[iIndex][0]);
      }

   public synchronized String getRecentMessageBody(int iIndex)
      {
      return (_sRecentMessages[iIndex][1]);
      }

   public int getMaritalStatus()
      {
      return(_iUserMaritalStatus);
      }

   public int getAge()
      {
      return(_iUserAge);
      }

   public int getGender()
      {
      return(_iUserGender);
      }

   public void setAge(int iAge)
      {
      // The narrowing cast wraps values outside -128..127; for example 200 is stored as -56.
      _iUserAge = (byte)iAge;
      }

   public void setGender(int iGender)
      {
      _iUserGender = (byte)iGender;
      }

   public void setMaritalStatus(int iMaritalStatus)
      {
      _iUserMaritalStatus = (byte)iMaritalStatus;
      }
   
   public boolean isScoreBlocked()
      {
      return (_bScoreBlocked);
      }

   public void setScoreBlocked(boolean v)
      {
      _bScoreBlocked = v;
      }
   
   public void setStampMs(long v)
      {
      _lLastAccessTimeStamp = v;
      // Example: last offer stamp 0 and a new stamp of 130,000,000 exceeds 129,600,000, so a
      // streak of 3 becomes 2. The offer stamp moves to the new time, so another decrement needs
      // another 36-hour gap.
      if(_lLastAccessTimeStamp - _lLastOfferStamp > OFFER_STREAK_TIME)
         {
         //too long since the last offer: reduce the streak
         setOfferStreak(getOfferStreak()-1);
         setLastOfferStamp(v);
         }
      }
   
   public long getStampMs()
      {
      return(_lLastAccessTimeStamp);
      }
   
   public synchronized void setMessagesBlocked(boolean v)
      {
      // Only state changes act. Blocking drops every message, and unblocking starts fresh empty
      // arrays.
      if (v && !_bMessagesBlocked)
         {
         clearALLMessages(); 
         }
      else if (v == false && _bMessagesBlocked)
         {
         //init the undelivered and recent messages array
         _sUndeliveredMessages = new String[MAX_INBOX_SIZE][2];
         _sRecentMessages = new String[MAX_INBOX_SIZE][2];

         _iNumRecentMessages = 0;
         _iNumUndeliveredMessages = 0;
         }
      _bMessagesBlocked = v;
      }
   
   public boolean areMessagesBlocked()
      {
      return(_bMessagesBlocked);
      }
   


   public synchronized void setLastTransactionId(int v)
      {
      _iLastTransactionId = v;
      }
   
   /**
    * Returns the last transaction ID. 
    */
   public synchronized int getLastTransactionId()
      {
      return(_iLastTransactionId);
      }

   /** 
    * Returns if the transaction ID is the last one seen. 
    * 
    * @param   iTransactionId
    */
   public boolean isRepeatTransaction(int iTransactionId)
      {
      // Not synchronized. Since the stored id starts at -1, an incoming id of -1 counts as a
      // repeat before any id is set.
      return(iTransactionId == _iLastTransactionId);
      }
   
   
   public long getAvailableStarsNotSync() 
      {
      // The cast truncates. Example: 10 earned + 0.5 manual - 0 spent = 10.5, returned as 10.
      return (long)(_iEarnedStars + _dManualStars - _dSpendStars);
      }
   
   public synchronized void setTotalEarnedStars(int iStars) 
      {
      _iEarnedStars = iStars;
      }
   
   public synchronized int getTotalEarnedStars() 
      {
      return (_iEarnedStars);
      }
   
   public synchronized void setTotalSpentStars(double dSpent) 
      {
      // Sets the same field as setSpentStars.
      _dSpendStars = dSpent; 
      }
   
   public synchronized boolean spendStars(double dStars) 
      {
      boolean bSuccess = false; 
      // Negative amounts and amounts above the truncated balance are refused and return false.
      // Example: with 10.5 stars, available reads as 10, so spending 10.3 fails and spending 10
      // succeeds.
      if ((dStars < 0) || !(getAvailableStarsNotSync() >= dStars)) 
         { 
         } 
      else //can spend
         { 
         bSuccess = true; 
         _dSpendStars += dStars; 
         } 
      
      return bSuccess; 
      }

   public synchronized void addManualStars(double dStars)
      {
      // Refuses zero and negative amounts.
      addManualStars(dStars, false); 
      }
   
   public synchronized void addManualStars(double dStars, boolean bAllowNegativeStars)
      {
      // Unless negatives are allowed, only amounts above zero are added; for example -3 is ignored
      // by default but lowers the total when allowed.
      if (bAllowNegativeStars || !(dStars <= 0))
      {
      _dManualStars += dStars; 
      }
      }
   

    public synchronized void setManualStars(double dStars)
       {
       _dManualStars = dStars;
       }
    
    public synchronized void setSpentStars(double dSpent)
       {
       _dSpendStars = dSpent; 
       }

    public synchronized void setManualPoints(double dSeeds)
       {
       _dTotalManualPoints = dSeeds;
       }
    
    public synchronized void setSpentPoints(double dSeeds)
       {
       _dTotalSpentPoints = dSeeds;
       }

    //bForce will ignore limit and just add
    //
    public boolean addFriend(long lUser, boolean bForce) 
       {
       // Adds a friend and returns true only when the id is new and there is room; bForce skips
       // only the limit, not the duplicate check.
       boolean bSuccess = false; 
       synchronized (_myFriendsHash) 
          {
          if (_myFriendsHash.contains(lUser)) 
             { 
             } 
          else //can add
             { 
             int iMax = getMaxFriends(); 
             // Example: with no increases the limit is 10, so a tenth friend is refused unless
             // forced.
             if (bForce || _myFriendsHash.size() < iMax) 
                { 
                _myFriendsHash.add(lUser);
                // Kept under the set lock so the cached count matches the set.
                _iFriendsCount = _myFriendsHash.size();
                bSuccess = true; 
                }
             }
          }
       
       if (bSuccess) 
          { 
          // Adding 0.0 creates zero entries for a new friend, or keeps earlier totals for a friend
          // added again. This runs outside the set lock, after the membership is recorded.
          addToEarnedBonusSeedsFromFriend(lUser, 0.0); 
          addToEarnedBonusStarsFromFriend(lUser, 0.0); 
          }
       
       return bSuccess; 
       }
    
    public int getMaxFriends() 
       { 
       // Example: 3 increases give a limit of 13.
       return DEFAULT_MAX_FRIENDS + _iMaxFriendsIncreases; 
       }
    
    public synchronized void addToMaxFriends(int iAdd) 
       {
       // No sign check; a negative value lowers the limit, but existing friends stay.
       _iMaxFriendsIncreases += iAdd; 
       }
    
    public int getFriendsCountCached() 
       {
       // Reads the cache without locking; it can briefly lag a concurrent add or remove.
       return _iFriendsCount; 
       }
    
    public boolean isFriend(long lUser) 
       {
       boolean bIsFriend = false; 
       synchronized (_myFriendsHash) 
          {
          if (_myFriendsHash.contains(lUser)) 
             { 
             bIsFriend = true; 
             } 
          }
       
       return bIsFriend; 
       }

    public boolean removeFriend(long lUser) 
       {
       boolean bSuccess = true; 
       synchronized (_myFriendsHash) 
          {
          // Contribution entries stay in both maps, so a friend removed and added again gets back
          // its earlier totals.
          if (_myFriendsHash.contains(lUser)) 
             { 
             _myFriendsHash.remove(lUser);
             _iFriendsCount = _myFriendsHash.size();
             bSuccess = true; 
             } else { bSuccess = false; }
          }
       return bSuccess; 
       }
   
   public Iterator<Long> getFriendsListCopy() 
       {
       // Copies the ids under the lock and returns an iterator over the copy, so callers can walk
       // it without holding the lock. Later changes to the set do not show in it.
       Vector<Long> vFriends = new Vector<Long>();
       synchronized (_myFriendsHash) 
          {
          Iterator<Long> friendsItr = _myFriendsHash.iterator(); 
          while (friendsItr.hasNext()) 
             {
             long lFriend = friendsItr.next();
             vFriends.add(lFriend);
             }
          }
       return vFriends.iterator(); 
       }
    
  // bonus contributions
  // (returns 0 if not friend)
  //
  public double getEarnedBonusStarsFromFriend(long lFriend) 
     {
     // Membership is checked under the set lock, and then the map under its own lock.
     double dContributedStars = 0.0; 
     if (isFriend(lFriend)) 
        { 
        synchronized (_myFriendsStarsContributions) 
           {
           // A friend with no entry yet gets a stored 0.0, so reads can add entries.
           if (!_myFriendsStarsContributions.containsKey(lFriend)) 
              {
              _myFriendsStarsContributions.put(lFriend, 0.0); 
              }
           dContributedStars = _myFriendsStarsContributions.get(lFriend).doubleValue(); 
           }
        }
     
     return dContributedStars; 
     }
  
  public double getEarnedBonusSeedsFromFriend(long lFriend) 
     {
     double dContributedSeeds = 0.0; 
     if (isFriend(lFriend)) 
        { 
        synchronized (_myFriendsSeedsContributions) 
           {
           if (!_myFriendsSeedsContributions.containsKey(lFriend)) 
              {
              _myFriendsSeedsContributions.put(lFriend, 0.0); 
              }
           dContributedSeeds = _myFriendsSeedsContributions.get(lFriend).doubleValue(); 
           }
        }
     
     return dContributedSeeds; 
     }
  
  public void addToEarnedBonusStarsFromFriend(long lFriend, double dStars) 
     {
     // Contributions are only recorded for current friends; others are dropped.
     if (isFriend(lFriend)) 
        { 
        synchronized (_myFriendsStarsContributions) 
           {
           // Adds to the stored value. Example: 2.5 stored plus 1.0 gives 3.5; with no stored
           // value, the amount itself is stored.
           if (_myFriendsStarsContributions.containsKey(lFriend)) 
              {
              double dCurrentStars = _myFriendsStarsContributions.get(lFriend).doubleValue(); 
              dStars += dCurrentStars; 
              }
           _myFriendsStarsContributions.put(lFriend, dStars); 
           }
        }
     }
  
  public void addToEarnedBonusSeedsFromFriend(long lFriend, double dSeeds) 
     {
     if (isFriend(lFriend)) 
        { 
        synchronized (_myFriendsSeedsContributions) 
           {
           if (_myFriendsSeedsContributions.containsKey(lFriend)) 
              {
              double dCurrentSeeds = _myFriendsSeedsContributions.get(lFriend).doubleValue(); 
              dSeeds += dCurrentSeeds; 
              }
           _myFriendsSeedsContributions.put(lFriend, dSeeds); 
           }
        }
     }
  
  public synchronized int getDeviceType() 
     {
     return _iDeviceType; 
     }
  
  public synchronized void setDeviceType(int iType) 
     {
     _iDeviceType = iType; 
     }

  public synchronized Object getOfferList() 
     {
     // Not written to the stream, so it is null after each load.
     return this._offersList; 
     }
  
  public synchronized void setOfferList(Object offerList) 
     {
     _offersList = offerList; 
     }
  //
  // A completed offer has been claimed
  //
  public synchronized void incrementOffersCompleted() 
     {
     // A completed offer raises the streak and resets the offer stamp, which setStampMs measures
     // the 36-hour gap against.
     _iOfferStreak++;
     setLastOfferStamp(System.currentTimeMillis());
     _iOffersCompleted++;
     }
  
  public synchronized void setOffersCompleted(int iAmount) 
     {
     _iOffersCompleted = iAmount;
     }
  
  public synchronized void setLastOfferStamp(long lStamp) 
     {
     _lLastOfferStamp = lStamp;
     }

  public synchronized int getNumOffersCompleted() 
     {
     return _iOffersCompleted;
     }
  
  public synchronized long getLastOfferStamp() 
     {
     return _lLastOfferStamp;
     }
  
  public synchronized int getOfferStreak() 
     {
     return _iOfferStreak;
     }

  public synchronized void setOfferStreak(int iStreak) 
     {
     // Clamps at zero; for example, -1 is stored as 0.
     _iOfferStreak = Math.max(iStreak, 0);
     }
  
  public boolean hasPurchasedSomething() 
     {
     return _bHasPurchasedSomething;
     }
  
  public void setHasPurchasedSomething(boolean bValue) 
     {
     _bHasPurchasedSomething = bValue;
     }
   
  
  public void setPid(long pid) 
     {
     // Not checked against other users; the value is written on the next save.
     this._lPublicId = pid;
     }

  public void setLid(long lid) 
     {
     this._lNumericId = lid;
     }

  public void setLastSaveStamp(long lStamp) 
     {
     _lLastSaveStamp = lStamp;
     }
  
  public long getLastSaveStamp() 
     {
     return _lLastSaveStamp;
     }

  public long getLastAnnouncementStamp() 
     {
     return _lLastAnnouncementStamp;
     }
  
  public void setLastAnnouncementStamp(long lStamp) 
     {
     _lLastAnnouncementStamp = lStamp;
     }
  
  @Override
  public int compareTo(AndroidUser androidUser){
      // Users are ordered by UID alone, so two users with equal UIDs compare as 0. A null UID on
      // either side throws NullPointerException.
      //Alphabetical order comparison
      return this._sUID.compareTo(androidUser._sUID);
  }
  
  public ABPAccount getABPAccount() 
  {
     return _abpAccount;
  }
  
  public void setABPAccount(ABPAccount account) 
  {
     _abpAccount = account;
  }
  
  public boolean receive5050Messages()
     {
     return _bReceive5050Messages;
     }
  
  public void setReceive5050Messages(boolean bYesNo)
     {
     _bReceive5050Messages = bYesNo;
     }
  
  /**
   * Public and initialised to true; both constructors set it again, and the version 16 reader
   * overwrites it.
   */
  public boolean _bSaveStarMessages = true;  
   }
