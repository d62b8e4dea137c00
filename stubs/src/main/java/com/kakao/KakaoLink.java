/*
 * Stand-in for the Kakao Link SDK (com.kakao.KakaoLink).
 * Makes message builders and sends a built message the way the SDK does, by opening
 * KakaoTalk with an intent: Intent.ACTION_VIEW whose data is the message URI
 * kakaolink://send?text=...&appbutton=... (see KakaoTalkLinkMessageBuilder.build).
 */
package com.kakao;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class KakaoLink {

	private KakaoLink() {
	}

	/** Declares KakaoParameterException as callers expect; the stand-in needs no setting that could be missing. */
	public static KakaoLink getKakaoLink(Context context) throws KakaoParameterException {
		return new KakaoLink();
	}

	public KakaoTalkLinkMessageBuilder createKakaoTalkLinkMessageBuilder() {
		return new KakaoTalkLinkMessageBuilder();
	}

	public void sendMessage(String linkMessage, Context context) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(linkMessage)));
	}
}
