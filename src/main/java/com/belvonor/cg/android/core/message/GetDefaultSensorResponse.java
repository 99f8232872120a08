package com.belvonor.cg.android.core.message;

import com.belvonor.cg.android.core.message.pojo.DefaultSensorId;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;

public class GetDefaultSensorResponse extends BaseMsg {

	/**
	 * 构造函数。
	 * @param jsonString
	 */
	public GetDefaultSensorResponse(String jsonString){
		super();
		if (null == jsonString){
			throw new InvalidParameterException("jsonString can't be null.");
		}
		this.type = Message.MSG_TYPE_GET_DEFAULT_SENSOR_RESPONSE;
		this.load = jsonString.getBytes(StandardCharsets.UTF_8);
		this.loadLength = (short)this.load.length;
	}

	/**
	 * 构造函数。
	 * @param jsonBytes JSON bytes
	 */
	public GetDefaultSensorResponse(byte[] jsonBytes){
		super();
		if (null == jsonBytes){
			throw new InvalidParameterException("jsonBytes can't be null.");
		}
		this.type = Message.MSG_TYPE_GET_DEFAULT_SENSOR_RESPONSE;
		this.loadLength = (short)jsonBytes.length;
		this.load = jsonBytes;
	}
	
	/**
	 * 解析消息。
	 * @param length
	 * @param value
	 * @return 带有消息内容的Message.
	 */
	public static GetDefaultSensorResponse parse(int length, byte[] value){
		// Empty input is rejected, though the byte constructor alone accepts an empty array. The
		// length argument is ignored.
		if (null == value || value.length <= 0){
			throw new InvalidParameterException("parse data can't be null");
		}
		
		return new GetDefaultSensorResponse(value);
	}
	
	/**
	 * Serializes with a fresh default Gson instance. The JSON then goes through the String
	 * constructor and its null check.
	 */
	public static GetDefaultSensorResponse from(DefaultSensorId dsi){
		Gson gson = new Gson();
		String jsonStr = gson.toJson(dsi);
		
		return new GetDefaultSensorResponse(jsonStr);
	}
}
