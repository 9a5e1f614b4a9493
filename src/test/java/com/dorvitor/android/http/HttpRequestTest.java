package com.dorvitor.android.http;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.junit.Test;

import com.dorvitor.g20.AppTest;
import com.dorvitor.stubs.backend.Backend;

/** Requests the backend does not know (404). */
public class HttpRequestTest extends AppTest {

	@Test
	public void errorAnswersLeaveTheConnectionsFree() throws Exception {
		HttpRequest<Void> unknown = new HttpRequest<Void>("http://localhost:" + Backend.configuredPort() + "/ws/unknown") {
			@Override
			protected AnswerObject<Void> onHttpSuccess(HttpResponse httpResponse) {
				return null;
			}
		};
		for (int i = 0; i < 4; i++) {
			// off this thread, so that a request waiting for a connection can't block the test
			FutureTask<AnswerObject<Void>> call = new FutureTask<AnswerObject<Void>>(unknown);
			Thread t = new Thread(call);
			t.setDaemon(true);
			t.start();
			assertEquals(404, call.get(5, TimeUnit.SECONDS).mStatus);
		}
	}
}
