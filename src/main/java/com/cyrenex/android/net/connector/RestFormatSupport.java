/*
 * Encodes a POPMessage's params as a gzip-compressed form body and decodes JSON responses with
 * fastjson. serialize chains buildParam and gzipSendMessage. An error_code and error_message pair
 * in a Map result becomes an exception.
 */
package com.cyrenex.android.net.connector;

import android.text.TextUtils;

import com.cyrenex.android.net.POPMessage;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class RestFormatSupport implements DataFormatSupport {
	private void write(OutputStream out, byte[] buffer) throws IOException {
		out.write(buffer);
	}

	@Override
	public void serialize(final POPMessage msg, final OutputStream out)
			throws IOException {
		// Null params write nothing and leave an empty body. Empty params make gzipSendMessage
		// throw, and that failure, like any other, is printed and swallowed, so the request still
		// goes out.
		if (msg.params != null){
			try {
				byte[] buffer = gzipSendMessage(buildParam(msg));
				write(out, buffer);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 *压缩字符串
	 */
	private byte[] gzipSendMessage(String message) {
		if(TextUtils.isEmpty(message)){
			throw new NullPointerException("message is null");
		}
		GZIPOutputStream gzipOS = null;
		ByteArrayOutputStream byteArrayOS =  new ByteArrayOutputStream();
		try {
			// 压缩
			gzipOS = new GZIPOutputStream(byteArrayOS);
			gzipOS.write(message.getBytes());
			gzipOS.flush();
			gzipOS.close();
			gzipOS = null;
		}catch(Exception e){
			e.printStackTrace();
		}finally {
			if(gzipOS != null){
				try{
					gzipOS.close();
				}catch(Exception e){
					
				}
			}
		}
		return byteArrayOS.toByteArray();
	}

	private String buildParam(POPMessage msg) throws Exception {
		StringBuilder result = new StringBuilder();
		StringBuilder unencoded = new StringBuilder();
		boolean begin = true;
		// {a="x y", b=[1,2]} gives a=x+y&b=%5B1%2C2%5D: non-String values become fastjson JSON
		// before encoding. Pairs follow the map's iteration order.
		for (Map.Entry<String, Object> entry : msg.params.entrySet()) {
			if (begin) {
				begin = false;
			} else {
				result.append("&");
				unencoded.append("&");
			}

			result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
			unencoded.append(entry.getKey());
			result.append("=");
			unencoded.append("=");

			if (entry.getValue() instanceof String) {
				result.append(URLEncoder.encode(((String) entry.getValue()),
						"UTF-8"));
				unencoded.append(entry.getValue());
			} else {
				result.append(URLEncoder.encode(
						JSON.toJSONString(entry.getValue()), "UTF-8"));
				unencoded.append(JSON.toJSONString(entry.getValue()));
			}
		}
		return result.toString();

	}

	@Override
	public Object deserialize(Class<?> resultType, byte[] rbuffer)
			throws Exception {
		Object result = com.alibaba.fastjson.JSON.parseObject(new String(rbuffer, "UTF-8"),
				resultType);

		// Only a Map result is checked, and both keys must be present: error_code 40001 with
		// error_message bad throws "40001 : bad".
		if (result instanceof Map) {
			Object error_code = ((Map) result).get("error_code");
			Object error_message = ((Map) result).get("error_message");
			if (error_code != null && error_message != null) {
				throw new Exception(error_code.toString() + " : "
						+ error_message.toString());
			}
		}
		return result;
	}

	@Override
	public String deserializeErrorMsg(int responseCode,byte[] rbuffer) throws Exception {
		// Returns null when the body has no error_message, so doInvoke's errMsg becomes null.
		JSONObject jsonObject = com.alibaba.fastjson.JSON.parseObject(new String(rbuffer,"UTF-8"));
		return jsonObject.getString("error_message");
	}
}
