/*
 * Turns an order object from the server into the SDK's payment request by copying seven string
 * fields by key.
 */
package com.elbefen.share.wxapi;

import com.tencent.mm.opensdk.modelpay.PayReq;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信支付工具
 */
public class WXUtil {

	/**
	 * 由服务器返回的订单生成支付请求
	 *
	 * @param json appid, partnerid, prepayid, package, noncestr, timestamp, sign
	 */
	public static PayReq genPayReq(JSONObject json) throws JSONException {
		PayReq req = new PayReq();
		// getString throws JSONException when a key is missing, so a partial order never yields a
		// request.
		req.appId = json.getString("appid");
		req.partnerId = json.getString("partnerid");
		req.prepayId = json.getString("prepayid");
		req.packageValue = json.getString("package");
		req.nonceStr = json.getString("noncestr");
		req.timeStamp = json.getString("timestamp");
		req.sign = json.getString("sign");
		return req;
	}
}
