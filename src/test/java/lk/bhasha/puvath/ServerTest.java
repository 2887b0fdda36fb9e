/*
 * Exercises the app's server through the app's own Deserializer, with every request going over
 * HTTP to hosts the test setup points at it. The test reads the channel list and registers two
 * users. It then posts a comment to post 102 as one of them, reads it back, and checks that only
 * its author may remove it.
 */
package lk.bhasha.puvath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import lk.bhasha.puvath.controller.Deserializer;
import lk.bhasha.puvath.model.Comments;
import lk.bhasha.puvath.model.NewsSource;
import server.NewsServer;

/** The server replacement as the app's own classes reach it through the hosts setting. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {

	@Test
	public void channelsCommentsAndRemovalRules() {
		NewsServer server = AppDriver.server();
		Deserializer deserializer = new Deserializer();

		List<String> langs = new ArrayList<String>();
		// Collects each language once, in the order the channels first name it, so the assertion
		// checks both the set of languages and the server's channel order.
		for (NewsSource source : deserializer.getNewsSources(AppDriver.app()).Channels)
			if (!langs.contains(source.getLang()))
				langs.add(source.getLang());
		assertEquals("[සිංහල, Tamil, English]", langs.toString());

		String owner = server.register("anonymous", "", "Owner", "");
		String other = server.register("anonymous", "", "Other", "");
		// The comment is Uri-encoded into the path so the '&' and the Sinhala letters arrive
		// intact; the read-back below must match the raw text.
		String added = deserializer.getServerResponse("http://api-host.example/api/index.php/comment/AddCommentPost/id/102/user/"
				+ owner + "/comment/" + android.net.Uri.encode("හොඳයි & ok"), AppDriver.app());
		assertTrue(deserializer.getServerJSONObject(added).getJsonStatus().isSuccess());

		Comments comments = deserializer.getNewsComments("102", AppDriver.app());
		assertEquals(1, comments.size());
		Comments.Comment comment = comments.getComments().get(0);
		assertEquals("හොඳයි & ok", comment.getComment());
		assertEquals("Owner", comment.getUser_name());

		String remove = "http://news-api.example/api/index.php/comment/RemoveComment?format=json&post_id=102&comment_id=" + comment.getId() + "&user_id=";
		// The other user's removal is tried first, while the comment still exists, so its refusal
		// can only come from the ownership rule.
		assertFalse(deserializer.getServerJSONObject(deserializer.getServerResponse(remove + other, AppDriver.app())).getJsonStatus().isSuccess());
		assertTrue(deserializer.getServerJSONObject(deserializer.getServerResponse(remove + owner, AppDriver.app())).getJsonStatus().isSuccess());
		assertEquals(0, deserializer.getNewsComments("102", AppDriver.app()).size());
	}
}
