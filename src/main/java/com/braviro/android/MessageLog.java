/*
 * Collects log lines as strings of the form sessionId: "message". getArray copies them with a
 * newline appended. toString joins those copies, and toStringHTML adds <br> after each one. An
 * empty log gives an empty string.
 */
package com.braviro.android;

import java.util.Iterator;
import java.util.LinkedList;

public class MessageLog {
	/**
	 * Scratch buffer reused by add; the method lock keeps threads from sharing it at once.
	 */
	private StringBuffer sBuff = new StringBuffer();
	protected LinkedList<String> logList = new LinkedList<String>();
	public MessageLog(){
		
	}
	public synchronized void add(String message, String sessionId){
		sBuff.setLength(0);
		//add to linked list with session info
		sBuff.append(sessionId).append(": \"").append(message).append("\"");
		logList.add(sBuff.toString());
	}
	public synchronized String[] getArray(){
		Object[] messages = logList.toArray();
		String [] strMessages = new String[messages.length];
		for(int i=0; i<messages.length; i++){
			strMessages[i] = "" + messages[i]+"\n" ;
		}
		return strMessages;
	}
	/**
	 * Not synchronized, so the count may lag a concurrent add or clear.
	 */
	public int getCount(){
		return logList.size();
	}
	public String toString(){
		String[] allMessages = getArray();
		String sDescription = "";
		for(int i=0; i<allMessages.length; i++){
			sDescription += allMessages[i];
		}
		return sDescription;
	}
	public String toStringHTML(){
		String[] allMessages = getArray();
		String sDescription = "";
		for(int i=0; i<allMessages.length; i++){
			sDescription += (""+allMessages[i]+"<br>");
		}
		return sDescription;
	}
	public synchronized void clear(){
		logList.clear();
	}
	
	public Iterator<String> iterator(){
		return logList.iterator();
	}
}
