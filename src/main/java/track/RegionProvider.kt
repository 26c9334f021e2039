package track

import java.util.Locale

/** Where the device is: its locale's country. */
enum class RegionProvider {
    DEFAULT;

    fun getRegion(): String = Locale.getDefault().country
}
