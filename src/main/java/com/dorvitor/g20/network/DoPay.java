package com.dorvitor.g20.network;

import android.content.Context;

import com.dorvitor.android.platform.Request;
import com.dorvitor.g20.tools.SessionManager;

import java.util.Map;

/**
 * Payment request; url, wantOCP and remarks are kept in session for the next steps
 * 
 */
public class DoPay extends Request {
	private int pid;
	private int step;
	private String url;
	private int wantOCP;
	private String remarks;
		
	public DoPay(Context ctx, int step, int pid, String url, boolean wantOCP, String remarks) throws Exception {
		super(ctx, "do_pay");
		
		SessionManager.host = null;		// DO NOT STORE HOST FROM ONE PAYMENT TO THE OTHER
		
		this.pid = pid;
		this.step = step;
		this.url = url;
		this.wantOCP = wantOCP ? 1 : 0;
		this.remarks = remarks;
	}

	@Override
	public void buildParams(Map<String, Object> params) {
		params.put("sid", SessionManager.sessionId);
		params.put("idstore", SessionManager.curOrder.store.id );
		params.put("pid", pid);
		params.put("step", step);

		if (this.url != null) {
			SessionManager.paymentURL = this.url;
			params.put("url", this.url);
		} else if (SessionManager.paymentURL != null) {
			// Not the first step, so reuse
			params.put("url", SessionManager.paymentURL);
		}
		
		if (wantOCP == 1) {
			SessionManager.wantOCP = 1;
			params.put("wantOCP", this.wantOCP);
		} else {
			if (SessionManager.wantOCP != -1) {
				params.put("wantOCP", SessionManager.wantOCP);
			}
		}
		
		if (this.remarks != null) {
			SessionManager.remarks = this.remarks;
			params.put("remarks", this.remarks);
		} else if (SessionManager.remarks != null) {
			params.put("remarks", SessionManager.remarks);
		}
	}
}
