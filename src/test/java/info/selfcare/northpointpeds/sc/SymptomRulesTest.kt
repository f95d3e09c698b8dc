/*
 * Checks, under Robolectric, rules the symptom checker depends on. The age and gender chosen must
 * pick the body-map text and the topics under a body area, and a saved adult profile must be
 * turned away. It also checks how SCETriageOption.isMatch weighs platform, level, flags and a
 * schedule, and that every link in the shipped content resolves. Three tests drive the app through
 * ScUi.start and read the encounter and content providers from its host; the triage test also
 * builds options straight from JSON with Gson. The schedule check changes the JVM's default time
 * zone and restores it in a finally block so later tests keep their zone.
 */
package info.selfcare.northpointpeds.sc

import com.google.gson.Gson
import com.velvetro.ccframework.fragment.symptomchecker.CCFragProfileSelect
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEEncounter
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfile
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfileList
import com.velvetro.ccframework.symptomchecker.data.encounter.SCESymptom
import com.velvetro.ccframework.symptomchecker.data.encounter.SCETriage
import com.velvetro.ccframework.symptomchecker.data.encounter.SCETriageOption
import java.util.Calendar
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the symptom-checker jobs rest on: age and gender, triage matching, and the shipped content's links. */
@RunWith(RobolectricTestRunner::class)
class SymptomRulesTest {

    @Test
    fun ageAndGenderChooseTheBodyMapAndTopics() {
        // Unlike the other tests, which call ScUi.start() with no arguments, this one passes its
        // own app definition with a single en-US language.
        val ui = ScUi.start(appJson = """{ "client_id": 1, "age_range": "a", "languages": [ { "lang": "en-US" } ] }""")
        ui.open("CCSymptoms")
        ui.tapId("btn_male")
        ui.tapId("btn_check_symptoms")
        // Choosing male is expected to set the encounter's age group to ADULT, and the body map
        // and topic list that follow are checked against that choice.
        assertEquals(SCEEncounter.AgeGroup.ADULT, ui.host.encounter.getAgeGroup())
        assertTrue(ui.page().contains("<p>Man: tap"))
        ui.link("bodyarea://pelvis")
        assertTrue(ui.texts().contains("Testicle Pain"))
        assertFalse(ui.texts().contains("Menstrual Cramps"))
        // Two back steps leave the topic list and the body map, so the next choice is made on the
        // same start page.
        ui.back(); ui.back()

        // The btn_any choice keeps the adult body map, and the pelvis list then holds the topics
        // of both earlier checks.
        ui.tapId("btn_any")
        ui.tapId("btn_check_symptoms")
        assertTrue(ui.page().contains("<p>Adult: tap"))
        ui.link("bodyarea://pelvis")
        assertTrue(ui.texts().containsAll(listOf("Menstrual Cramps", "Testicle Pain")))
        ui.back(); ui.back()

        // For a child the pelvis area must be missing twice: as a link on the map page and, after
        // ba_ui_toggle, among the area rows.
        ui.tapId("btn_child")
        ui.tapId("btn_check_symptoms")
        assertTrue(ui.page().contains("<p>Child: tap"))
        assertFalse(ui.page().contains("bodyarea://pelvis"))
        ui.tapId("ba_ui_toggle")
        assertFalse(ui.rows().contains("Pelvis"))
    }

    @Test
    fun pedsAppRefusesAnAdultProfile() {
        // The profile is complete with a birth year of 1980, so it counts as an adult; it is saved
        // before ScUi.start so the stored list is there when the symptom checker opens.
        val list = SCEHealthProfileList()
        list.addHealthProfile(SCEHealthProfile().apply { id = "A1"; name = "Pat"; isComplete = true; year = 1980; month = 0; day = 1 })
        list.save(org.robolectric.RuntimeEnvironment.getApplication())
        val ui = ScUi.start()
        ui.open("CCSymptoms")
        ui.tap("Check symptoms for Pat")
        assertEquals("Adult profiles can't be used in this app.", ui.toast())
        // The refusal leaves the profile chooser on top instead of moving on.
        assertTrue(ui.top() is CCFragProfileSelect)
    }

    @Test
    fun triageOptionsMatchPlatformLevelFirstAidAndSchedule() {
        fun option(json: String) = Gson().fromJson(json, SCETriageOption::class.java)
        // The same symptom object is reused throughout; the apply further down gives it a
        // first_aid_id that stays for every later check.
        val symptom = SCESymptom().apply { level = 65 }
        assertTrue(option("""{ "platform": "android", "levels": [65] }""").isMatch(symptom))
        assertFalse(option("""{ "platform": "ios", "levels": [65] }""").isMatch(symptom))
        // An empty levels list matches no level, and a list without 65 misses this symptom.
        assertFalse(option("""{ "platform": "all", "levels": [] }""").isMatch(symptom))
        assertFalse(option("""{ "platform": "all", "levels": [100] }""").isMatch(symptom))
        // A set urgent_care or first_aid flag turns the match off unless the symptom meets it;
        // only first_aid is shown being met, by a first_aid_id.
        assertFalse(option("""{ "platform": "all", "levels": [65], "urgent_care": true }""").isMatch(symptom))
        assertFalse(option("""{ "platform": "all", "levels": [65], "first_aid": true }""").isMatch(symptom))
        assertTrue(option("""{ "platform": "all", "levels": [65], "first_aid": true }""").isMatch(symptom.apply { first_aid_id = "201" }))
        // All seven days and hours 0 to 2359 in UTC, so this schedule matches whenever the test
        // runs.
        val always = """{ "timezone": "UTC", "time_of_day_min": 0, "time_of_day_max": 2359, "days": "1,2,3,4,5,6,7," }"""
        assertTrue(option("""{ "platform": "all", "levels": [65], "schedule": [$always] }""").isMatch(symptom))
        // An empty days string matches no day, even with no hours given.
        assertFalse(option("""{ "platform": "all", "levels": [65], "schedule": [{ "timezone": "UTC", "days": "" }] }""").isMatch(symptom))

        // The day and the hours are the schedule's own zone's, whatever the phone's zone: Tokyo is 13 or 14 hours ahead.
        val phoneZone = TimeZone.getDefault()
        try {
            // setDefault changes the zone for the whole JVM, so Calendar.getInstance() below reads
            // Tokyo time.
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
            val office = Calendar.getInstance(TimeZone.getTimeZone("America/New_York"))
            val phone = Calendar.getInstance()
            fun within(c: Calendar): String {
                // Times are HHMM numbers: at 09:30 now is 930 and the window is 920 to 940,
                // clamped to 0 and 2359 near midnight. Both windows use New York's weekday, so
                // only the hours differ.
                val now = c.get(Calendar.HOUR_OF_DAY) * 100 + c.get(Calendar.MINUTE)
                return """{ "platform": "all", "levels": [65], "schedule": [{ "timezone": "America/New_York", "days": "${office.get(Calendar.DAY_OF_WEEK)}",
                    "time_of_day_min": ${maxOf(0, now - 10)}, "time_of_day_max": ${minOf(2359, now + 10)} }] }"""
            }
            assertTrue(option(within(office)).isMatch(symptom))
            // Built from the phone's clock, the window sits hours away from New York's current
            // time, so the option must not match.
            assertFalse(option(within(phone)).isMatch(symptom))
        } finally {
            // Restored even when an assertion fails, so later tests keep the machine's own zone.
            TimeZone.setDefault(phoneZone)
        }

        // The shipped options for a home-care symptom, by ordinal; the selected-contact row needs a contact.
        val ui = ScUi.start()
        val encounter = SCEEncounter(ui.host)
        encounter.selectSymptom(SCESymptom().apply { level = 10 })
        val triage = SCETriage(ui.host.apiContentProvider!!.getApiTriageOptions()!!.toMutableList())
        assertEquals(listOf("See care advice"), triage.getTOElementsForEncounter(encounter, ui.host).map { it.title })
    }

    @Test
    fun shippedTopicsAndTheirLinksResolve() {
        val ui = ScUi.start()
        val cp = ui.host.scContentProvider!!
        // Every level that any shipped triage option answers, used by the disposition check below.
        val levels = ui.host.apiContentProvider!!.getApiTriageOptions()!!.flatMap { it.levels }.toSet()
        // Body-area titles from both getBodyAreaIndex(true) and getBodyAreaIndex(false), joined
        // into one list.
        val areas = listOf(true, false).flatMap { child -> (0 until cp.getBodyAreaIndex(child)!!.size()).map { cp.getBodyAreaIndex(child)!![it].title } }
        for (row in cp.getPedTitles() + cp.getAdultTitles()) {
            val title = row.getObject() as com.velvetro.ccframework.symptomchecker.data.content.SCTitle
            assertTrue(title.title, title.bodyAreas.all { it in areas })
            // Special topics only have to resolve; continue skips the topic checks below.
            if (title.isSpecialtopic) { assertNotNull(cp.getSpecialTopic(title.id!!)); continue }
            val topic = cp.getTopic(title.id!!)!!
            assertEquals(title.title, topic.title)
            // Each topic needs at least one disposition, and each disposition needs a level some
            // triage option covers and at least one question.
            assertTrue(topic.title, topic.dispositions.isNotEmpty() && topic.dispositions.all { it.level in levels && it.questions.isNotEmpty() })
            topic.altTopic?.altTopics?.forEach { assertNotNull(cp.getTopic(it.id!!)) }
            topic.images.forEach { assertNotNull(cp.getImage(it.id!!)?.imageref) }
            // First-aid ids named in questions must resolve through getImage.
            topic.dispositions.flatMap { it.questions }.mapNotNull { it.firstaidid }.forEach { assertNotNull(cp.getImage(it)) }
        }
        // Only getFirstAidList(false) is checked here, while dosage rows are taken from both
        // arguments and looked up by their id as text.
        cp.getFirstAidList(false).forEach { assertNotNull(cp.getImage(it.id.toString())) }
        (cp.getDosageRows(true) + cp.getDosageRows(false)).forEach { assertNotNull(cp.getDosage(it.id.toString())) }
        cp.getPAMTitleRows().forEach { assertNotNull(cp.getPAMTopic(it.id.toInt())) }
    }
}
