/*
 * Frames a request as STX, the code in decimal, a delimiter, each data field followed by a
 * delimiter, and ETX, with text encoded in KSC5601. For code 12 and data {"a"} the bytes are STX
 * '1' '2' DELIMITER 'a' DELIMITER ETX. The buffer is a fixed 1024 bytes, so a frame longer than
 * that throws when written.
 */
package com.calvavia.anyalltaxi.dhgi;

import java.io.UnsupportedEncodingException;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

public class Packet {

	public static ChannelBuffer generate(int code, String[] data) throws UnsupportedEncodingException {
		ChannelBuffer buffer = ChannelBuffers.buffer(1024);
		
		buffer.writeByte(Const.STX);																			
		buffer.writeBytes(("" + code).getBytes("KSC5601"));	
		buffer.writeByte(Const.DELIMITER);	
		
		for (int i = 0 ; i < data.length; i++) {	
			buffer.writeBytes(data[i].getBytes("KSC5601"));	
			
			buffer.writeByte(Const.DELIMITER);	
		}
		
		buffer.writeByte(Const.ETX);				

		return buffer;
	}

}
