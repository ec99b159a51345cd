/*
 * Lists nearby Bluetooth devices and pairs, tests and unpairs one chosen by its list index,
 * reporting each step as JSON through SZPrinterCallback. bluetoothList stores the context and list
 * callback, and initView loads the bonded devices, swaps the three broadcast receivers over to
 * this instance and starts discovery. Each found device goes through addBeans, which publishes the
 * list to GlobalVars.lastBluetooth and sends the whole list again. bluetoothConnect and
 * bluetoothDisconnect index into that published list, so a bluetoothList call must come first.
 * Bond changes reach updateStatus, which answers the callback stored globally by the last
 * bluetoothConnect, so state is shared across instances through GlobalVars and the static
 * registered field.
 */
package com.FenraRio;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.galsaVo.GlobalVars;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SZPrinterModule {
    public static String TAG = SZPrinterModule.class.getSimpleName();
    public Activity sourceActivity = null;
    /**
     * Filled in by initView, so it stays null until bluetoothList has run on this instance.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Set by bluetoothList. It gets the full list after every add and a {"result":"timeout"} when
     * discovery ends.
     */
    private SZPrinterCallback listCallback = null;
    /**
     * Set by bluetoothConnect for ClientThread. updateStatus overwrites it with the globally
     * stored callback.
     */
    private SZPrinterCallback connectCallback = null;
    /**
     * Index of the entry whose bond changed. It is reset to null for every bond broadcast, so an
     * unknown device never reuses an old index.
     */
    private Integer broadIndex = null;
    private boolean hasItem = false;
    /**
     * Positions in this list are the indices the page sends back to connect and disconnect. Those
     * two calls replace it with the globally published list.
     */
    private ArrayList<Bluetooth> bluetooth = new ArrayList<Bluetooth>();
    /**
     * Kept so that a later bluetoothList, on any instance, can unregister this instance's
     * receivers through the same context.
     */
    private Context context=null;
    /**
     * The module whose receivers are registered. The next bluetoothList, on this instance or
     * another, removes them before it registers its own, so each broadcast reaches one list.
     */
    private static SZPrinterModule registered = null;
    /**
     * 广播接收器，当远程蓝牙设备被发现时，回调函数onReceiver()会被执行
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        // Adds each newly found unbonded device once, named by its address when it has no name,
        // and pushes the whole list to listCallback.
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "---------开始接收广播");
            String action = intent.getAction();
            // Only ACTION_FOUND does anything, because this receiver is registered only for that
            // action.
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // 从intent中获取设备
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // 未配对的设备
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    // 避免重复添加设备
                    if (bluetooth.indexOf(device) == -1)// 防止重复添加
                    {
                        Bluetooth itemBluetooth = new Bluetooth();
                        itemBluetooth.setBluetoothDevice(device);
                        if (device.getName() != null) {
                            itemBluetooth.setBluetoothName(device.getName());
                        } else {
                            itemBluetooth.setBluetoothName(device.getAddress());
                        }
                        // Same status pair that updateStatus writes on BOND_NONE.
                        itemBluetooth.setNumStatus("9");//未配对显示可绑定
                        itemBluetooth.setStrStatus("未连接");//未配对显示可绑定
                        // Address check: with A and B listed, finding B sets hasItem at i=1 and
                        // stops. With an empty list the loop does not run and hasItem keeps its
                        // last value, which initView resets to false.
                        for (int i = 0; i < bluetooth.size(); i++) {
                            if (device.getAddress().equals(bluetooth.get(i).getBluetoothDevice().getAddress())) {
                                hasItem = true;
                                break;
                            } else {
                                hasItem = false;
                            }
                        }
                        // A device whose address is null is never added.
                        if (!hasItem && device.getAddress() != null) {
                            addBeans(itemBluetooth);// 加到arraylist去
                        }else{
                            return;
                        }
                    }
                }

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

            }
        }
    };


    /**
     * Discovery end is reported through onSuccess, with "timeout" in result, so the page can tell
     * a list update from the end of the scan.
     */
    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

                Log.i(TAG,"-----isFinished");
                JSONObject json = new JSONObject();
                try {
                    json.put("result", "timeout");
                    if (listCallback != null) {
                        listCallback.onSuccess(json);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    };

    /**
     * Keeps the status of each list entry in step with pairing, whether pairing was started by
     * ClientThread or undone by bluetoothDisconnect.
     */
    private BroadcastReceiver bondedBTReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // The bond change is applied to the entry of the device in the intent. A device
                // that is not in the list is left alone.
                broadIndex = null;
                // BluetoothDevice.equals compares addresses. If several entries match, the last
                // one wins.
                for (int i = 0; i < bluetooth.size(); i++) {
                    if (bluetooth.get(i).getBluetoothDevice().equals(device)) {
                        broadIndex = i;
                    }
                }
                if (broadIndex == null) {
                    return;
                }
                // Only the three bond states are handled. Any exception, such as one from an
                // intent without a device, is caught below and only printed.
                switch (device.getBondState()) {
                    case BluetoothDevice.BOND_NONE:

                        updateStatus(BluetoothDevice.BOND_NONE, broadIndex);
                        break;
                    case BluetoothDevice.BOND_BONDING:

                        updateStatus(BluetoothDevice.BOND_BONDING, broadIndex);
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        updateStatus(BluetoothDevice.BOND_BONDED, broadIndex);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };



    /**
     * Bonded devices are added first, so they take the lowest indices, and each add fires a list
     * callback. The context field must be set before this runs.
     */
    private void initView() {
        // initView must run after this.context is set, because it registers the receivers on that
        // context.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();// 设置蓝牙对象

        if (mBluetoothAdapter == null) {
            Log.i(TAG,"设备不支持蓝牙");

        }
        // A call again on the same instance starts a new list.
        bluetooth.clear();
        hasItem = false;
        // 获取到已配对的蓝牙设备列表
        Set<BluetoothDevice> bondedDeviceSet = mBluetoothAdapter.getBondedDevices();
        // 如果集合不是空的
        if (bondedDeviceSet.size() > 0) {
            Iterator<BluetoothDevice> it = bondedDeviceSet.iterator();
            // 取出里面的每一个对象
            while (it.hasNext()) {
                BluetoothDevice device = it.next();

                Log.d("Bluetooth--log", "testBluetooth");
                Bluetooth itemBluetooth = new Bluetooth();
                itemBluetooth.setBluetoothDevice(device);
                if (device.getName() != null) {
                    itemBluetooth.setBluetoothName(device.getName());
                } else {
                    itemBluetooth.setBluetoothName(device.getAddress());

                }
                // Same pair that updateStatus writes on BOND_BONDED, so bonded entries look alike
                // whichever path set them.
                itemBluetooth.setNumStatus("12");//已经配对显示解除配对
                itemBluetooth.setStrStatus("断开");//已经配对显示解除配对

                addBeans(itemBluetooth);

            }
        }
        IntentFilter foundFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        IntentFilter bondFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        IntentFilter finishFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        Log.d(TAG, "---------注册广播前");
        // Removing the previous module's receivers first means each broadcast updates only one
        // list.
        if (registered != null) {
            try {
                registered.context.unregisterReceiver(registered.receiver);
                registered.context.unregisterReceiver(registered.bondedBTReceiver);
                registered.context.unregisterReceiver(registered.finishReceiver);
            } catch (IllegalArgumentException e) {
                // Android has already removed them, with the screen that registered them.
                e.printStackTrace();
            }
        }
        // All three receivers are registered on the same context, so the next bluetoothList can
        // remove them together.
        context.registerReceiver(receiver, foundFilter);
        context.registerReceiver(bondedBTReceiver, bondFilter);
        context.registerReceiver(finishReceiver,finishFilter);
        registered = this;

    }


    /**
     * 添加一项设备信息bean对象
     */
    private void addBeans(Bluetooth itemBluetooth) {
        // Devices that getBluetoothList leaves out are not kept either, so the indices the page
        // gets are the list's own.
        String type = itemBluetooth.getBluetoothDeviceType();
        // Entries whose type reads 7936 or 256 are never stored, so they take no index.
        if (!type.equals("7936") && !type.equals("256")) {
            bluetooth.add(itemBluetooth);
        }
        // The list object itself is published, not a copy, so later adds are visible to
        // bluetoothConnect and bluetoothDisconnect on any instance.
        GlobalVars.sharedInstance().lastBluetooth=bluetooth;

        JSONArray list ;

        try {
            // If building the array fails, data is null but the callback still fires with result
            // "success".
            list = getBluetoothList();
        } catch (JSONException e) {
            e.printStackTrace();
            list=null;
        }

        JSONObject json = new JSONObject();
        try {
            json.put("result","success");
            json.put("data", list);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG,"---------准备回调");
        if (listCallback != null) {
            listCallback.onSuccess(json);
        }

    }

    /**
     * Builds the array the page sees, one object per entry with name, state and type, in list
     * order, so the array positions match list indices.
     */
    private JSONArray getBluetoothList() throws JSONException {

        JSONArray list = new JSONArray();
        for (int i = 0; i < bluetooth.size(); i++) {

            Bluetooth item = bluetooth.get(i);
            String name = item.getBluetoothName();
            String state = item.getBluetoothState();
            String type = item.getBluetoothDeviceType();
            // Same type filter as addBeans, so stored entries and sent entries line up.
            if (type.equals("7936") || type.equals("256")) {
                continue;
            }
            JSONObject entry = new JSONObject();
            entry.put("name", name);
            entry.put("state", state);
            entry.put("type", type);
            list.put(entry);

        }

        Log.d(TAG + "mArr", list.toString());
        return list;
    }

    /**
     * 更新蓝牙状态
     */
    private void updateStatus(Integer state, Integer broadIndex) {
        try{
            // The callback comes from GlobalVars, so the instance that holds the receivers answers
            // whichever caller ran bluetoothConnect last.
            connectCallback=GlobalVars.sharedInstance().bluetoothConnectCallback;
            // Only the device of the last bluetoothConnect call reports to that call's callback.
            boolean connecting = broadIndex.equals(GlobalVars.sharedInstance().lastIndex);
            if (state == BluetoothDevice.BOND_BONDING) {

                bluetooth.get(broadIndex).setNumStatus("11");//正在配对
                bluetooth.get(broadIndex).setStrStatus("正在连接…");//正在配对

            } else if (state == BluetoothDevice.BOND_BONDED) {

                bluetooth.get(broadIndex).setNumStatus("12");//切换为解除配对
                bluetooth.get(broadIndex).setStrStatus("断开");//切换为解除配对
                JSONObject json = new JSONObject();
                json.put("result", "success");
                json.put("data", "2");//连接设备成功
                if (connecting) {
                    // Same shape as ClientThread's success message, so the page handles bonding
                    // and socket success alike.
                    connectCallback.onSuccess(json);
                }

            } else if (state == BluetoothDevice.BOND_NONE) {
                bluetooth.get(broadIndex).setNumStatus("9");//切换为可配对
                bluetooth.get(broadIndex).setStrStatus("未连接");//切换为可配对
                JSONObject json = new JSONObject();
                json.put("result", "failed");
                json.put("data", "绑定失败");//绑定失败
                if (connecting) {
                    // A failed or removed bond is also reported through onSuccess, marked by
                    // result "failed".
                    connectCallback.onSuccess(json);
                }
            }
                // This line runs for every bond state, after the status has been updated.
                Log.d("Test--log", bluetooth.get(broadIndex).getStrStatus());
                Log.d("Test--log", bluetooth.get(broadIndex).getNumStatus());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Must run before bluetoothConnect or bluetoothDisconnect, because they read the list this
     * call publishes. Any exception is only printed, and no callback fires.
     */
    public  void bluetoothList(Context context, Activity sourceActivity, SZPrinterCallback callback) {


        try {
            this.context=context;
            this.sourceActivity = sourceActivity;
            this.listCallback = callback;


            initView();

            // A scan already running is cancelled so that a new one starts cleanly for the fresh
            // list.
            if (mBluetoothAdapter.isDiscovering()) {
                mBluetoothAdapter.cancelDiscovery();
            }

            mBluetoothAdapter.startDiscovery();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 连接蓝牙设备
     *
     * @throws JSONException
     */
    public void bluetoothConnect(JSONArray args, SZPrinterCallback connectCallback) throws JSONException {

        //连接开始参数 index标记蓝牙列表中索引值确定设备
        Integer index = args.getInt(0);
        // Stored globally so that updateStatus, which may run on a different instance, knows which
        // device and callback belong to this call.
        GlobalVars.sharedInstance().lastIndex=index;
        GlobalVars.sharedInstance().bluetoothConnectCallback=connectCallback;
        //从全局变量重新获得蓝牙列表
        bluetooth = GlobalVars.sharedInstance().lastBluetooth;
        BluetoothDevice btDev=bluetooth.get(index).getBluetoothDevice();
        // Only devices whose major class is 1536 get a bond or socket attempt. Any other device
        // gets {"result":"Refused"} at once.
        String btClass=String.valueOf(btDev.getBluetoothClass().getMajorDeviceClass());
        if(!btClass.equals("1536")){
            JSONObject json = new JSONObject();
            json.put("result", "Refused");
            connectCallback.onSuccess(json);
            return;
        }
        this.connectCallback=connectCallback;

        Log.d(TAG, "选择连接的设备序号：" + index);
        //连接设备
        ClientThread clientThread = new ClientThread(bluetooth.get(index).getBluetoothDevice());
        clientThread.start();

    }

    /**
     * 断开蓝牙设备
     */
    public  void bluetoothDisconnect(JSONArray args, SZPrinterCallback disconnectCallback) throws JSONException {

        //断开开始参数 index标记蓝牙列表中索引值确定设备
        int index = args.getInt(0);
        // Recorded here, although bondedBTReceiver resets broadIndex for every bond broadcast.
        broadIndex=index;
        Log.d(TAG, "选择断开的设备序号：" + index);
        bluetooth = GlobalVars.sharedInstance().lastBluetooth;
        BluetoothDevice btDev = bluetooth.get(index).getBluetoothDevice();
        Method removeBond = null;

        try {
            // removeBond is called by reflection, and success is sent as soon as it returns. The
            // later bond broadcast sets the entry back to "9", and it also sends "failed" to the
            // connect callback if this index is lastIndex.
            removeBond = btDev.getClass().getMethod("removeBond", (Class[]) null);
            removeBond.invoke(btDev, (Object[]) null);
            JSONObject json = new JSONObject();
            json.put("result", "success");
            json.put("data", "0");
            disconnectCallback.onSuccess(json);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

    }


    /**
     * 蓝牙连接客户端线程
     */
    private class ClientThread extends Thread {
        private BluetoothSocket socket = null;
        private BluetoothDevice device = null;

        ClientThread(BluetoothDevice device) {

            this.device = device;

        }

        /**
         * One pass does one step: an unbonded device only starts bonding, and a bonded one opens a
         * socket, reports whether it connected and closes it. A device still bonding matches
         * neither branch. Opening the socket needs another bluetoothConnect call once the device
         * is bonded.
         */
        public void run() {
            synchronized (this) {
                try {
                    // 连接建立之前的先配对

                    Log.d(TAG, "---------开始连接");
                    // createBond is called by reflection. Its outcome arrives later through
                    // bondedBTReceiver and updateStatus, not through this thread.
                    if (device.getBondState() == BluetoothDevice.BOND_NONE) {

                        Method createBond = BluetoothDevice.class
                                .getMethod("createBond");
                        createBond.invoke(device);

                    } else if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        // 获得BluetoothSocket对象
                        try {
                            Log.d(TAG, "开始连接");
                            // The UUID is the standard Serial Port Profile service UUID, opened as
                            // an RFCOMM socket.
                            socket = device
                                    .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                            // 连接
                            socket.connect();
                            JSONObject json = new JSONObject();
                            json.put("result", "success");
                            json.put("data", "2");//连接设备成功
                            connectCallback.onSuccess(json);
                        } catch (IOException e) {

                            Log.d(TAG, "连接异常");
                            JSONObject json = new JSONObject();
                            json.put("result", "failed");
                            json.put("data", "连接失败");
                            // A failed connect is reported through onSuccess, with result
                            // "failed".
                            connectCallback.onSuccess(json);
                        } finally {
                            // The socket only tries the link; printing opens its own.
                            if (socket != null) {
                                socket.close();
                            }
                        }

                    }
                    Log.d(TAG, "---------连接结束");
                } catch (Exception e) {
                    Log.d("BlueToothActivity", "配对异常");
                }
            }

        }

    }

}
