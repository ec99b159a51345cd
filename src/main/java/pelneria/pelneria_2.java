/*
 * Lets the WebView's JavaScript send key-value log records to an Aliyun Log Service log store. The
 * "init" action builds a LOGClient with a fixed endpoint, key pair and connection settings, and
 * stores it with the log store name in the shared GlobalVars singleton. The "logger" action reads
 * both back, turns a JSON object into a single Log inside a LogGroup and posts it asynchronously.
 * Each outcome is reported twice: to the JavaScript callback and as a toast through the handler.
 */
package pelneria;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.aliyun.sls.android.sdk.ClientConfiguration;
import com.aliyun.sls.android.sdk.LOGClient;
import com.aliyun.sls.android.sdk.LogException;
import com.aliyun.sls.android.sdk.SLSLog;
import com.aliyun.sls.android.sdk.core.auth.PlainTextAKSKCredentialProvider;
import com.aliyun.sls.android.sdk.core.callback.CompletedCallback;
import com.aliyun.sls.android.sdk.model.Log;
import com.aliyun.sls.android.sdk.model.LogGroup;
import com.aliyun.sls.android.sdk.request.PostLogRequest;
import com.aliyun.sls.android.sdk.result.PostLogResult;
import com.galsaVo.GlobalVars;

import java.util.Iterator;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class pelneria_2 extends CordovaPlugin {
    /**
     * Message codes sent to the handler, which shows a different toast text for each.
     */
    private static final int HANDLER_MESSAGE_UPLOAD_FAILED = 9;
    private static final int HANDLER_MESSAGE_UPLOAD_SUCCESS = 10;

    //阿里云的参数配置
    //aliyun target region endpoint
    private String endpoint = "cn-shanghai.log.aliyuncs.com";
    //aliyun access id & key
    private String accesskeyID = "YOUR_ACCESS_KEY_ID";
    /**
     * Used only in init, where this key pair and the ID above build the credential provider for
     * the client.
     */
    private String accessKeySecret = "YOUR_ACCESS_KEY_SECRET";
    //aliyun target project
    private String project = "shuzu";

    /**
     * Returning false for any other action tells Cordova the action is unknown. "init" answers
     * success as soon as the client is stored, while "logger" returns true at once and answers
     * later from the upload callback. A missing first argument makes getString throw
     * JSONException.
     */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if(action.equals("init")) {
            String logStore = args.getString(0);
            this.init(logStore);
            callbackContext.success();
            return true;
        }
        if(action.equals("logger")){
            String data = args.getString(0);
            this.logger(data, callbackContext);

            return true;
        }
        return false;
    }

    private void logger(final String logMsg, final CallbackContext callbackContext) {
        // Runs off the WebView thread. It reads the client and log store that init put in
        // GlobalVars; init has done so before its call returns. The caller hears how the upload
        // ended.
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                LOGClient pelneRiaClient = GlobalVars.sharedInstance().pelneRiaClient;
                String logStore = GlobalVars.sharedInstance().logStore;

                // Every upload uses this same fixed topic and source pair.
                LogGroup logGroup = new LogGroup("bossApp android logger", "1.0.0");
                Log log = new Log();

                // copy every entry of the JSON message into the log contents
                Map map = (Map) JSON.parse(logMsg);
                // Keys pass through toString and values through String.valueOf, so {"level":3}
                // becomes the content level="3" and a nested object is stored as its text.
                Iterator iter = map.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    String addKey = entry.getKey().toString();
                    String addValue = String.valueOf(entry.getValue());
                    log.PutContent(addKey, addValue);
                }

                logGroup.PutLog(log);

                // Uses the fixed project field with the log store name saved by init.
                PostLogRequest request = new PostLogRequest(project, logStore, logGroup);
                try {
                    // The post returns at once, and one of these callbacks runs when it ends; the
                    // toast is sent through the handler rather than shown here.
                    pelneRiaClient.asyncPostLog(request, new CompletedCallback<PostLogRequest, PostLogResult>() {
                        @Override
                        public void onSuccess(PostLogRequest request, PostLogResult result) {
                            handler.sendEmptyMessage(HANDLER_MESSAGE_UPLOAD_SUCCESS);
                            callbackContext.success();
                        }

                        @Override
                        public void onFailure(PostLogRequest request, LogException exception) {
                            handler.sendEmptyMessage(HANDLER_MESSAGE_UPLOAD_FAILED);
                            callbackContext.error(exception.getMessage());
                        }
                    });
                } catch (LogException e) {
                    // Failing to submit the request is reported only to JavaScript, with no toast.
                    e.printStackTrace();
                    callbackContext.error(e.getMessage());
                }
            }
        });
    }

    private void init(final String logStore) {
        // Run on the calling thread, so the client is set before a logger call that follows.
        new Runnable() {
            public void run() {
                PlainTextAKSKCredentialProvider credentialProvider = new PlainTextAKSKCredentialProvider(accesskeyID, accessKeySecret);

                ClientConfiguration conf = new ClientConfiguration();
                // Both timeouts are 15 seconds, given in milliseconds.
                conf.setConnectionTimeout(15 * 1000);
                conf.setSocketTimeout(15 * 1000);
                // Allows at most five requests in flight, each retried up to twice on error.
                conf.setMaxConcurrentRequest(5);
                conf.setMaxErrorRetry(2);

                SLSLog.enableLog();

                // A later init replaces the client and log store for every logger call after it.
                GlobalVars.sharedInstance().pelneRiaClient = new LOGClient(endpoint, credentialProvider, conf);
                GlobalVars.sharedInstance().logStore = logStore;
            }
        }.run();
    }

    /**
     * Runs on the thread whose looper it was bound to when the plugin was created, so the toasts
     * are shown there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case HANDLER_MESSAGE_UPLOAD_FAILED:
                    Toast.makeText(cordova.getActivity(), "upload failed", Toast.LENGTH_SHORT).show();
                    break;
                case HANDLER_MESSAGE_UPLOAD_SUCCESS:
                    Toast.makeText(cordova.getActivity(), "upload success", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    // Codes other than the two upload results go to the base Handler.
                    super.handleMessage(message);
            }
        }
    };

}
