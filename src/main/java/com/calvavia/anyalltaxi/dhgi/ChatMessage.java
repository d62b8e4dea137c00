/*
 * Pairs a chat message's text with a boolean flag named me.
 */
package com.calvavia.anyalltaxi.dhgi;

public class ChatMessage {
	public boolean me = false;
	public String message = "";
	
	public ChatMessage(boolean me, String message) {
		super();
		
		this.me = me;
		this.message = message;
	}
}
