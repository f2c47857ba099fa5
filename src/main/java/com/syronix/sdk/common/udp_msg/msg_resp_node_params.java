/*
 * Holds the seven node tuning parameters and converts them to and from a flat JSON object with one
 * key per field. node_conf fills it from a server reply, rejects it unless every value is
 * positive, and compares instances to decide whether the node must restart.
 */
package com.syronix.sdk.common.udp_msg;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class msg_resp_node_params {
    public int tcp_buffer_size;
    public int udp_buffer_size;
    public int update_interval_secs;
    public int node_heart_beat_interval_secs;
    public int endpoint_dial_timeout_secs;
    public int endpoint_min_reconnect_interval_secs;
    public int endpoint_update_interval_secs;

    public String JsonEncode(){
        JSONObject obj=new JSONObject();
        obj.put("tcp_buffer_size",tcp_buffer_size);
        obj.put("udp_buffer_size",udp_buffer_size);
        obj.put("update_interval_secs",update_interval_secs);
        obj.put("node_heart_beat_interval_secs",node_heart_beat_interval_secs);
        obj.put("endpoint_dial_timeout_secs",endpoint_dial_timeout_secs);
        obj.put("endpoint_min_reconnect_interval_secs",endpoint_min_reconnect_interval_secs);
        obj.put("endpoint_update_interval_secs",endpoint_update_interval_secs);

        return obj.toString();
    }

    /**
     * json-simple parses whole numbers as Long, so each value is cast to Long and narrowed to int;
     * a missing key yields null and a NullPointerException, a non-integer value a
     * ClassCastException, and either reaches the caller.
     */
    public void JsonDecode(String jsonStr) throws Exception {
        JSONParser parser = new JSONParser();
        JSONObject obj = (JSONObject) parser.parse(jsonStr);

        this.tcp_buffer_size = ((Long) obj.get("tcp_buffer_size")).intValue();
        this.udp_buffer_size = ((Long) obj.get("udp_buffer_size")).intValue();
        this.update_interval_secs = ((Long) obj.get("update_interval_secs")).intValue();
        this.node_heart_beat_interval_secs = ((Long) obj.get("node_heart_beat_interval_secs")).intValue();
        this.endpoint_dial_timeout_secs = ((Long) obj.get("endpoint_dial_timeout_secs")).intValue();
        this.endpoint_min_reconnect_interval_secs = ((Long) obj.get("endpoint_min_reconnect_interval_secs")).intValue();
        this.endpoint_update_interval_secs = ((Long) obj.get("endpoint_update_interval_secs")).intValue();
    }
}
