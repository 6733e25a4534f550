/*
 * Looks up each pinned number in the Robolectric application's Resources. It compares the type and
 * entry name the number resolves to with the expected pair, so a number that points at another
 * resource fails here.
 */
package app.res;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The numbers the app.res holders give name the resources of those names and types. */
@RunWith(RobolectricTestRunner.class)
public class ResourceNumbersTest {

	private void assertNames(String type, String name, int number) {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		// Type and entry are joined as "type/name", so a mismatch shows both halves in one
		// message, e.g. expected "layout/splash"; a number the resources do not know throws
		// Resources.NotFoundException instead.
		assertEquals(type + "/" + name, res.getResourceTypeName(number) + "/" + res.getResourceEntryName(number));
	}

	@Test
	public void pinnedNumbersNameTheirResources() {
		assertNames("layout", "activity_main", LayoutRes.activity_main);
		assertNames("layout", "splash", LayoutRes.splash);
		assertNames("string", "app_name", StringRes.app_name);
		assertNames("string", "menu_drawer_home", StringRes.menu_drawer_home);
		assertNames("anim", "slide_in_right", AnimRes.slide_in_right);
		assertNames("anim", "multi_out_left", AnimRes.multi_out_left);
		assertNames("color", "touching_color_primary", ColorRes.touching_color_primary);
		assertNames("dimen", "global_content_padding_side", DimenRes.global_content_padding_side);
	}
}
