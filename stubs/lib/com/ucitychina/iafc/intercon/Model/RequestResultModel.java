// Stand-in for the UCity IAFC interconnection SDK (vendor server): one answer of the back end ({"Code","Message","Data"}).
package com.ucitychina.iafc.intercon.Model;

public class RequestResultModel {

    public int code;
    private final int httpResponseCode;
    private final String message;
    private final String data;

    public RequestResultModel(int httpResponseCode, int code, String message, String data) {
        this.httpResponseCode = httpResponseCode;
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public int getHttpResponseCode() {
        return httpResponseCode;
    }

    public String getMessage() {
        return message;
    }

    public String getData() {
        return data;
    }
}
