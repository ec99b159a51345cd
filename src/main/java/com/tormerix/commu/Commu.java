/*
 * Runs one request and reply exchange over a plain socket, an SSL socket or HTTP POST, and reports
 * progress and errors to a CommuListener. dataCommu takes the channel type and SSL flag from
 * CommuParams when they are set, or otherwise from commu.xml through XMLmanager. It builds the
 * matching connection and hands connect, send and receive to a worker thread. setCommuParams and
 * setDataProcessListener only store values, so they must be called before dataCommu to take
 * effect. ContinueRecv makes the worker read one more reply, and ForceStopThread ends a running
 * socket exchange by closing its connection.
 */
package com.tormerix.commu;

import android.content.Context;
import android.util.Log;

import com.tormerix.commu.define.CommuListener;
import com.tormerix.commu.define.CommuParams;
import com.tormerix.commu.define.CommuStatus;
import com.tormerix.commu.define.DataProcessListener;
import com.tormerix.commu.exception.ConnectException;
import com.tormerix.commu.exception.InitException;
import com.tormerix.commu.tools.XMLmanager;
import com.tormerix.log.LogUtil;

/**
 * A single shared instance. Each dataCommu call replaces the stored listener and connection of the
 * previous call; a worker still running keeps its own connection.
 */
public class Commu {

	private static final String TAG = "tormerix.sdk.commu";
	
	private static Commu instance = null;
	
	private CommuListener listener = null;
	private Connection socket = null;
	private SSLConnection SSLsocket = null;
	private HttpPostCommu httpPostCommu = null;

	private Thread threadComm = null;
	/**
	 * Overwritten on every dataCommu call: 0 selects a socket, 1 HTTP POST, and any other value is
	 * reported as unsupported with error 10.
	 */
	private int commuType = 999;//通讯类型
	/**
	 * Holds the most recent reply and is overwritten by each receive.
	 */
	private byte[] resp = null;
	private CommuParams commuparams = null;
	private DataProcessListener processListener = null;//缺省为null
	private boolean ifSSL = false;
	private String cer = null;
	/**
	 * Set by ContinueRecv from any thread, and read and cleared by the worker after each reply.
	 */
	private boolean ifContinueRecv = false;

	/**
	 * @功能说明 单例模式，获取Commu实例
	 */
	public static Commu getInstence(){
		if(instance == null){
			instance = new Commu();
		}
		return instance;
	}

	/**
	 * @功能说明 设置通讯通道参数
	 * @传入参数 CommuParams 通道参数
	 */
	public void setCommuParams(CommuParams params){
		commuparams = params;
		if (commuparams!=null) {
			int type = commuparams.getType();
			String ip = commuparams.getIp();
			int port = commuparams.getPort();
			int timeout = commuparams.getTimeout();
			LogUtil.i(Commu.class, "setCommuParams : type = " + type + " ip = " + ip + " port = " + port + " timeout = " + timeout);
		}
	}

	/**
	 * @功能说明 设置数据处理接口
	 * @传入参数 DataProcessListener 数据处理接口 二次自定义实现
	 */
	public void setDataProcessListener(DataProcessListener dp){
		processListener = dp;//缺省是为null
	}
	/**
	 * @功能说明 获取数据处理接口
	 * @返回值 DataProcessListener 数据处理接口 二次自定义实现
	 */
	public DataProcessListener getDataProcessListener(){
		return processListener;
	}

	/**
	 * @功能说明 启动一次通讯
	 * @传入参数 byte[] 发送的数据
	 * @传入参数 CommuListener 回调接口
	 */
	public synchronized void dataCommu(Context context, byte[] senddata, CommuListener listen){

        // With no listener nothing could be reported. With neither params nor a context, commu.xml
        // cannot be read. In both cases the call returns without notifying anyone.
        if (listen == null || (commuparams == null && context==null)) {
            Log.e(TAG, "未设置回调监听或者没有办法获取到通讯参数，无法继续");//上面提前退出，不通知
            return ;
		}
        else {
            listener = listen;
        }

		if (threadComm!=null) {
			if (threadComm.isAlive()) {
				//如SDK不允许同时存在多次通讯，则返回通知通讯忙碌中
			}
		}

		// Any exception from reading commu.xml, such as a missing node or an unknown type name, is
		// reported as error 10 with its message, and nothing is started.
		if (commuparams == null) {
		    LogUtil.i(Commu.class,"参数为空，读取xml文件");
			try {
                String typeName = new XMLmanager().getNodeString(context, "commu.xml", "type");
                commuType = new XMLmanager().getCommuType(typeName);
                LogUtil.e(Commu.class,"commuType = "+commuType);
                int sslFlag = new XMLmanager().getNodeInt(context, "commu.xml", "ifSSL");
                // Any positive ifSSL value turns SSL on; zero or a negative value turns it off.
                if (sslFlag>0) {
                    ifSSL = true;
                    LogUtil.e(Commu.class,"ifSSL = "+ifSSL);
                }
                else {
                    ifSSL = false;
                    LogUtil.e(Commu.class,"ifSSL = "+ifSSL);
                }
            }
            catch (Exception e) {
                notifyErrorCode(10,e.getMessage());
                return;
            }
        }
		else {
		    LogUtil.i(Commu.class,"参数不为空，直接使用");
		    // When params are set, commu.xml is not read at all, even for fields left at their
		    // defaults.
		    commuType = commuparams.getType();
		    ifSSL = commuparams.getIfSSL();
            LogUtil.i(Commu.class,"commuType = "+commuType);
            LogUtil.i(Commu.class,"ifSSL = "+ifSSL);
        }

		switch (commuType) {
			case 0:
			{
			    if (!ifSSL) {
                    LogUtil.i(Commu.class,"socket通讯");
				    socket = new SocketConnection();
				    try {
					    notifyStatus(CommuStatus.INIT_COMMU,null);
					    // commuparams is passed as it is, so it is null when the settings came
					    // from commu.xml.
					    socket.init(context,commuparams);
				    }
				    catch (InitException e) {
					    notifyErrorCode(e.getErrorCode(),e.getMessage());
					    return;
				    }

				    dataCommuSocket(senddata);
                }
                else {
                    LogUtil.i(Commu.class,"SSL socket通讯");
                    SSLsocket = new SSLSocketConnection();
                    try {
                        notifyStatus(CommuStatus.INIT_COMMU,null);
                        SSLsocket.init(context,commuparams);
                    }
                    catch (InitException e) {
                        notifyErrorCode(e.getErrorCode(),e.getMessage());
                        return;
                    }

                    dataCommuSocketSSL(senddata);
                }
			}break;
			case 1:
			{
				httpPostCommu = new HttpPostCommu();
				// commu.xml holds no URL or form fields, so HTTP needs them in CommuParams.
				if (commuparams==null||commuparams.getURL()==null||commuparams.getHttpParams()==null||commuparams.getHttpCommuParams()==null) {
					notifyErrorCode(2,"URL或者http参数未设置");
					return;
				}
				dataCommuHttpPost();
			}break;
			// Types 2 to 4 get the same error as an unknown type, and then leave the switch.
			case 2:
			case 3:
			case 4:
			{
				notifyErrorCode(10,"通讯类型不支持");
			}break;
			default://其它类型的错误
			{
				notifyErrorCode(10,"通讯类型不支持");
				return;
			}
		}
	}

	private void dataCommuSocket(final byte[] senddata) {

		// Connect, send and receive run on a worker thread, so dataCommu returns at once.
		// disconnect sits in finally, so the socket is closed after errors too. The worker keeps
		// its own connection, which a later dataCommu does not replace.
		final Connection conn = socket;
		threadComm = new Thread(new Runnable() {
			@Override
			public void run() {

				try {
					notifyStatus(CommuStatus.CONNECTING,null);
					conn.connect();
					notifyStatus(CommuStatus.SENDING,null);
					conn.send(senddata);
					notifyStatus(CommuStatus.RECVING,null);
					Recv(conn);
				} catch (ConnectException e) {
					notifyErrorCode(e.getErrorCode(),e.getMessage());
				}finally{
					try {
						conn.disconnect();
					} catch (ConnectException e) {
						notifyErrorCode(e.getErrorCode(),e.getMessage());
					}
				}

			}
		});
		threadComm.start();
	
	}

	/**
	 * Each reply is delivered as a FINISH status. If ContinueRecv was called before the check, the
	 * flag is cleared and one more receive follows, so each call yields one further reply. A call
	 * made after the check stays set and applies to the next exchange.
	 */
	private void Recv(Connection conn) throws ConnectException{

		resp = conn.receive();

		notifyStatus(CommuStatus.FINISH,resp);
		if (ifContinueRecv) {
			ifContinueRecv = false;
			Recv(conn);
			return;
		}

	}

	private void dataCommuSocketSSL(final byte[] senddata) {

        // Captured in a local so that a later dataCommu replacing SSLsocket does not change the
        // connection this worker uses or closes.
        final SSLConnection conn = SSLsocket;
        threadComm = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    notifyStatus(CommuStatus.CONNECTING,null);
                    conn.connect();
                    notifyStatus(CommuStatus.SENDING,null);
                    conn.send(senddata);
                    notifyStatus(CommuStatus.RECVING,null);
                    RecvSSL(conn);
                } catch (ConnectException e) {
                    notifyErrorCode(e.getErrorCode(),e.getMessage());
                }finally{
                    try {
                        conn.disconnect();
                    } catch (ConnectException e) {
                        notifyErrorCode(e.getErrorCode(),e.getMessage());
                    }
                }
            }
        });
        threadComm.start();

    }

	private void RecvSSL(SSLConnection conn) throws ConnectException{

        resp = conn.receive();

        notifyStatus(CommuStatus.FINISH,resp);
        if (ifContinueRecv) {
            ifContinueRecv = false;
            RecvSSL(conn);
            return;
        }

    }

	
	/**
	 * The worker reads commuparams, listener and httpPostCommu when it runs, not when it is
	 * started, so a dataCommu call in between changes what it uses. Unlike the socket paths, it
	 * sends no status here; reporting is left to HttpPostCommu with the listener it is given.
	 */
	private void dataCommuHttpPost(){

		threadComm = new Thread(new Runnable() {
			@Override
			public void run() {
				httpPostCommu.dataCommu(commuparams, listener);
			}
		});
		threadComm.start();



	}

	/**
	 * Synchronized on the same lock as dataCommu, so worker callbacks wait while a dataCommu call
	 * is running and never overlap each other. The listener is read at call time, so a worker from
	 * an earlier call reports to the listener stored by the latest dataCommu.
	 */
	private synchronized void notifyStatus(int status, byte[] response_data) {
		if (listener!=null) {
			listener.OnStatus(status, response_data);
		}
	}

	private synchronized void notifyErrorCode(int errorCode,String errorDescription) {
		if (listener!=null) {
			listener.OnError(errorCode, errorDescription);
		}
	}

	/**
	 * Only type 0 closes a connection. For HTTP the thread field is cleared while the worker keeps
	 * running. The worker's own finally block then calls disconnect again on the closed
	 * connection.
	 */
	public void ForceStopThread() {
		if (threadComm!=null) {
			if (threadComm.isAlive()) {
				// Android has no Thread.stop: closing the running socket ends the worker's connect,
				// send or receive with an error.
				try {
					if (commuType == 0) {
						(ifSSL ? SSLsocket : socket).disconnect();
					}
				} catch (ConnectException e) {
					notifyErrorCode(e.getErrorCode(),e.getMessage());
				}
				// Clears only the reference; the thread itself finishes on its own once its
				// blocking call fails.
				threadComm = null;
			}
		}
	}

	/**
	 * Not synchronized. The flag takes effect only if the worker checks it after a receive, and it
	 * stays set until some receive consumes it.
	 */
	public void ContinueRecv(){
		ifContinueRecv = true;
	}





	
}
