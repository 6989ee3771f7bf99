package com.seldafen.reallove;

// 설정과 관련된 상수
public class Constant {
	// 사용자 ID
	public final static String KEY_USER_ID				= "pref_key_userid";	
	// 입력창 글자 크기
	public final static String KEY_ANSWER_TEXTSIZE		= "pref_key_answer_textsize";
	/**
	 * Kept as a string because the preference is stored as a string and parsed when applied.
	 */
	public final static String KEY_ANSWER_TEXTSIZE_DEFAULT		= "16";

	// 접속 타임아웃 기본값 (ms)
	public final static String CONNECTION_TIMEOUT_DEFAULT		= "1500";
}
