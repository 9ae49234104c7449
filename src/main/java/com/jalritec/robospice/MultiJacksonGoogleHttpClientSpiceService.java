/*
 * Runs RoboSpice Jackson and Google HTTP client requests on a worker pool sized by the shared
 * thread-count constant.
 */
package com.jalritec.robospice;

import com.octo.android.robospice.JacksonGoogleHttpClientSpiceService;

public class MultiJacksonGoogleHttpClientSpiceService extends
		JacksonGoogleHttpClientSpiceService {

	@Override
	public int getThreadCount() {
		return RoboSpiceConsts.DEFAULT_THREAD_COUNT;
	}
}
