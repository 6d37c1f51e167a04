/*
 * Reports crashes to a remote endpoint and falls back to local storage when offline or when the
 * upload fails. uncaughtException calls reportSync, which starts a ReportThread and busy-waits
 * until the shared volatile reportDone flag is set by submitCrash or by that thread, then hands
 * the crash to the earlier default handler. submitCrash sends the new report together with any
 * cached report in one JSON array.
 */
package com.testin.agent.crash;

import android.content.Context;
import android.text.TextUtils;

import com.testin.agent.base.Logger;
import com.testin.agent.data.CrashData;
import com.testin.agent.data.ReportCache;
import com.testin.agent.report.ReportBuilder;
import com.testin.agent.util.CrashStorage;
import com.testin.agent.util.DeviceUtil;
import com.testin.agent.util.NetworkUtil;
import com.testin.agent.util.SystemUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static CrashHandler instance=null;
	private Thread.UncaughtExceptionHandler defaultHandler;
	Context context;
	/**
	 * Written by the report thread and polled by reportSync; nothing here resets it, so a second
	 * uncaught exception skips reporting and kills the process.
	 */
	volatile boolean reportDone=false;
	boolean reported=false;

	private CrashHandler(Context c) {
		this.context = c;
		initDefaultHandler();
	}

	public static CrashHandler getInstance(Context c) {
		if (instance == null)
			instance = new CrashHandler(c);
		return instance;
	}

	private void initDefaultHandler() {
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}
	
	void submitCrash(CrashData crash){	
		ReportBuilder newReportData=new ReportBuilder();
		
		ReportCache reportCache=new ReportCache(context);
		ReportBuilder cacheReportData=reportCache.getCachedReport();
		
		// Setting reportDone before returning is what lets the caller's polling loop finish.
		if(!NetworkUtil.isConnected(context)){
			CrashStorage.save(context, crash);
			Logger.info("TestinCrashHandler", "Current network is disconnected or disabled");
			reportDone=true;
			return;
		}
		
		switch(crash.getType()){
			case 10:
				newReportData.setType("submit");
				newReportData.setData(CrashStorage.formatCrash(crash));
				break;
			case 11:
				newReportData.setType("exception");
				newReportData.setData(CrashStorage.formatException(crash));
				break;
			default:
				break;
		}
		JSONArray reportList=new JSONArray();			
		reportList.put(newReportData.toJson());
		// The cached report goes second, so the array holds one or two entries.
		if(cacheReportData != null){
			reportList.put(cacheReportData.toJson());
		}

		try {
			SystemUtil.markTime(null);
			int timeout=DeviceUtil.getTimeout(context);
			String result=HttpClient.post(NetworkUtil.buildUrl("/cpi/crash"), reportList.toString(), "submore", timeout);
			// This return sits inside try, so the finally block still sets reportDone.
			if(TextUtils.isEmpty(result)){			
				CrashStorage.save(context, crash);
				return ;
			}
			JSONObject oResult=new JSONObject(result);
			int en=oResult.getInt("en");
			// en 0 means accepted, and the cached report is marked sent; any other code keeps the
			// new crash locally and marks the cached report failed.
			switch(en){
				case 0:
					if(cacheReportData != null){
						reportCache.markSent(-1);
					}
					break;
				default:
					CrashStorage.save(context, crash);
					if(cacheReportData != null){
						reportCache.markFailed(-1);
					}
					break;
			}
			
		} catch (Exception e) {
			CrashStorage.save(context, crash);
			reportException(e);
		}finally{
			reportDone=true;
		}
		
	}
	
	public static void reportException(Exception e){	
		try{
			JSONObject oReportData=new JSONObject();
			oReportData.put("et", SystemUtil.getStackTrace(e));
			HttpClient.post(NetworkUtil.buildUrl("/cpi/crash"), oReportData.toString(), "sdkcatch", 30000);
		}catch(Exception e1){
			Logger.error("TestinCrashHandler", "Exception: " + e1.toString());
		}		
	}

	public void reportSync(int type,String curStack,String address){
		if(context==null){
			reportException(new Exception("mContext is null"));
		}else{
			SystemUtil.markTime(null);
			new ReportThread(this,type,curStack,address).start();
			// Polls every 1 ms and ends only when reportDone becomes true, so every path of the
			// report thread must set it.
			while(!reportDone){
				try{
					Thread.sleep(1);
				}catch(Exception e){
					reportException(e);
				}
			}
		}
	}
	
	public void reportAsync(int type,String curStack,String address){
		if(context==null){
			return;
		}else{
			if(reported){
				Logger.error("TestinCrashHandler", "Exception info is reported");
			}else{
				SystemUtil.markTime(null);
				new ExceptionReportThread(this,type,curStack,address).start();
			}
		}
	}
	
	@Override
	public void uncaughtException(Thread t, Throwable ex) {	
		if(reportDone){
			Logger.error("TestinCrashHandler", "Crash info is reported");
			android.os.Process.killProcess(android.os.Process.myPid());
		}else{
			// The default handler was captured when this object was built, so whatever handler was
			// the default then still runs after reporting.
			reportSync(0, SystemUtil.getStackTrace(ex),"");
			defaultHandler.uncaughtException(t, ex);
		}
		
	}
	
}
