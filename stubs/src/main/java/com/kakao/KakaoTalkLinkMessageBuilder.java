/*
 * Stand-in for the Kakao Link SDK (com.kakao.KakaoTalkLinkMessageBuilder).
 * Collects a KakaoTalk link message: its text and the label of the button that opens the
 * app. build() makes the message as a link URI, kakaolink://send?text=<text>&appbutton=<label>
 * (parameters URL-encoded, appbutton only when one was added), which KakaoLink.sendMessage
 * hands to KakaoTalk. A message without text cannot be built.
 */
package com.kakao;

import android.net.Uri;

public class KakaoTalkLinkMessageBuilder {
	private String text;
	private String appButton;

	KakaoTalkLinkMessageBuilder() {
	}

	public KakaoTalkLinkMessageBuilder addText(String text) {
		this.text = text;
		return this;
	}

	public KakaoTalkLinkMessageBuilder addAppButton(String label) {
		this.appButton = label;
		return this;
	}

	public String build() throws KakaoParameterException {
		if (text == null)
			throw new KakaoParameterException("a KakaoTalk link message needs text");
		Uri.Builder uri = new Uri.Builder().scheme("kakaolink").authority("send")
				.appendQueryParameter("text", text);
		if (appButton != null)
			uri.appendQueryParameter("appbutton", appButton);
		return uri.build().toString();
	}
}
