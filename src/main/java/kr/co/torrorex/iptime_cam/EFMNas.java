/*
 * Mutable record of one NAS login: address, credentials, captcha data, session id and login type.
 * clear resets the per-attempt fields to -1, null or 0 but keeps the address, credentials and
 * session id.
 */
package kr.co.torrorex.iptime_cam;

public class	EFMNas {
		public	String NasURL;
		public	String nas_addr;
		public	int nas_http_port;
		public	String nas_usrid;
		public	String nas_usrpw;
		public	int	nas_inputtype	= 0;
		public	int	nasfirmver_integer;
		public	String	m_captcha_image_name;
		public	String	m_captcha_code;
		public	int     m_lastError		= 0;
		public	String	m_session_id;
		/**
		 * -1 means not yet known; doLogin sends no captcha for types 1 and 2 and a captcha login
		 * for any other value.
		 */
		public	int		m_loginType		= -1;
		
		void	clear()
		{
			nasfirmver_integer			= -1;
			m_captcha_image_name		= null;
			m_captcha_code				= null;
			m_lastError					= 0;
			m_loginType					= -1;
		}
	}
