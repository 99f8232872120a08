package com.belvonor.cg.android.core.message;

import com.belvonor.cg.android.core.message.pojo.KeyEventObj;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;

/**
 * Key event carried as JSON under EVT_TYPE_KEYCODE.
 */
public class KeyEventMsg extends BaseEvent {
	
	/**
	 * 构造函数
	 * @param jsonString
	 */
	public KeyEventMsg(String jsonString){
		super();
		if (null == jsonString){
			throw new InvalidParameterException("jsonString can't be null.");
		}
		this.type = Message.EVT_TYPE_KEYCODE;
		this.load = jsonString.getBytes(StandardCharsets.UTF_8);
		this.loadLength = (short)this.load.length;
	}

	/**
	 * 构造函数。
	 * @param jsonBytes JSON bytes
	 */
	public KeyEventMsg(byte[] jsonBytes){
		super();
		if (null == jsonBytes){
			throw new InvalidParameterException("jsonBytes can't be null.");
		}
		this.type = Message.EVT_TYPE_KEYCODE;
		this.loadLength = (short)jsonBytes.length;
		this.load = jsonBytes;
	}

	/**
	 * 解析消息。
	 * @param length
	 * @param value
	 * @return 带有消息内容的Message.
	 */
	public static KeyEventMsg parse(int length, byte[] value){
		// Null or empty input is rejected. length is never compared with value.length.
		if (null == value || value.length <= 0){
			throw new InvalidParameterException("parse data can't be null");
		}
		
		return new KeyEventMsg(value);
	}
	
	/**
	 * 构造按键事件消息。
	 * @param keyEvent 按键事件对象
	 * @return Message
	 */
	public static KeyEventMsg from(KeyEventObj keyEvent){
		// Uses a new Gson with default settings on every call.
		Gson gson = new Gson();
		String jsonStr = gson.toJson(keyEvent);
		
		return new KeyEventMsg(jsonStr);
	}
}
