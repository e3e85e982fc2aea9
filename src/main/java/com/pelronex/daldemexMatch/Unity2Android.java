/*
 * Connects a Unity game to HMS Health Kit and Huawei ID sign-in, using the Unity player's current
 * activity (found by reflection and cached in a static field) as the context for every call
 * instead of this activity itself. loginHealth must run first because it creates the
 * SettingController that requestAuth and onActivityResult read. beginActivityRecord and
 * endActivityRecord work as a pair through one fixed record id. Outcomes are reported with toasts,
 * and callUnity sends string messages back into Unity through UnitySendMessage.
 */
package com.pelronex.daldemexMatch;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.huawei.hmf.tasks.OnCompleteListener;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.hihealth.ActivityRecordsController;
import com.huawei.hms.hihealth.DataController;
import com.huawei.hms.hihealth.HuaweiHiHealth;
import com.huawei.hms.hihealth.SettingController;
import com.huawei.hms.hihealth.data.ActivityRecord;
import com.huawei.hms.hihealth.data.ActivitySummary;
import com.huawei.hms.hihealth.data.PaceSummary;
import com.huawei.hms.hihealth.result.HealthKitAuthResult;
import com.huawei.hms.support.account.AccountAuthManager;
import com.huawei.hms.support.account.request.AccountAuthParams;
import com.huawei.hms.support.account.request.AccountAuthParamsHelper;
import com.huawei.hms.support.account.service.AccountAuthService;
import com.huawei.hms.support.api.entity.auth.Scope;
import com.huawei.hms.support.hwid.HuaweiIdAuthManager;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParams;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParamsHelper;
import com.huawei.hms.support.hwid.result.AuthHuaweiId;
import com.huawei.hms.support.hwid.service.HuaweiIdAuthService;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class Unity2Android extends Activity {

	/**
	 * Static, so it is shared by every instance and read directly by TaskOnCompleteListener; it
	 * stays null until getActivity succeeds.
	 */
	private static Activity _unityActivity;
	
	//huawei
	private static final String TAG = "Unity2Android";
	private static final int REQUEST_AUTH = 1001;

	/**
	 * Set only by loginHealth; requestAuth and onActivityResult dereference it without a check.
	 */
	private SettingController mSettingController;
	private DataController dataController;
	private ActivityRecordsController activityRecordsController;
	
	/**
	 * Reads UnityPlayer's static currentActivity field once and caches it. Any reflection failure
	 * is swallowed and null is returned, so the lookup is retried on the next call.
	 */
	private Activity getActivity() {
		if (_unityActivity == null) {
			try {
				Class<?> classtype = Class.forName("com.unity3d.player.UnityPlayer");
				Field fie = classtype.getDeclaredField("currentActivity");			
				// The field is static, so the object passed to get is ignored.
				_unityActivity = (Activity)fie.get(classtype);
				} catch (ClassNotFoundException e) {
					} catch (IllegalAccessException e) {
					} catch (NoSuchFieldException e) {	
				}
		}
		return _unityActivity;
	}
	
	public void loginHealth() {
		//unity has login
		mSettingController = HuaweiHiHealth.getSettingController(getActivity());
		// Tries silent sign-in and falls back to the interactive sign-in page.
		signIn();
	}
	
	private void signIn() {
		Log.i(TAG, "begin sign in");
		// 1. create a list of Scope
		List<Scope> list = new ArrayList<Scope>();
		list.add(new Scope("https://www.huawei.com/healthkit/extend/sport.read"));
		list.add(new Scope("https://www.huawei.com/healthkit/extend/healthbehavior.read"));
		list.add(new Scope("https://www.huawei.com/healthkit/sleep.read"));
		list.add(new Scope("https://www.huawei.com/healthkit/bodyfat.write"));
		list.add(new Scope("https://www.huawei.com/healthkit/heartrate.read"));
		list.add(new Scope("https://www.huawei.com/healthkit/extend/realtimeheart.read"));
		
		// 2. configure the Scope to HuaweiIdAuthParams
		HuaweiIdAuthParams params = new HuaweiIdAuthParamsHelper().setIdToken().setId().setAccessToken()
				.setScopeList(list).createParams();

		// 3.Get HuaweiIdAuthService based on HuaweiIdAuthParams
		HuaweiIdAuthService authService = HuaweiIdAuthManager.getService(getActivity(), params);

		// Success only logs the open id; nothing is stored on this object.
		authService.silentSignIn().addOnSuccessListener(new OnSuccessListener<AuthHuaweiId>() {
			@Override
			public void onSuccess(AuthHuaweiId id) {
				Log.i(TAG, "silentSignIn success");
				Log.i(TAG, "openid = " + id.getOpenId());
			}
		}).addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(Exception e) {
				// Only ApiException failures open the sign-in page; any other exception ends the
				// flow silently.
				if (e instanceof ApiException) {
					int status = ((ApiException) e).getStatusCode();
					Log.i(TAG, "sign failed status:" + status);
					Log.i(TAG, "begin sign in by intent");
					// 4.2 silent sign in failed, use getSignInIntent to sign in，
					// if use getSignInIntent, it will display Authorization Page
					Intent signInIntent = authService.getSignInIntent();
					// Started on the Unity activity with request code 1101, so the result goes to
					// that activity, not to this class's onActivityResult.
					getActivity().startActivityForResult(signInIntent,1101);
				}
			}
		});
	}
	
	/**
	 * Apply for the permission to access the HUAWEI Health Kit service. After the access authorization page of the Health Kit service is displayed and you
	 * select the required data types as prompted, the system will display a dialog box asking you whether to allow the current app to use HMS Core (APK).
	 * */
	private void requestAuth()
	{
		String[] permissions = new String[]{
				"https://www.huawei.com/healthkit/step.read",
				"https://www.huawei.com/healthkit/step.write",
				"https://www.huawei.com/healthkit/heightweight.read",
				"https://www.huawei.com/healthkit/heightweight.write",
				"https://www.huawei.com/healthkit/heartrate.read",
				"https://www.huawei.com/healthkit/heartrate.write",
				"https://www.huawei.com/healthkit/activityrecord.read",
				"https://www.huawei.com/healthkit/activityrecord.write",
				"https://www.huawei.com/healthkit/hearthealth.read",
				"https://www.huawei.com/healthkit/hearthealth.write"
		};
		// Depends on loginHealth having set mSettingController. The result comes back under
		// REQUEST_AUTH.
		Intent intent = mSettingController.requestAuthorizationIntent(permissions, true);
		getActivity().startActivityForResult(intent, REQUEST_AUTH);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Other request codes are passed to super only.
		if (requestCode == REQUEST_AUTH) {
			HealthKitAuthResult result = mSettingController.parseHealthKitAuthResultFromIntent(data);
			// A null parse result is reported as a failure without an error code.
			if (result == null) {
				Toast.makeText(getActivity(),"authorization fail", Toast.LENGTH_SHORT).show();
				return;
			}
			if (result.isSuccess()) {
				Toast.makeText(getActivity(),"authorization success",Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getActivity(), "authorization fail, errorCode:" + result.getErrorCode(),
						Toast.LENGTH_SHORT).show();
			}
		} 
	}

	/**
	 * Drops off the previous authorizations
	 */
	public void cancelScope() {
		// An empty scope list with only the access token set; cancelAuthorization then revokes
		// what this app was granted.
		AccountAuthParams params = new AccountAuthParamsHelper().setAccessToken().setScopeList(new ArrayList<Scope>())
				.createParams();
		AccountAuthService mAuthService = AccountAuthManager.getService(getActivity(), params);
		// The listener toasts through the static _unityActivity, which was cached by the
		// getActivity call just above.
		mAuthService.cancelAuthorization().addOnCompleteListener(new TaskOnCompleteListener());
	}
	
	/**
	 * Static nested class, so it has no access to the instance and uses the shared static activity
	 * field.
	 */
	private static class TaskOnCompleteListener implements OnCompleteListener<Void> {
		
		@Override
		public void onComplete(Task<Void> task) {
			if (task.isSuccessful()) {
				Toast.makeText(_unityActivity, "cancelAuthorization success", Toast.LENGTH_SHORT).show();
			} else {
				Exception exception = task.getException();
				// With an ApiException, two toasts are shown: a generic one and one carrying the
				// status code.
				Toast.makeText(_unityActivity, "cancelAuthorization fail", Toast.LENGTH_SHORT).show();
				if (exception instanceof ApiException) {
					int errCode = ((ApiException) exception).getStatusCode();
					Toast.makeText(_unityActivity, "cancelAuthorization fail for errorCode: " + errCode, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	public void clearCloudData() {
		getActivity();
		dataController = HuaweiHiHealth.getDataController(getActivity());
		// Deletes the user's Health Kit data held for this app; success and failure are shown as
		// toasts only.
		Task<Void> clearTask = dataController.clearAll();
		clearTask.addOnSuccessListener(new OnSuccessListener<Void>() {
			@Override
			public void onSuccess(Void aVoid) {
				Toast.makeText(getActivity(),"clearAll success",Toast.LENGTH_SHORT).show();
			}
		}).addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(Exception e) {
				Toast.makeText(getActivity(),"clearAll onFailure" + e.getMessage(),Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	public void beginActivityRecord()
	{
		activityRecordsController = HuaweiHiHealth.getActivityRecordsController(getActivity());

		// The record starts at the current wall-clock time; the time zone set below is fixed at
		// +0800 whatever the device uses.
		long startTime = Calendar.getInstance().getTimeInMillis();
		ActivitySummary activitySummary = getActivitySummary();

		// endActivityRecord ends the record by this same literal id, so the two strings must stay
		// identical.
		String id = "MyBeginActivityRecordId";
		String activityName = "BeginActivityRecord";
		String desc = "This is ActivityRecord begin test!";
		String activityType = "running";
		ActivityRecord activityRecord = new ActivityRecord.Builder().setId(id).setName(activityName).setDesc(desc)
				.setActivityTypeId(activityType).setStartTime(startTime, TimeUnit.MILLISECONDS)
				.setActivitySummary(activitySummary).setTimeZone("+0800").build();

		checkConnect();
		
		// create ActivityRecord begin
		Task<Void> task = activityRecordsController.beginActivityRecord(activityRecord);
		task.addOnSuccessListener(new OnSuccessListener<Void>() {
			@Override
			public void onSuccess(Void aVoid) {
				// the sample is successful

				Toast.makeText(getActivity(), "Begin MyActivityRecord was successful!",Toast.LENGTH_SHORT).show();
			}
		}).addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(Exception e) {
				Toast.makeText(getActivity(), "Begin MyActivityRecord was onFailure!" + e.getMessage(),
						Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Builds a summary from constant sample values; each map holds exactly one entry, keyed by a
	 * course-point string.
	 */
	private ActivitySummary getActivitySummary()
	{
		// ActivitySummary ，Used to store activity summary body
		ActivitySummary activitySummary = new ActivitySummary();

		// PaceSummary ,Used to store pace detail data
		PaceSummary paceSummary = new PaceSummary();

		// Avage Pace
		paceSummary.setAvgPace(247.27626);
		// Best Pace
		paceSummary.setBestPace(212.0);

		// Run in the British mode
		Map<String, Double> britishPaceMap = new HashMap<String, Double>();

		// The BritishPace values in each course. The key is the course point, and the value is the BritishPace.
		String point = "50001893";
		Double britishPaceValue = 365d;
		britishPaceMap.put(point, britishPaceValue);
		paceSummary.setBritishPaceMap(britishPaceMap);

		// The average value of each course point, in seconds.
		Map<String, Double> partTimeMap = new HashMap<String, Double>();

		point = "1.0";
		Double partTimeValue = 456d;
		partTimeMap.put(point, partTimeValue);
		paceSummary.setPartTimeMap(partTimeMap);

		// The paceMap value in each course. The key is the course point, and the value is the pace.For example, the data indicates that the pace value
		// from 0 to 1 is 263 (s/500m).
		Map<String, Double> paceMap = new HashMap<String, Double>();
		point = "1.0";
		Double paceValue = 263.0d;
		paceMap.put(point, paceValue);
		paceSummary.setPaceMap(paceMap);

		Map<String, Double> britishPartTimeMap = new HashMap<String, Double>();
		point = "1.0";
		// Reuses paceValue (263) from the pace map above, so both maps carry the same number.
		britishPartTimeMap.put(point, paceValue);
		paceSummary.setBritishPartTimeMap(britishPartTimeMap);

		// Calculate the health standard sports coefficient in each course. The key is the course point and the value is the coefficient.
		Map<String, Double> sportHealthPaceMap = new HashMap<String, Double>();
		String courseId = "102802480";
		Double degree = 535d;
		sportHealthPaceMap.put(courseId, degree);
		paceSummary.setSportHealthPaceMap(sportHealthPaceMap);

		activitySummary.setPaceSummary(paceSummary);

		return activitySummary;
	}
	
	/**
	 * Creates the controller only when no earlier call has done so.
	 */
	private void checkConnect() {
		if (activityRecordsController == null) {
			activityRecordsController = HuaweiHiHealth.getActivityRecordsController(getActivity());
		}
	}
	
	public void endActivityRecord()
	{
		// Builds a new controller each time, so this can run without beginActivityRecord having
		// been called on this instance.
		activityRecordsController = HuaweiHiHealth.getActivityRecordsController(getActivity());

		String activityRecordId = "MyBeginActivityRecordId";
		Task<List<ActivityRecord>> task = activityRecordsController.endActivityRecord(activityRecordId);
		task.addOnSuccessListener(new OnSuccessListener<List<ActivityRecord>>() {
			@Override
			public void onSuccess(List<ActivityRecord> activityRecordsList) {
				// MyActivityRecord has ended

				Toast.makeText(getActivity(), "End MyActivityRecord was successful!", Toast.LENGTH_SHORT).show();
				// A successful end with an empty list is reported separately from a failure.
				if (activityRecordsList.size() > 0) {
					for (ActivityRecord activityRecord : activityRecordsList) {
						dumpActivityRecord(activityRecord);
					}
				} else {
					Toast.makeText(getActivity(), "MyActivityRecord End response is null", Toast.LENGTH_SHORT).show();
				}
			}
		}).addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(Exception e) {
				Toast.makeText(getActivity(), "endActivityRecord", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	private void dumpActivityRecord(ActivityRecord activityRecord) {
		DateFormat dateFormat = DateFormat.getDateInstance();
		DateFormat timeFormat = DateFormat.getTimeInstance();

		ActivitySummary activitySummary = activityRecord.getActivitySummary();
	}
	//huawei
	
	//Native call Unity 
	boolean callUnity(String objName, String fun, String param) {
		// Calls UnityPlayer.UnitySendMessage(objName, fun, param) through reflection; the receiver
		// argument is ignored for a static method.
		try {
			Class<?> classtype = Class.forName("com.unity3d.player.UnityPlayer");
			Method method = classtype.getMethod("UnitySendMessage", String.class, String.class, String.class);
			method.invoke(classtype, objName, fun, param);
			return true;
		} catch (ClassNotFoundException e) {
		} catch (NoSuchMethodException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
		// Reached when any of the four reflection exceptions is caught, including one thrown
		// inside UnitySendMessage itself.
		return false;
	}

	public int Add(int a,int b){
		return a + b;
	}
	/**
	 * Always returns true; the result of callUnity is ignored, and it sends a fixed greeting to
	 * the "Main Camera" object's FromAndroid method.
	 */
	public boolean showToast(String msg){
		Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
		callUnity("Main Camera","FromAndroid","hello unity i'm android");
		return true;
	}
	
	@Override
	protected void onStart(){
		super.onStart();
		Toast.makeText(getActivity(),"onStart", Toast.LENGTH_SHORT).show();
	}
	
}
