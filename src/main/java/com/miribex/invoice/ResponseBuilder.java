/*
 * Builds the strings this package returns to callers. toJson puts a ConfigBean's five fields into
 * one JSON object. buildResponse wraps a result code and message in a "Response" envelope, either
 * as nested JSON or as indented XML, chosen by comparing callbackType with InvoiceHelper's
 * content-type constants. The three named responses are fixed code and message pairs passed
 * through buildResponse.
 */
package com.miribex.invoice;

import android.util.Xml;

import com.miribex.bean.ConfigBean;

import java.io.IOException;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

public class ResponseBuilder {
    /**
     * Convert {@code ConfigBean} object to JSON string
     * @param configBean
     * @return JSON string
     */
    protected static String toJson(ConfigBean configBean)
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            // JSONObject.put with a null value removes the key instead of storing it, so any unset
            // string field is simply absent from the output.
            jsonObject.put("appKey", configBean.getAppKey());
            jsonObject.put("appSecret", configBean.getAppSecret());
            jsonObject.put("deviceType", configBean.getDeviceType());
            jsonObject.put("name", configBean.getName());
            jsonObject.put("contentType", configBean.getContentType());
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        // On a JSONException the fields already put remain, so a partly filled object is returned
        // rather than null or an empty string.
        return jsonObject.toString();
    }

    protected static String connectionClosedResponse(int callbackType)
    {
        // 服务端已断开连接
        return buildResponse(callbackType, "7001", "服务端已断开连接");
    }

    protected static String appSettingsErrorResponse(int callbackType)
    {
        // 请到手机设置-应用管理中确认是否已打开关联启动或检查相关权限
        return buildResponse(callbackType, "6001", "请到手机设置-应用" +
                "管理中确认是否已打开关联启动或检查相关权限");
    }

    protected static String unknownErrorResponse(int callbackType)
    {
        return buildResponse(callbackType, "-1", "Unknown Error");
    }

    protected static String buildResponse(int callbackType,
                                        String code, String message)
    {
        // 2: JSON response
        if (callbackType == InvoiceHelper.CONTENT_JSON)
        {
            JSONObject responseObj = new JSONObject();
            JSONObject res = new JSONObject();
            try
            {
                res.put("ResultCode", code);
                res.put("Message", message);
                responseObj.put("Response", res);
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
            // For code "7001" this yields {"Response":{"ResultCode":"7001","Message":"..."}}.
            return responseObj.toString();
        } else if (callbackType == InvoiceHelper.CONTENT_XML) // 1: XML response
        {
            StringWriter writer = new StringWriter();
            XmlSerializer serializer = Xml.newSerializer();
            try
            {
                serializer.setOutput(writer);
                serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
                serializer.startDocument("UTF-8", null);
                serializer.startTag(null, "Response");
                serializer.startTag(null, "ResultCode");
                serializer.text(code);
                serializer.endTag(null, "ResultCode");
                serializer.startTag(null, "Message");
                serializer.text(message);
                serializer.endTag(null, "Message");
                serializer.endTag(null, "Response");
                serializer.endDocument();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
            // String.valueOf calls the writer's toString, so after an IOException whatever was
            // written up to that point is returned.
            return String.valueOf(writer);
        }
        // A callbackType matching neither constant gets this literal instead of a formatted
        // response.
        return "Error";
    }
}
