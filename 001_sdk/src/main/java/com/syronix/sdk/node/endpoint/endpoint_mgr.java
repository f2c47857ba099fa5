package com.syronix.sdk.node.endpoint;

import com.syronix.sdk.MinerSdk;
import com.syronix.sdk.common.udp_msg.endpoint;
import com.syronix.sdk.common.udp_msg.msg_req_endpoint;
import com.syronix.sdk.common.udp_msg.msg_resp_endpoint;
import com.syronix.sdk.common.udp_msg.msg_resp_node_params;
import com.syronix.sdk.common.udp_msg.udp_msg;
import com.syronix.sdk.node.node_conf;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * Keeps the node's endpoint list: asks the server for it at start and again every
 * endpoint_update_interval_secs of the params this manager was built with.
 */
public class endpoint_mgr {
    private final msg_resp_node_params params = node_conf.current_node_params;
    private volatile boolean closed;
    private Thread update_thread;

    public volatile String connect_key;
    public volatile endpoint[] endpoints;

    public void start(){
        MinerSdk.Log("endpoint manager starts, node params:"+params.JsonEncode());
        update_thread = new Thread(this::updateLoop, "endpoint_mgr");
        update_thread.start();
    }

    public void close(){
        closed = true;
        if(update_thread != null){
            update_thread.interrupt();
        }
    }

    private void updateLoop(){
        while (!closed){
            try{
                msg_resp_endpoint resp = requestEndpoints();
                node_conf.node_ipv4 = resp.Node_ipv4;
                connect_key = resp.Connect_key;
                endpoints = resp.Endpoints;
                StringBuilder list = new StringBuilder();
                for (endpoint ep : resp.Endpoints) {
                    list.append(" ").append(ep.Region).append("/").append(ep.Host).append(":").append(ep.Port);
                }
                MinerSdk.Log("endpoint list updated, node_ipv4:"+resp.Node_ipv4+", endpoints:"+list);
            }catch (Exception error){
                MinerSdk.Log("endpoint list update failed, retry after "+params.endpoint_update_interval_secs+" seconds");
            }

            try{
                Thread.sleep(params.endpoint_update_interval_secs * 1000L);
            } catch (InterruptedException i_exp){
                return;
            }
        }
    }

    /**
     * One request and reply per fresh socket, as node_conf asks for the node params.
     */
    private static msg_resp_endpoint requestEndpoints() throws Exception {
        DatagramSocket clientSocket = new DatagramSocket();

        try{
            int udp_expire_secs = 15;
            clientSocket.setSoTimeout(udp_expire_secs*1000);

            msg_req_endpoint req = new msg_req_endpoint();
            req.Node_id = node_conf.node_id;
            byte[] byte_msg = udp_msg.EncodeMsg(udp_msg.MSG_TYPE_NODE_TO_SERVER_ENDPOINT_REQ,req.Encode());
            DatagramPacket sendPacket = new DatagramPacket(byte_msg,
                    byte_msg.length, InetAddress.getByName(MinerSdk.getServerHost()), MinerSdk.getServerPort());
            clientSocket.send(sendPacket);

            byte[] rec_bytes = new byte[1024*1024];
            DatagramPacket receivePacket = new DatagramPacket(rec_bytes, rec_bytes.length);
            clientSocket.receive(receivePacket);

            int msg_type = udp_msg.DecodeMsgHeader(receivePacket.getData());
            if(msg_type != udp_msg.MSG_TYPE_SERVER_TO_NODE_ENDPOINT_RESP){
                throw new Exception("endpoint resp msg_type error,"+msg_type);
            }

            msg_resp_endpoint resp = new msg_resp_endpoint();
            // Cut to the packet's length, so that Decode checks the endpoint count against the bytes received.
            resp.Decode(Arrays.copyOf(receivePacket.getData(), receivePacket.getLength()), 4);
            return resp;
        }catch (Exception e){
            MinerSdk.Log(e.toString());
            throw e;
        }finally {
            clientSocket.close();
        }
    }
}
