/*
 * Gson fills the private fields by reflection, so any field missing from the JSON stays null.
 * toString prints every field for logging, nulls included.
 */
package com.ralvalor.reckon.entity;

/**
 * 服务器返回结果，state 为 "1" 表示成功，data 为返回的数据，error 为错误信息
 */
public class Response {
    private String state;
    private String data;
    private String error;

    public String getState() {
        return state;
    }

    public String getData() {
        return data;
    }

    public String getError() {
        return error;
    }

    @Override
    public String toString() {
        return "Response{state='" + state + "', data='" + data + "', error='" + error + "'}";
    }
}
