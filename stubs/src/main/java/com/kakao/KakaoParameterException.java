/*
 * Stand-in for the Kakao Link SDK (com.kakao.KakaoParameterException).
 * Thrown when a link cannot be made from what was given (here: a message without text).
 */
package com.kakao;

public class KakaoParameterException extends Exception {
	public KakaoParameterException(String message) {
		super(message);
	}
}
