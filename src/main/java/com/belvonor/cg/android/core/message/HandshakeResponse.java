package com.belvonor.cg.android.core.message;

import java.security.InvalidParameterException;

public class HandshakeResponse extends BaseMsg {

	/**
	 * 构造函数
	 * @param jsonBytes
	 */
	public HandshakeResponse(byte[] jsonBytes){
		super();
		// Unlike the other byte constructors, this one also rejects an empty array.
		if (null == jsonBytes || jsonBytes.length <= 0){
			throw new InvalidParameterException("jsonBytes is empty.");
		}
		this.type = MSG_TYPE_HANDSHAKE_RESPONSE;
		this.loadLength = (short)jsonBytes.length;
		this.load = jsonBytes;
	}

	/**
	 * 解析消息。
	 * @param length
	 * @param value
	 * @return 带有消息内容的Message.
	 */
	public static HandshakeResponse parse(int length, byte[] value){
		// Empty input still fails, through the constructor's own check.
		if (null == value){
			throw new InvalidParameterException("parse data can't be null");
		}
		
		return new HandshakeResponse(value);
	}
	
}
