package com.bravenix.sholawat.walisongo;

import android.app.IntentService;
import android.content.Intent;

// SHELL: compiles only; written under issue 6.
public class SetRingtoneService extends IntentService {
	public SetRingtoneService() { super("SetRingtoneService"); }
	@Override protected void onHandleIntent(Intent intent) { }
}
