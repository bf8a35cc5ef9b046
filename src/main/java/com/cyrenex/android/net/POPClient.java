/*
 * Builds dynamic proxies for the POP service interfaces: each call is packed into a POPMessage
 * named after the interface and method, with the arguments keyed by parameter name, and run
 * through HttpConnectRequestCallable on the calling thread. The answer is then read into the
 * method's return type, going through JSON again when that type is generic. A failure is logged
 * and becomes null, so callers must check every result.
 */
package com.cyrenex.android.net;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.cyrenex.android.common.util.Ulog;
import com.cyrenex.android.location.impl.WzUtils;
import com.cyrenex.android.net.connector.HttpConnectRequestCallable;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;

/**
 * Client of the POP API. getProxy turns each call on a service interface into the request
 * "{Interface}.{method}" whose parameters are the method's parameter names and values; the
 * request runs on the calling thread, and the call returns the answer, or logs the failure and
 * returns null, which the callers take as the network failure.
 */
public class POPClient {

    private static final String TAG = "POPClient";
    private static final String USER_AGENT = "POPClient-Android";

    /**
     * Shared with every message this client builds, and read by POPMessage.deviceId as the
     * fallback.
     */
    public final POPClientPolicy policy;

    /**
     * Without a device id in the policy, the id of this device is used.
     */
    public POPClient(Context context, POPClientPolicy policy) {
        this.policy = policy;
        // The id is written into the policy object passed in, so a caller sharing one policy
        // between clients shares the filled-in id too.
        if (TextUtils.isEmpty(policy.deviceId)) {
            policy.deviceId = WzUtils.getDeviceId(context);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T getProxy(final Class<T> service) {
        return (T) Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        // hashCode, equals and toString are answered by the handler object and are
                        // never sent as requests.
                        if (method.getDeclaringClass() == Object.class) {
                            return method.invoke(this, args);
                        }
                        // Example: queryDevice on SDKLocationService becomes the api name
                        // "SDKLocationService.queryDevice".
                        return request(service.getSimpleName() + "." + method.getName(), method, args);
                    }
                });
    }

    @SuppressWarnings("unchecked")
    private Object request(String api, Method method, Object[] args) throws Exception {
        POPMessage msg = new POPMessage();
        msg.name = api;
        msg.protocol = policy.protocol;
        msg.policy = policy;
        msg.client = this;
        // A method with no arguments sends no parameter map at all; params stays null.
        if (args != null && args.length > 0) {
            // The names come from the class file, so the interfaces are compiled with -parameters.
            Parameter[] parameters = method.getParameters();
            msg.params = new LinkedHashMap<String, Object>();
            for (int i = 0; i < args.length; i++) {
                // Names and values are paired by position, and the LinkedHashMap keeps them in
                // declaration order.
                msg.params.put(parameters[i].getName(), args[i]);
            }
        }

        // One-element arrays hold the outcome because the anonymous callback can only write to
        // final locals; both are read only after call() returns.
        final Object[] body = new Object[1];
        final Exception[] failure = new Exception[1];
        new HttpConnectRequestCallable<Object>(msg, (Class<Object>) method.getReturnType(),
                new FeedbackCallback<Object>() {
                    @Override
                    public void feedbackBody(Object result) {
                        body[0] = result;
                    }

                    @Override
                    public void failed(Exception e) {
                        failure[0] = e;
                    }
                }, USER_AGENT).call();
        // A failure wins even if a body was also set, and the failure is only logged, so the
        // caller sees just the null.
        if (failure[0] != null) {
            Ulog.e(TAG, api, failure[0]);
            return null;
        }

        // The answer is read into the raw return type; a parameterized one is read again as such.
        Type type = method.getGenericReturnType();
        // The first read knows only the raw class, so a generic return type loses its element
        // types; writing the body back to JSON and parsing it with the full generic type restores
        // them.
        if (body[0] != null && type instanceof ParameterizedType) {
            return JSON.parseObject(JSON.toJSONString(body[0]), type);
        }
        return body[0];
    }
}
