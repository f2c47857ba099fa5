package com.syronix.sdk.node.endpoint;

import com.syronix.sdk.MinerSdk;
import com.syronix.sdk.common.tcp_msg.msg_req_node_info;
import com.syronix.sdk.common.tcp_msg.msg_resp_node_info;
import com.syronix.sdk.common.tcp_msg.sec_key;
import com.syronix.sdk.common.tcp_msg.tcp_buffer_conn;
import com.syronix.sdk.common.tcp_msg.tcp_msg;
import com.syronix.sdk.common.udp_msg.endpoint;
import com.syronix.sdk.common.udp_msg.msg_req_endpoint;
import com.syronix.sdk.common.udp_msg.msg_resp_endpoint;
import com.syronix.sdk.common.udp_msg.msg_resp_node_params;
import com.syronix.sdk.common.udp_msg.udp_msg;
import com.syronix.sdk.node.node_conf;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the node's endpoint list: asks the server for it at start and again every
 * endpoint_update_interval_secs of the params this manager was built with, and keeps one TCP
 * connection to each endpoint in it, each on its own thread.
 */
public class endpoint_mgr {
    /**
     * Read once when the manager is built, so a later change to node_conf.current_node_params does
     * not reach it.
     */
    private final msg_resp_node_params params = node_conf.current_node_params;
    /**
     * Volatile so that the loops see close() without taking the lock.
     */
    private volatile boolean closed;
    private Thread update_thread;
    // Guarded by this: the threads by endpoint Host:Port, and the sockets they have open.
    private final Map<String, Thread> conn_threads = new HashMap<>();
    private final Set<Socket> sockets = new HashSet<>();

    // From the newest endpoint list; each dial sends the one it finds here.
    private volatile String connect_key;

    public void start(){
        MinerSdk.Log("endpoint manager starts, node params:"+params.JsonEncode());
        update_thread = new Thread(this::updateLoop, "endpoint_mgr");
        update_thread.start();
    }

    /**
     * Once this returns, the manager dials and sends nothing more.
     */
    public void close(){
        // connectNew and serveConn check closed under this same lock, so once this block runs no
        // new thread or socket is registered. Sockets are closed because an interrupt does not
        // wake a blocked connect or read.
        synchronized (this){
            closed = true;
            for (Thread t : conn_threads.values()) {
                t.interrupt();
            }
            for (Socket s : sockets) {
                try{
                    s.close();
                }catch (Exception e){}
            }
        }
        // Null when start() never ran.
        if(update_thread != null){
            update_thread.interrupt();
        }
    }

    /**
     * A failed update keeps the previous endpoint list, connect key and node_ipv4, and retries
     * after the same interval.
     */
    private void updateLoop(){
        while (!closed){
            try{
                msg_resp_endpoint resp = requestEndpoints();
                node_conf.node_ipv4 = resp.Node_ipv4;
                connect_key = resp.Connect_key;
                StringBuilder list = new StringBuilder();
                for (endpoint ep : resp.Endpoints) {
                    list.append(" ").append(ep.Region).append("/").append(ep.Host).append(":").append(ep.Port);
                }
                MinerSdk.Log("endpoint list updated, node_ipv4:"+resp.Node_ipv4+", endpoints:"+list);
                connectNew(resp.Endpoints);
            }catch (Exception error){
                MinerSdk.Log("endpoint list update failed, retry after "+params.endpoint_update_interval_secs+" seconds");
            }

            // An interrupt that arrives during the UDP request leaves the flag set, so this sleep
            // throws at once and the loop ends.
            try{
                Thread.sleep(params.endpoint_update_interval_secs * 1000L);
            } catch (InterruptedException i_exp){
                return;
            }
        }
    }

    /**
     * Keyed by Host:Port, and keys are never removed. An endpoint listed twice, or listed again in
     * a later update, keeps a single thread.
     */
    private synchronized void connectNew(endpoint[] list){
        for (endpoint ep : list) {
            String key = ep.Host+":"+ep.Port;
            if(closed || conn_threads.containsKey(key)){
                continue;
            }
            Thread t = new Thread(() -> keepConnected(ep), "endpoint_conn "+key);
            conn_threads.put(key, t);
            t.start();
        }
    }

    /**
     * Dials the endpoint again whenever its connection ends, no sooner than
     * endpoint_min_reconnect_interval_secs after the last dial.
     */
    private void keepConnected(endpoint ep){
        long last_dial_ms = 0;
        try{
            while (!closed){
                // The first dial goes at once, since last_dial_ms starts at 0. With a 10-second
                // interval and a connection that lasted 3 seconds, this waits 7 seconds.
                long wait_ms = last_dial_ms + params.endpoint_min_reconnect_interval_secs * 1000L - System.currentTimeMillis();
                if(wait_ms > 0){
                    Thread.sleep(wait_ms);
                }
                last_dial_ms = System.currentTimeMillis();
                long err_sleep_secs = serveConn(ep);
                // After a refusal the server's wait applies first. The minimum interval adds time
                // only if that wait was shorter.
                if(err_sleep_secs > 0){
                    Thread.sleep(err_sleep_secs * 1000);
                }
            }
        }catch (InterruptedException i_exp){
            // close() ends the thread
        }
    }

    /**
     * Dials one endpoint, gets the session key, sends the node info and, once accepted, sends
     * heartbeats until the connection drops. Returns the seconds to wait when the node info is
     * refused, else 0.
     */
    private long serveConn(endpoint ep){
        Socket socket = new Socket();
        // The socket is registered under the lock after the closed check. So close() either closes
        // this socket, or this method returns before dialling.
        synchronized (this){
            if(closed){
                return 0;
            }
            sockets.add(socket);
        }
        Thread heart_beat = null;
        try{
            // A timeout of 0 here means the dial waits without limit.
            socket.connect(new InetSocketAddress(ep.Host, ep.Port), params.endpoint_dial_timeout_secs * 1000);
            tcp_buffer_conn conn = new tcp_buffer_conn(socket);

            conn.writeMsg(0, tcp_msg.MSG_TYPE_NODE_TO_SERVER_GET_SEC_KEY, null, true);
            // Any other message type arriving first ends the handshake with an exception.
            tcp_msg key_msg = readMsg(conn, tcp_msg.MSG_TYPE_SERVER_TO_NODE_GET_SEC_KEY_RESP);
            sec_key key = new sec_key();
            key.Decode(key_msg.msg_body, 0);
            conn.setEncryptKey(key.Encrypt_key);

            msg_req_node_info info = new msg_req_node_info();
            info.node_id = node_conf.node_id;
            // Read at each dial, so a redial after a list update sends the newer key.
            info.connect_key = connect_key;
            conn.writeEncryptMsg(0, tcp_msg.SEC_MSG_TYPE_NODE_TO_SERVER_NODE_INFO_REQ, info.Encode(), true);
            tcp_msg info_msg = readMsg(conn, tcp_msg.SEC_MSG_TYPE_SERVER_TO_NODE_NODE_INFO_RESP);
            tcp_msg.SecDecryptTcpMsgBody(conn.encrypt_key, info_msg.msg_body);
            msg_resp_node_info info_resp = new msg_resp_node_info();
            info_resp.Decode(info_msg.msg_body, 0);
            // A server wait of 0 or less means the next dial waits only for the minimum interval.
            if(info_resp.status < 0){
                MinerSdk.Log("endpoint "+ep.Host+":"+ep.Port+" refused node info, status:"+info_resp.status
                        +", msg:"+info_resp.msg+", retry after "+info_resp.err_sleep_secs+" seconds");
                return info_resp.err_sleep_secs;
            }
            MinerSdk.Log("endpoint "+ep.Host+":"+ep.Port+" connected");

            // Started only after the node info is accepted.
            heart_beat = new Thread(() -> heartBeat(conn), "endpoint_heart_beat "+ep.Host+":"+ep.Port);
            heart_beat.start();
            // Nothing handles what the server sends; reading only shows when the connection drops.
            while (true){
                conn.readMsg();
            }
        }catch (Exception e){
            // After close(), the read fails because the socket was closed, so that ending is not
            // logged.
            if(!closed){
                MinerSdk.Log("endpoint "+ep.Host+":"+ep.Port+" connection ended: "+e);
            }
            return 0;
        }finally {
            // The interrupt breaks the heartbeat's sleep, and its catch then closes conn.
            if(heart_beat != null){
                heart_beat.interrupt();
            }
            synchronized (this){
                sockets.remove(socket);
            }
            try{
                socket.close();
            }catch (Exception e){}
        }
    }

    private static tcp_msg readMsg(tcp_buffer_conn conn, int msg_type) throws Exception {
        tcp_msg msg = conn.readMsg();
        if(msg.msg_header.msg_type != msg_type){
            throw new Exception("tcp resp msg_type error,"+msg.msg_header.msg_type);
        }
        return msg;
    }

    private void heartBeat(tcp_buffer_conn conn){
        try{
            while (true){
                // An interrupt from serveConn throws here and ends in the catch.
                Thread.sleep(params.node_heart_beat_interval_secs * 1000L);
                synchronized (conn.write_lock){
                    conn.writeEncryptMsg(0, tcp_msg.SEC_MSG_TYPE_NODE_TO_SERVER_HEART_BEAT, null, true);
                }
            }
        }catch (Exception e){
            // A failed write closes the connection, so that the reading thread sees the drop.
            conn.close();
        }
    }

    /**
     * One request and reply per fresh socket, as node_conf asks for the node params.
     */
    private static msg_resp_endpoint requestEndpoints() throws Exception {
        DatagramSocket clientSocket = new DatagramSocket();

        try{
            int udp_expire_secs = 15;
            // If no reply arrives within 15 seconds, receive throws and updateLoop retries on its
            // interval.
            clientSocket.setSoTimeout(udp_expire_secs*1000);

            msg_req_endpoint req = new msg_req_endpoint();
            req.Node_id = node_conf.node_id;
            byte[] byte_msg = udp_msg.EncodeMsg(udp_msg.MSG_TYPE_NODE_TO_SERVER_ENDPOINT_REQ,req.Encode());
            DatagramPacket sendPacket = new DatagramPacket(byte_msg,
                    byte_msg.length, InetAddress.getByName(MinerSdk.getServerHost()), MinerSdk.getServerPort());
            clientSocket.send(sendPacket);

            // The buffer is new and zero-filled each time, so a packet shorter than 4 bytes reads
            // zeros past its end and fails the type check.
            byte[] rec_bytes = new byte[1024*1024];
            DatagramPacket receivePacket = new DatagramPacket(rec_bytes, rec_bytes.length);
            clientSocket.receive(receivePacket);

            int msg_type = udp_msg.DecodeMsgHeader(receivePacket.getData());
            if(msg_type != udp_msg.MSG_TYPE_SERVER_TO_NODE_ENDPOINT_RESP){
                throw new Exception("endpoint resp msg_type error,"+msg_type);
            }

            msg_resp_endpoint resp = new msg_resp_endpoint();
            // Cut to the packet's length, so that Decode checks the endpoint count against the bytes received.
            resp.Decode(Arrays.copyOf(receivePacket.getData(), receivePacket.getLength()), udp_msg.HEADER_SIZE);
            return resp;
        }catch (Exception e){
            MinerSdk.Log(e.toString());
            // Rethrown after logging, so updateLoop keeps the old list and waits.
            throw e;
        }finally {
            clientSocket.close();
        }
    }
}
