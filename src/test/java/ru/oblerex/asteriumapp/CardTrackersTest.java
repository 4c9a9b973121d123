/*
 * Checks the My trackers screen that openTrackers brings up. For the demo user it expects three
 * objects and a hidden empty label. The row gear starts object settings for that object, not
 * read-only. A row tap finishes the screen, makes the tapped object the active one and starts the
 * map, whose object card then names the same tracker. A second case logs in as a user with no
 * objects and expects an empty list with the empty label shown.
 */
package ru.oblerex.asteriumapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ru.oblerex.asteriumapp.mytrackers.MyTrackersActivity;
import ru.oblerex.asteriumapp.object_settings.ObjectSettingsActivity;
import ru.oblerex.core.Prefs;
import ru.umka.umkaapp.R;

public class CardTrackersTest extends CardTestBase {

	@Test
	public void ownTrackersAreListedAndOpen() throws Exception {
		MyTrackersActivity screen = openTrackers("demo", "demo");
		ListView list = screen.findViewById(R.id.listView);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Watch", text(row(screen, 102), R.id.lbObjectName));
		assertEquals(View.GONE, screen.findViewById(R.id.lbNoObjects).getVisibility());

		row(screen, 102).findViewById(R.id.config).performClick();
		Intent settings = nextScreen(screen);
		assertEquals(ObjectSettingsActivity.class.getName(), settings.getComponent().getClassName());
		// getLongExtra falls back to 0 when the extra is absent, so a missing oid fails here
		// instead of matching.
		assertEquals(102, settings.getLongExtra("oid", 0));
		// The default given is true, so this passes only when the intent carries readonly set to
		// false.
		assertFalse(settings.getBooleanExtra("readonly", true));

		// Position 2 is the third row; its id is read back from the adapter below rather than
		// assumed.
		shadowOf(list).performItemClick(2);
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MapsActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(screen.isFinishing());
		// The tap must store that row's item id as the active object in Prefs; the card checked
		// below depends on it.
		assertEquals(list.getAdapter().getItemId(2), Prefs.getInstance().getActiveObjectId());
		// The map opens on that tracker: its card is the tracker's.
		map = Robolectric.buildActivity(MapsActivity.class, next).setup().get();
		shadowOf(map).clickMenuItem(R.id.action_object_card);
		Screens.waitFor(() -> map.getSupportFragmentManager().findFragmentByTag("OBJ_CONTROL_FRAGMENT_TAG") != null);
		// Expecting "Watch" ties position 2 to object 102, the row whose name was checked above.
		assertEquals("Watch", ((TextView) map.getSupportFragmentManager().findFragmentByTag("OBJ_CONTROL_FRAGMENT_TAG").getView().findViewById(R.id.lbObjectName)).getText().toString());
	}

	@Test
	public void userWithoutTrackersSeesTheEmptyLabel() throws Exception {
		MyTrackersActivity screen = openTrackers("bob", "bob123");
		assertEquals(0, ((ListView) screen.findViewById(R.id.listView)).getAdapter().getCount());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.lbNoObjects).getVisibility());
	}
}
