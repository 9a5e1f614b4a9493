package com.dorvitor.android.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.fasterxml.jackson.core.JsonParseException;

/** Answers read by the Jackson path (get_menu, favourites, promotions). */
@RunWith(RobolectricTestRunner.class)
public class JacksonAnswerTest {

	@Test
	public void anEmptyAnswerOrOneThatIsNoObjectIsCorrupted() throws Exception {
		for (String body : new String[] { "", "[0]" }) {
			// off this thread, so that a parse that never ends can't block the test
			FutureTask<JacksonAnswer> parse = new FutureTask<JacksonAnswer>(() -> new JacksonAnswer(body));
			Thread t = new Thread(parse);
			t.setDaemon(true);
			t.start();
			try {
				parse.get(5, TimeUnit.SECONDS);
				fail(body);
			} catch (ExecutionException e) {
				assertEquals(JsonParseException.class, e.getCause().getClass());
			}
		}
	}
}
