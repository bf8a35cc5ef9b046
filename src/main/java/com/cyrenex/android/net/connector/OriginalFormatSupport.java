/*
 * Sends requests like RestFormatSupport but returns the raw UTF-8 body, passed to setData(Object)
 * on a new resultType built through its public no-arg constructor.
 */
package com.cyrenex.android.net.connector;

import java.lang.reflect.Method;

public class OriginalFormatSupport extends RestFormatSupport{


	@Override
	public Object deserialize(Class<?> resultType, byte[] rbuffer)
			throws Exception {
        String message = new String(rbuffer, "UTF-8");
        Object object = resultType.newInstance();
        Method method = resultType.getMethod("setData", Object.class);
        method.invoke(object, message);
        return object;

	}

}
