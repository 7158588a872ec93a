/*
 * Checks whether an RTSP camera or streaming URL answers. check_streaming_server hands the URL to
 * RecordVideo. check_rtsp_command opens a TCP socket and sends a DESCRIBE request with Basic
 * credentials, then reads the status line. On a 401 challenge it resends DESCRIBE on the same
 * connection with a Digest response built by MD5_digest from the realm and nonce that getValue
 * extracts. The socket lives in a field so that cancelCheck, called from another thread, can close
 * it and stop a running check. Results are -1 for failure, 0 for 200 OK and 401 for unauthorized.
 */
package kr.co.torrorex.iptime_cam.utils;

import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.MessageDigest;

import kr.co.torrorex.iptime_cam.RecordVideo;

public class CheckVideo_Connectivity {

    /**
     * Kept in a field so cancelCheck can close the socket that check_rtsp_command is blocked on;
     * closing it makes the pending connect or read throw, which ends the check with -1.
     */
    private Socket mSocket;

    public CheckVideo_Connectivity() {

    }

    /**
     * Closes and clears the socket of any running check, does nothing when none is open, and
     * ignores errors from closing.
     */
    public void cancelCheck() {
        try {
            if (mSocket != null) {
                if (!mSocket.isClosed()) {
                    mSocket.close();
                }
                mSocket = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds a RecordVideo from all-null arguments and calls checkConnectivity; the if/else passes
     * any nonzero result through and maps zero to 0, so the return value is exactly that call's
     * result.
     */
    public int check_streaming_server(String url) {
        int ret = -1;
        RecordVideo rv = new RecordVideo(null, null, null, null, null);
        int nConnectivity_result = rv.checkConnectivity(url);
        if (nConnectivity_result != 0) {
            ret = nConnectivity_result;
        } else {
            ret = 0;
        }

        return ret;
    }

    /**
     * return value : mean of result of check rtsp
     * -1 : error rtsp
     * 0 : success
     * 401 : unauthorized
     */
    public int check_rtsp_command(String rtspIP, int rtspPort, String rtspAddr, String rtspID, String rtspPW) {
        int ret = -1;
        SocketAddress sockaddr;

        OutputStream out_stream = null;
        InputStream in_stream = null;
        BufferedInputStream streamIn = null;
        BufferedOutputStream streamOut = null;
        StringBuilder sb = null;
        sb = new StringBuilder("");

        String rtsp_uri = null;

        // The Basic credential is built before the first DESCRIBE; e.g. ID admin and password 1234
        // are joined as admin:1234 and then Base64-encoded without line breaks.
        String auth = String.format("%s:%s", rtspID, rtspPW);
        String auth_base64 = Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);

        int com_serial = 1;

        String authenticate = null;
        String uri = null;

        byte[] readBuffer = new byte[65535];
        String realm = null;
        String nonce = null;
        String HA1_str = null;
        String HA2_str = null;
        String response_md5 = null;

        String[] responses = null;
        String response = null;
        int nLineCount = 0;

        // A new socket replaces any earlier one in the field, so cancelCheck acts on the most
        // recent check.
        mSocket = new Socket();
        sockaddr = new InetSocketAddress(rtspIP, rtspPort);

        // The loop body runs once; each break jumps straight to the cleanup that closes the
        // streams and socket, leaving ret as set so far.
        do {
            try {
                String szDeviceURL = String.format("%s:%d", rtspIP, rtspPort);
                rtsp_uri = String.format("rtsp://%s/%s", szDeviceURL, rtspAddr);
                sb.append(String.format("DESCRIBE %s RTSP/1.0\r\n", rtsp_uri));
                sb.append(String.format("CSeq: %d\r\n", com_serial));
                sb.append("User-Agent: rtsp_player\r\n");
                sb.append(String.format("Authorization: Basic %s\r\n\r\n", auth_base64));

                // Reads time out after 10 seconds and the connect after 7, so an unresponsive
                // camera gives -1 instead of blocking indefinitely.
                mSocket.setSoTimeout(10 * 1000);
                mSocket.connect(sockaddr, 7 * 1000);
                in_stream = mSocket.getInputStream();
                streamIn = new BufferedInputStream(in_stream);
                out_stream = mSocket.getOutputStream();
                streamOut = new BufferedOutputStream(out_stream);
            } catch (Exception e) {
                break;
            }

            try {
                streamOut.write(sb.toString().getBytes("UTF-8"));
                streamOut.flush();
            } catch (Exception e) {
                break;
            }

        /* receive response */
            try {
                int read_cnt = 0;

                sb.setLength(0);
                // Reads until the blank line that ends the RTSP headers arrives or the stream
                // ends; the accumulated text is searched each time because the terminator can be
                // split across reads.
                while (true) {
                    read_cnt = streamIn.read(readBuffer);
                    if (read_cnt > 0) {
                        readBuffer[read_cnt] = 0x00;
                        sb.append(new String(readBuffer, 0, read_cnt));
                        if (sb.toString().contains("\r\n\r\n")) break;
                    } else {
                        break;
                    }

                }
            } catch (Exception e) {
                break;
            }

            // Carriage returns are stripped so the reply splits into lines; only the status line
            // decides the result: 401 marks unauthorized and keeps the first WWW-Authenticate
            // header, 200 OK gives 0, anything else leaves -1.
            response = sb.toString();
            response = response.replace("\r", "");
            responses = response.split("\n");
            if (responses != null && responses.length > 0) {
                ret = -1;

                response = responses[0].toLowerCase();
                if (response.contains("401 unauthorized")) {
                    nLineCount = responses.length;
                    for (int idx = 0; idx < nLineCount; idx++) {
                        response = responses[idx];
                        if (response != null && response.contains("WWW-Authenticate:")) {
                            authenticate = response;
                            break;
                        }
                    }

                    ret = 401;
                }else if (response.contains("200 ok")) {
                    ret = 0;
                }


            }

            // A 401 is retried with Digest authentication only when the challenge carries both a
            // quoted realm and nonce; otherwise 401 is returned as is.
            if (ret == 401 && authenticate != null) {
                // Each value is searched from its key onward, so getValue returns the first quoted
                // string after it; e.g. from realm="cam", nonce="xyz" the realm is cam.
                int nIdxOfRealm = authenticate.indexOf("realm=");
                if (nIdxOfRealm != -1) {
                    response = authenticate.substring(nIdxOfRealm);
                    if (response != null) {
                        realm = getValue(response);
                    }
                }
                int nIdxOfNonce = authenticate.indexOf("nonce=");
                if (nIdxOfNonce != -1) {
                    response = authenticate.substring(nIdxOfNonce);
                    if (response != null) {
                        nonce = getValue(response);
                    }
                }

                if (realm != null && nonce != null) {
                    /**
                     * do authentication
                     */
                    uri = String.format("%s", rtsp_uri);

                    response = String.format("%s:%s:%s", rtspID, realm, rtspPW);
                    HA1_str = MD5_digest(response);

                    response = String.format("DESCRIBE:%s", uri);
                    HA2_str = MD5_digest(response);

                    if (HA1_str != null && HA2_str != null) {
                        /**
                         * HA1 : MD5(username:realm:password)
                         * HA2 : MD5(method:uri)
                         */
                        response = String.format("%s:%s:%s", HA1_str, nonce, HA2_str);
                        // The Digest response is the MD5 of HA1:nonce:HA2, where each part is the
                        // lowercase hex string that MD5_digest returns.
                        response_md5 = MD5_digest(response);

                        /**
                         * send with authentication
                         */
                        if (response_md5 != null) {
                            sb.setLength(0);
                            // The retry goes over the still-open connection and raises CSeq to 2,
                            // because RTSP expects a new sequence number on each request.
                            com_serial = 2;
                            sb.append(String.format("DESCRIBE %s RTSP/1.0\r\n", rtsp_uri));
                            sb.append(String.format("CSeq: %d\r\n", com_serial));
                            sb.append("User-Agent: rtsp_player\r\n");
                            sb.append("Authorization: Digest ");
                            sb.append(String.format("username=\"%s\", ", rtspID));

                            sb.append(String.format("realm=\"%s\", ", realm));
                            sb.append(String.format("nonce=\"%s\", ", nonce));
                            sb.append(String.format("uri=\"%s\", ", uri));
                            sb.append(String.format("response=\"%s\"\r\n\r\n", response_md5));

                            try {
                                streamOut.write(sb.toString().getBytes("UTF-8"));
                                streamOut.flush();
                            } catch (Exception e) {
                                ret = -1;
                                break;
                            }

                                        /* receive response */
                            try {
                                int read_cnt = 0;
                                sb.setLength(0);
                                // Unlike the first read, this one stops at the first line break,
                                // since only the status line is checked for 200 OK.
                                while (true) {
                                    read_cnt = streamIn.read(readBuffer);
                                    if (read_cnt > 0) {
                                        readBuffer[read_cnt] = 0x00;
                                        sb.append(new String(readBuffer, 0, read_cnt));
                                        if (sb.toString().contains("\r\n")) {
                                            break;
                                        }
                                    } else {
                                        break;
                                    }

                                }
                            } catch (Exception e) {
                                ret = -1;
                                break;
                            }

                            // If the Digest reply is not 200 OK, ret keeps the 401 from the first
                            // response; a send or read failure sets -1 instead.
                            response = sb.toString();
                            if (response.length() > 0) {
                                response = response.replace("\r", "");
                                responses = response.split("\n");
                                if (responses != null && responses.length > 0) {
                                    response = responses[0].toLowerCase();
                                    if (response.contains("200 ok")) {
                                        ret = 0;
                                    }
                                }
                            }
                        }

                    }
                }
            }

            break;
        } while (true);

        // This cleanup runs on every path out of the loop; errors while closing are ignored, and
        // the socket field is cleared so a later cancelCheck does nothing.
        if(streamIn != null) {
            try {
                streamIn.close();
            } catch (Exception e) {
            }
        }

        if(streamOut != null) {
            try {
                streamOut.close();
            } catch (Exception e) {
            }
        }

        try {
            if (mSocket != null) {
                if (!mSocket.isClosed()) {
                    mSocket.close();
                }
                mSocket = null;
            }
        } catch (Exception e) {
        }

        return ret;
    }

    /**
     * Returns the text between the first pair of double quotes, or null when there is no closing
     * quote; e.g. nonce="ab12", uri=... gives ab12.
     */
    private String getValue(String line) {
        String value = null;

        int nIdx1 = line.indexOf("\"");
        int nIdx2 = -1;
        if (nIdx1 != -1) {
            nIdx2 = line.indexOf("\"", nIdx1 + 1);
        }

        if (nIdx1 != -1 && nIdx2 != -1 && (nIdx1 < nIdx2)) {
            value = line.substring(nIdx1 + 1, nIdx2);
        }

        return value;
    }

    /**
     * Hex-encodes the MD5 of the string's default-charset bytes as 32 lowercase digits, two per
     * byte through %02x (byte 0x0a gives 0a); returns null if hashing throws, and callers check
     * for null before building the Digest header.
     */
    private String MD5_digest(String str) {
        String result = null;

        try {

            MessageDigest m = MessageDigest.getInstance("MD5");
            StringBuilder hexString = new StringBuilder();
            for (byte b : m.digest(str.getBytes()))
                hexString.append(String.format("%02x", b));

            result = hexString.toString();
        } catch (Exception ex) {
            result = null;
        }

        return result;
    }
}
