/*
 * Makes the NAS web requests and parses its camera list. sendViaHttpURLConnection does a GET with
 * an optional session cookie. getLoginType uses it to ask which login scheme an account needs.
 * doLogin posts credentials, with or without captcha fields depending on the EFMNas login type,
 * and returns the raw reply. parseCamList turns the JSON camera list into ipCAM_Obj records. Every
 * method reports failure by returning null or -1 instead of throwing.
 */
package kr.co.torrorex.iptime_cam;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpConnection {

	/**
	 * Returns the body only for HTTP 200; any other status or any exception gives null. The
	 * connect timeout comes from the caller and the read timeout is fixed at 15 seconds; the
	 * session id is sent as an efm_session_id cookie.
	 */
	public	static	String	sendViaHttpURLConnection(String strURL, int connectTimeOut, String	sessionID)
	{
		HttpURLConnection con = null;
        StringBuffer buffer = null;
        
        try	{
        	URL url = new URL(strURL);
            con = (HttpURLConnection)url.openConnection();
            con.setConnectTimeout(connectTimeOut);
            con.setReadTimeout(15000);
            con.setUseCaches(false);
            con.setDoInput(true);
            con.setRequestProperty("Connection", "close");
            
            con.setRequestProperty("Referer", strURL);
            
            if (sessionID != null)
            	con.setRequestProperty("Cookie", "efm_session_id="+sessionID);
            
            con.setRequestMethod("GET");
            
            if(con.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
	            BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
	            
	            buffer = new StringBuffer();
				int ibufLen = 0;
				char[] cTemp = new char[1500];
				
				// Reads at most 1499 chars per pass until read returns -1 at end of stream; an
				// empty 200 body yields an empty string, not null.
				while ((ibufLen = br.read(cTemp, 0, cTemp.length-1)) > 0)
				{
					buffer.append(cTemp, 0, ibufLen);
				}
				br.close();
				cTemp = null;
			}
        }
        catch (Exception e) {
        } finally	{
            if (con != null) {
                con.disconnect();
            }
        }
        
        return buffer != null ? buffer.toString() : null;
	}
	
	public	static	int	getLoginType(String strDomain, String strID)
	{
		int	loginType = -1;
		
		try {
			// The username is URL-encoded into the query. Integer.parseInt must accept the whole
			// reply, so a body of "2" gives 2, while a null reply, extra characters or any
			// exception leave -1.
			String strFinalURL = strDomain+"/login.cgi?act=auth&username="+URLEncoder.encode(strID, "utf-8");

	        String curStatus = HttpConnection.sendViaHttpURLConnection(strFinalURL, 10000, null);
	        
	        if (curStatus != null)
		    	loginType = Integer	.parseInt(curStatus);
		} catch (Exception e) {
		}

        return loginType;
	}
	
	/**
	 * Posts the login form to login_handler.cgi under efmNas.NasURL and returns the reply for the
	 * caller to interpret. Unlike the GET helper, a non-200 reply is still read, from the error
	 * stream, so only an exception gives null. Lines are joined without their line breaks.
	 */
	public static String doLogin(EFMNas efmNas) {

		String strURL = efmNas.NasURL+"/login_handler.cgi";

		HttpURLConnection con = null;
		StringBuffer buffer = null;

		try {
			URL url = new URL(strURL);
			con = (HttpURLConnection)url.openConnection();
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
			con.setUseCaches(false);
			con.setDoInput(true);
			con.setRequestProperty("Referer", strURL);
			con.setRequestMethod("POST");
			con.setDoOutput(true);


			String postData;
			// A null captcha image name is replaced by an empty string, and that replacement is
			// stored back into efmNas.
			if (efmNas.m_loginType == 1 || efmNas.m_loginType == 2) {

				postData = String.format("act=session_id&captcha_on=off&username=%s&password=%s",
						URLEncoder.encode(efmNas.nas_usrid, "utf-8"),
						URLEncoder.encode(efmNas.nas_usrpw, "utf-8"));
			} else {

				if (efmNas.m_captcha_image_name == null) {
					efmNas.m_captcha_image_name = "";
				}

				postData = String.format("act=session_id&captcha_on=on&captcha_file=%s&captcha=%s&username=%s&password=%s",
						efmNas.m_captcha_image_name,
						efmNas.m_captcha_code,
						URLEncoder.encode(efmNas.nas_usrid, "utf-8"),
						URLEncoder.encode(efmNas.nas_usrpw, "utf-8"));
			}


			// The body must be fully written before getResponseCode, which sends the request and
			// waits for the reply.
			OutputStream os = con.getOutputStream();
			os.write(postData.getBytes("utf-8"));
			os.flush();
			os.close();

			BufferedReader br = null;
			int responseCode = con.getResponseCode();

			if (responseCode == HttpURLConnection.HTTP_OK) {
				br = new BufferedReader(new InputStreamReader(con.getInputStream()));
			} else {
				br = new BufferedReader(new InputStreamReader(con.getErrorStream()));
			}

			buffer = new StringBuffer();
			String line;

			while (true) {

				line = br.readLine();
				if (line != null) {
					buffer.append(line);
				} else {
					break;
				}
			}

			br.close();

		} catch (Exception e) {
			buffer = null;
		} finally	{
			if (con != null) {
				con.disconnect();
			}
		}

		return buffer != null ? buffer.toString() : null;
	}

	/**
	 * Expects a top-level object with samenet and a caminfo array; samenet "1" marks every camera
	 * as sharing the NAS network. Camera credentials are read only when use_auth is "on". Any
	 * missing key, unparsable port or JSON error discards everything and returns null, never a
	 * partial list.
	 */
	public	static	ArrayList<ipCAM_Obj>		parseCamList(String strJson)
	{
		ArrayList<ipCAM_Obj>	returnList=	new ArrayList<ipCAM_Obj>();
		
		try	{
			JSONObject 		jObj 			= new JSONObject(strJson);
			String 			samenet   		= jObj.getString("samenet");
			int 			nIsSamenetWith 	= samenet.equals("1")? 1 : 0;
            JSONArray 		jListArray 		= jObj.getJSONArray("caminfo");
            
            for (int i=0; i<jListArray.length(); i++)
            {
            	JSONObject 	jListObj = jListArray.getJSONObject(i);
            	ipCAM_Obj 	camObj = new ipCAM_Obj();
				
            	camObj.nIsSamenetWithNAS	= nIsSamenetWith;
            	camObj.mCamName				= jListObj.getString("ipcam_name");
            	camObj.internalName			= camObj.mCamName;
            	camObj.bUseAuth				= jListObj.getString("use_auth").equals("on");
				
				if (camObj.bUseAuth==true)
				{
					camObj.mCam_ID			= jListObj.getString("account");
					camObj.mCam_PW			= jListObj.getString("password");
				}
				
				// "http://" 로 시작하면 HTTP 스트림으로 보고 접두어를 뗀다.
				String 	ipcam_address 		= jListObj.getString("ipcam_address");
				
				if (ipcam_address.startsWith("http://")) {
					camObj.nUseStreamHttp	= 1;
					ipcam_address 			= ipcam_address.replace("http://", "");
				} else {
					camObj.nUseStreamHttp	= 0;
				}

				// IP주소 & Source 값을 조회한다.
				int portPosition = ipcam_address.indexOf(':');
				// Example: "cam:554/live" gives ipCamAddr "cam" and strSource "live"; "cam/live"
				// gives "cam" and "live"; "cam:554" gives "cam" with a null source. The digits
				// after ':' are not used; the port comes from ipcam_port.
				int srcPosition  = ipcam_address.indexOf('/');

				if (portPosition != -1 || srcPosition != -1) {

					if (portPosition != -1) {
						camObj.ipCamAddr = ipcam_address.substring(0, portPosition);
					} else {
						camObj.ipCamAddr = ipcam_address.substring(0, srcPosition);
					}

					if (srcPosition != -1) {
						camObj.strSource = ipcam_address.substring(srcPosition + 1);
					} else {
						camObj.strSource = null;
					}
				} else {
					camObj.ipCamAddr = ipcam_address;
					camObj.strSource = null;
				}

				// ONVIF URL 값을 조회한다.
				camObj.onVIF_URL 	= jListObj.getString("onvif_url");
				camObj.nas_ext_ip   = jListObj.getString("ext_ip");
				// Ports arrive as JSON strings, so an empty or non-numeric value throws and
				// empties the whole result.
				camObj.port 		= Integer.parseInt(jListObj.getString("ipcam_port"));
				camObj.ext_port 	= Integer.parseInt(jListObj.getString("extport"));
				camObj.onVif_port 	= Integer.parseInt(jListObj.getString("onvif_port"));
				camObj.onVIF_ext_port = Integer.parseInt(jListObj.getString("onvif_extport"));

				String strRecordDirectory = jListObj.getString("document_root");
				// Example: partition "disk1" with document_root "rec" gives "disk1/rec"; an empty
				// document_root leaves recordAbsolutePath unassigned.
				if(strRecordDirectory.length() > 0){
				    String strPartName = jListObj.getString("partition");
				    if(strRecordDirectory.length() > 0) camObj.recordAbsolutePath = strPartName + "/"+strRecordDirectory;
                }
				
				returnList.add(camObj);
            }
		} catch (Exception e) {
			// json Parser Error
			returnList.clear();
			returnList = null;
		}
		
		return	returnList; 
	}
	
	
}
