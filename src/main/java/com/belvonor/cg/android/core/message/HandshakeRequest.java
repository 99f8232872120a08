package com.belvonor.cg.android.core.message;

import com.belvonor.cg.android.core.message.pojo.Auth;

import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;

public class HandshakeRequest extends BaseMsg {

	/**
	 * 构造函数
	 * @param jsonString
	 */
	public HandshakeRequest(String jsonString){
		super();
		if (null == jsonString){
			throw new InvalidParameterException("jsonString can't be null.");
		}
		this.type = MSG_TYPE_HANDSHAKE_REQUEST;
		this.loadLength = (short)jsonString.getBytes(StandardCharsets.UTF_8).length;
		this.load = jsonString.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * 构造函数。
	 * @param jsonBytes JSON bytes
	 */
	public HandshakeRequest(byte[] jsonBytes){
		super();
		if (null == jsonBytes){
			throw new InvalidParameterException("jsonBytes can't be null.");
		}
		this.type = MSG_TYPE_HANDSHAKE_REQUEST;
		this.loadLength = (short)jsonBytes.length;
		this.load = jsonBytes;
	}

	/**
	 * 解析消息。
	 * @param length
	 * @param value
	 * @return 带有消息内容的Message.
	 */
	public static HandshakeRequest parse(int length, byte[] value){
		// An empty payload fails here, while the byte constructor alone would accept one. The
		// length argument is ignored.
		if (null == value || value.length <= 0){
			throw new InvalidParameterException("parse data can't be null");
		}
		
		return new HandshakeRequest(value);
	}
	
	/**
	 * 构造消息Message.
	 * @param auth Auth object
	 * @return 带有消息内容的Message.
	 */
	public static HandshakeRequest from(Auth auth){
		// auth must not be null. Its toJSON result goes through the String constructor, which
		// rejects null.
		return new HandshakeRequest(auth.toJSON());
	}
}
