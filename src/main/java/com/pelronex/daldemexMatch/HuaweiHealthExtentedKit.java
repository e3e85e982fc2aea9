/*
 * Bridges a Unity game to the Huawei account and Health Kit SDKs. Unity calls the public methods,
 * each of which starts an SDK request against the Unity activity found by reflection, and the SDK
 * callbacks report back by sending a string or JSON message to the Unity object EcologyManager
 * through callUnity. The Unity activity is cached in a static field, so all instances share it
 * after the first successful lookup. Every authorization request builds a fresh auth service with
 * the sport and device scopes. Heart-rate reading, sport sessions and sport-data listening come in
 * start/stop pairs whose results reach Unity under separate message names.
 */
package com.pelronex.daldemexMatch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.huawei.hihealth.listener.ResultCallback;
import com.huawei.hihealthkit.HiHealthDataQuery;
import com.huawei.hihealthkit.HiHealthDataQueryOption;
import com.huawei.hihealthkit.data.HiHealthPointData;
import com.huawei.hihealthkit.data.store.HiHealthDataStore;
import com.huawei.hihealthkit.data.store.HiRealTimeListener;
import com.huawei.hihealthkit.data.store.HiSportDataCallback;
import com.huawei.hmf.tasks.OnCompleteListener;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.api.entity.auth.Scope;
import com.huawei.hms.support.hwid.HuaweiIdAuthAPIManager;
import com.huawei.hms.support.hwid.HuaweiIdAuthManager;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParams;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParamsHelper;
import com.huawei.hms.support.hwid.result.AuthHuaweiId;
import com.huawei.hms.support.hwid.result.HuaweiIdAuthResult;
import com.huawei.hms.support.hwid.service.HuaweiIdAuthService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HuaweiHealthExtentedKit extends Activity {

    /**
     * Shared by all instances and filled lazily by getActivity; it stays null if the UnityPlayer
     * class or its field cannot be read, and each later getActivity call retries the lookup while
     * it is null.
     */
    private static Activity _unityActivity;

    private static final String TAG = "HuaweiHealthExtentedKit";

    /**
     * Request code that ties the sign-in intent launched by loginHealth to the case in
     * handleSignInResult.
     */
    private static final int REQUEST_SIGN_IN_LOGIN = 111001;

    /**
     * Each of these strings is the name of the method on the Unity object EcologyManager that
     * receives one kind of result.
     */
    private static String Unity_Login_Status = "OnCheckLoginStatus";

    private static String Unity_Start_Reading_Heart_Rate_Status = "OnStartReadingHeartRateStatus";

    private static String Unity_End_Reading_Heart_Rate_Status = "OnEndReadingHeartRateStatus";

    private static String Unity_Heart_Rate = "OnHeartRate";

    private static String Unity_Step_Sum = "OnGetStepSum";

    private static String Unity_Start_Sport_Status = "OnStartSportStatus";

    private static String Unity_End_Sport_Status = "OnEndSportStatus";

    private static String Unity_Register_Sport_Data_Status = "OnRegisterSportDataStatus";

    private static String Unity_Unregister_Sport_Data_Status = "OnUnregisterSportDataStatus";

    private static String Unity_Sport_Data = "OnSportData";

    private static String Unity_Cancel_Auth = "OnCancelAuthStatus";

    // 通过反射获取Unity当前的Activity
    private Activity getActivity(){
        // Reads the static currentActivity field of UnityPlayer by reflection; get is passed the
        // Class object, but the receiver is ignored for a static field. Lookup failures are
        // swallowed, so the method can return null.
        if(_unityActivity == null){
            try {
                Class<?> classtype = Class.forName("com.unity3d.player.UnityPlayer");
                Object obj = classtype.getDeclaredField("currentActivity").get(classtype);
                _unityActivity = (Activity)obj;
            } catch (ClassNotFoundException | IllegalAccessException | NoSuchFieldException e) {
            }
        }
        return _unityActivity;
    } 

    public void checkLoginStatus(){
        Log.i(TAG, "++++++begin sign in");
        // Tries to sign in without showing any page; on success Unity receives 0 under the login
        // status name.
        getAuthService().silentSignIn().addOnSuccessListener(new OnSuccessListener<AuthHuaweiId>() {
            @Override
            public void onSuccess(AuthHuaweiId authHuaweiId) {
                Log.i(TAG, "++++++silentSignIn success openid = " + authHuaweiId.getOpenId());
                callUnity(Unity_Login_Status,  String.valueOf(0));

            }
        })
            .addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Only ApiException failures are logged and reported to Unity as 1; any other
                // exception type produces no message, so Unity gets no reply at all.
                if (e instanceof ApiException) {
                    int status = ((ApiException) e).getStatusCode();
                    Log.i(TAG, "++++++sign failed status:" + status);
                    callUnity(Unity_Login_Status,  String.valueOf(1));
                }
            }
        });
    }

    /**
     * 拉起授权页面
     */
    private void loginHealth() {
        // Opens the account authorization page for the scopes built in getAuthService, launched
        // from the Unity activity and tagged with REQUEST_SIGN_IN_LOGIN.
        Intent signInIntent = getAuthService().getSignInIntent();
        getActivity().startActivityForResult(signInIntent, REQUEST_SIGN_IN_LOGIN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        handleSignInResult(requestCode, data);
    }

    /**
     * 获取授权结果
     *
     * @param requestCode the request code
     * @param data        the data
     */
    private void handleSignInResult(int requestCode, Intent data) {
        // Only REQUEST_SIGN_IN_LOGIN is handled, and only by logging the parsed status and success
        // flag; nothing is sent to Unity.
        switch (requestCode) {
            case REQUEST_SIGN_IN_LOGIN:
                HuaweiIdAuthResult authResult = HuaweiIdAuthAPIManager.HuaweiIdAuthAPIService.parseHuaweiIdFromIntent(data);
                Log.d(TAG, "++++++ handleSignInResult status = " + authResult.getStatus() + ", result = " + authResult.isSuccess());
                if (authResult.isSuccess()) {
                    Log.d(TAG, "++++++ sign in is success");
                }
                break;
            default:
                break;
        }
    }

    /**
     * 创建华为帐号授权服务，申请运动健康的读写权限和器材控制权限
     *
     * @return the service
     */
    private HuaweiIdAuthService getAuthService() {
        // Read and write access to sport data plus write access for device control; together with
        // the ID token, ID and access token these form the params of a new service created on
        // every call and bound to the Unity activity.
        List<Scope> scopeList = new ArrayList<>();
        scopeList.add(new Scope("https://www.huawei.com/healthkit/extend/sport.read"));
        scopeList.add(new Scope("https://www.huawei.com/healthkit/extend/sport.write"));
        scopeList.add(new Scope("https://www.huawei.com/healthkit/extend/device.write"));
        HuaweiIdAuthParams authParams = new HuaweiIdAuthParamsHelper()
                .setIdToken()
                .setId()
                .setAccessToken()
                .setScopeList(scopeList)
                .createParams();
        return HuaweiIdAuthManager.getService(getActivity(), authParams);
    }
    


    /**
     * 主动取消华为帐号对游戏授权
     */
    public void cancelScope() {
        // Revokes this app's authorization; the outcome goes to TaskOnCompleteListener, which
        // reports 0 or 1 to Unity.
        getAuthService().cancelAuthorization().addOnCompleteListener(new TaskOnCompleteListener());
    }

    /**
     * 解除授权完成回调
     */
    private static class TaskOnCompleteListener implements OnCompleteListener<Void> {
        @Override
        public void onComplete(Task<Void> task) {
            // Static nested class, so it can only reach static members such as callUnity and the
            // message names. On failure Unity is told 1 before the error code is logged, including
            // when the exception is not an ApiException.
            if (task.isSuccessful()) {
                Log.i(TAG, "++++++ cancelAuthorization success");
                callUnity(Unity_Cancel_Auth,  String.valueOf(0));
            } else {
                Exception exception = task.getException();
                callUnity(Unity_Cancel_Auth,  String.valueOf(1));
                if (exception instanceof ApiException) {
                    int errorCode = ((ApiException) exception).getStatusCode();
                    Log.i(TAG, "cancelAuthorization fail for errorCode: " + errorCode);
                }
            }
        }
    }

    /**
     * 获取最近30天的步数之和
     */
    public void getStepSum() {
        Log.i(TAG, "++++++ getStepSum start");
        // 查询最近30天的数据
        final long endTime = System.currentTimeMillis();
        // 24 * 60 * 60 = 86,400 stays an int, multiplying by 1000L switches to long for
        // 86,400,000, and times 30 gives 2,592,000,000 ms, which is larger than Integer.MAX_VALUE
        // and would wrap without the long.
        final long startTime = endTime - 24 * 60 * 60 * 1000L * 30;
        // The query covers startTime to endTime with default options; the data type comes from the
        // constant 40002.
        HiHealthDataQuery query = new HiHealthDataQuery(40002, startTime, endTime, new HiHealthDataQueryOption());
        HiHealthDataStore.execQuery(getActivity(), query, 0, new ResultCallback() {
            @Override
            public void onResult(int resultCode, Object data) {
                Log.i(TAG, "++++++query steps resultCode: " + resultCode);
                JSONObject stepSum = new JSONObject();


                // resultCode goes into the JSON first so it is part of the message, but the
                // message is only sent on the success path below.
                try {
                    stepSum.put("resultCode", resultCode);
                } catch (
                        JSONException e) {
                    e.printStackTrace();
                }

                // Unity hears nothing when resultCode is nonzero or the list is empty. On success
                // the data is cast to a list and only the last element's value is sent, as a
                // string under result; three points with the last holding 8500 give a message with
                // resultCode 0 and result "8500".
                if (resultCode == 0) {
                    List<HiHealthPointData> hiHealthPointData = (ArrayList<HiHealthPointData>) data;
                    if (hiHealthPointData.size() >= 1) {
                        String dataValue = String.valueOf(hiHealthPointData.get(hiHealthPointData.size() - 1).getValue());
                        try {
                            stepSum.put("result", dataValue);
                            Log.i(TAG, "++++++query steps result: " + stepSum.toString());
                            callUnity(Unity_Step_Sum,  stepSum.toString());
                        } catch (
                                JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }


    /**
     * 开始读取心率
     */
    public void startReadingHeartRate() {
        // Results arrive on heartStartCallback: onResult carries the start status and onChange
        // each reading.
        HiHealthDataStore.startReadingHeartRate(getActivity(), heartStartCallback);
    }


    /**
     * 结束读取心率
     */
    public void stopReadingHeartRate() {
        // heartEndCallback forwards only the stop status; its onChange ignores any data.
        HiHealthDataStore.stopReadingHeartRate(getActivity(), heartEndCallback);
    }

    /**
     * 开始运动，id为1时使用274，其他为265
     */
    public void startSport(int id) {
        // Maps Unity's id to the SDK sport type: 1 gives 274, and any other value, such as 0 or 2,
        // gives 265.
        int sportId;
        switch (id) {
            case 1:
                sportId = 274;
                break;
            default:
                sportId = 265;
        }
        HiHealthDataStore.startSport(getActivity(), sportId, new ResultCallback() {
            @Override
            public void onResult(int resultCode, Object o) {
                // Unity receives the raw resultCode whether or not it is 0; the branches below
                // only choose the log line.
                callUnity(Unity_Start_Sport_Status, String.valueOf(resultCode));
                if (resultCode == 0) {
                    Log.i(TAG, "++++++start sport success");
                } else {
                    Log.i(TAG, "++++++start sport fail");
                }
            }
        });
    }

    /**
     * 注册运动数据监听，监听实时运动数据
     */
    public void registerSportData() {
        // onResult reports the registration status, and onDataChanged receives each sport-data
        // update while registered.
        HiHealthDataStore.registerSportData(getActivity(), new HiSportDataCallback() {
            @Override
            public void onResult(int resultCode) {
                Log.i(TAG, "++++++registerSportData onResult resultCode:" + resultCode);
                callUnity(Unity_Register_Sport_Data_Status, String.valueOf(resultCode));
            }
            @Override
            public void onDataChanged(int state, Bundle bundle) {
                // Copies the bundle into JSON, renaming heartRate to heart and resistanceLevel to
                // level, with resultCode fixed at 0. Bundle.getInt returns 0 for an absent key, so
                // fields the device does not send appear as 0; paddleFrequency is read as a float.
                JSONObject m = new JSONObject();
                try {
                    m.put("state", state);
                    m.put("resultCode", 0);
                    m.put("heart", bundle.getInt("heartRate"));
                    m.put("distance", bundle.getInt("distance"));
                    m.put("duration", bundle.getInt("duration"));
                    m.put("calorie", bundle.getInt("calorie"));
                    m.put("speed", bundle.getInt("speed"));
                    m.put("sportState", bundle.getInt("sportState"));
                    m.put("level", bundle.getInt("resistanceLevel"));
                    m.put("power", bundle.getInt("power"));
                    m.put("cadence", bundle.getInt("cadence"));
                    m.put("totalPaddle", bundle.getInt("totalPaddle"));
                    m.put("paddleFrequency", bundle.getFloat("paddleFrequency"));
                    Log.i(TAG, "++++++Sport Data : " + m.toString());
                    callUnity(Unity_Sport_Data, m.toString());
                } catch (
                        JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 结束运动
     */
    public void endSport() {
        // Mirrors startSport: the raw resultCode goes to Unity under the end-sport status name.
        HiHealthDataStore.stopSport(getActivity(), new ResultCallback() {
            @Override
            public void onResult(int resultCode, Object o) {
                callUnity(Unity_End_Sport_Status, String.valueOf(resultCode));
                if (resultCode == 0) {
                    Log.i(TAG, "++++++stop sport success");
                } else {
                    Log.i(TAG, "++++++stop sport fail");
                }
            }
        });
    }

    /**
     * 解注册运动数据监听
     */
    public void unregisterSportData() {
        // A new callback object is passed; only its onResult does anything, reporting the
        // unregister status to Unity.
        HiHealthDataStore.unregisterSportData(getActivity(), new HiSportDataCallback() {
            @Override
            public void onResult(int resultCode) {
                Log.i(TAG, "++++++unregisterSportData onResult resultCode:" + resultCode);
                callUnity(Unity_Unregister_Sport_Data_Status, String.valueOf(resultCode));
            }

            @Override
            public void onDataChanged(int i, Bundle bundle) {

            }
        });
    }

    /**
     * 发送model、cadence、power到器材
     *
     * @param power
     * @param cadence
     */
    public void sendTargetPower(int power, int cadence) {
        // Builds the control command as JSON and sends it as a string; for example power 150 and
        // cadence 80 give an object with model 2, cadence 80 and power 150.
        final int MODEL = 2;
        JSONObject jsonObjectCmd = new JSONObject();
        try {
            jsonObjectCmd.put("model", MODEL);
            jsonObjectCmd.put("cadence", cadence);
            jsonObjectCmd.put("power", power);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String cmd = jsonObjectCmd.toString();
        HiHealthDataStore.sendDeviceControlinstruction(getActivity(), cmd, new ResultCallback() {
            @Override
            public void onResult(int resultCode, Object data) {
                Log.i(TAG, "set machine control success");
            }
        });
    }

    /***
     * 发送坡度和体重到器材
     */
    public void SendResistance(float grade,float time,float weight){
        // Same command shape as sendTargetPower, but with model 4 and float grade and weight. A
        // NaN or infinite value makes put throw; the exception is printed and the command is still
        // sent with only the fields put before it.
        final int MODEL = 4;
        JSONObject jsonObjectCmd = new JSONObject();
        try {
            jsonObjectCmd.put("model", MODEL);
            jsonObjectCmd.put("grade", grade);
            jsonObjectCmd.put("weight", weight);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String cmd = jsonObjectCmd.toString();

        HiHealthDataStore.sendDeviceControlinstruction(getActivity(), cmd, new ResultCallback() {
            @Override
            public void onResult(int resultCode, Object data) {
                Log.i(TAG, "set machine control success");
            }
        });
    }

    /**
     * Instance fields, created with each object and passed by stopReadingHeartRate and
     * startReadingHeartRate; this one only reports the stop status.
     */
    HiRealTimeListener heartEndCallback = new HiRealTimeListener() {
        @Override
        public void onResult(int resultCode) {
            Log.i(TAG, "++++++heartEndCallback onResult state:" + resultCode);
            callUnity(Unity_End_Reading_Heart_Rate_Status, String.valueOf(resultCode));
        }

        @Override
        public void onChange(int resultCode, String s) {
        }
    };

    HiRealTimeListener heartStartCallback = new HiRealTimeListener() {
        @Override
        public void onResult(int resultCode) {
            Log.i(TAG, "++++++heartCallback onResult state:" + resultCode);
            callUnity(Unity_Start_Reading_Heart_Rate_Status, String.valueOf(resultCode));
        }

        @Override
        public void onChange(int resultCode, String value) {
            Log.i(TAG, "++++++onChange resultCode: " + resultCode + " value: " + value);
            // Nonzero codes are only logged. On 0 the value is parsed as a JSON object and
            // resultCode is added before forwarding; if parsing fails the reading is logged and
            // dropped.
            if (resultCode == 0) {
                try {
                    JSONObject json = new JSONObject(value);
                    json.put("resultCode", resultCode);
                    callUnity(Unity_Heart_Rate, json.toString());
                } catch (JSONException e) {
                    Log.e(TAG, "++++++" + e.getMessage());
                }
            }
        }
    };


    // 通过反射调用UnityPlayer.UnitySendMessage，发送消息给Unity的EcologyManager
    private static boolean callUnity(String _func, String _msg)
    {
        // UnitySendMessage is static, so the receiver passed to invoke is ignored. Returns false
        // only when reflection fails, for example when the UnityPlayer class is absent; true does
        // not mean Unity handled the message.
        try {
            Class<?> classtype = Class.forName("com.unity3d.player.UnityPlayer");
            Method sendMsg = classtype.getMethod("UnitySendMessage",String.class,String.class,String.class);
            sendMsg.invoke(classtype,"EcologyManager",_func,_msg);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            return false;
        }
        return true;
    }

    public boolean showToast(String msg){
        // Shows the text as a short toast on the Unity activity and sends a fixed greeting to
        // FromAndroid; it returns true even if the Unity call fails.
        Toast.makeText(getActivity(),msg,Toast.LENGTH_SHORT).show();
        callUnity("FromAndroid","hello unity i'm android");
        return true;
    }

    public int Add(int a,int b){return a+b;}
}
