// Replacement for the EPM base library's microservice response: code (200 = success), message, data.
package kd.epm.epbs.business.mservice;

public class EPDMDataResponse<T> {
    private int code;
    private String message;
    private T data;

    public EPDMDataResponse(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public boolean isSuccess() { return code == 200; }

    public int getCode() { return code; }

    public void setCode(int code) { this.code = code; }

    public String getMessage() { return message; }

    public void setMessage(String message) { this.message = message; }

    public T getData() { return data; }

    public void setData(T data) { this.data = data; }
}
