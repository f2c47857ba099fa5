/*
 * Asks the SDK's API endpoint for a node's connection details (host, port, connect key) by posting
 * a JSON body, and turns HTTP, server and parsing failures into a ConnectInfo too. Callers check
 * error_code: 0 means the fields are filled.
 */
package com.syronix.sdk.node;

import com.syronix.sdk.MinerSdk;
import com.syronix.sdk.http_util.HttpResponse;
import com.syronix.sdk.http_util.Util;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class ConnectInfo {

	public static final int MSG_RESP_CONNECTION_INFO_STATUS_BAD_REQUEST_DATA = -2;
	public static final int MSG_RESP_CONNECTION_INFO_STATUS_VERSION_ERROR = -3;

	public String host;
	public int port;
	public String ConnectKey;
	public int error_code;
	public String error_msg;

	ConnectInfo(String host, int port, String connect_key, int error_code, String error_msg) {
		this.host = host;
		this.port = port;
		this.ConnectKey = connect_key;
		this.error_code = error_code;
		this.error_msg = error_msg;
	}

	@SuppressWarnings("unchecked")
	public static ConnectInfo GetConnectionInfo(long package_id, String token, long node_id, String tracking_id,
			String version) {
		JSONObject post_data = new JSONObject();
		post_data.put("package_id", package_id);
		post_data.put("token", token);
		post_data.put("node_id", node_id);
		post_data.put("tracking_id", tracking_id);
		post_data.put("version", version);

		try {
			// Send http request.
			HttpResponse http_resp = Util.HttpPost(MinerSdk.getApiEndpoint() + "/api/node/connection_info",
					post_data.toJSONString());
			// Any non-200 status gives -1001; a 500 reply yields the message ending "code:500".
			if (http_resp.response_code != 200) {
				return new ConnectInfo("", 0, "", -1001, "GetConnectionInfo response error code:" + http_resp.response_code);
			}

			JSONObject jsonObj = (JSONObject) JSONValue.parseWithException(http_resp.response_string);
			// json-simple parses integers as Long, so this cast works; a missing key unboxes null
			// and throws into the -1000 branch.
			long meta_status = (long) jsonObj.get("meta_status");
			String meta_msg = (String) jsonObj.get("meta_message");
			// Only status 1 is success; any other value, such as -3, becomes error_code unchanged.
			if (meta_status != 1) {
				return new ConnectInfo("", 0, "", (int) meta_status, meta_msg);
			}

			String host = (String) jsonObj.get("host");
			long port = (long) jsonObj.get("port");
			String connect_key = (String) jsonObj.get("connect_key");
			return new ConnectInfo(host, (int) port, connect_key, 0, meta_msg);

		} catch (Exception e) {
			// Network errors, malformed JSON and wrong-typed fields all end here with code -1000.
			return new ConnectInfo("", 0, "", -1000, e.toString());
		}
	}
}
