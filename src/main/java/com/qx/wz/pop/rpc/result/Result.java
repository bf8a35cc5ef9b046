/*
 * Generic server reply holding a numeric code, a message and a typed payload. Each constructor
 * sets a subset of the three and leaves the rest at Java defaults, so a Result built from data
 * alone has code 0, which reads as success.
 */
package com.qx.wz.pop.rpc.result;

/**
 * 服务器返回结果：code为0表示成功，data为返回的数据
 */
public class Result<T> {

    private int code;       //返回码，0为成功
    private String message; //返回信息
    private T data;         //返回数据

    public Result() {
    }

    public Result(T data) {
        this.data = data;
    }

    /**
     * Error form: data stays null here.
     */
    public Result(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public Result(int code, String message, T data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
