/*
 * Starts the home screen under different device locales and checks which shipped locale the app
 * picks and which menu title it shows. With only en-US shipped every locale gets it; after files
 * add es-US, Spanish devices pick it by country or by language.
 */
package info.selfcare.northpointpeds

import info.selfcare.northpointpeds.ContentHost.putFile
import info.selfcare.northpointpeds.ContentHost.startHome
import info.selfcare.northpointpeds.ContentHost.title
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 2: the shipped locale that fits the device's locale best; an unshipped one falls back. */
@RunWith(RobolectricTestRunner::class)
class LocaleTest {

    private fun localeFor(qualifiers: String): Pair<String?, String> {
        // Must change the device locale before startHome, which picks the locale at start.
        RuntimeEnvironment.setQualifiers(qualifiers)
        val host = startHome()
        // Pairs the picked locale code with the home screen's title.
        return host.workingAppLocale?.ccapi_locale to title(host)
    }

    @Test
    fun bestFitLocaleAndFallback() {
        assertEquals("en-US" to "Northpoint Pediatrics", localeFor("en-rUS"))
        // French is not shipped, so it falls back to en-US.
        assertEquals("en-US" to "Northpoint Pediatrics", localeFor("fr-rFR"))

        // an update that ships a second locale: the device's country, then its language, wins
        putFile("cc/app.json", """{"client_id": 1, "age_range": "p", "languages": [{"lang": "en-US"}, {"lang": "es-US"}]}""")
        putFile("cc/locales_shipped.json", """{"supported_locales": [{"ccapi_locale": "en-US"}, {"ccapi_locale": "es-US"}]}""")
        putFile("cc/es-US/ver.json", """{"status": "70_RELEASED", "nav_menu": 1}""")
        putFile("cc/es-US/menu/1.json", """{"iid": 1, "title": "Pediatría Northpoint", "sections": []}""")
        assertEquals("es-US" to "Pediatría Northpoint", localeFor("es-rUS"))
        // es-MX has no shipped match for its country, so its language picks es-US.
        assertEquals("es-US" to "Pediatría Northpoint", localeFor("es-rMX"))
        assertEquals("en-US" to "Northpoint Pediatrics", localeFor("fr-rFR"))
    }
}
