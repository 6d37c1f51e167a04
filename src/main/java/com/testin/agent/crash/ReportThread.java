/*
 * Background thread that builds a crash record and either uploads it through the owning
 * CrashHandler or stores it locally, depending on the device report mode.
 */
package com.testin.agent.crash;

import com.testin.agent.data.CrashData;
import com.testin.agent.util.CrashStorage;
import com.testin.agent.util.DeviceUtil;

class ReportThread extends Thread{

	final CrashHandler owner;
	private final int type;
	private final String title;
	private final String detail;
	ReportThread(CrashHandler handler, int type,String title,String detail){
		this.owner=handler;
		this.type=type;
		this.title=title;
		this.detail=detail;
	}	
	@Override
	public void run() {
		
		CrashData crash=CrashStorage.create(owner.context, type, 10, "", title, detail);
		int reportMode=DeviceUtil.getReportMode(owner.context);
		// Mode 0 uploads via submitCrash; mode 1 only saves. Both end with reportDone set, which
		// releases the wait in reportSync.
		switch(reportMode){
			case 0:
				owner.submitCrash(crash);
				break;
			case 1:
				try {
					CrashStorage.save(owner.context,crash);
				} catch (Exception e1) {
					CrashHandler.reportException(e1);
				}finally{
					owner.reportDone=true;
				}
				break;
			default:
				break;
		}
		super.run();
	}
	
}
