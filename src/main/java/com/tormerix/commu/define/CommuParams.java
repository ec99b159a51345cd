package com.tormerix.commu.define;

import java.util.Map;

/**
 * The channel Commu talks over. Without it Commu reads commu.xml from the assets.
 * type: 0 socket, 1 HTTP POST. ip, port and timeout (ms) address the socket peer; ifSSL puts TLS on
 * the socket, trusting cer (the server's X.509 certificate, PEM) or, when cer is null, the system's
 * trusted CAs. HTTP posts httpParams as form fields to URL, with httpCommuParams as request headers.
 */
public class CommuParams {
	private int type;
	private String ip;
	private int port;
	private int timeout;
	private boolean ifSSL;
	private String cer;
	private String URL;
	private Map<String, String> httpParams;
	private Map<String, String> httpCommuParams;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public boolean getIfSSL() {
		return ifSSL;
	}

	public void setIfSSL(boolean ifSSL) {
		this.ifSSL = ifSSL;
	}

	public String getCer() {
		return cer;
	}

	public void setCer(String cer) {
		this.cer = cer;
	}

	public String getURL() {
		return URL;
	}

	public void setURL(String URL) {
		this.URL = URL;
	}

	public Map<String, String> getHttpParams() {
		return httpParams;
	}

	public void setHttpParams(Map<String, String> httpParams) {
		this.httpParams = httpParams;
	}

	public Map<String, String> getHttpCommuParams() {
		return httpCommuParams;
	}

	public void setHttpCommuParams(Map<String, String> httpCommuParams) {
		this.httpCommuParams = httpCommuParams;
	}
}
