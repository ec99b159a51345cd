package com.tormerix.commu.define;

/**
 * Commu's callbacks, called on Commu's worker thread. OnStatus gets the steps of CommuStatus in
 * order, the response data with FINISH (4); OnError gets an error code and its text: 1 settings or
 * certificate unusable, 2 URL or HTTP parameters missing, 3 connect, 4 send, 5 receive or HTTP
 * answer, 6 disconnect failed, 10 type unsupported or commu.xml unreadable.
 */
public interface CommuListener {
	void OnStatus(int status, byte[] response_data);

	void OnError(int errorCode, String errorDescription);
}
