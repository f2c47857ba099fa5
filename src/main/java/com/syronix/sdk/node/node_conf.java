/*
 * Fetches the node's configuration from the server over UDP and restarts the running node when it
 * changes. start blocks its thread: it retries the first fetch every 60 seconds until it succeeds,
 * then repeatedly sleeps, refetches and passes each result to onParamsUpdate until interrupted.
 * onParamsUpdate serializes restarts under one lock and publishes the parameters in shared static
 * fields; restart forces a single fetch and node replacement.
 */
package com.syronix.sdk.node;

import com.syronix.sdk.MinerSdk;
import com.syronix.sdk.common.udp_msg.msg_resp_node_params;
import com.syronix.sdk.common.udp_msg.udp_msg;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class node_conf {
    /**
     * Null until the first successful fetch; set in onParamsUpdate under params_update_lock.
     */
    public static msg_resp_node_params current_node_params;
    public static long node_id;
    public static String node_ipv4;

    private static final Object params_update_lock = new Object();

    /**
     * The node built by the last onParamsUpdate; it is closed before its replacement starts, so
     * the old and new node do not overlap.
     */
    private static node current_running_node;

    /**
     * Floor on the refresh sleep, so a small server interval cannot make the loop poll more often
     * than every 30 seconds.
     */
    static final int min_update_node_params_interval_secs = 30;
    static final int get_node_params_err_sleep_secs = 60;

    /**
     * Returns true as soon as any of the seven fields differ; all fields equal means no restart is
     * needed.
     */
    public static boolean paramsDiff(msg_resp_node_params p1,msg_resp_node_params p2){
        if(p1.tcp_buffer_size != p2.tcp_buffer_size) return true;
        if(p1.udp_buffer_size != p2.udp_buffer_size) return true;
        if(p1.update_interval_secs != p2.update_interval_secs) return true;
        if(p1.node_heart_beat_interval_secs != p2.node_heart_beat_interval_secs) return true;
        if(p1.endpoint_dial_timeout_secs != p2.endpoint_dial_timeout_secs) return true;
        if(p1.endpoint_min_reconnect_interval_secs != p2.endpoint_min_reconnect_interval_secs) return true;
        if(p1.endpoint_update_interval_secs != p2.endpoint_update_interval_secs) return true;
        return false;
    }

    /**
     * force_restart must be true on the first call, because paramsDiff reads current_node_params,
     * which is null until then. Otherwise an unchanged set returns without touching the node, and
     * the lock keeps concurrent calls from start and restart from interleaving the close and start
     * steps.
     */
    public static void onParamsUpdate(msg_resp_node_params new_params,boolean force_restart){
        synchronized (params_update_lock){
            MinerSdk.Log("params updated successfully");

            if(!force_restart){
                if(!paramsDiff(current_node_params,new_params)){
                    return;
                }
            }

            current_node_params = new_params;
            if(current_running_node != null){
                current_running_node.close();
            }

            MinerSdk.Log("node will start soon");
            current_running_node = new node();
            current_running_node.start();
            MinerSdk.Log("node start successfully");
        }
    }

    /**
     * Failures are logged and swallowed, leaving the current node and parameters in place.
     */
    public static void restart(){
        try{
            msg_resp_node_params ini_node_prams = requestNodeParams();
            onParamsUpdate(ini_node_prams,true);
        }catch (Exception error){
            MinerSdk.Log(error.toString());
            return;
        }
    }

    public static void start(){
        // first request node params,if failed,then retry
        do{
            MinerSdk.Log("node config initial update start....");
            try{
                msg_resp_node_params ini_node_prams = requestNodeParams();
                onParamsUpdate(ini_node_prams,true);
                break;
            }catch (InterruptedException i_exp){
                break;
            } catch (Exception error){
                MinerSdk.Log("node config initial update failed");
                MinerSdk.Log("retry after "+get_node_params_err_sleep_secs+" seconds");
                try{
                    Thread.sleep(get_node_params_err_sleep_secs * 1000);
                } catch (InterruptedException i_exp){
                    return;
                }catch (Exception exp){

                }
            }
        }while (true);

        while (true){
            int to_sleep_secs = min_update_node_params_interval_secs;
            // A server interval of 10 sleeps 30 seconds; one of 300 sleeps 300.
            if(node_conf.current_node_params.update_interval_secs > to_sleep_secs){
                to_sleep_secs = node_conf.current_node_params.update_interval_secs;
            }
            try{
                // 1000L keeps the multiplication in long, so large intervals do not overflow int.
                Thread.sleep(to_sleep_secs * 1000L);
            } catch (InterruptedException i_exp){
                return;
            }catch (Exception exp){

            }

            // After a failed refresh it waits 5 * 60 = 300 seconds before retrying, without the
            // 30-second floor; the previous parameters and node keep running meanwhile.
            while (true){
                try{
                    msg_resp_node_params node_prams = requestNodeParams();
                    onParamsUpdate(node_prams,false);
                    break;
                }catch (InterruptedException i_exp){
                    break;
                } catch (Exception error){
                    try{
                        Thread.sleep((get_node_params_err_sleep_secs*5) * 1000);
                    } catch (InterruptedException i_exp){
                        // Restoring the interrupt flag and leaving only the retry loop makes the
                        // outer loop's next sleep throw InterruptedException at once, so start
                        // returns.
                        Thread.currentThread().interrupt();
                        break;
                    }catch (Exception exp){

                    }
                }
            }
        }
    }

    /**
     * Sends a header-only request to the configured server and waits up to 15 seconds for one
     * reply datagram, whose JSON body after the four-byte header must hold only positive values.
     * Any failure is logged and rethrown as a new Exception carrying the original message, and the
     * socket is closed in every case.
     */
    private static msg_resp_node_params requestNodeParams() throws Exception {
        DatagramSocket clientSocket = new DatagramSocket();

        try{
            int udp_expire_secs = 15;
            clientSocket.setSoTimeout(udp_expire_secs*1000);

            byte[] byte_msg = udp_msg.EncodeMsg(udp_msg.MSG_TYPE_NODE_TO_SERVER_NODE_PARAMS_REQ,null);
            DatagramPacket sendPacket = new DatagramPacket(byte_msg,
                    byte_msg.length, InetAddress.getByName(MinerSdk.getServerHost()), MinerSdk.getServerPort());
            clientSocket.send(sendPacket);

            int udp_resp_bytes_limit = 1024*1024;
            byte[] rec_bytes = new byte[udp_resp_bytes_limit];
            DatagramPacket receivePacket = new DatagramPacket(rec_bytes, rec_bytes.length);
            clientSocket.receive(receivePacket);

            // Only the first getLength bytes of the 1 MiB buffer hold the reply, so the JSON slice
            // runs from HEADER_SIZE to that length.
            int udp_msg_len = receivePacket.getLength();
            byte[] udp_raw_bytes = receivePacket.getData();

            int msg_type = udp_msg.DecodeMsgHeader(udp_raw_bytes);

            if(msg_type != udp_msg.MSG_TYPE_SERVER_TO_NODE_NODE_PARAMS_RESP){
                throw new Exception("node_params resp msg_type error,"+msg_type);
            }

            msg_resp_node_params r_node_params = new msg_resp_node_params();
            r_node_params.JsonDecode(new String(udp_raw_bytes,udp_msg.HEADER_SIZE,udp_msg_len - udp_msg.HEADER_SIZE));

            if(r_node_params.tcp_buffer_size<=0
                    ||r_node_params.udp_buffer_size<=0
                    ||r_node_params.update_interval_secs<=0
                    ||r_node_params.node_heart_beat_interval_secs<=0
                    ||r_node_params.endpoint_dial_timeout_secs<=0
                    ||r_node_params.endpoint_min_reconnect_interval_secs<=0
                    ||r_node_params.endpoint_update_interval_secs<=0
            ){
                // The rejected reply text is logged here and logged again by the catch below.
                Exception exp = new Exception("requestNodeParams check failed, params:"+new String(udp_raw_bytes,udp_msg.HEADER_SIZE,udp_msg_len - udp_msg.HEADER_SIZE));
                MinerSdk.Log(exp.toString());
                throw exp;
            }
            return r_node_params;
        }catch (Exception e){
            Exception exp = new Exception("requestNodeParams err:"+e.toString());
            MinerSdk.Log(e.toString());
            throw exp;
        }finally {
            clientSocket.close();
        }
    }
}
