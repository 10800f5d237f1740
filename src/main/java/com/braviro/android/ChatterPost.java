/*
 * Holds one chat message: author name, icon and country flag URLs, game id, text, time stamp and
 * three numeric ids. After construction only the name and message can change, through their
 * setters.
 */
package com.braviro.android;

public class ChatterPost {
	protected String _sName;
	protected String _sIconURL;
	protected String _sCountryFlagURL;
	protected String _sGameId;
	protected String _sMessage;
	protected long _lTimeStamp;
	protected long _lMessageId; 
	protected long _lId;
	protected long _lPid;
	
	/**
	 * Argument order differs from field order: the game id comes before the flag URL, and the
	 * message id comes last, after the time stamp.
	 */
	public ChatterPost(long lId, long lPid, String sName, String sIconURL, String sGameId, String sCountryFlagURL, String sMessage, long lTimeStamp, long lMessageId){
		this._lId = lId;
		this._lPid = lPid;
		this._sName = sName;
		this._sIconURL = sIconURL;
		this._sGameId = sGameId;
		this._sMessage = sMessage;
		this._lTimeStamp = lTimeStamp;
		this._lMessageId = lMessageId;
		this._sCountryFlagURL = sCountryFlagURL;
	}
	public String getCountryFlagURL(){
		return _sCountryFlagURL;
	}
	public long getLid(){
		return _lId;
	}
	public long getPid(){ 
		return _lPid;  
	}
	public String getName(){
		return _sName;
	}
	public String getIconURL(){
		return _sIconURL;
	}
	public String getGameId(){
		return _sGameId;
	}
	public String getMessage(){
		return _sMessage;
	}
	public long getTimeStamp(){
		return _lTimeStamp;
	}
	public long getMessageId(){
		return _lMessageId;
	}
	public void setName(String sNew){
		_sName = sNew;
	}
	public void setMessage(String sNew){
		_sMessage = sNew;
	}
}
