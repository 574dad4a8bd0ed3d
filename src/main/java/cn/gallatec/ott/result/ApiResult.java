/*
 * Uniform response wrapper. ok() and ok(data) fill it from ApiCode.OK, error(code) fills it from
 * any AbstractApiCode, and of() copies the code's value and name while deriving success.
 */
package cn.gallatec.ott.result;

import java.io.Serializable;

import lombok.Data;

@Data
public class ApiResult<T> implements Serializable {

    private Boolean success;

    private Integer code;

    private String message;

    private T data;

    public static <T> ApiResult<T> ok() {
        // Delegates with null data, so the response carries the OK code and message but no
        // payload.
        return ok(null);
    }

    public static <T> ApiResult<T> ok(T data) {
        ApiResult<T> apiResult = of(ApiCode.OK);
        apiResult.setData(data);
        return apiResult;
    }

    public static <T> ApiResult<T> error(AbstractApiCode apiCode) {
        return of(apiCode);
    }

    private static <T> ApiResult<T> of(AbstractApiCode apiCode) {
        ApiResult<T> apiResult = new ApiResult<>();
        // success is true only when the code's value equals ApiCode._C_OK, so callers never set it
        // separately.
        apiResult.setSuccess(apiCode.getValue() == ApiCode._C_OK);
        apiResult.setCode(apiCode.getValue());
        apiResult.setMessage(apiCode.getName());
        return apiResult;
    }
}
