/*
 * desktopAnimationsEnabled takes the reduce-motion variable and the Windows animation setting.
 * "TRUE" or "1", or a false setting, turns ambient motion off. No values, or "0" with a setting
 * that is not a Boolean, keeps it on.
 */
package space.pritezo.desktop

import kotlin.test.Test
import kotlin.test.assertEquals

class DesktopLivingCurrentTest {
    @Test
    fun `ambient motion stops for VXBE_REDUCE_MOTION or Windows animations turned off`() {
        assertEquals(
            listOf(true, false, false, false, true),
            listOf(
                desktopAnimationsEnabled(null, null),
                desktopAnimationsEnabled("TRUE", null),
                desktopAnimationsEnabled("1", true),
                desktopAnimationsEnabled(null, false),
                desktopAnimationsEnabled("0", "unknown"),
            ),
        )
    }
}
