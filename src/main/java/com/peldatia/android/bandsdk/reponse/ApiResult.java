package com.peldatia.android.bandsdk.reponse;

import com.peldatia.android.bandsdk.constant.BandConstants;
import com.peldatia.android.bandsdk.exception.BandException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * API 서버 요청 후 처리되어 반환되는 result 값.
 *
 * <pre>
 * <p>band의 api 서버에 rest 로 요청하여 처리되고 반환되는 값을 다루기 쉬운 형태로 관리하는 객체로,
 * band api 서버에 요청한 각 요청에 대한 결과를 처리 성공 및 실패, 후 결과를 반환하는 내부 로직들의 연산을 
 * 수행한다.</p>
 * <p>결과 값이 정상인 경우 처리데이터를 JSON 형태로 반환하여주며, 오류 발생시 에러코드 및 에러메세지를 반환하여 준다.</p> 
 * <p>ApiResult 객체는 key 값으로 'result_code'/'result_data' 를 가지며, 정상적인 요청 처리시 'result_code' 값은 SUCCESS 
 * 값을 가지며 'result_data' 는 요청처리된 정상 결과 값을 가진다.</p>
 * <p>비정상적인 요청 처리시 'result_code' 값은 오류 코드를 가지며 
 * 'result_data' 는 오류메세지 또는 예외에 대한 설명을 가진다.</p>
 * </pre>
 * @see com.peldatia.android.bandsdk.constant.BandConstants.ResultCode
 */
public class ApiResult {
	private int resultCode;
	private JSONObject resultData;
	private JSONObject json;

	private ApiResult(int resultCode, JSONObject resultData) {
		this.resultCode = resultCode;
		this.resultData = resultData;
		// Keeps a JSON mirror of code and data so toJSONObject and toString reflect results built
		// locally.
		this.json = new JSONObject();
		try {
			json.put("result_code", this.resultCode);
			json.put("result_data", this.resultData);
		} catch (JSONException e) {
			throw new BandException(e);
		}
	}
	/**
	 * ApiResult 생성자로 webapi 서버에서 처리되어 나온 결과를 jsonobject 형태로 넘겨 받는다.
	 * 
	 * @param json webapi 서버에서 처리되어 나온 결과
	 * @throws BandException JSONException 발생한 경우
	 */
	public ApiResult(JSONObject json) {
		this.json = json;
		try {
			// Both keys are required; a missing key or a result_data that is not an object throws
			// BandException.
			resultCode = json.getInt("result_code");
			resultData = json.getJSONObject("result_data");
		} catch (JSONException e) {
			throw new BandException(e);
		}
	}

	/**
	 * 에러 인스턴스 생성
	 * 미리 예약된 에러코드와 메세지 외에 특정 상황에 대한 에러 전달이 필요한 경우 해당 메서드를 이용하여 직접
	 * {@link com.peldatia.android.bandsdk.reponse.ApiResult}를 생성하여 처리 가능하다.
	 * 
	 * @param errorCode 에러코드 
	 * @param errorMessage 에러메세지 
	 * @return {@link com.peldatia.android.bandsdk.reponse.ApiResult}
	 */
	public static ApiResult createError(int errorCode, String errorMessage) {
		Map map = new HashMap();
		map.put("message", errorMessage);
		JSONObject data = new JSONObject(map);
		return new ApiResult(errorCode, data);
	}

	/**
	 * 에러 인스턴스 생성
	 * 에러코드 및 에러메세지를 디테일하게 커스텀하여 보고 싶은 경우 해당 메서드를 이용해 생성가능하다.
	 * 
	 * @param errorCode 에러코드 
	 * @param errorMessage 에러메세지 
	 * @param description 디테일한 에러 메세지 설명이 필요한 경우 작성.
	 * @return {@link com.peldatia.android.bandsdk.reponse.ApiResult}
	 */
	public static ApiResult createError(int errorCode, String errorMessage, String description) {
		Map map = new HashMap();
		map.put("message", errorMessage);
		map.put("description", description);
		JSONObject data = new JSONObject(map);

		return new ApiResult(errorCode, data);
	}

	/**
	 * ResultCode 로 {@link com.peldatia.android.bandsdk.reponse.ApiResult}를 생성한다.
	 * 
	 * @param errorCode ResultCode 중 하나를 선택하여 생성가능
	 * @return {@link com.peldatia.android.bandsdk.reponse.ApiResult}
	 */
	public static ApiResult createError(BandConstants.ResultCode errorCode) {
		return createError(errorCode.getNo(), errorCode.getMessage());
	}
	
	/**
	 * ResultCode 와 설명으로 {@link com.peldatia.android.bandsdk.reponse.ApiResult}를 생성한다.
	 * 
	 * @param errorCode ResultCode 중 하나를 선택하여 생성가능
	 * @param description 디테일한 에러 메세지 설명이 필요한 경우 작성.
	 * @return {@link com.peldatia.android.bandsdk.reponse.ApiResult}
	 */
	public static ApiResult createError(BandConstants.ResultCode errorCode, String description) {
		return createError(errorCode.getNo(), errorCode.getMessage(), description);
	}

	/**
	 * {@link com.peldatia.android.bandsdk.reponse.ApiResult}를 생성하는 메서드로 디테일한 값이 필요없는 경우 아래의 값으로 메세지가 전달된다.
	 * 
	 * @param message 결과 메세지
	 * @return {@link com.peldatia.android.bandsdk.reponse.ApiResult}
	 */
	public static ApiResult createSuccess(String message) {
		Map map = new HashMap();
		map.put("message", message);
		JSONObject data = new JSONObject(map);
		return new ApiResult(BandConstants.ResultCode.SUCCESS.getNo(), data);
	}

	/**
	 * {@link com.peldatia.android.bandsdk.reponse.ApiResult}를 생성하는 메서드로 band web api 서버에서 처리되어 반환되는 값이 
	 * jsonobject 형태로 반환된 경우 사용한다.
	 * 
	 * @param data band web api 서버에서 처리되어 반환되는 값을 jsonobject 형태로 반환 
	 * @return {@link com.peldatia.android.bandsdk.reponse.ApiResult}
	 */
	public static ApiResult createSuccess(JSONObject data) {
		return new ApiResult(BandConstants.ResultCode.SUCCESS.getNo(), data);
	}

	/**
	 * 인증 처리시 발생된 인증 에러코드에 대해 new instance 반환
	 * 
	 * @param errorCode 에러코드 
	 * @param errorMessage 에러메세지 
	 * @param description 디테일한 에러 메세지 설명이 필요한 경우 작성.
	 * @return {@link com.peldatia.android.bandsdk.reponse.ApiResult}
	 */
	public static ApiResult getAuthErrorInstance(int errorCode, String errorMessage, String description) {
		// Auth errors are shifted into their own range by adding 10000, e.g. 401 becomes 10401.
		return createError(10000 + errorCode, errorMessage, description);
	}

	/**
	 * ApiResult jsonobject api response 의 결과 값중 토큰의 유효기간을 반환.
	 * 
	 * @param apiResult ApiResult jsonobject api response
	 * @return 토큰의 유효기간 
	 */
	public static long getExpiredAt(ApiResult apiResult) {
		// Reads expired_in from the top level of the JSON, not from result_data, and falls back to
		// 600 when absent.
		return apiResult.toJSONObject().optLong("expired_in", 600L);
	}

	/**
	 * jsonobject api response 의 결과 값중 토큰의 유효기간을 반환.
	 * 
	 * @param json json api response
	 * @return 토큰의 유효기간 
     */
	public static long getExpiredAt(JSONObject json) {
		return json.optLong("expired_in", 600L);
	}

	/**
	 * SDK에 정의되어 있지 않은 에러 명세에 대한 에러를 접한 경우 해당 메서드를 통해 생성하여 전달 가능하다.
	 * 해당 에러코드는 에러코드(10000+errorCode), 에러메세지(unkown api error)로 전달되며, 디테일한 설명을 
	 * 추가로 작성하여 연동 가능하다.
	 * 
	 * @param errorCode 에러코드 
	 * @param description 디테일한 에러 메세지 설명이 필요한 경우 작성.
	 * @return {@link com.peldatia.android.bandsdk.reponse.ApiResult}
	 */
	public static ApiResult getUnknownAPIErrorInstance(int errorCode, String description) {
		// Uses the same 10000 offset as auth errors, so the two kinds of code cannot be told apart
		// by number alone.
		return createError(10000 + errorCode, "unknown api error", description);
	}

	/**
	 * ApiResult response 에 대해 전달 받은 에러에 대한 내용이 유효하지 않은 토큰에러인지에 대한 여부를 체크한다.
	 * 
	 * @param apiResult ApiResult SDK에서 처리한 output
	 * @return 불리언 값
	 */
	public static boolean isInvalidTokenError(ApiResult apiResult) {
		if (apiResult.resultCode == BandConstants.ResultCode.KNOWN_AUTH_ERROR.getNo()) {
			// Counts as an invalid token only when the code is KNOWN_AUTH_ERROR and the message
			// equals "invalid_token"; a missing message gives null and false.
			return "invalid_token".equals(apiResult.resultData.optString("message", null));
		}

		return false;
	}

	/**
	 * jsonobject api response 에 대해 전달 받은 에러에 대한 내용이 유효하지 않은 토큰에러인지에 대한 여부를 체크한다.
	 * 
	 * @param json json api response
	 * @return 불리언 값
	 */
	public static boolean isInvalidTokenError(JSONObject json) {
		// Parses the whole result, so JSON lacking result_code or result_data throws instead of
		// returning false.
		ApiResult instance = new ApiResult(json);
		if (instance.resultCode == BandConstants.ResultCode.KNOWN_AUTH_ERROR.getNo()) {
			return "invalid_token".equals(instance.resultData.optString("message", null));
		}

		return false;
	}

	/**
	 * json 결과 값 내부에서 'result_code' 값을 가져온다.
	 * 
	 * @param json 처리 결과 json
	 * @return 'reuslt_code' 값
     * @throws com.peldatia.android.bandsdk.exception.BandException json 처리관련 JSONException 예외 발생시
	 */
	public static int parseResultCode(JSONObject json) {
		try {
			return json.getInt("result_code");
		} catch (JSONException e) {
			throw new BandException(e);
		}
	}

	/**
	 * json 결과 값 내부에서 'result_data' 값을 가져온다.
	 * 
	 * @param json 처리 결과 json
	 * @return jsonobject 'reuslt_data'
     * @throws com.peldatia.android.bandsdk.exception.BandException JSONExcpetion 발생시 
	 */
	public static JSONObject parseResultData(JSONObject json) {
		try {
			return json.getJSONObject("result_data");
		} catch (JSONException e) {
			throw new BandException(e);
		}
	}

	/**
	 * json 결과값에서 cache 완료 여부를 set 한다.
	 * 
	 * @param json json
	 * @param complete set 하고자하는 불리언 값
     * @throws com.peldatia.android.bandsdk.exception.BandException JSONExcpetion 발생시
	 */
	public static void setCacheComplete(JSONObject json, boolean complete) {
		try {
			JSONObject resultData = parseResultData(json);
			// Creates a zeroed cache_info when absent so that complete can always be set; an
			// existing one keeps its total and cached counts.
			if (!resultData.has("cache_info")) {
				JSONObject cacheInfo = new JSONObject();
				cacheInfo.put("total", 0);
				cacheInfo.put("cached", 0);
				cacheInfo.put("complete", false);
				resultData.put("cache_info", cacheInfo);
			}
			// Changes the result_data object inside the given JSON in place; nothing is copied.
			resultData.getJSONObject("cache_info").put("complete", complete);
		} catch (Exception e) {
			throw new BandException(e);
		}
	}

	/**
	 * 토큰의 유효기간을 반환한다.
	 * 
	 * @return 토큰의 유효기간
	 */
	public long getExpiredIn() {
		return this.json.optLong("expired_in", 600L);
	}

	/**
	 * 처리 결과의 result_code 를 반환한다. 에러코드의 value 값을 반환한다.
	 * 
	 * @return int ResultCode 값
	 */
	public int getResultCode() {
		return this.resultCode;
	}

	/**
	 * 처리 결과 데이터를 JSONObject 로 반환한다.
	 * 
	 * @return resultData resultData response
	 */
	public JSONObject getResultData() {
		return this.resultData;
	}
	
	/**
	 * 전달 받은 에러에 대한 내용이 유효하지 않은 토큰에러인지에 대한 여부를 체크한다.
	 * 
	 * @return boolean 유효하지 않은 토큰 에러의 경우 true.
	 */
	public boolean isInvalidTokenError() {
		if (this.resultCode == BandConstants.ResultCode.KNOWN_AUTH_ERROR.getNo()) {
			return "invalid_token".equals(this.resultData.optString("message", null));
		}

		return false;
	}

	/**
	 * Application 에서 권한관련 에러코드를 반환했는지에 대한 판별 값을 반환한다.
	 * 
	 * @return boolean 앱에서 권한 관련 에러인 경우 true.
	 */
	public boolean isPermittedError() {
		// Treats as permission errors the codes 10500 to 10599, the INVALID_RESULT_TYPE code, and
		// everything from 20000 to 29999.
		return ((10500 <= this.resultCode) && (this.resultCode < 10600)) || (this.resultCode == BandConstants.ResultCode.INVALID_RESULT_TYPE.getNo())
				|| ((20000 <= this.resultCode) && (this.resultCode < 30000));
	}

	/**
	 * API 호출에 대해서 성공했을경우 true 를 반환한다.
	 * 
	 * @return boolean 성공한 경우 true.
	 */
	public boolean isSuccess() {
		return this.resultCode == BandConstants.ResultCode.SUCCESS.getNo();
	}

	/**
	 * 처리 결과 값을 jsonobject 형태로 반환한다.
	 * 
	 * @return 처리 결과 값을 jsonobject 형태
	 */
	public JSONObject toJSONObject() {
		return this.json;
	}

	/**
	 * jsonobject이므로 String()에서 json 객체의 형태를 반환한다.
	 */
	@Override
	public String toString() {
		return this.json.toString();
	}
}
