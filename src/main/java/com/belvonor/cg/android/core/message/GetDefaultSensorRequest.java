package com.belvonor.cg.android.core.message;

import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;

public class GetDefaultSensorRequest extends BaseMsg {

	/**
	 * 构造函数
	 * @param jsonString
	 */
	public GetDefaultSensorRequest(String jsonString){
		super();
		if (null == jsonString){
			throw new InvalidParameterException("jsonString can't be null.");
		}
		this.type = Message.MSG_TYPE_GET_DEFAULT_SENSOR_REQUEST;
		this.load = jsonString.getBytes(StandardCharsets.UTF_8);
		// The short cast wraps lengths above 32767 to negative values, e.g. 40000 becomes -25536.
		this.loadLength = (short)this.load.length;
	}

	/**
	 * 构造函数。
	 * @param jsonBytes JSON bytes
	 */
	public GetDefaultSensorRequest(byte[] jsonBytes){
		super();
		if (null == jsonBytes){
			throw new InvalidParameterException("jsonBytes can't be null.");
		}
		this.type = Message.MSG_TYPE_GET_DEFAULT_SENSOR_REQUEST;
		this.loadLength = (short)jsonBytes.length;
		this.load = jsonBytes;
	}

	/**
	 * 解析消息。
	 * @param length
	 * @param value
	 * @return 带有消息内容的Message.
	 */
	public static GetDefaultSensorRequest parse(int length, byte[] value){
		// Empty input is rejected as well as null. The length argument is never read.
		if (null == value || value.length <= 0){
			throw new InvalidParameterException("parse data can't be null");
		}
		
		return new GetDefaultSensorRequest(value);
	}
	
}
