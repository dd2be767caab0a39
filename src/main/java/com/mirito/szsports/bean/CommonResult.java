/*
 * Generic response envelope holding a code, a message and a typed payload. Only the code "1"
 * counts as success. getErrorMessage falls back to a fixed network-failure text when the message
 * is null or empty.
 */
package com.mirito.szsports.bean;

import android.text.TextUtils;

import java.io.Serializable;

public class CommonResult<T> implements Serializable {
    private String code;
    private String message;
    private T info;

    public String getCode() {
        return code;
    }

    public String getErrorMessage() {
        return !TextUtils.isEmpty(message) ? message : "请求失败，可能是网络错误。";
    }

    public T getInfo() {
        return info;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccessful() {
        // Comparing from the literal keeps a null code false rather than throwing.
        return "1".equals(code);
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setInfo(T info) {
        this.info = info;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
